// Stand-in for the Bitcoin Esplora REST API (blockstream.info/api), for tests and the start command
// (stubs/start.sh). Keeps a UTXO set; POST /api/tx parses a segwit transaction, checks every P2WPKH
// input's BIP-143 signature against the output it spends, then mines it into the next block.
'use strict';
const crypto = require('crypto');
const { secp256k1 } = require('@noble/curves/secp256k1');
const { ripemd160 } = require('@noble/hashes/ripemd160');

const sha = (b) => crypto.createHash('sha256').update(b).digest();
const dsha = (b) => sha(sha(b));
const hash160 = (b) => Buffer.from(ripemd160(sha(b)));
const rev = (b) => Buffer.from(b).reverse();

// ---- bech32 (BIP-173, witness v0) ----
const CS = 'qpzry9x8gf2tvdw0s3jn54khce6mua7l';
const GEN = [0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3];
function polymod(v) {
    let c = 1;
    for (const x of v) {
        const t = c >>> 25;
        c = ((c & 0x1ffffff) << 5) ^ x;
        for (let i = 0; i < 5; i++) if ((t >>> i) & 1) c ^= GEN[i];
    }
    return c >>> 0;
}
const hrpx = (h) => [...h].map((c) => c.charCodeAt(0) >> 5).concat([0], [...h].map((c) => c.charCodeAt(0) & 31));
function bits(data, from, to, pad) {
    let acc = 0, n = 0;
    const out = [];
    for (const v of data) {
        acc = (acc << from) | v; n += from;
        while (n >= to) { n -= to; out.push((acc >>> n) & ((1 << to) - 1)); }
    }
    if (pad && n > 0) out.push((acc << (to - n)) & ((1 << to) - 1));
    else if (!pad && (n >= from || ((acc << (to - n)) & ((1 << to) - 1)))) throw new Error('bad padding');
    return out;
}
function encodeAddr(prog) {
    const d = [0].concat(bits(prog, 8, 5, true));
    const m = polymod(hrpx('bc').concat(d, [0, 0, 0, 0, 0, 0])) ^ 1;
    for (let i = 0; i < 6; i++) d.push((m >>> (5 * (5 - i))) & 31);
    return 'bc1' + d.map((x) => CS[x]).join('');
}
/** bc1 address → output script (0014.. or 0020..). */
function addrScript(a) {
    a = String(a || '');
    const s = a.toLowerCase();
    if (s !== a && a.toUpperCase() !== a) throw new Error('mixed-case address');
    if (!s.startsWith('bc1')) throw new Error('not a bc1 address');
    const d = [...s.slice(3)].map((c) => CS.indexOf(c));
    if (d.length < 7 || d.includes(-1) || polymod(hrpx('bc').concat(d)) !== 1) throw new Error('bad bech32 checksum');
    const prog = Buffer.from(bits(d.slice(1, -6), 5, 8, false));
    if (d[0] !== 0 || (prog.length !== 20 && prog.length !== 32)) throw new Error('unsupported witness program');
    return Buffer.concat([Buffer.from([0, prog.length]), prog]);
}
function scriptInfo(sc) {
    if (sc.length === 22 && sc[0] === 0 && sc[1] === 20) return { type: 'v0_p2wpkh', address: encodeAddr(sc.subarray(2)) };
    if (sc.length === 34 && sc[0] === 0 && sc[1] === 32) return { type: 'v0_p2wsh', address: encodeAddr(sc.subarray(2)) };
    return { type: 'unknown' };
}

// ---- chain state ----
const utxos = new Map();   // "txid:vout" → {txid, vout, value, script, spent}
const txs = [];            // Esplora tx JSON, oldest first
const byId = new Map();
let height = 840000;
const tipTime = () => Math.floor(Date.now() / 1000);

function varint(n) {
    if (n < 253) return Buffer.from([n]);
    const b = Buffer.alloc(n <= 0xffff ? 3 : 5);
    b[0] = n <= 0xffff ? 0xfd : 0xfe;
    n <= 0xffff ? b.writeUInt16LE(n, 1) : b.writeUInt32LE(n, 1);
    return b;
}
const u32 = (n) => { const b = Buffer.alloc(4); b.writeUInt32LE(n >>> 0); return b; };
const u64 = (n) => { const b = Buffer.alloc(8); b.writeBigUInt64LE(BigInt(n)); return b; };
const vbytes = (b) => Buffer.concat([varint(b.length), b]);

/** Mines a parsed tx into a new block: outputs become confirmed UTXOs, inputs are spent. */
function mine(t, vin, fee) {
    height++;
    const status = { confirmed: true, block_height: height, block_hash: dsha(u32(height)).toString('hex'), block_time: tipTime() };
    for (const i of vin) if (i.prevout) utxos.get(i.txid + ':' + i.vout).spent = true;
    const vout = t.outs.map((o, n) => {
        utxos.set(t.txid + ':' + n, { txid: t.txid, vout: n, value: o.value, script: o.script, spent: false, status });
        const si = scriptInfo(o.script);
        return { scriptpubkey: o.script.toString('hex'), scriptpubkey_type: si.type, scriptpubkey_address: si.address, value: o.value };
    });
    const j = { txid: t.txid, version: t.version, locktime: t.locktime, vin, vout, size: t.size, weight: t.weight, fee, status };
    txs.push(j);
    byId.set(t.txid, j);
    return j;
}

/** Faucet: a coinbase-style transaction paying `sats` to `address`, confirmed at once. */
function fund(address, sats) {
    const script = addrScript(address);
    const raw = Buffer.concat([u32(2), varint(1), Buffer.alloc(32), u32(0xffffffff),
        vbytes(Buffer.concat([u32(height + 1), crypto.randomBytes(8)])), u32(0xffffffff),
        varint(1), u64(sats), vbytes(script), u32(0)]);
    const t = { txid: rev(dsha(raw)).toString('hex'), version: 2, locktime: 0, outs: [{ value: Number(sats), script }], size: raw.length, weight: raw.length * 4 };
    const j = mine(t, [{ txid: '0'.repeat(64), vout: 0xffffffff, prevout: null, is_coinbase: true, scriptsig: '', sequence: 0xffffffff }], 0);
    return { txid: j.txid, vout: 0, value: Number(sats) };
}

function parse(buf) {
    let p = 0;
    const take = (n) => { if (p + n > buf.length) throw new Error('TX decode failed: truncated'); const b = buf.subarray(p, p + n); p += n; return b; };
    const vi = () => { const f = take(1)[0]; return f < 253 ? f : f === 0xfd ? take(2).readUInt16LE() : f === 0xfe ? take(4).readUInt32LE() : Number(take(8).readBigUInt64LE()); };
    const t = { version: take(4).readUInt32LE(), ins: [], outs: [] };
    const segwit = buf[p] === 0 && buf[p + 1] === 1;
    if (segwit) p += 2;
    const bodyStart = p;
    for (let n = vi(), i = 0; i < n; i++) {
        t.ins.push({ prev: take(32), txid: null, vout: take(4).readUInt32LE(), scriptSig: take(vi()), seq: take(4).readUInt32LE() });
    }
    for (let n = vi(), i = 0; i < n; i++) t.outs.push({ value: Number(take(8).readBigUInt64LE()), script: Buffer.from(take(vi())) });
    const bodyEnd = p;
    if (segwit) for (const i of t.ins) { i.witness = []; for (let n = vi(), k = 0; k < n; k++) i.witness.push(Buffer.from(take(vi()))); }
    t.locktime = take(4).readUInt32LE();
    if (p !== buf.length) throw new Error('TX decode failed: trailing bytes');
    if (!t.ins.length || !t.outs.length) throw new Error('bad-txns-vin-empty or vout-empty');
    const base = Buffer.concat([buf.subarray(0, 4), buf.subarray(bodyStart, bodyEnd), buf.subarray(p - 4)]);
    t.txid = rev(dsha(base)).toString('hex');
    t.size = buf.length;
    t.weight = base.length * 3 + buf.length;
    for (const i of t.ins) i.txid = rev(i.prev).toString('hex');
    return t;
}

/** BIP-143 sighash of input k spending a P2WPKH output of `value` to key hash `h`. */
function sighash(t, k, h, value, type) {
    const hp = dsha(Buffer.concat(t.ins.map((i) => Buffer.concat([i.prev, u32(i.vout)]))));
    const hs = dsha(Buffer.concat(t.ins.map((i) => u32(i.seq))));
    const ho = dsha(Buffer.concat(t.outs.map((o) => Buffer.concat([u64(o.value), vbytes(o.script)]))));
    const i = t.ins[k];
    const scriptCode = Buffer.concat([Buffer.from('1976a914', 'hex'), h, Buffer.from('88ac', 'hex')]);
    return dsha(Buffer.concat([u32(t.version), hp, hs, i.prev, u32(i.vout), scriptCode, u64(value), u32(i.seq), ho, u32(t.locktime), u32(type)]));
}

function broadcast(hex) {
    hex = String(hex).trim();
    if (!/^([0-9a-fA-F]{2})+$/.test(hex)) throw new Error('TX decode failed: not hex');
    const t = parse(Buffer.from(hex, 'hex'));
    if (byId.has(t.txid)) throw new Error('Transaction already in block chain');
    const seen = new Set();
    let inSum = 0;
    const vin = t.ins.map((i, k) => {
        const key = i.txid + ':' + i.vout;
        if (seen.has(key)) throw new Error('bad-txns-inputs-duplicate');
        seen.add(key);
        const u = utxos.get(key);
        if (!u) throw new Error('bad-txns-inputs-missingorspent (input ' + k + ' spends unknown output ' + key + ')');
        if (u.spent) throw new Error('bad-txns-inputs-missingorspent (input ' + k + ' spends ' + key + ', already spent)');
        if (u.script.length !== 22 || u.script[0] !== 0 || u.script[1] !== 20) throw new Error('input ' + k + ': only P2WPKH outputs can be spent here');
        if (i.scriptSig.length) throw new Error('non-mandatory-script-verify-flag (Witness requires empty scriptSig)');
        const w = i.witness || [];
        if (w.length !== 2 || w[1].length !== 33) throw new Error('non-mandatory-script-verify-flag (Witness program hash mismatch) at input ' + k);
        const h = u.script.subarray(2);
        if (!hash160(w[1]).equals(h)) throw new Error('non-mandatory-script-verify-flag (Witness program hash mismatch) at input ' + k);
        const sig = w[0];
        const type = sig[sig.length - 1];
        if (type !== 1) throw new Error('input ' + k + ': only SIGHASH_ALL is accepted, got ' + type);
        let s;
        try { s = secp256k1.Signature.fromDER(sig.subarray(0, -1)); } catch (e) { throw new Error('non-mandatory-script-verify-flag (Non-canonical DER signature) at input ' + k); }
        if (s.hasHighS()) throw new Error('non-mandatory-script-verify-flag (Non-canonical signature: S value is unnecessarily high) at input ' + k);
        if (!secp256k1.verify(s, sighash(t, k, h, u.value, type), w[1], { prehash: false })) {
            throw new Error('mandatory-script-verify-flag-failed (Signature must be zero for failed CHECK(MULTI)SIG operation) at input ' + k);
        }
        inSum += u.value;
        const si = scriptInfo(u.script);
        return { txid: i.txid, vout: i.vout, prevout: { scriptpubkey: u.script.toString('hex'), scriptpubkey_type: si.type, scriptpubkey_address: si.address, value: u.value },
            scriptsig: '', witness: w.map((x) => x.toString('hex')), is_coinbase: false, sequence: i.seq };
    });
    let outSum = 0;
    for (const o of t.outs) {
        if (o.value < 294) throw new Error('dust (output of ' + o.value + ' sat)');
        outSum += o.value;
    }
    if (outSum > inSum) throw new Error('bad-txns-in-belowout, value in (' + inSum + ') < value out (' + outSum + ')');
    const vsize = Math.ceil(t.weight / 4);
    if (inSum - outSum < vsize) throw new Error('min relay fee not met, ' + (inSum - outSum) + ' < ' + vsize);
    return mine(t, vin, inSum - outSum).txid;
}

const touches = (j, a) => j.vout.some((o) => o.scriptpubkey_address === a) || j.vin.some((i) => i.prevout && i.prevout.scriptpubkey_address === a);
function mapUtxo(u) {
    return { txid: u.txid, vout: u.vout, status: u.status, value: u.value };
}

async function handle(r) {
    const m = r.path.match(/^\/api(\/.*)$/);
    if (!m) return [404, 'Not Found'];
    const p = m[1];
    let a;
    if (r.method === 'POST' && p === '/tx') {
        try { return [200, broadcast(r.body)]; } catch (e) { return [400, 'sendrawtransaction RPC error: ' + e.message]; }
    }
    if (r.method !== 'GET') return [405, 'Method Not Allowed'];
    if (p === '/fee-estimates') {
        const base = Number(process.env.STUB_BTC_FEE || 12);
        const o = {};
        for (const [k, f] of [[1, 1.6], [2, 1.4], [3, 1.25], [4, 1.15], [5, 1.1], [6, 1], [10, 0.8], [25, 0.6], [144, 0.35], [504, 0.25], [1008, 0.2]]) o[k] = Math.round(base * f * 1000) / 1000;
        return [200, o];
    }
    if (p === '/blocks/tip/height') return [200, String(height)];
    if ((a = p.match(/^\/tx\/([0-9a-f]{64})(\/status)?$/))) {
        const j = byId.get(a[1]);
        return j ? [200, a[2] ? j.status : j] : [404, 'Transaction not found'];
    }
    if ((a = p.match(/^\/address\/([^/]+)(\/utxo|\/txs)?$/))) {
        const addr = a[1];
        let script;
        try { script = addrScript(addr); } catch (e) { return [400, 'Invalid Bitcoin address']; }
        const own = [...utxos.values()].filter((u) => u.script.equals(script));
        if (a[2] === '/utxo') return [200, own.filter((u) => !u.spent).map(mapUtxo)];
        if (a[2] === '/txs') return [200, txs.filter((j) => touches(j, addr)).reverse().slice(0, 25)];
        const spent = own.filter((u) => u.spent);
        const sum = (l) => l.reduce((s, u) => s + u.value, 0);
        const zero = { funded_txo_count: 0, funded_txo_sum: 0, spent_txo_count: 0, spent_txo_sum: 0, tx_count: 0 };
        return [200, { address: addr, chain_stats: { funded_txo_count: own.length, funded_txo_sum: sum(own), spent_txo_count: spent.length,
            spent_txo_sum: sum(spent), tx_count: txs.filter((j) => touches(j, addr)).length }, mempool_stats: zero }];
    }
    return [404, 'Not Found'];
}

module.exports = { hosts: ['blockstream.info'], handle, fund, decimals: 8 };
