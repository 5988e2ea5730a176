/*
 * Finds nonzero ERC20 allowances that an owner has granted on an EVM chain, and can revoke one by
 * signing and sending approve(spender, 0). run fills one Scan in three phases. First it queries
 * the Approval logs of each token over the last LOG_WINDOW blocks, keeping the newest log per
 * token|spender key. Second, a fixed thread pool reads the allowance for every token × built-in
 * spender pair. Third, log candidates not already found are checked one by one, and every positive
 * result is graded through RiskDb and sorted. Failed log or allowance calls become deduplicated
 * notes in the Scan rather than errors, and progress is counted through a single shared counter.
 */
package com.galtelin.app;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/** ERC20 授权扫描 + 一键撤销。链上无法枚举授权，采用：
 *  ① 扫 Approval(owner,*,*) 事件日志（每代币查询最近 LOG_WINDOW 个区块，节点拒绝时记入提示）；
 *  ② 对每个「代币 × 已知/近期出现的 spender」直接读 allowance（spender 来自日志 + 内置常用表）。
 *  两路合并，按当前 allowance 评级，支持一键撤销（approve(spender, 0)）。 */
public final class ApprovalScanner {

    /**
     * Only static members; there are no instances.
     */
    private ApprovalScanner() {}

    /**
     * grade copies the RiskDb level into Item.risk, and run counts any level other than HIGH or
     * MID as low. The sort puts larger numbers first.
     */
    public static final int RISK_HIGH = 3, RISK_MID = 2, RISK_LOW = 1;

    /** Approval 事件 topic0：keccak256("Approval(address,address,uint256)") */
    public static final String APPROVAL_TOPIC = "0x" + WalletCrypto.toHex(WalletCrypto.keccak256("Approval(address,address,uint256)".getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
    /** 日志回看的区块数上限。 */
    public static final long LOG_WINDOW = 10000;

    // ===== 数据结构 =====
    public static final class Item {
        /**
         * block holds the log's block number for log-sourced items, or the scan's latest block for
         * direct reads. fromLog is set only on items built from logs.
         */
        public Chain chain; public String token, symbol = "?", spender, spenderName;
        public int decimals = 18; public BigInteger amount = BigInteger.ZERO;
        public boolean unlimited; public int risk = RISK_LOW; public String riskReason = "";
        public long block; public String txHash = ""; public boolean fromLog;
        public boolean cleared() { return amount.signum() == 0; }
        /** 唯一键：代币+spender（小写）。 */
        public String key() {
            // Both parts are lowercased, so the same address in different hex case merges into one
            // key. A null part becomes empty.
            return (token == null ? "" : token.toLowerCase()) + "|" + (spender == null ? "" : spender.toLowerCase());
        }
        public String amountText() {
            if (unlimited) return "无限额度";
            // Truncates to at most 8 decimals. For example, amount 1500000 with 6 decimals gives
            // 1.5, and 1234567890123456789 with 18 decimals gives 1.23456789.
            BigDecimal v = new BigDecimal(amount).divide(BigDecimal.TEN.pow(decimals), Math.min(decimals, 8), RoundingMode.DOWN);
            return v.stripTrailingZeros().toPlainString();
        }
    }

    public static final class Scan {
        public final List<Item> items = new ArrayList<>();          // 现存授权（allowance>0）
        public final List<String> notes = new ArrayList<>();        // 降级/告知
        /**
         * calls is raised from pool threads. The other counters are updated only on the thread
         * that called run. logHits counts every matching log, duplicates included.
         */
        public int tokenCount, spenderCount, logHits, cleared, high, mid, low, calls;
        public long latestBlock, elapsedMs;
        public int total() { return items.size(); }
        /**
         * Synchronized because allowance tasks on several pool threads increment calls at the same
         * time.
         */
        synchronized void addCall() { calls++; }
    }

    /**
     * step is null for counting updates. The callback runs on whichever thread reports, which
     * includes the pool threads.
     */
    public interface Progress { void onProgress(String step, int done, int total); }

    // ===== 扫描 =====
    public static Scan run(final Chain chain, final String owner, Progress pg) throws Exception {
        // Non-EVM chains are rejected before any RPC call is made.
        if (!Chains.isEvm(chain)) throw new IllegalArgumentException("只有 EVM 链有 approve/allowance 授权模型");
        Scan scan = new Scan();
        long t0 = System.currentTimeMillis();
        // This one block number bounds the log window and becomes the block value of every
        // directly read item.
        scan.latestBlock = RpcClient.blockNumber(chain);

        List<Token> tokens = TokenRepo.forChain(chain);
        List<Spenders.Spender> known = Spenders.forChain(chain);
        scan.tokenCount = tokens.size();
        scan.spenderCount = known.size();
        // With no tokens, it returns early with a note and no further RPC calls.
        if (tokens.isEmpty()) { scan.elapsedMs = System.currentTimeMillis() - t0;
            scan.notes.add("本机还没收录这条链的任何代币，无法发起查询。"); return scan; }

        // For example, 5 tokens and 20 spenders give 5 + 100 = 105 steps. Phase-three rechecks and
        // the final report do not add steps.
        int totalSteps = tokens.size() + tokens.size() * known.size();
        final int[] done = {0};

        // ① 扫 Approval 日志建候选 spender（同一组合只保留最新的一条）
        final java.util.Map<String, Item> logFound = new java.util.LinkedHashMap<>();
        for (Token t : tokens) {
            report(pg, "扫描 " + t.symbol + " 的授权事件", done, totalSteps);
            try {
                scan.addCall();
                // The topics filter matches the event signature and the owner padded to 32 bytes,
                // with any spender. fromBlock is clamped at 0 on chains younger than the window.
                JSONArray logs = RpcClient.getLogs(chain, t.address, new String[]{APPROVAL_TOPIC, "0x" + RpcClient.padAddress(owner)},
                        Math.max(0, scan.latestBlock - LOG_WINDOW), scan.latestBlock);
                for (int i = 0; i < logs.length(); i++) {
                    JSONObject lg = logs.getJSONObject(i);
                    JSONArray tp = lg.optJSONArray("topics");
                    // topics[2] holds the spender, so logs without it are skipped.
                    if (tp == null || tp.length() < 3) continue;
                    // A topic is 64 hex characters. The address is the last 40 of them, so the
                    // first 24 are dropped.
                    String spender = "0x" + strip0x(tp.getString(2)).substring(24);
                    Item d = new Item(); d.chain = chain; d.token = t.address; d.symbol = t.symbol; d.decimals = t.decimals;
                    d.spender = spender; d.spenderName = Spenders.nameOf(spender);
                    d.block = RpcClient.hexToBigInt(lg.optString("blockNumber", "0x0")).longValue();
                                        d.txHash = lg.optString("transactionHash", ""); d.fromLog = true;
                    Item cur = logFound.get(d.key());
                    // With >=, a log of equal or higher block replaces the stored one, so the
                    // newest approval per pair is kept.
                    if (cur == null || d.block >= cur.block) logFound.put(d.key(), d);
                    scan.logHits++;
                }
            } catch (Exception e) { noteOnce(scan, t.symbol + " 的日志扫描被节点拒绝"); }
            // 这个代币的日志步骤做完，计入进度（与下面每个组合一样各占一步）。
            report(pg, null, done, totalSteps);
        }

        // ② 对「代币 × 内置已知 spender」并发读 allowance
        final java.util.Map<String, Item> found = new java.util.LinkedHashMap<>();
        // allowance 读取失败的代币（同样由 found 的锁保护），合并时记入提示。
        final java.util.Set<String> failed = new java.util.LinkedHashSet<>();
        // At most PARALLEL allowance reads run at the same time.
        ExecutorService ex = Executors.newFixedThreadPool(PARALLEL);
        List<Future<?>> fs = new ArrayList<>();
        for (final Token t : tokens) {
            for (final Spenders.Spender s : known) {
                fs.add(ex.submit(new Runnable() { public void run() {
                    try {
                        scan.addCall();
                        String enc = RpcClient.erc20Allowance(chain, t.address, owner, s.addr);
                        BigInteger al = RpcClient.hexToBigInt(enc);
                        if (al.signum() > 0) { Item d = new Item(); d.chain = chain; d.token = t.address; d.symbol = t.symbol;
                            d.decimals = t.decimals; d.spender = s.addr; d.spenderName = s.name;
                                                            d.amount = al; d.block = scan.latestBlock;
                            // Writes go under found's lock, and the same lock guards failed.
                            synchronized (found) { found.put(d.key(), d); } }
                    } catch (Exception e) { synchronized (found) { failed.add(t.symbol); } /* 节点短暂失败：跳过该组合，记入提示 */ }
                    // Runs after success or failure alike, so the counter advances once per pair
                    // either way.
                    report(pg, null, done, totalSteps);
                } }));
            }
        }
        ex.shutdown();
        // Waits at most POOL_WAIT_SEC. Tasks still running are not cancelled, and the result of
        // the wait is not checked.
        try { ex.awaitTermination(POOL_WAIT_SEC, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        // ③ 合并去重 + 评级
        // 等待超时后还没做完的组合仍可能往 found 里放，合并期间持有它的锁。
        synchronized (found) {
            // Adds one note per token symbol whose allowance read failed, however many pairs
            // failed.
            for (String sym : failed) noteOnce(scan, sym + " 的授权额度读取失败");
            for (Item d : logFound.values()) {
                // Pairs already read in phase two are not read again.
                if (found.containsKey(d.key())) continue;   // 同 spender 已有 allowance 结果则不重复
                try {
                    scan.addCall();
                    BigInteger al = RpcClient.hexToBigInt(RpcClient.erc20Allowance(chain, d.token, owner, d.spender));
                    // A zero allowance means the approval was since revoked, so it is counted as
                    // cleared. A positive one keeps the log's block and txHash.
                    if (al.signum() == 0) scan.cleared++; else { d.amount = al; found.put(d.key(), d); }
                } catch (Exception e) { noteOnce(scan, d.symbol + " 的授权额度读取失败"); }
            }
            for (Item d : found.values()) {
                grade(d);
                scan.items.add(d);
                if (d.risk == RISK_HIGH) scan.high++; else if (d.risk == RISK_MID) scan.mid++; else scan.low++;
            }
        }
        // Sorts by risk, highest first, then by raw amount, largest first.
        Collections.sort(scan.items, new Comparator<Item>() { public int compare(Item a, Item b) {
            if (a.risk != b.risk) return b.risk - a.risk;          // 高→中→低
            return b.amount.compareTo(a.amount);                   // 同级按额度大→小
        } });
        scan.elapsedMs = System.currentTimeMillis() - t0;
        // The step is non-null, so the counter does not advance; this only announces that the scan
        // is done.
        report(pg, "查询完成", done, totalSteps);
        return scan;
    }

    /** 只读核对一个 spender 当前授权（不查日志）。失败抛异常。 */
    public static Item probeOne(Chain chain, String owner, Token token, String spender) throws Exception {
        // Any RPC failure propagates to the caller. The block is a fresh latest-block read.
        BigInteger al = RpcClient.hexToBigInt(RpcClient.erc20Allowance(chain, token.address, owner, spender));
        Item d = new Item();
        d.chain = chain; d.token = token.address; d.symbol = token.symbol; d.decimals = token.decimals;
        d.spender = spender; d.spenderName = Spenders.nameOf(spender);
                d.amount = al; d.block = RpcClient.blockNumber(chain);
        grade(d);
        return d;
    }

    /** 风险评级：额度 ≥ 2^255 视为无限（会刷新 d.unlimited），等级与原因取自 RiskDb。 */
    private static void grade(Item d) {
        // 2^256−1, the usual max approval, counts as unlimited. The boundary sits exactly at
        // 2^255, so 2^255−1 does not count.
        d.unlimited = d.amount.compareTo(BigInteger.ONE.shiftLeft(255)) >= 0;
        // Whether approve-risk protection is on is passed to RiskDb, which decides the level and
        // reason.
        boolean dbOn = RemoteConfig.riskProtOn("approve");
        RiskDb.Verdict v = RiskDb.check(d.chain, d.token, d.spender, d.unlimited, dbOn);
        d.risk = v.level;
        d.riskReason = v.reason;
    }

    /** 撤销单条授权：approve(spender, 0)。 */
    public static String revoke(Chain chain, BigInteger ownerKey, Item d, String owner) throws Exception {
        // Nonce and gas price are fetched just before signing, with a fixed gas limit of 55000.
        BigInteger nonce = RpcClient.hexToBigInt(RpcClient.getNonce(chain, owner));
        BigInteger gasPrice = RpcClient.hexToBigInt(RpcClient.getGasPrice(chain));
        String data = RpcClient.erc20ApproveData(d.spender, BigInteger.ZERO);
        // The transaction goes to the token contract with zero value, and its data is the approve
        // call for amount 0.
        String raw = "0x" + WalletCrypto.toHex(WalletCrypto.signEthTx(ownerKey, chain.id, nonce,
                gasPrice, 55000L, WalletCrypto.fromHex(d.token), BigInteger.ZERO, WalletCrypto.fromHex(data)));
        return RpcClient.sendRawTransaction(chain, raw);
    }

    /** 撤销单次交易的大致 gas 费（原生币，用于提示）。 */
    public static BigDecimal revokeFeeEstimate(Chain chain) {
        // The fee is gasPrice × 55000 divided by 10^18 and truncated to 8 places. For example, a
        // gas price of 2×10^10 gives 1.1×10^15, which is 0.0011. Returns null on any failure.
        try {
            BigInteger gp = RpcClient.hexToBigInt(RpcClient.getGasPrice(chain));
            BigInteger fee = gp.multiply(BigInteger.valueOf(55000));
            return new BigDecimal(fee).divide(BigDecimal.TEN.pow(18), 8, RoundingMode.DOWN);
        } catch (Exception e) { return null; }
    }

    // ===== 工具 =====
    private static void report(Progress pg, String step, int[] done, int total) {
        // Locks the shared array. Only a null step increments the counter, and d is the count read
        // under the lock.
        int d; synchronized (done) { if (step == null) done[0]++; d = done[0]; }
        if (pg != null) pg.onProgress(step, d, total);
    }
    /**
     * Called only on run's thread, so the notes list needs no lock.
     */
    private static void noteOnce(Scan s, String m) { if (!s.notes.contains(m)) s.notes.add(m); }
    private static String strip0x(String h) { return h == null ? "" : (h.startsWith("0x") ? h.substring(2) : h); }
    private static final int PARALLEL = 4;
    /** 扫描核对的线程等待上限（秒）：超时后直接用已完成的结果。 */
    private static final long POOL_WAIT_SEC = 120;

}
