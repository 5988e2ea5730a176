// Stand-in for the Solana JSON-RPC node (api.mainnet-beta.solana.com), for tests and the start
// command (stubs/start.sh). Keeps lamport balances; sendTransaction decodes a legacy transaction,
// checks its blockhash and ed25519 signatures, charges the fee and applies System Program transfers.
'use strict';
const crypto = require('crypto');
const { ed25519 } = require('@noble/curves/ed25519');

const A = '123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz';
function b58enc(buf) {
    let n = BigInt('0x' + (Buffer.from(buf).toString('hex') || '0')), s = '';
    while (n > 0n) { s = A[Number(n % 58n)] + s; n /= 58n; }
    for (const b of buf) { if (b) break; s = '1' + s; }
    return s;
}
function b58dec(s) {
    let n = 0n;
    for (const c of String(s)) { const i = A.indexOf(c); if (i < 0) throw new Error('invalid base58'); n = n * 58n + BigInt(i); }
    let h = n ? n.toString(16) : '';
    if (h.length % 2) h = '0' + h;
    return Buffer.concat([Buffer.alloc(String(s).match(/^1*/)[0].length), Buffer.from(h, 'hex')]);
}

const FEE = 5000;                      // lamports per signature
const RENT_MIN = 890880;               // rent-exempt minimum of a 0-byte account
const SYSTEM = Buffer.alloc(32);
const T0 = Date.now(), SLOT0 = 300000000;
const slot = () => SLOT0 + Math.floor((Date.now() - T0) / 400);
const hashOf = (s) => b58enc(crypto.createHash('sha256').update('stub-slot-' + s).digest());
const bal = new Map();                 // base58 → lamports (BigInt)
const done = new Map();                // signature → slot

function fund(addr, lamports) {
    if (b58dec(addr).length !== 32) throw new Error('not a Solana address');
    bal.set(addr, (bal.get(addr) || 0n) + BigInt(lamports));
    return { balance: bal.get(addr).toString() };
}

class RpcErr extends Error { constructor(code, msg) { super(msg); this.code = code; } }

function shortvec(b, p) {
    let v = 0;
    for (let s = 0; ; s += 7) {
        if (p.i >= b.length) throw new RpcErr(-32602, 'failed to deserialize transaction');
        const x = b[p.i++];
        v |= (x & 0x7f) << s;
        if (!(x & 0x80)) return v;
    }
}

function decodeTx(raw) {
    const p = { i: 0 };
    const take = (n) => { if (p.i + n > raw.length) throw new RpcErr(-32602, 'failed to deserialize transaction'); const r = raw.subarray(p.i, p.i + n); p.i += n; return r; };
    const sigs = [];
    for (let n = shortvec(raw, p), k = 0; k < n; k++) sigs.push(take(64));
    const msgStart = p.i;
    if (raw[p.i] & 0x80) throw new RpcErr(-32602, 'versioned transactions are not supported by this node');
    const [nSig, roSigned, roUnsigned] = take(3);
    const keys = [];
    for (let n = shortvec(raw, p), k = 0; k < n; k++) keys.push(take(32));
    const blockhash = b58enc(take(32));
    const ixs = [];
    for (let n = shortvec(raw, p), k = 0; k < n; k++) {
        const prog = take(1)[0];
        const accts = [...take(shortvec(raw, p))];
        ixs.push({ prog, accts, data: take(shortvec(raw, p)) });
    }
    if (p.i !== raw.length) throw new RpcErr(-32602, 'failed to deserialize transaction: trailing bytes');
    return { sigs, msg: raw.subarray(msgStart), nSig, roSigned, roUnsigned, keys, blockhash, ixs };
}

function send(encoded, opts) {
    const enc = (opts && opts.encoding) || 'base58';
    let raw;
    try { raw = enc === 'base64' ? Buffer.from(encoded, 'base64') : b58dec(encoded); } catch (e) { raw = null; }
    if (!raw || !raw.length) throw new RpcErr(-32602, 'invalid transaction: failed to decode ' + enc + ' string');
    const t = decodeTx(raw);
    const sim = (m) => new RpcErr(-32002, 'Transaction simulation failed: ' + m);
    if (t.sigs.length !== t.nSig || t.nSig < 1 || t.keys.length < t.nSig) throw new RpcErr(-32602, 'invalid transaction: signature count does not match the message header');
    const sigId = b58enc(t.sigs[0]);
    let fresh = false;
    for (let s = slot(); s >= slot() - 150 && !fresh; s--) fresh = hashOf(s) === t.blockhash;
    if (!fresh) throw sim('Blockhash not found');
    for (let k = 0; k < t.nSig; k++) {
        let ok = false;
        try { ok = ed25519.verify(t.sigs[k], t.msg, t.keys[k]); } catch (e) { ok = false; }
        if (!ok) throw new RpcErr(-32003, 'Transaction signature verification failure');
    }
    if (done.has(sigId)) throw sim('This transaction has already been processed');
    const key = (i) => b58enc(t.keys[i]);
    const writable = (i) => (i < t.nSig ? i < t.nSig - t.roSigned : i < t.keys.length - t.roUnsigned);
    const next = new Map(bal);
    const get = (a) => next.get(a) || 0n;
    const fee = BigInt(FEE * t.nSig);
    if (get(key(0)) < fee) throw sim('Attempt to debit an account but found no record of a prior credit.');
    next.set(key(0), get(key(0)) - fee);
    t.ixs.forEach((ix, n) => {
        if (ix.prog >= t.keys.length || ix.accts.some((i) => i >= t.keys.length)) throw sim('Error processing Instruction ' + n + ': invalid account index');
        if (!t.keys[ix.prog].equals(SYSTEM)) throw sim('Error processing Instruction ' + n + ': only the System Program is supported here');
        if (ix.data.length !== 12 || ix.data.readUInt32LE(0) !== 2 || ix.accts.length < 2) throw sim('Error processing Instruction ' + n + ': invalid instruction data (only Transfer)');
        const [f, to] = ix.accts;
        if (f >= t.nSig) throw sim('Error processing Instruction ' + n + ': missing required signature for instruction');
        if (!writable(f) || !writable(to)) throw sim('Error processing Instruction ' + n + ': instruction requires a writable account');
        const lam = ix.data.readBigUInt64LE(4);
        if (get(key(f)) < lam) throw sim('Error processing Instruction ' + n + ': custom program error: 0x1');
        next.set(key(f), get(key(f)) - lam);
        next.set(key(to), get(key(to)) + lam);
    });
    for (const [a, v] of next) {
        if (v > 0n && v < BigInt(RENT_MIN) && v !== (bal.get(a) || 0n)) throw sim('Transaction results in an account (' + a + ') with insufficient funds for rent');
    }
    for (const [a, v] of next) bal.set(a, v);
    done.set(sigId, slot());
    return sigId;
}

const ctx = () => ({ apiVersion: '2.0.18', slot: slot() });
const METHODS = {
    getHealth: () => 'ok',
    getSlot: () => slot(),
    getBlockHeight: () => slot() - 20000000,
    getBalance: ([a]) => { b58dec(a); return { context: ctx(), value: Number(bal.get(a) || 0n) }; },
    getLatestBlockhash: () => ({ context: ctx(), value: { blockhash: hashOf(slot()), lastValidBlockHeight: slot() - 20000000 + 150 } }),
    getRecentBlockhash: () => ({ context: ctx(), value: { blockhash: hashOf(slot()), feeCalculator: { lamportsPerSignature: FEE } } }),
    isBlockhashValid: ([h]) => { let ok = false; for (let s = slot(); s >= slot() - 150; s--) ok = ok || hashOf(s) === h; return { context: ctx(), value: ok }; },
    getFeeForMessage: ([m]) => ({ context: ctx(), value: FEE * Buffer.from(m, 'base64')[0] }),
    getMinimumBalanceForRentExemption: ([n]) => (128 + Number(n || 0)) * 6960,
    getSignatureStatuses: ([l]) => ({ context: ctx(), value: l.map((s) => (done.has(s)
        ? { slot: done.get(s), confirmations: null, err: null, status: { Ok: null }, confirmationStatus: 'finalized' } : null)) }),
    sendTransaction: ([tx, o]) => send(tx, o),
};

async function call(q) {
    const out = { jsonrpc: '2.0', id: q && q.id !== undefined ? q.id : null };
    const f = q && METHODS[q.method];
    if (!f) return { ...out, error: { code: -32601, message: 'Method not found' } };
    try { out.result = f(Array.isArray(q.params) ? q.params : []); } catch (e) {
        out.error = { code: e.code || -32602, message: e.code ? e.message : 'Invalid params: ' + e.message };
    }
    return out;
}

async function handle(r) {
    if (r.method !== 'POST') return [405, 'Used HTTP Method is not allowed. POST or OPTIONS is required'];
    let q;
    try { q = JSON.parse(r.body); } catch (e) { return [200, { jsonrpc: '2.0', error: { code: -32700, message: 'Parse error' }, id: null }]; }
    return [200, Array.isArray(q) ? await Promise.all(q.map(call)) : await call(q)];
}

module.exports = { hosts: ['api.mainnet-beta.solana.com'], handle, fund, decimals: 9, b58enc, b58dec };
