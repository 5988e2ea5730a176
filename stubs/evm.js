// Stand-in for the public EVM JSON-RPC nodes the app calls (tests and the start command).
// One in-process ganache chain per chain id (no ports, no fork, no network); server.js routes
// requests here by Host. At start the tokens the app lists (TokenRepo), Uniswap V2 (factory, pair,
// Router02 at the router addresses DexRouter names) and an ERC-721 / ERC-1155 per chain are placed.
'use strict';

const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const ganache = require('ganache');
const { keccak_256 } = require('@noble/hashes/sha3');
const { bytesToHex, utf8ToBytes } = require('@noble/hashes/utils');

const hosts = {
    'ethereum-rpc.publicnode.com': 1,
    'bsc-dataseed.bnbchain.org': 56,
    'polygon-rpc.com': 137,
    'arb1.arbitrum.io': 42161,
    'mainnet.optimism.io': 10,
    'mainnet.base.org': 8453,
    'api.avax.network': 43114,
    'custom-rpc.example': 31337,
};

// The built-in tokens of TokenRepo: [chainId, symbol, name, address, decimals].
const TOKENS = [
    [1, 'USDT', 'Tether USD', '0xdAC17F958D2ee523a2206206994597C13D831ec7', 6],
    [1, 'USDC', 'USD Coin', '0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48', 6],
    [1, 'DAI', 'Dai Stablecoin', '0x6B175474E89094C44Da98b954EedeAC495271d0F', 18],
    [56, 'USDT', 'Tether USD (BSC)', '0x55d398326f99059fF775485246999027B3197955', 18],
    [56, 'USDC', 'USD Coin (BSC)', '0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d', 18],
    [56, 'BTCB', 'Bitcoin BEP20', '0x7130d2A12B9BCbFAe4f2634d864A1Ee1Ce3Ead9c', 18],
    [137, 'USDT', 'Tether USD (Polygon)', '0xc2132D05D31c914a87C6611C10748AEb04B58e8F', 6],
    [137, 'USDC', 'USD Coin (Polygon)', '0x3c499c542cEF5E3811e1192ce70d8cC03d5c3359', 6],
    [42161, 'USDT', 'Tether USD (Arbitrum)', '0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9', 6],
    [42161, 'USDC', 'USD Coin (Arbitrum)', '0xaf88d065e77c8cC2239327C5EDb3A432268e5831', 6],
    [10, 'USDC', 'USD Coin (OP)', '0x0b2C639c533813f4Aa9D7837CAf62653d097Ff85', 6],
    [8453, 'USDC', 'USD Coin (Base)', '0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913', 6],
    [43114, 'USDC', 'USD Coin (Avalanche)', '0xB97EF9Ef8734C71904D8002F8b6Bc66Dd9c48a6E', 6],
];
// TokenRepo's WETH on Ethereum: WETH9 itself is placed there and serves as the router's WETH.
const WETH_ETH = '0xC02aaA39b223FE8D0A0e5C4F27eAD9083C756Cc2';
// DexRouter's routers (Uniswap V2 Router02 code); each gets its own factory and USDT/USDC pool.
const ROUTERS = {
    1: '0x7a250d5630B4cF539739dF2C5dAcb4c659F2488D',
    56: '0x10ED43C718714eb63d5aA57B78B54704E256024E',
    137: '0xa5E0829CaCEd8fFDD4De3c43696c57F7D7A678ff',
};
const POOL_UNITS = 1000000n;     // whole units of each stablecoin in a USDT/USDC pool
const WRAPPED_POOL = [100n, 300000n]; // wrapped native / USDC pool: 100 coins against 300000 USDC

const chains = {};    // chainId -> { p, deployer, stub: {erc20:Set}, weth, nft721, nft1155, nextId }
const contracts = {}; // chainId -> addresses placed (for the report and callers that need them)

// ---- small ABI helpers ----
const hex = (b) => '0x' + bytesToHex(b);
const sel = (sig) => bytesToHex(keccak_256(utf8ToBytes(sig))).slice(0, 8);
const word = (v) => BigInt(v).toString(16).padStart(64, '0');
const addrWord = (a) => a.toLowerCase().replace(/^0x/, '').padStart(64, '0');
function strWords(s) {
    const b = Buffer.from(s, 'utf8');
    return word(b.length) + b.toString('hex').padEnd(Math.ceil(b.length / 32) * 64, '0');
}
function call(sig, ...args) {      // args: address strings (0x + 40), bigint / number
    return '0x' + sel(sig) + args.map((a) => (typeof a === 'string' ? addrWord(a) : word(a))).join('');
}

// ---- compile own contracts (cached in the temp dir by source hash) ----
function compile() {
    const src = fs.readFileSync(path.join(__dirname, 'evm', 'Tokens.sol'), 'utf8');
    const tag = crypto.createHash('sha256').update(src).digest('hex').slice(0, 16);
    const cache = path.join(os.tmpdir(), `galtelin-evm-${tag}.json`);
    try { return JSON.parse(fs.readFileSync(cache, 'utf8')); } catch (e) { /* compile below */ }
    const solc = require('solc');
    const out = JSON.parse(solc.compile(JSON.stringify({
        language: 'Solidity',
        sources: { 'Tokens.sol': { content: src } },
        settings: { evmVersion: 'shanghai', optimizer: { enabled: true, runs: 200 },
            outputSelection: { '*': { '*': ['evm.bytecode.object'] } } },
    })));
    const errs = (out.errors || []).filter((e) => e.severity === 'error');
    if (errs.length) throw new Error(errs.map((e) => e.formattedMessage).join('\n'));
    const r = {};
    for (const k of ['StubERC20', 'StubERC721', 'StubERC1155']) r[k] = out.contracts['Tokens.sol'][k].evm.bytecode.object;
    try { fs.writeFileSync(cache, JSON.stringify(r)); } catch (e) { /* no cache */ }
    return r;
}

function artifact(pkg, name) {
    const a = require(`@uniswap/${pkg}/build/${name}.json`);
    return (a.bytecode || a.evm.bytecode.object).replace(/^0x/, '');
}

// ---- chain helpers ----
const req = (c, method, params = []) => c.p.request({ method, params });

async function send(c, to, data, value) {
    const tx = { from: c.deployer, data, gas: '0x' + (6000000).toString(16) };
    if (to) tx.to = to;
    if (value) tx.value = '0x' + BigInt(value).toString(16);
    const h = await req(c, 'eth_sendTransaction', [tx]);
    const r = await req(c, 'eth_getTransactionReceipt', [h]);
    if (!r || r.status !== '0x1') throw new Error(`stub tx failed on chain ${c.id}: ${to || 'deploy'}`);
    return r;
}

async function deploy(c, code, argsHex = '') {
    return (await send(c, null, '0x' + code + argsHex)).contractAddress;
}

// Copies a deployed contract's runtime code and its first storage slots to the target address.
async function place(c, from, target, slots = 8) {
    await req(c, 'evm_setAccountCode', [target, await req(c, 'eth_getCode', [from, 'latest'])]);
    for (let i = 0; i < slots; i++) {
        const slot = '0x' + word(i);
        const v = await req(c, 'eth_getStorageAt', [from, slot, 'latest']);
        if (BigInt(v === '0x' ? 0 : v) !== 0n) await req(c, 'evm_setAccountStorageAt', [target, slot, '0x' + word(v)]);
    }
    return target;
}

async function ethCall(c, to, data) {
    return req(c, 'eth_call', [{ to, data }, 'latest']);
}

// ---- start ----
async function bootChain(id, code) {
    const p = ganache.provider({
        chain: { chainId: id, networkId: id, hardfork: 'shanghai' },
        wallet: { deterministic: true, totalAccounts: 1, defaultBalance: 100000000 },
        miner: { instamine: 'eager' },
        logging: { quiet: true },
    });
    const deployer = (await p.request({ method: 'eth_accounts', params: [] }))[0];
    const c = { id, p, deployer, erc20: new Set(), weth: new Set(), nextId: 1n };
    chains[id] = c;
    const info = contracts[id] = { tokens: {} };

    const erc20 = async (name, symbol, decimals, target) => {
        // constructor(string,string,uint8): two offsets, decimals, then the two strings
        const nameW = strWords(name);
        const addr = await deploy(c, code.StubERC20,
            word(96) + word(96 + nameW.length / 2) + word(decimals) + nameW + strWords(symbol));
        const at = target ? await place(c, addr, target.toLowerCase()) : addr;
        c.erc20.add(at.toLowerCase());
        info.tokens[symbol] = { address: target || addr, decimals };
        return at;
    };
    // Deployed first, so they get the same address on every chain: the NFTs mintNft uses and a
    // token no list names (for adding a custom token through TokenProbe).
    const nft = async (kind, name, symbol) => {
        const nameW = strWords(name);
        return deploy(c, kind, word(64) + word(64 + nameW.length / 2) + nameW + strWords(symbol));
    };
    c.nft721 = info.nft721 = await nft(code.StubERC721, 'Stub Collectible', 'SNFT');
    c.nft1155 = info.nft1155 = await nft(code.StubERC1155, 'Stub Multi Token', 'SMT');
    await erc20('Test Token', 'TST', 18, null);
    for (const [cid, sym, name, addr, dec] of TOKENS) if (cid === id) await erc20(name, sym, dec, addr);

    if (ROUTERS[id]) {
        let weth = await deploy(c, artifact('v2-periphery', 'WETH9'));
        if (id === 1) weth = await place(c, weth, WETH_ETH.toLowerCase(), 3);
        c.weth.add(weth.toLowerCase());
        const factory = await deploy(c, artifact('v2-core', 'UniswapV2Factory'), addrWord(c.deployer));
        const router = await deploy(c, artifact('v2-periphery', 'UniswapV2Router02'), addrWord(factory) + addrWord(weth));
        await place(c, router, ROUTERS[id].toLowerCase(), 0);
        info.weth = weth; info.factory = factory; info.router = ROUTERS[id]; info.pairs = {};
        const usdt = info.tokens.USDT, usdc = info.tokens.USDC;
        const pool = async (a, ua, b, ub, label) => {
            await send(c, factory, call('createPair(address,address)', a, b));
            const pair = '0x' + (await ethCall(c, factory, call('getPair(address,address)', a, b))).slice(-40);
            await mintTo(c, a, pair, ua);
            await mintTo(c, b, pair, ub);
            await send(c, pair, call('mint(address)', c.deployer));
            info.pairs[label] = pair;
        };
        await pool(usdt.address, POOL_UNITS * 10n ** BigInt(usdt.decimals),
            usdc.address, POOL_UNITS * 10n ** BigInt(usdc.decimals), 'USDT/USDC');
        await pool(weth, WRAPPED_POOL[0] * 10n ** 18n,
            usdc.address, WRAPPED_POOL[1] * 10n ** BigInt(usdc.decimals), 'WRAPPED/USDC');
    }
    return c;
}

// Credits raw units of a placed token: our ERC-20 mints (a Transfer event from 0x0); WETH9 gets its
// balance slot raised and the same amount of coin behind it, so withdraw and totalSupply agree.
async function mintTo(c, token, to, units) {
    const t = token.toLowerCase();
    if (c.erc20.has(t)) return send(c, token, call('mint(address,uint256)', to, units));
    if (c.weth.has(t)) {
        const slot = '0x' + bytesToHex(keccak_256(Buffer.from(addrWord(to) + word(3), 'hex')));
        const cur = BigInt((await req(c, 'eth_getStorageAt', [token, slot, 'latest'])).replace(/^0x$/, '0x0'));
        await req(c, 'evm_setAccountStorageAt', [token, slot, '0x' + word(cur + units)]);
        await addBalance(c, token, units);
        return null;
    }
    throw new Error(`token ${token} is not one the stand-in placed on chain ${c.id}`);
}

async function addBalance(c, who, units) {
    const cur = BigInt(await req(c, 'eth_getBalance', [who, 'latest']));
    await req(c, 'evm_setAccountBalance', [who, '0x' + (cur + units).toString(16)]);
}

function toUnits(amount, decimals) {
    const s = String(amount).trim();
    if (!/^\d+(\.\d+)?$/.test(s)) throw new Error(`bad amount: ${amount}`);
    const [i, f = ''] = s.split('.');
    if (f.length > decimals) throw new Error(`amount ${s} has more than ${decimals} decimals`);
    return BigInt(i) * 10n ** BigInt(decimals) + BigInt((f + '0'.repeat(decimals)).slice(0, decimals) || '0');
}

async function chain(id) {
    if (booting) await booting;
    const c = chains[Number(id)];
    if (!c) throw new Error(`no EVM stand-in for chain ${id}`);
    return c;
}

let booting = null;

async function start() {
    if (!booting) {
        booting = (async () => {
            const code = compile();
            await Promise.all(Object.values(hosts).map((id) => bootChain(id, code)));
        })();
    }
    return booting;
}

async function one(c, m) {
    const id = m && m.id !== undefined ? m.id : null;
    try {
        if (!m || typeof m.method !== 'string') throw Object.assign(new Error('Invalid Request'), { code: -32600 });
        const result = await c.p.request({ method: m.method, params: m.params || [] });
        return { jsonrpc: '2.0', id, result: result === undefined ? null : result };
    } catch (e) {
        const code = typeof e.code === 'number' ? e.code : /does not exist/.test(e.message) ? -32601 : -32000;
        const error = { code, message: e.message };
        if (e.data !== undefined) error.data = e.data;
        return { jsonrpc: '2.0', id, error };
    }
}

async function rpc(chainId, bodyString) {
    const c = await chain(chainId);
    let body;
    try { body = JSON.parse(bodyString); } catch (e) {
        return JSON.stringify({ jsonrpc: '2.0', id: null, error: { code: -32700, message: 'Parse error' } });
    }
    const out = Array.isArray(body) ? await Promise.all(body.map((m) => one(c, m))) : await one(c, body);
    return JSON.stringify(out);
}

async function fund(chainId, address, amount, token) {
    const c = await chain(chainId);
    if (!token) return addBalance(c, address, toUnits(amount, 18));
    const dec = Number(BigInt(await ethCall(c, token, '0x313ce567')));
    await mintTo(c, token, address, toUnits(amount, dec));
}

async function mintNft(chainId, { kind, to, id, amount } = {}) {
    const c = await chain(chainId);
    const tid = id !== undefined && id !== null ? BigInt(id) : c.nextId;
    if (tid >= c.nextId) c.nextId = tid + 1n;
    if (Number(kind) === 1155) {
        await send(c, c.nft1155, call('mint(address,uint256,uint256)', to, tid, BigInt(amount || 1)));
        return { contract: c.nft1155, id: tid.toString() };
    }
    if (Number(kind) !== 721) throw new Error(`kind must be 721 or 1155, not ${kind}`);
    await send(c, c.nft721, call('mint(address,uint256)', to, tid));
    return { contract: c.nft721, id: tid.toString() };
}

async function stop() {
    const all = Object.values(chains);
    for (const k of Object.keys(chains)) delete chains[k];
    booting = null;
    await Promise.all(all.map((c) => c.p.disconnect().catch(() => {})));
}

module.exports = { hosts, start, rpc, fund, mintNft, stop, contracts };
