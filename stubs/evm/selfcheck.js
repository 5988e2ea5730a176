// Self-check of the EVM JSON-RPC stand-in (stubs/evm.js) used by tests and the start command:
// starts every chain, funds an address, reads balances, quotes getAmountsOut at the Uniswap
// router address, swaps, mints NFTs and reads ownership, then stops. Run: node stubs/evm/selfcheck.js
'use strict';
const evm = require('../evm');

async function main() {
    const t0 = Date.now();
    await evm.start();
    console.log('start took', Date.now() - t0, 'ms');
    const r = async (id, method, params) => {
        const o = JSON.parse(await evm.rpc(id, JSON.stringify({ jsonrpc: '2.0', id: 7, method, params })));
        if (o.error) throw new Error(method + ': ' + o.error.message);
        return o.result;
    };
    const me = '0x1111111111111111111111111111111111111111';
    const pad = (a) => a.toLowerCase().replace(/^0x/, '').padStart(64, '0');
    const num = (v) => BigInt(v).toString(16).padStart(64, '0');
    const usdt = '0xdAC17F958D2ee523a2206206994597C13D831ec7', usdc = '0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48';
    const router = '0x7a250d5630B4cF539739dF2C5dAcb4c659F2488D';

    await evm.fund(1, me, '1.5');
    await evm.fund(1, me, '250.25', usdt);
    console.log('ETH balance', BigInt(await r(1, 'eth_getBalance', [me, 'latest'])));
    console.log('USDT balance', BigInt(await r(1, 'eth_call', [{ to: usdt, data: '0x70a08231' + pad(me) }, 'latest'])));
    console.log('USDT decimals', BigInt(await r(1, 'eth_call', [{ to: usdt, data: '0x313ce567' }, 'latest'])));
    console.log('chainId', await r(56, 'eth_chainId', []), 'net_version', await r(56, 'net_version', []));

    // getAmountsOut(1 USDT, [USDT, USDC]) exactly as DexRouter encodes it
    const q = '0xd06ca61f' + num(1000000) + num(64) + num(2) + pad(usdt) + pad(usdc);
    const out = await r(1, 'eth_call', [{ to: router, data: q }, 'latest']);
    console.log('quote 1 USDT ->', BigInt('0x' + out.slice(-64)), 'USDC units');
    const bq = '0xd06ca61f' + num(10n ** 18n) + num(64) + num(2) + pad('0x55d398326f99059fF775485246999027B3197955') + pad('0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d');
    console.log('BSC quote 1 USDT ->', BigInt('0x' + (await r(56, 'eth_call', [{ to: '0x10ED43C718714eb63d5aA57B78B54704E256024E', data: bq }, 'latest'])).slice(-64)));

    const n = await evm.mintNft(1, { kind: 721, to: me, id: 42 });
    const owner = await r(1, 'eth_call', [{ to: n.contract, data: '0x6352211e' + num(42) }, 'latest']);
    console.log('721', n.contract, 'ownerOf(42) =', '0x' + owner.slice(-40));
    const m = await evm.mintNft(1, { kind: 1155, to: me, id: 7, amount: 3 });
    const bal = await r(1, 'eth_call', [{ to: m.contract, data: '0x00fdd58e' + pad(me) + num(7) }, 'latest']);
    console.log('1155', m.contract, 'balanceOf(me,7) =', BigInt(bal));
    const logs = await r(1, 'eth_getLogs', [{ address: usdt, fromBlock: '0x0', toBlock: 'latest',
        topics: ['0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef', null, '0x' + pad(me)] }]);
    console.log('Transfer logs to me:', logs.length, 'block', BigInt(await r(1, 'eth_blockNumber', [])));
    console.log(JSON.stringify(evm.contracts, null, 1));
    await evm.stop();
}
main().catch((e) => { console.error(e); process.exit(1); });
