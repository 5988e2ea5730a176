/*
 * Fetches coin prices in USD with 24-hour change from a JSON price endpoint, and candle rows from
 * the Kraken public OHLC API, both through the shared get helper. Each path keeps static caches
 * that are valid for 60 seconds. fetch keeps one price map, together with the ids that produced
 * it, under the class lock. kline keeps lists per pair and interval, guarded by KLINE_CACHE. Coin
 * ids are mapped to Kraken pair names by a fixed table, and an unknown id gives an empty candle
 * list without any network call.
 */
package com.galtelin.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PriceService {
    private PriceService() {}

    public static final double CNY_RATE = 7.18;
    private static final String ENDPOINT = "https://price-api.example/admin/api/price";
    /**
     * Replaced as a whole by fetch rather than updated in place, and returned directly to callers
     * on a cache hit.
     */
    private static Map<String, Price> cache = new HashMap<String, Price>();
    private static long cachedAt = 0;
    private static List<String> cachedIds = new ArrayList<String>();

    public static final class Price {
        public final double usd;
        public final double change24h;
        Price(double usd, double change24h) { this.usd = usd; this.change24h = change24h; }
    }

    /**
     * One cache holds whatever ids were last fetched, valid for 60 s. Within that window the
     * cached map is returned when those ids cover the ids asked for.
     */
    public static synchronized Map<String, Price> fetch(List<String> ids) throws Exception {
        long now = System.currentTimeMillis();
        // A hit needs every requested id among the last fetched ones: asking for [bitcoin] right
        // after fetching [bitcoin, ethereum] returns the cached map, ethereum entry included,
        // while any new id forces a fetch of just the requested list.
        if (!cache.isEmpty() && now - cachedAt < 60_000 && cachedIds.containsAll(ids)) {
            return cache;
        }
        // Joins the ids with commas, e.g. [bitcoin, ethereum] gives bitcoin,ethereum, which
        // URLEncoder turns into bitcoin%2Cethereum.
        StringBuilder csv = new StringBuilder();
        for (String id : ids) {
            if (csv.length() > 0) csv.append(',');
            csv.append(id);
        }
        String url = ENDPOINT
            + "?ids=" + URLEncoder.encode(csv.toString(), "UTF-8")
            + "&vs_currencies=usd"
            + "&include_24hr_change=true";
        String raw = get(url);
        JSONObject obj = new JSONObject(raw);
        Map<String, Price> out = new HashMap<String, Price>();
        for (String id : ids) {
            JSONObject coin = obj.optJSONObject(id);
            // Ids absent from the response are skipped, so the map can hold fewer entries than
            // requested; missing numeric fields become 0.
            if (coin == null) continue;
            out.put(id, new Price(coin.optDouble("usd", 0), coin.optDouble("usd_24h_change", 0)));
        }
        // An empty result leaves the previous cache, its ids and its timestamp untouched.
        if (!out.isEmpty()) {
            cache = out;
            cachedIds = new ArrayList<String>(ids);
            cachedAt = now;
        }
        return out;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        conn.setRequestProperty("Accept", "application/json");
        int code = conn.getResponseCode();
        // Non-2xx responses are read from the error stream before the exception below, so the body
        // is drained and the connection disconnected in both cases.
        java.io.InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        conn.disconnect();
        if (code < 200 || code >= 300) {
            throw new Exception("计价接口返回 " + code);
        }
        return sb.toString();
    }

    public static final class Candle {
        public final long time;
        public final double open, high, low, close;
        public final double volume;
        Candle(long time, double o, double h, double l, double c, double v) {
            this.time = time; this.open = o; this.high = h; this.low = l; this.close = c; this.volume = v;
        }
    }

    /**
     * Any id not in this table gives null, which kline turns into an empty list.
     */
    private static String krakenPair(String id) {
        if ("bitcoin".equals(id)) return "XBTUSD";
        if ("ethereum".equals(id)) return "ETHUSD";
        if ("binancecoin".equals(id)) return "BNBUSD";
        if ("solana".equals(id)) return "SOLUSD";
        if ("tron".equals(id)) return "TRXUSD";
        if ("avalanche-2".equals(id)) return "AVAXUSD";
        if ("matic-network".equals(id)) return "MATICUSD";
        if ("chainlink".equals(id)) return "LINKUSD";
        if ("uniswap".equals(id)) return "UNIUSD";
        if ("usd-coin".equals(id)) return "USDCUSD";
        if ("tether".equals(id)) return "USDTUSD";
        if ("dai".equals(id)) return "DAIUSD";
        if ("dogecoin".equals(id)) return "XDGUSD";
        if ("litecoin".equals(id)) return "LTCUSD";
        if ("ripple".equals(id)) return "XRPUSD";
        if ("cardano".equals(id)) return "ADAUSD";
        if ("polkadot".equals(id)) return "DOTUSD";
        if ("wrapped-bitcoin".equals(id)) return "WBTCUSD";
        return null;
    }

    public static List<Candle> kline(String coinId, int intervalMinutes) throws Exception {
        String pair = krakenPair(coinId);
        if (pair == null) return new ArrayList<Candle>();
        // Key combines pair and interval in minutes, e.g. bitcoin hourly gives XBTUSD|60.
        String key = pair + "|" + intervalMinutes;
        long now = System.currentTimeMillis();
        // Only the lookup and the store hold the lock; the network request runs outside it, so two
        // threads that both miss the same key can each fetch, and the later store replaces the
        // earlier one.
        synchronized (KLINE_CACHE) {
            Long at = KLINE_AT.get(key);
            if (at != null && now - at < 60_000) {
                List<Candle> cached = KLINE_CACHE.get(key);
                if (cached != null) return cached;
            }
        }
        String url = "https://api.kraken.com/0/public/OHLC?pair=" + pair + "&interval=" + intervalMinutes;
        JSONObject root = new JSONObject(get(url));
        JSONArray errs = root.optJSONArray("error");
        // Kraken reports failures in the error array, so a non-empty array throws with its first
        // entry as the message.
        if (errs != null && errs.length() > 0) {
            throw new IllegalStateException("行情源返回：" + errs.optString(0));
        }
        JSONObject result = root.optJSONObject("result");
        if (result == null) return new ArrayList<Candle>();
        JSONArray rows = null;
        // Takes the array under the first key of result other than last as the candle rows.
        Iterator<String> keys = result.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if ("last".equals(k)) continue;
            rows = result.optJSONArray(k);
            break;
        }
        List<Candle> out = new ArrayList<Candle>();
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray r = rows.optJSONArray(i);
            // Rows are read by position: 0 time, 1 to 4 open, high, low, close, 6 volume; index 5
            // is not used, and rows with fewer than seven entries are dropped.
            if (r == null || r.length() < 7) continue;
            out.add(new Candle((long) r.optDouble(0),
                r.optDouble(1), r.optDouble(2), r.optDouble(3), r.optDouble(4), r.optDouble(6)));
        }
        synchronized (KLINE_CACHE) {
            // Once more than 64 entries are held, both maps are cleared together before storing,
            // which keeps KLINE_CACHE and KLINE_AT in step.
            if (KLINE_CACHE.size() > 64) { KLINE_CACHE.clear(); KLINE_AT.clear(); }
            KLINE_CACHE.put(key, out);
            KLINE_AT.put(key, now);
        }
        return out;
    }

    public static List<Candle> sparkline(String coinId) throws Exception {
        // The interval is in minutes, so this asks for hourly candles and shares kline's cache
        // entry for that pair and interval.
        return kline(coinId, 60);
    }

    /**
     * Static fields are initialized when the class loads, before any call to kline, so it can lock
     * on this map even though it is declared last.
     */
    private static final Map<String, List<Candle>> KLINE_CACHE = new HashMap<String, List<Candle>>();
    private static final Map<String, Long> KLINE_AT = new HashMap<String, Long>();
}
