// Stand-in for the TRON full-node HTTP API and TronGrid (api.trongrid.io), for tests and the start
// command (stubs/start.sh). Keeps TRX balances and bandwidth; builds TransferContract transactions as
// protobuf, checks on broadcast that the signature recovers the owner, and keeps the transfer history.
'use strict';
const crypto = require('crypto');
const { secp256k1 } = require('@noble/curves/secp256k1');
const { keccak_256 } = require('@noble/hashes/sha3');
const { b58enc, b58dec } = require('./sol');

const sha = (b) => crypto.createHash('sha256').update(b).digest();
const TYPE_URL = 'type.googleapis.com/protocol.TransferContract';
const FREE_NET = 600, NET_PRICE = 1000, DAY = 86400000;

function toHex(a) {
    a = String(a || '').trim();
    if (/^41[0-9a-fA-F]{40}$/.test(a)) return a.toLowerCase();
    const raw = b58dec(a);
    if (raw.length !== 25 || raw[0] !== 0x41 || !sha(sha(raw.subarray(0, 21))).subarray(0, 4).equals(raw.subarray(21))) throw new Error('Invalid address provided');
    return raw.subarray(0, 21).toString('hex');
}
function toB58(hex) {
    const p = Buffer.from(hex, 'hex');
    return b58enc(Buffer.concat([p, sha(sha(p)).subarray(0, 4)]));
}

// ---- protobuf ----
function varint(v) {
    v = BigInt(v);
    const o = [];
    while (v > 0x7fn) { o.push(Number(v & 0x7fn) | 0x80); v >>= 7n; }
    o.push(Number(v));
    return Buffer.from(o);
}
const fld = (n, b) => Buffer.concat([varint(n * 8 + 2), varint(b.length), b]);
const num = (n, v) => Buffer.concat([varint(n * 8), varint(v)]);
/** Decodes one message level: field number → list of values (Buffer for bytes, BigInt for varint). */
function pb(b) {
    const out = {};
    let i = 0;
    const vi = () => { let v = 0n; for (let s = 0n; ; s += 7n) { if (i >= b.length || s > 63n) throw new Error('bad protobuf'); const x = b[i++]; v |= BigInt(x & 0x7f) << s; if (!(x & 0x80)) return v; } };
    while (i < b.length) {
        const tag = vi(), f = Number(tag >> 3n), wt = Number(tag & 7n);
        let v;
        if (wt === 0) v = vi();
        else if (wt === 2) { const n = Number(vi()); if (i + n > b.length) throw new Error('bad protobuf'); v = b.subarray(i, i + n); i += n; }
        else if (wt === 1 || wt === 5) { i += wt === 1 ? 8 : 4; continue; }
        else throw new Error('bad protobuf');
        (out[f] = out[f] || []).push(v);
    }
    return out;
}

// ---- state ----
const accounts = new Map();  // hex → {balance, create_time, free_net_usage, latest_consume_free_time}
const history = [];          // TronGrid transaction records, oldest first
const seen = new Set();
let block = 62000000;
const blockId = (n) => { const h = sha(Buffer.from('stub-tron-' + n)); Buffer.from(n.toString(16).padStart(16, '0'), 'hex').copy(h); return h; };
const FAUCET = '41' + sha(Buffer.from('stub-tron-faucet')).subarray(0, 20).toString('hex');

function account(hex, create) {
    let a = accounts.get(hex);
    if (!a && create) accounts.set(hex, a = { balance: 0, create_time: Date.now(), free_net_usage: 0, latest_consume_free_time: 0 });
    if (a && a.free_net_usage && Date.now() - a.latest_consume_free_time >= DAY) a.free_net_usage = 0;
    return a;
}

function build(owner, to, amount) {
    const value = Buffer.concat([fld(1, Buffer.from(owner, 'hex')), fld(2, Buffer.from(to, 'hex')), num(3, amount)]);
    const ref = blockId(block), now = Date.now();
    const raw = Buffer.concat([fld(1, ref.subarray(6, 8)), fld(4, ref.subarray(8, 16)), num(8, now + 60000),
        fld(11, Buffer.concat([num(1, 1), fld(2, Buffer.concat([fld(1, Buffer.from(TYPE_URL)), fld(2, value)]))])), num(14, now)]);
    const rawData = { contract: [{ parameter: { value: { amount, owner_address: owner, to_address: to }, type_url: TYPE_URL }, type: 'TransferContract' }],
        ref_block_bytes: ref.subarray(6, 8).toString('hex'), ref_block_hash: ref.subarray(8, 16).toString('hex'), expiration: now + 60000, timestamp: now };
    return { visible: false, txID: sha(raw).toString('hex'), raw_data: rawData, raw_data_hex: raw.toString('hex') };
}

function record(tx, sig, netUsage, netFee) {
    block++;
    seen.add(tx.txID);
    history.push({ ret: [{ contractRet: 'SUCCESS', fee: netFee }], signature: sig, txID: tx.txID, net_usage: netUsage, raw_data_hex: tx.raw_data_hex,
        net_fee: netFee, energy_usage: 0, blockNumber: block, block_timestamp: Date.now(), energy_fee: 0, energy_usage_total: 0,
        raw_data: tx.raw_data, internal_transactions: [] });
}

/** Faucet: credits `sun` to `addr` with a recorded transfer from a faucet account. */
function fund(addr, sun) {
    const to = toHex(addr);
    account(to, true).balance += Number(sun);
    record(build(FAUCET, to, Number(sun)), [], 0, 0);
    return { balance: accounts.get(to).balance };
}

const fail = (code, msg) => ({ result: false, code, txid: undefined, message: Buffer.from(msg).toString('hex') });

function broadcast(b) {
    let raw, c;
    try {
        raw = Buffer.from(String(b.raw_data_hex || ''), 'hex');
        const top = pb(raw);
        if (!top[11] || top[11].length !== 1) throw new Error('one contract expected');
        c = pb(top[11][0]);
        const any = pb(c[2][0]);
        if (Number(c[1][0]) !== 1 || any[1][0].toString() !== TYPE_URL) return fail('CONTRACT_VALIDATE_ERROR', 'Contract validate error : only TransferContract is supported here');
        const v = pb(any[2][0]);
        c = { owner: v[1][0].toString('hex'), to: v[2][0].toString('hex'), amount: Number(v[3] ? v[3][0] : 0n), exp: Number(top[8] ? top[8][0] : 0n) };
        const h = (f) => (top[f] ? top[f][0].toString('hex') : '');
        c.raw = { contract: [{ parameter: { value: { amount: c.amount, owner_address: c.owner, to_address: c.to }, type_url: TYPE_URL }, type: 'TransferContract' }],
            ref_block_bytes: h(1), ref_block_hash: h(4), expiration: c.exp, timestamp: Number(top[14] ? top[14][0] : 0n) };
    } catch (e) { return fail('OTHER_ERROR', 'Transaction decode failed: ' + e.message); }
    const txID = sha(raw).toString('hex');
    if (b.txID && String(b.txID).toLowerCase() !== txID) return fail('SIGERROR', 'Validate signature error: txID does not match raw_data');
    const sigs = Array.isArray(b.signature) ? b.signature : [];
    let signer = null;
    try {
        const s = Buffer.from(sigs[0], 'hex');
        const v = s[64] >= 27 ? s[64] - 27 : s[64];
        const pub = secp256k1.Signature.fromCompact(s.subarray(0, 64)).addRecoveryBit(v).recoverPublicKey(sha(raw)).toRawBytes(false);
        signer = '41' + Buffer.from(keccak_256(pub.subarray(1))).subarray(12).toString('hex');
    } catch (e) { signer = null; }
    if (sigs.length !== 1 || signer !== c.owner) return fail('SIGERROR', 'Validate signature error: ' + (signer ? toB58(signer) + ' is not the owner ' + toB58(c.owner) : 'bad signature'));
    if (seen.has(txID)) return fail('DUP_TRANSACTION_ERROR', 'Dup transaction.');
    if (c.exp <= Date.now()) return fail('TRANSACTION_EXPIRATION_ERROR', 'Transaction expired');
    if (c.owner === c.to) return fail('CONTRACT_VALIDATE_ERROR', 'Contract validate error : Cannot transfer TRX to yourself.');
    const from = account(c.owner, false);
    if (!from) return fail('CONTRACT_VALIDATE_ERROR', 'Contract validate error : Validate TransferContract error, no OwnerAccount.');
    if (c.amount <= 0) return fail('CONTRACT_VALIDATE_ERROR', 'Contract validate error : Amount must be greater than 0.');
    const bytes = fld(1, raw).length + fld(2, Buffer.from(sigs[0], 'hex')).length + 64;
    const free = FREE_NET - from.free_net_usage >= bytes;
    const fee = free ? 0 : bytes * NET_PRICE;
    if (from.balance < c.amount + fee) return fail('CONTRACT_VALIDATE_ERROR', 'Contract validate error : Validate TransferContract error, balance is not sufficient.');
    from.balance -= c.amount + fee;
    if (free) { from.free_net_usage += bytes; from.latest_consume_free_time = Date.now(); }
    account(c.to, true).balance += c.amount;
    record({ txID, raw_data: c.raw, raw_data_hex: raw.toString('hex') }, sigs, free ? bytes : 0, fee);
    return { result: true, txid: txID };
}

async function handle(r) {
    let b = {};
    if (r.method === 'POST' && r.body) { try { b = JSON.parse(r.body); } catch (e) { return [200, { Error: 'class org.json.JSONException : invalid JSON' }]; } }
    const addr = (k) => toHex(b[k]);
    const show = (hex) => (b.visible ? toB58(hex) : hex);
    let m;
    try {
        switch (r.path) {
        case '/wallet/createtransaction': {
            const o = addr('owner_address'), t = addr('to_address'), amt = Number(b.amount);
            const err = (s) => [200, { Error: 'class org.tron.core.exception.ContractValidateException : ' + s }];
            if (!Number.isSafeInteger(amt) || amt <= 0) return err('Amount must be greater than 0.');
            if (o === t) return err('Cannot transfer TRX to yourself.');
            const acc = account(o, false);
            if (!acc) return err('Validate TransferContract error, no OwnerAccount.');
            if (acc.balance < amt) return err('Validate TransferContract error, balance is not sufficient.');
            const tx = build(o, t, amt);
            if (b.visible) { tx.visible = true; Object.assign(tx.raw_data.contract[0].parameter.value, { owner_address: toB58(o), to_address: toB58(t) }); }
            return [200, tx];
        }
        case '/wallet/broadcasttransaction': return [200, broadcast(b)];
        case '/wallet/getaccount': {
            const h = addr('address'), a = account(h, false);
            return [200, a ? { address: show(h), balance: a.balance, create_time: a.create_time, free_net_usage: a.free_net_usage || undefined,
                latest_consume_free_time: a.latest_consume_free_time || undefined } : {}];
        }
        case '/wallet/getaccountresource': {
            const a = account(addr('address'), false);
            return [200, a ? { freeNetUsed: a.free_net_usage || undefined, freeNetLimit: FREE_NET, TotalNetLimit: 43200000000, TotalNetWeight: 26000000000,
                TotalEnergyLimit: 180000000000, TotalEnergyWeight: 12000000000 } : {}];
        }
        case '/wallet/getnowblock': return [200, { blockID: blockId(block).toString('hex'), block_header: { raw_data: { number: block, timestamp: Date.now() } } }];
        }
        if ((m = r.path.match(/^\/v1\/accounts\/([^/]+)(\/transactions)?$/)) && r.method === 'GET') {
            const h = toHex(m[1]);
            const meta = { at: Date.now(), page_size: 0 };
            if (!m[2]) {
                const a = account(h, false);
                const data = a ? [{ address: h, balance: a.balance, create_time: a.create_time, free_net_usage: a.free_net_usage }] : [];
                return [200, { data, success: true, meta: { ...meta, page_size: data.length } }];
            }
            const limit = Math.min(200, Math.max(1, Number(r.query.get('limit')) || 20));
            const data = history.filter((t) => { const v = t.raw_data.contract[0].parameter.value; return toHex(v.owner_address) === h || toHex(v.to_address) === h; })
                .reverse().slice(0, limit);
            return [200, { data, success: true, meta: { ...meta, page_size: data.length } }];
        }
    } catch (e) {
        if (r.path.startsWith('/v1/')) return [400, { success: false, error: e.message, statusCode: 400 }];
        return [200, { Error: 'class java.lang.IllegalArgumentException : ' + e.message }];
    }
    return [404, { Error: 'no such API: ' + r.path }];
}

module.exports = { hosts: ['api.trongrid.io'], handle, fund, decimals: 6 };
