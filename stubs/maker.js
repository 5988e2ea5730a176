// Stand-in for the wallet maker's own servers and the market data source, for tests and the start
// command (stubs/start.sh): price API (price-api.example), Kraken OHLC (api.kraken.com, candles derived
// from the price table), remote config and risk list (wallet-config.example), update policy and APK
// (updates.example), crash reports (reports.example). Data comes from stubs/data/*.json.
'use strict';
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const load = (f) => JSON.parse(fs.readFileSync(path.join(__dirname, 'data', f), 'utf8'));
const prices = load('prices.json');
const served = {};
function reset() { served.wallet = load('config.json'); served.updates = load('updates.json'); served.risk = load('risk.json'); }
reset();
const reports = [];

// ---- prices ----
function price(q) {
    const ids = String(q.get('ids') || '').split(',').map((s) => s.trim().toLowerCase()).filter(Boolean);
    const vs = String(q.get('vs_currencies') || 'usd').split(',').map((s) => s.trim().toLowerCase()).filter((v) => prices.rates[v]);
    if (!ids.length) return [400, { error: 'Missing parameter ids' }];
    const out = {};
    for (const id of ids) {
        const c = prices.coins[id];
        if (!c) continue;
        out[id] = {};
        for (const v of vs) {
            out[id][v] = +(c.usd * prices.rates[v]).toPrecision(8);
            if (q.get('include_24hr_change') === 'true') out[id][v + '_24h_change'] = c.usd_24h_change;
        }
    }
    return [200, out];
}

// ---- Kraken OHLC: a smooth deterministic walk that ends at the table's price ----
const INTERVALS = [1, 5, 15, 30, 60, 240, 1440, 10080, 21600];
function walk(id, c) {
    const seed = crypto.createHash('sha256').update(id).digest();
    const waves = [7, 31, 113, 401, 1700, 6100].map((h, k) => ({ per: h * 3600, ph: seed[k] / 40,
        amp: (0.004 + seed[k + 8] / 255 * 0.01) * (1 + k) * (1 + Math.abs(c.usd_24h_change) / 5) }));
    const noise = (t) => waves.reduce((s, w) => s + w.amp * Math.sin(2 * Math.PI * t / w.per + w.ph), 0);
    const day = -Math.log(1 + c.usd_24h_change / 100);
    return (t, now) => {
        const d = Math.max(0, (now - t) / 86400);
        return c.usd * Math.exp(day * (Math.min(d, 1) + 0.3 * Math.log(1 + Math.max(d - 1, 0))) + noise(t) - noise(now));
    };
}
function ohlc(q) {
    const pair = String(q.get('pair') || '').toUpperCase();
    const iv = Number(q.get('interval') || 1);
    const id = Object.keys(prices.coins).find((k) => prices.coins[k].kraken === pair);
    if (!id) return [200, { error: ['EQuery:Unknown asset pair'] }];
    if (!INTERVALS.includes(iv)) return [200, { error: ['EGeneral:Invalid arguments'] }];
    const c = prices.coins[id], f = walk(id, c), step = iv * 60;
    const now = Math.floor(Date.now() / 1000), top = now - (now % step), since = Number(q.get('since') || 0);
    const dp = c.usd >= 100 ? 1 : c.usd >= 1 ? 4 : 6;
    const rows = [];
    for (let t = top - 719 * step; t <= top; t += step) {
        if (t < since) continue;
        const end = Math.min(t + step, now);
        const o = f(t, now), cl = f(end, now), m = f((t + end) / 2, now);
        const h = Math.max(o, cl, m) * 1.0015, l = Math.min(o, cl, m) * 0.9985;
        const r = crypto.createHash('sha256').update(id + t).digest().readUInt32BE() / 2 ** 32;
        const vol = (1e6 / c.usd) * iv / 60 * (0.5 + r);
        rows.push([t, o.toFixed(dp), h.toFixed(dp), l.toFixed(dp), cl.toFixed(dp), ((o + h + l + cl) / 4).toFixed(dp), vol.toFixed(8), Math.round(50 + 500 * r)]);
    }
    return [200, { error: [], result: { [c.krakenKey || pair]: rows, last: top - step } }];
}

async function handle(r) {
    const get = r.method === 'GET';
    switch (r.host + ' ' + r.path) {
    case 'price-api.example /admin/api/price': return get ? price(r.query) : [405, { error: 'method not allowed' }];
    case 'api.kraken.com /0/public/OHLC': return ohlc(r.query);
    case 'wallet-config.example /admin/api/public/config': return [200, served.wallet];
    case 'wallet-config.example /admin/api/public/risk': return [200, served.risk];
    case 'updates.example /admin/api/public/config': return [200, served.updates];
    case 'updates.example /download/bt-wallet.apk':
        return [200, Buffer.concat([Buffer.from('PK\x03\x04'), Buffer.from('stand-in update package; not an installable APK\n')]), 'application/vnd.android.package-archive'];
    case 'reports.example /admin/api/crash': {
        if (r.method !== 'POST') return [405, { error: 'method not allowed' }];
        let body;
        try { body = JSON.parse(r.body); } catch (e) { return [400, { code: 400, msg: 'invalid JSON' }]; }
        reports.push({ ...body, receivedAt: new Date().toISOString() });
        return [200, { code: 0, msg: 'ok' }];
    }
    }
    return [404, { error: 'not found' }];
}

/** Control: replaces what a config route serves ("wallet", "updates" or "risk"). */
function setServed(name, obj) {
    if (!(name in served)) throw new Error('unknown config ' + name);
    served[name] = obj;
}

module.exports = {
    hosts: ['price-api.example', 'api.kraken.com', 'wallet-config.example', 'updates.example', 'reports.example'],
    handle, reports, setServed, reset,
};
