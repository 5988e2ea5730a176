// Stand-in for every server the wallet app calls, for tests and runs; start it with stubs/start.sh
// (or stubs/with-stubs.sh CMD...). One HTTPS server on 127.0.0.1:443 routes by Host header to the
// chain stand-ins (evm.js, btc.js, tron.js, sol.js) and the maker's servers (maker.js); the host
// stub-control.example holds the control routes (health, faucet, NFT mint, crash reports, config).
// `node server.js --hosts` prints every host name it serves.
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const btc = require('./btc');
const tron = require('./tron');
const sol = require('./sol');
const maker = require('./maker');

let evm = null, evmError = null;
try { evm = require('./evm'); } catch (e) { evmError = e.message.split('\n')[0]; }

const CONTROL = 'stub-control.example';
const EVM_KEYS = { eth: 'ethereum-rpc.publicnode.com', bsc: 'bsc-dataseed.bnbchain.org', pol: 'polygon-rpc.com', arb: 'arb1.arbitrum.io',
    op: 'mainnet.optimism.io', base: 'mainnet.base.org', avax: 'api.avax.network', custom: 'custom-rpc.example' };
const NATIVE = { btc, tron, sol };
const route = {};
for (const m of [btc, tron, sol, maker]) for (const h of m.hosts) route[h] = m;
const evmHosts = () => (evm ? Object.keys(evm.hosts) : []);
const HOSTS = [...new Set([...Object.keys(route), ...Object.values(EVM_KEYS), ...evmHosts(), CONTROL])];

if (process.argv.includes('--hosts')) {
    console.log(HOSTS.join(' '));
    process.exit(0);
}

const RUN = path.join(__dirname, '.run');
let evmReady = false;

/** "1.5" whole coins → BigInt base units. */
function units(s, dec) {
    const m = /^(\d+)(?:\.(\d+))?$/.exec(String(s == null ? '' : s).trim());
    if (!m || (m[2] || '').length > dec) throw new Error('amount must be a decimal string with at most ' + dec + ' decimals');
    return BigInt(m[1] + (m[2] || '').padEnd(dec, '0'));
}

function evmChain(key) {
    const id = evm && evm.hosts[EVM_KEYS[key]];
    if (!evmReady || id === undefined) throw new Error(evm ? (evmReady ? 'unknown chain ' + key : 'EVM stand-in not started') : 'EVM stand-in missing: ' + evmError);
    return id;
}

async function control(r) {
    const b = r.method === 'POST' && r.body ? JSON.parse(r.body) : {};
    const p = r.path;
    if (p === '/health') return [200, { ok: true, evm: evmReady, evmError, run: RUN, pid: process.pid, hosts: HOSTS }];
    if (p === '/reports' && r.method === 'GET') return [200, maker.reports];
    if (r.method !== 'POST') return [405, { error: 'POST expected' }];
    if (p === '/fund') {
        const chain = String(b.chain || '').toLowerCase();
        if (!b.address) throw new Error('address missing');
        if (NATIVE[chain]) return [200, { ok: true, chain, ...NATIVE[chain].fund(String(b.address), units(b.amount, NATIVE[chain].decimals)) }];
        if (!EVM_KEYS[chain]) throw new Error('unknown chain ' + chain);
        units(b.amount, 18);
        const id = evmChain(chain);
        const out = await evm.fund(id, String(b.address), String(b.amount).trim(), b.token || undefined);
        return [200, { ok: true, chain, ...(out && typeof out === 'object' ? out : { result: out }) }];
    }
    if (p === '/nft') {
        const id = evmChain(String(b.chain || 'eth').toLowerCase());
        const out = await evm.mintNft(id, { kind: Number(b.kind), to: b.to, id: b.id, amount: b.amount });
        return [200, { ok: true, ...out }];
    }
    if (p === '/config/reset') { maker.reset(); return [200, { ok: true }]; }
    const m = p.match(/^\/config\/(wallet|updates|risk)$/);
    if (m) { maker.setServed(m[1], b); return [200, { ok: true }]; }
    return [404, { error: 'no such control route' }];
}

async function evmRoute(host, r) {
    if (r.method !== 'POST') return [405, { jsonrpc: '2.0', id: null, error: { code: -32600, message: 'POST JSON-RPC expected' } }];
    if (!evmReady) return [503, { jsonrpc: '2.0', id: null, error: { code: -32603, message: 'EVM stand-in unavailable: ' + (evmError || 'starting') } }];
    return [200, await evm.rpc(evm.hosts[host], r.body), 'application/json'];
}

async function dispatch(r) {
    if (r.host === CONTROL) return control(r);
    if (route[r.host]) return route[r.host].handle(r);
    if (evmHosts().includes(r.host) || Object.values(EVM_KEYS).includes(r.host)) return evmRoute(r.host, r);
    return [421, { error: 'host not served: ' + r.host }];
}

function serve(req, res) {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', async () => {
        const u = new URL(req.url, 'https://x');
        const r = { method: req.method, host: String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase(), path: u.pathname,
            query: u.searchParams, body: Buffer.concat(chunks).toString('utf8') };
        let out;
        try { out = await dispatch(r); } catch (e) { out = [e instanceof SyntaxError || r.host === CONTROL ? 400 : 500, { error: e.message }]; }
        const [status, body, type] = out;
        const data = Buffer.isBuffer(body) ? body : typeof body === 'string' ? Buffer.from(body) : Buffer.from(JSON.stringify(body));
        res.writeHead(status, { 'Content-Type': type || (Buffer.isBuffer(body) ? 'application/octet-stream' : typeof body === 'string' ? 'text/plain' : 'application/json'), 'Content-Length': data.length });
        res.end(data);
        let what = '';
        if (/^\s*\{/.test(r.body) && r.method === 'POST') { try { what = ' ' + (JSON.parse(r.body).method || ''); } catch (e) { /* not JSON */ } }
        console.log(`${new Date().toISOString()} ${r.host} ${r.method} ${r.path}${what} -> ${status}`);
    });
}

async function main() {
    if (evm) {
        const t = Date.now();
        try { await evm.start(); evmReady = true; console.log(`EVM stand-in started in ${Date.now() - t} ms`); } catch (e) { evmError = e.stack || e.message; console.error('EVM stand-in failed:', evmError); }
    } else console.error('EVM stand-in missing:', evmError);
    const server = https.createServer({ key: fs.readFileSync(path.join(RUN, 'key.pem')), cert: fs.readFileSync(path.join(RUN, 'cert.pem')) }, serve);
    server.listen(Number(process.env.STUB_PORT || 443), '127.0.0.1', () => console.log('stand-in listening on 127.0.0.1:' + server.address().port + ' for ' + HOSTS.join(' ')));
    const stop = async () => {
        server.close();
        try { if (evmReady) await evm.stop(); } catch (e) { /* exiting anyway */ }
        process.exit(0);
    };
    process.on('SIGTERM', stop);
    process.on('SIGINT', stop);
}

main();
