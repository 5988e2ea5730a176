/*
 * Fetches recent transactions for one address on one chain and returns them as display rows, plus
 * a note on what the data covers and what it leaves out. fetch picks a path by chain id. One path
 * nets the address's BTC inputs against its outputs, one reads the first contract of each TRON
 * transaction, and one id gets only a not-integrated note. Every other chain scans Transfer logs
 * of its registered tokens over the last WINDOW blocks. Each path fills the shared Result, and
 * fetch then sorts it newest first, caps it and records the elapsed time.
 */
package com.galtelin.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 链上历史拉取。这里只返回“真实拉到的记录”；没有实现的链直接写明降级原因。
 */
public final class ChainHistory {

    /**
     * Number of blocks back from the latest block that the EVM path scans; with latest 50000 the
     * range is 40000 to 50000, clamped at 0 on short chains.
     */
    public static final int WINDOW = 10000;
    /**
     * Upper bound on the rows fetch returns after sorting; extra rows are dropped and the note
     * reports how many were found.
     */
    private static final int MAX_ITEMS = 200;
    private static final String TRANSFER_TOPIC =
            "0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef";

    /**
     * One display row. amount is a formatted decimal or a dash when unknown. ts is in
     * milliseconds: it is 0 on the EVM path, and on the BTC and TRON paths it becomes the current
     * time when the source gives none. in tells direction relative to the queried address.
     */
    public static final class Item {
        public String hash = "";
        public long block;
        public long ts;
        public boolean confirmed;
        public String status = "ok"; // ok / failed / pending
        public boolean in = true;
        public String amount = "";
        public String sym = "";
        public String peer = "";
        public String fee = "";
        public String kind = "";
        public String source = "";
        public Chain chain;
    }

    /**
     * Outcome of fetch. On failure, error holds the exception text and items keeps whatever was
     * added before the throw, still sorted and capped.
     */
    public static final class Result {
        public String source = "";
        public List<Item> items = new ArrayList<>();
        public String note = "";
        public String error = "";
        public String address = "";
        public long elapsedMs;
    }

    private ChainHistory() {}

    /**
     * Failures inside the chain paths do not propagate: they are caught into r.error. source
     * becomes "error" only if no path had set its own source yet.
     */
    public static Result fetch(Chain c, String address) {
        long t0 = System.currentTimeMillis();
        Result r = new Result();
        r.address = address;
        try {
            if (c.id == 100000001L) btc(c, address, r);
            else if (c.id == 100000003L) tron(c, address, r);
            else if (c.id == 100000002L) {
                r.source = "not-integrated";
                r.note = "Solana 的 getSignaturesForAddress 可用，但签名列表不含金额与方向，"
                        + "要逐笔 getTransaction 才能算出「转了多少、谁转的」。本批次没接这条链路，"
                        + "所以这里不显示空列表假装「没有记录」。";
            } else {
                evmInbound(c, address, r);
            }
        } catch (Exception e) {
            // Some exceptions have no message, so toString keeps at least the exception type.
            r.error = e.getMessage() == null ? e.toString() : e.getMessage();
            if (r.source.isEmpty()) r.source = "error";
        }
        // Sorting runs before truncation so the cap keeps the newest rows; for example, 250 rows
        // become the 200 with the highest block numbers.
        sortDesc(r.items);
        if (r.items.size() > MAX_ITEMS) {
            int total = r.items.size();
            // subList is a view of the old list; copying it into a new ArrayList detaches the kept
            // rows from it.
            r.items = new ArrayList<>(r.items.subList(0, MAX_ITEMS));
            r.note = r.note + " 本次命中 " + total + " 条，只显示最近 " + MAX_ITEMS + " 条。";
        }
        r.elapsedMs = System.currentTimeMillis() - t0;
        return r;
    }

    /**
     * Reads one page from ChainApi.btcTxPage and turns at most 20 transactions into rows, using
     * the net value change for this address as amount and direction. A null or blank body is
     * treated as no transactions rather than an error.
     */
    private static void btc(Chain c, String address, Result r) throws Exception {
        r.source = "blockstream";
        String body = ChainApi.btcTxPage(address);
        JSONArray txs;
        if (body == null || body.trim().isEmpty()) txs = new JSONArray();
        else txs = new JSONArray(body);

        int n = Math.min(txs.length(), 20);
        for (int i = 0; i < n; i++) {
            JSONObject tx = txs.optJSONObject(i);
            if (tx == null) continue;
            // 方向/金额：本地址的输出总和 - 输入总和。
            // 正数为转入，负数为转出（转出金额包含手续费）。
            long spent = 0;
            JSONArray vin = tx.optJSONArray("vin");
            if (vin != null) {
                for (int j = 0; j < vin.length(); j++) {
                    // An input's owner is read from its prevout; inputs with no prevout object add
                    // nothing to spent.
                    JSONObject pv = vin.optJSONObject(j) == null
                            ? null
                            : vin.optJSONObject(j).optJSONObject("prevout");
                    if (pv != null && address.equals(pv.optString("scriptpubkey_address"))) {
                        spent += pv.optLong("value", 0);
                    }
                }
            }
            long got = 0;
            JSONArray vout = tx.optJSONArray("vout");
            if (vout != null) {
                for (int j = 0; j < vout.length(); j++) {
                    JSONObject o = vout.optJSONObject(j);
                    if (o != null && address.equals(o.optString("scriptpubkey_address"))) {
                        got += o.optLong("value", 0);
                    }
                }
            }
            // Example: inputs from this address total 150000, outputs back to it 40000, so net is
            // -110000 and the row is outgoing with amount 0.0011.
            long net = got - spent;
            if (net == 0) continue; // 跟本地址毫无关系的交易不记成一条

            Item it = new Item();
            it.chain = c;
            it.hash = tx.optString("txid", "");
            it.in = net > 0;
            // Values are integer satoshis; movePointLeft(8) turns 110000 into 0.0011.
            it.amount = fmt(BigDecimal.valueOf(Math.abs(net)).movePointLeft(8));
            it.sym = c.symbol;
            it.kind = it.in ? "转入" : "转出";
            JSONObject status = tx.optJSONObject("status");
            it.confirmed = status != null && status.optBoolean("confirmed", false);
            it.block = status == null ? 0 : status.optLong("block_height", 0);
            it.ts = status == null ? 0 : status.optLong("block_time", 0) * 1000;
            // Unconfirmed transactions carry no block_time, so pending rows still get a time to
            // show.
            if (it.ts <= 0) it.ts = System.currentTimeMillis();
            it.status = it.confirmed ? "ok" : "pending";
            // The fee is attached only to outgoing rows.
            if (!it.in && tx.has("fee")) {
                it.fee = fmt(BigDecimal.valueOf(tx.optLong("fee", 0)).movePointLeft(8)) + " BTC";
            }
            it.peer = btcPeer(tx, address, it.in);
            it.source = r.source;
            r.items.add(it);
        }
        r.note = "来源 blockstream.info 公共 REST，最多最近 " + n
                + " 笔。金额按「本地址的输入/输出差额」计算，转出会包含手续费。";
    }

    /**
     * Returns an empty string when every address on the chosen side is this address or has no
     * address field.
     */
    private static String btcPeer(JSONObject tx, String address, boolean in) {
        // 转入：对方 = 第一个不是本地址的输入；转出：第一个不是本地址的输出。
        JSONArray vin = tx.optJSONArray("vin");
        if (in && vin != null) {
            for (int j = 0; j < vin.length(); j++) {
                JSONObject pv = vin.optJSONObject(j) == null ? null
                        : vin.optJSONObject(j).optJSONObject("prevout");
                String from = pv == null ? "" : pv.optString("scriptpubkey_address", "");
                if (!from.isEmpty() && !from.equals(address)) return from;
            }
        }
        JSONArray vout = tx.optJSONArray("vout");
        if (!in && vout != null) {
            for (int j = 0; j < vout.length(); j++) {
                JSONObject o = vout.optJSONObject(j);
                String to = o == null ? "" : o.optString("scriptpubkey_address", "");
                if (!to.isEmpty() && !to.equals(address)) return to;
            }
        }
        return "";
    }

    /**
     * Requests the account's last 20 transactions from the chain's REST endpoint and classifies
     * each by the type of its first contract. A missing data array yields no rows, but a body that
     * is not JSON throws and ends up in Result.error.
     */
    private static void tron(Chain c, String address, Result r) throws Exception {
        r.source = "trongrid";
        String body = ChainApi.get(c.rpc + "/v1/accounts/" + address
                + "/transactions?limit=20");
        JSONObject root = new JSONObject(body == null || body.trim().isEmpty() ? "{}" : body);
        JSONArray data = root.optJSONArray("data");
        if (data == null) data = new JSONArray();

        // This is the queried address in the hex form that owner_address uses, lowercased so the
        // comparison ignores case; any other sender makes the row incoming.
        String owner = safeLower(TronTx.toHexAddress(address)); // 41...
        int n = Math.min(data.length(), 20);
        for (int i = 0; i < n; i++) {
            JSONObject tx = data.optJSONObject(i);
            if (tx == null) continue;
            Item it = new Item();
            it.chain = c;
            it.hash = tx.optString("txID", "");
            it.block = tx.optLong("blockNumber", 0);
            it.ts = tx.optLong("block_timestamp", 0);
            if (it.ts <= 0) it.ts = System.currentTimeMillis();
            JSONArray ret = tx.optJSONArray("ret");
            String contractRet = ret == null || ret.length() == 0
                    ? "" : ret.optJSONObject(0) == null ? "" : ret.optJSONObject(0).optString("contractRet", "");
            // A transaction counts as confirmed once it has a positive block number.
            it.confirmed = it.block > 0;
            // SUCCESS in any letter case maps to ok, a missing result to pending, and any other
            // non-empty result to failed.
            it.status = "SUCCESS".equalsIgnoreCase(contractRet) ? "ok"
                    : contractRet.isEmpty() ? "pending" : "failed";

            JSONObject raw = tx.optJSONObject("raw_data");
            JSONArray contracts = raw == null ? null : raw.optJSONArray("contract");
            JSONObject contract = (contracts == null || contracts.length() == 0)
                    ? null : contracts.optJSONObject(0);
            String type = contract == null ? "" : contract.optString("type", "");
            JSONObject value = contract == null ? null
                    : contract.optJSONObject("parameter") == null
                        ? null : contract.optJSONObject("parameter").optJSONObject("value");
            if ("TransferContract".equals(type) && value != null) {
                String from = safeLower(value.optString("owner_address", ""));
                it.in = !from.equals(owner);
                // TRX amounts are integers with 6 decimals, so 1500000 becomes 1.5.
                it.amount = fmt(BigDecimal.valueOf(value.optLong("amount", 0))
                        .movePointLeft(6));
                it.sym = c.symbol;
                it.kind = it.in ? "转入" : "转出";
                it.peer = tronAddr(it.in ? value.optString("owner_address", "")
                        : value.optString("to_address", ""));
            } else if ("TransferAssetContract".equals(type) && value != null) {
                // TRC-10 代币转账：精度未知，不硬套 6 位，金额标为「—」。
                String from = safeLower(value.optString("owner_address", ""));
                it.in = !from.equals(owner);
                it.sym = "TRC-10";
                it.kind = "代币转账";
                it.amount = "—";
                it.peer = tronAddr(it.in ? value.optString("owner_address", "")
                        : value.optString("to_address", ""));
            } else {
                // 含 TRC-20：合约转账的金额不在列表数据里，这里只记类型，金额写「—」。
                it.in = false;
                it.sym = c.symbol;
                it.kind = "合约调用";
                it.amount = "—";
                it.peer = "";
            }
            // Adds net_fee and energy_fee in the same 6-decimal unit; for example, 345000 plus 0
            // shows as 0.345 TRX, and a zero total leaves fee empty.
            long fee = tx.optLong("net_fee", 0) + tx.optLong("energy_fee", 0);
            if (fee > 0) it.fee = fmt(BigDecimal.valueOf(fee).movePointLeft(6)) + " TRX";
            it.source = r.source;
            r.items.add(it);
        }
        r.note = "来源 trongrid 公共 REST，最多最近 " + n
                + " 笔。TRC-20 代币转账在列表里只有「合约调用」这一个类型名，金额与收款方要再查一次交易详情才拿得到；"
                + "TRC-10 的精度与符号要查资产接口 —— 这两类都标为「—」，不拿 1e6 硬套出一个看着像真的错数字。";
    }

    /**
     * Turns a 41-prefixed hex address of at least 40 digits into 0x plus the rest; anything else
     * comes back lowercased and otherwise unchanged.
     */
    private static String tronAddr(String hex) {
        String h = safeLower(hex);
        if (h.startsWith("41") && h.length() >= 40) return "0x" + h.substring(2);
        return h;
    }

    // ---- EVM 兜底：已录入代币的入账记录 ----

    private static void evmInbound(Chain c, String address, Result r) throws Exception {
        // Asks the RPC for the latest block, then issues one eth_getLogs per token of this chain
        // over the same window. Only incoming transfers are queried, so every row is marked in,
        // confirmed and ok. A failing getLogs throws and ends the loop, leaving rows from earlier
        // tokens undeduplicated.
        r.source = "evm-logs";
        List<Token> tokens = TokenRepo.forChain(c);
        long latest = RpcClient.blockNumber(c);
        long from = Math.max(0, latest - WINDOW);
        // Log topics are 32-byte words, so the address is padded to match the indexed recipient
        // topic; the null topic before it accepts any sender.
        String paddedTo = "0x" + RpcClient.padAddress(address);
        int scanned = 0;
        for (Token t : tokens) {
            // 按 Transfer(address,address,uint256) 事件过滤，收款方为本地址。
            JSONArray logs = ethLogs(c, t.address,
                    new JSONArray().put(TRANSFER_TOPIC).put(JSONObject.NULL).put(paddedTo),
                    from, latest);
            scanned += 1;
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.optJSONObject(i);
                if (log == null) continue;
                Item it = new Item();
                it.chain = c;
                it.hash = log.optString("transactionHash", "");
                it.block = hex(log.optString("blockNumber", "0x0"));
                it.ts = 0; // getLogs 不带区块时间，不编一个。
                it.confirmed = true;
                it.status = "ok";
                it.in = true;
                it.sym = t.symbol;
                it.kind = "代币转入";
                JSONArray topics = log.optJSONArray("topics");
                // The sender topic is 64 hex digits with the 20-byte address in the last 40, so
                // the first 24 digits are skipped.
                it.peer = topics != null && topics.length() > 1
                        ? "0x" + strip0x(topics.optString(1)).substring(24) : "";
                // data carries the raw integer amount, which is scaled by the token's decimals
                // before formatting.
                BigDecimal v = RpcClient.hexToDecimal(log.optString("data", "0x0"), t.decimals);
                it.amount = fmt(v);
                it.source = r.source;
                r.items.add(it);
            }
        }
        // 同一笔交易里同一代币多次事件都转给你：按 (hash, 代币, 数量, 发件) 合并成一条。
        r.items = dedupe(r.items);
        r.note = "EVM 没有索引器就查不到「地址全部历史」。这里做的是真能做的部分："
                + "对已收录的 " + scanned + " 个代币，扫最近 " + WINDOW + " 块（"
                + from + " – " + latest + "）里转给你的 Transfer 事件。"
                + "原生币转入和窗口外的更早记录需要索引器，本页不显示、也不假装没有。";
    }

    /**
     * Keeps the first row of each matching group, so earlier tokens and earlier logs win. Each row
     * is checked against all kept rows, so cost grows with the square of the count.
     */
    private static List<Item> dedupe(List<Item> in) {
        List<Item> out = new ArrayList<>();
        for (Item it : in) {
            boolean dup = false;
            for (Item e : out) {
                if (e.hash.equalsIgnoreCase(it.hash) && e.sym.equals(it.sym)
                        && e.amount.equals(it.amount) && e.peer.equalsIgnoreCase(it.peer)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) out.add(it);
        }
        return out;
    }

    /**
     * Builds a JSON-RPC 2.0 eth_getLogs request with hex block bounds; for example, from 40000
     * becomes 0x9c40. An error member, whether an object or a plain value, becomes an exception
     * carrying its message. A missing result becomes an empty array.
     */
    private static JSONArray ethLogs(Chain c, String address, JSONArray topics,
            long from, long to) throws Exception {
        JSONObject filter = new JSONObject();
        filter.put("address", address);
        filter.put("topics", topics);
        filter.put("fromBlock", "0x" + Long.toHexString(from));
        filter.put("toBlock", "0x" + Long.toHexString(to));
        JSONObject req = new JSONObject();
        req.put("jsonrpc", "2.0");
        req.put("id", 1);
        req.put("method", "eth_getLogs");
        req.put("params", new JSONArray().put(filter));
        JSONObject resp = new JSONObject(ChainApi.post(c.rpc, req.toString()));
        if (resp.has("error")) {
            Object e = resp.opt("error");
            String msg = e instanceof JSONObject ? ((JSONObject) e).optString("message") : String.valueOf(e);
            throw new Exception("getLogs 失败：" + msg);
        }
        JSONArray result = resp.optJSONArray("result");
        return result == null ? new JSONArray() : result;
    }

    /**
     * Orders by block number descending, then by timestamp descending within a block; rows with
     * block 0 sort after all others.
     */
    private static void sortDesc(List<Item> items) {
        Collections.sort(items, new Comparator<Item>() {
            @Override public int compare(Item a, Item b) {
                if (a.block != b.block) return Long.compare(b.block, a.block);
                return Long.compare(b.ts, a.ts);
            }
        });
    }

    /**
     * Strips trailing zeros and truncates toward zero at 8 decimals: 0.123456789 gives 0.12345678,
     * and 1E-9 truncates to zero and returns "0". toPlainString avoids exponent form, so 1.5E+3
     * prints as 1500. Null also gives "0".
     */
    static String fmt(BigDecimal v) {
        if (v == null) return "0";
        BigDecimal clean = v.stripTrailingZeros();
        if (clean.scale() > 8) clean = clean.setScale(8, RoundingMode.DOWN).stripTrailingZeros();
        if (clean.compareTo(BigDecimal.ZERO) == 0) return "0";
        return clean.toPlainString();
    }

    /**
     * Parses a hex quantity and returns 0 for null, empty, malformed or too-long input instead of
     * throwing.
     */
    private static long hex(String s) {
        try {
            return Long.parseLong(strip0x(s), 16);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Removes a single 0x or 0X prefix; null gives an empty string.
     */
    private static String strip0x(String s) {
        if (s == null) return "";
        return s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s;
    }

    /**
     * Null becomes an empty string, so callers can use equals and startsWith without a null check.
     */
    private static String safeLower(String s) {
        return s == null ? "" : s.toLowerCase();
    }
}
