/*
 * Gathers a wallet's holdings: a native coin balance for each chain it has an address on, plus
 * ERC20 token balances on EVM chains, all priced from one shared quote map. The async entry points
 * run the blocking loaders on a new thread and post the result to the main thread. The loaders
 * fetch prices once, run one task per chain on a six-thread pool into a synchronized list, wait on
 * a latch with a timeout, then sort. Failures in a chain, a token or the price request are
 * absorbed, so a partial list is the normal degraded result.
 */
package com.galtelin.app;

import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 资产聚合引擎（原生币 + ERC20 代币）。
 * 全部网络请求都在工作线程执行；通过回调在主线程返回结果。
 */
public final class AssetService {

    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread
     * whichever worker finished.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AssetService() {}

    /**
     * assets is never null: on failure it is an empty list and error holds the exception message,
     * or toString when the message is null; on success error is null.
     */
    public interface Callback { void onResult(List<Asset> assets, String error); }

    /** 异步加载某钱包全部资产（各公链原生币 + ERC20）。 */
    public static void loadAsync(final WalletProfile profile, final Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                List<Asset> assets = new ArrayList<Asset>();
                String error = null;
                try {
                    assets = load(profile);
                } catch (Exception e) {
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final List<Asset> finalAssets = assets;
                final String finalError = error;
                // The callback runs once per call, on the main thread, even when loading failed.
                MAIN.post(new Runnable() {
                    @Override public void run() { cb.onResult(finalAssets, finalError); }
                });
            }
        }).start();
    }

    /** 异步加载某地址在全部 EVM 链上的资产（不含非 EVM 原生币）。 */
    public static void loadAsync(final String address, final Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                List<Asset> assets = new ArrayList<Asset>();
                String error = null;
                try {
                    assets = loadEvmOnly(address);
                } catch (Exception e) {
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final List<Asset> finalAssets = assets;
                final String finalError = error;
                MAIN.post(new Runnable() {
                    @Override public void run() { cb.onResult(finalAssets, finalError); }
                });
            }
        }).start();
    }

    /** 同步加载（须在工作线程调用）。 */
    public static List<Asset> load(WalletProfile profile) throws Exception {
        // Prices are fetched before any balance call and only read by the tasks; a failed quote
        // request yields an empty map, so assets still load with price 0.
        final Map<String, PriceService.Price> priceMap = prices();
        final List<Asset> out = Collections.synchronizedList(new ArrayList<Asset>());

        // 并行扫链，最多等待 30 秒。
        List<Chain> chains = Chains.all();
        ExecutorService pool = Executors.newFixedThreadPool(6);
        // One count per chain; each task counts down in finally, so a chain that throws still
        // releases the wait.
        final CountDownLatch latch = new CountDownLatch(chains.size());
        for (final Chain chain : chains) {
            pool.submit(new Runnable() {
                @Override public void run() {
                    try {
                        collectChain(chain, profile, priceMap, out);
                    } catch (Exception ignore) {
                        // 单条公链失败不影响其他公链。
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        // The boolean from await is not checked: after 30 seconds the method goes on with whatever
        // chains finished, shutdownNow interrupts the rest, and sort copies the list as it stands.
        latch.await(30, TimeUnit.SECONDS);
        pool.shutdownNow();
        return sort(out);
    }

    /** 加载某地址在全部 EVM 链上的原生币与代币资产。 */
    private static List<Asset> loadEvmOnly(final String address) throws Exception {
        final Map<String, PriceService.Price> priceMap = prices();
        final List<Asset> out = Collections.synchronizedList(new ArrayList<Asset>());
        ExecutorService pool = Executors.newFixedThreadPool(6);
        // Sized from the EVM array to match one task per entry; this wait is capped at 25 seconds.
        final CountDownLatch latch = new CountDownLatch(Chains.EVM.length);
        for (final Chain chain : Chains.EVM) {
            pool.submit(new Runnable() {
                @Override public void run() {
                    try {
                        collectEvm(chain, address, priceMap, out);
                    } catch (Exception ignore) {
                        // 单条链失败不影响其他链。
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        latch.await(25, TimeUnit.SECONDS);
        pool.shutdownNow();
        return sort(out);
    }

    /**
     * Orders by USD value descending, then by the chain's position in Chains.all(), then by
     * symbol. Example: two zero-value assets on chains at positions 0 and 2 compare 0 - 2 = -2, so
     * the first chain's asset comes first.
     */
    private static List<Asset> sort(List<Asset> list) {
        ArrayList<Asset> sorted = new ArrayList<Asset>(list);
        Collections.sort(sorted, new Comparator<Asset>() {
            @Override public int compare(Asset a, Asset b) {
                int c = b.fiatUsd().compareTo(a.fiatUsd());
                if (c != 0) return c;
                int o = indexOf(a.chain) - indexOf(b.chain);
                return o != 0 ? o : a.symbol().compareTo(b.symbol());
            }
        });
        return sorted;
    }

    /**
     * One deduplicated id set, token ids plus each chain's non-empty coingecko id, so a single
     * fetch covers every later lookup by chain.coingecko or token.coingecko.
     */
    private static Map<String, PriceService.Price> prices() {
        // 公链原生币的 Coingecko 行情 id 也要并入报价请求。
        Set<String> ids = new HashSet<String>(TokenRepo.priceIds());
        for (Chain chain : Chains.all()) {
            if (chain.coingecko != null && !chain.coingecko.isEmpty()) ids.add(chain.coingecko);
        }
        try {
            return PriceService.fetch(new ArrayList<String>(ids));
        } catch (Exception e) {
            return new HashMap<String, PriceService.Price>();
        }
    }

    private static void collectChain(Chain chain, WalletProfile profile,
            Map<String, PriceService.Price> priceMap, List<Asset> out) {
        String address = profile.addressFor(Multichain.chainKeyOf(chain));
        // Chains the profile has no address for add no row at all.
        if (address == null) return;
        PriceService.Price p = priceMap.get(chain.coingecko);
        double price = p == null ? 0 : p.usd;
        double change = p == null ? 0 : p.change24h;
        // Non-EVM chains get only a native balance via ChainApi; on failure a zero-balance row
        // with the last flag false is still added, so the chain stays listed.
        if (!Chains.isEvm(chain)) {
            try {
                BigDecimal bal = ChainApi.nativeBalance(chain, address);
                out.add(new Asset(chain, null, bal, price, change, true));
            } catch (Exception e) {
                out.add(new Asset(chain, null, BigDecimal.ZERO, price, change, false));
            }
            return;
        }
        collectEvm(chain, address, priceMap, out);
    }

    private static void collectEvm(Chain chain, String address,
            Map<String, PriceService.Price> priceMap, List<Asset> out) {
        PriceService.Price nativePrice = priceMap.get(chain.coingecko);
        try {
            String hex = RpcClient.getBalance(chain, address);
            // The native hex balance from RPC is scaled with a fixed 18 decimals; a failed query
            // below still adds a zero row with the flag false.
            BigDecimal bal = RpcClient.hexToDecimal(hex, 18);
            out.add(new Asset(chain, null, bal,
                    nativePrice == null ? 0 : nativePrice.usd,
                    nativePrice == null ? 0 : nativePrice.change24h, true));
        } catch (Exception e) {
            out.add(new Asset(chain, null, BigDecimal.ZERO,
                    nativePrice == null ? 0 : nativePrice.usd,
                    nativePrice == null ? 0 : nativePrice.change24h, false));
        }
        for (Token token : TokenRepo.forChain(chain)) {
            try {
                String hex = RpcClient.erc20Balance(chain, token.address, address);
                BigDecimal bal = RpcClient.hexToDecimal(hex, token.decimals);
                // Tokens with a zero or negative balance are left out, and failed token queries
                // are skipped the same way, so only held tokens appear.
                if (bal.signum() <= 0) continue;
                PriceService.Price tp = priceMap.get(token.coingecko);
                out.add(new Asset(chain, token, bal,
                        tp == null ? 0 : tp.usd,
                        tp == null ? 0 : tp.change24h, true));
            } catch (Exception ignore) {
                // 单代币查询失败不影响整体列表。
            }
        }
    }

    /**
     * Linear scan matching on id; chains not in Chains.all() get 99, which places them after every
     * listed chain while fewer than 99 exist.
     */
    private static int indexOf(Chain chain) {
        List<Chain> all = Chains.all();
        for (int i = 0; i < all.size(); i++) if (all.get(i).id == chain.id) return i;
        return 99;
    }

    /** 单独刷新一个（链 + 可选代币）的资产。 */
    public static Asset loadOne(Chain chain, Token token, String address) throws Exception {
        // Requests the full price set to read one entry: the token's id when a token is given,
        // otherwise the chain's native id.
        PriceService.Price p = prices().get(token == null ? chain.coingecko : token.coingecko);
        double price = p == null ? 0 : p.usd;
        double change = p == null ? 0 : p.change24h;
        try {
            BigDecimal bal;
            // Three balance sources: ChainApi for non-EVM chains, the RPC native balance at 18
            // decimals, or the ERC20 balance scaled by token.decimals.
            if (!Chains.isEvm(chain)) {
                bal = ChainApi.nativeBalance(chain, address);
            } else if (token == null) {
                bal = RpcClient.hexToDecimal(RpcClient.getBalance(chain, address), 18);
            } else {
                bal = RpcClient.hexToDecimal(
                        RpcClient.erc20Balance(chain, token.address, address), token.decimals);
            }
            return new Asset(chain, token, bal, price, change, true);
        } catch (Exception e) {
            // A balance failure returns a zero-balance asset with the flag false instead of
            // throwing, as the bulk loaders do.
            return new Asset(chain, token, BigDecimal.ZERO, price, change, false);
        }
    }

    /** 按给定法币口径求和。 */
    public static BigDecimal total(List<Asset> assets, String currency) {
        // An empty list sums to zero; each asset converts itself through fiat(currency).
        BigDecimal sum = BigDecimal.ZERO;
        for (Asset a : assets) sum = sum.add(a.fiat(currency));
        return sum;
    }
}
