/*
 * Holds the DApp catalogue as two static lists, categories and entries, filled once by the static
 * initializer in a fixed order that later results keep. Every public query except byId goes
 * through visible(), which asks RemoteConfig about each entry's name and chain key on each call,
 * so results follow the current switch state. The remaining static helpers turn user-typed text
 * and entry URLs into a full URL, a lowercase host or an origin.
 */
package com.galtelin.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * DApp 市场数据。字段：id、名称、分类、所属链、URL、简介、是否头部（热门）。
 * 可见列表跟随远程 RemoteConfig 开关。
 */
public final class Dapp {

  /**
   * Static holder only; never instantiated.
   */
  private Dapp() {
  }

  /** 一个 DApp 条目。 */
  public static final class Item {
    public final String id;
    public final String name;
    public final String cat;      // defi / nft / game / bridge / social / tool / domain / pay / cex
    public final long chainId;
    public final String url;
    public final String desc;
    public final boolean hot;     // true = 头部热门
    Item(String id, String name, String cat, long chainId, String url, String desc, boolean hot) {
      this.id = id; this.name = name; this.cat = cat; this.chainId = chainId;
      this.url = url; this.desc = desc; this.hot = hot;
    }
    public String host() { return Dapp.hostOf(url); }
    public Chain chain() { return Chains.byId(chainId); }
    /**
     * Takes up to the first two characters of the name and upper-cases them with a fixed locale,
     * e.g. "Uniswap" gives "UN" and a one-letter name gives that letter.
     */
    public String badge() {
      return name.substring(0, Math.min(2, name.length())).toUpperCase(Locale.US);
    }
  }

  /** 分类。 */
  public static final class Cat {
    public final String id;
    public final String name;
    public final int icon;        // drawable res
    Cat(String id, String name, int icon) { this.id = id; this.name = name; this.icon = icon; }
  }

  /**
   * Both lists are filled only in the static block below. Their insertion order is the display
   * order returned by every query here.
   */
  public static final List<Cat> CATS = new ArrayList<>();
  public static final List<Item> ALL = new ArrayList<>();

  static {
    // 分类
    CATS.add(new Cat("defi", "理财", R.drawable.ic_tp_earn));
    CATS.add(new Cat("nft", "NFT", R.drawable.ic_tp_nft));
    CATS.add(new Cat("game", "GameFi", R.drawable.ic_tp_grid));
    CATS.add(new Cat("tool", "工具", R.drawable.ic_tp_settings));
    CATS.add(new Cat("cex", "交易所", R.drawable.ic_tp_market));
    CATS.add(new Cat("bridge", "跨链桥", R.drawable.ic_tp_crosschain));
    CATS.add(new Cat("pay", "卡支付", R.drawable.ic_tp_card));
    CATS.add(new Cat("social", "社交", R.drawable.ic_tp_users));
    CATS.add(new Cat("domain", "域名", R.drawable.ic_tp_globe));

    // —— DeFi 理财 ——
    add("d1", "Uniswap", "defi", Chains.ETH.id, "https://app.uniswap.org", "以太坊上最大的去中心化现货兑换协议，支持 v2/v3/v4 集中流动性。", true);
    add("d2", "PancakeSwap", "defi", Chains.BSC.id, "https://pancakeswap.finance", "BNB Chain 头部 AMM 兑换与流动性挖矿平台。", true);
    add("d3", "Aave", "defi", Chains.ETH.id, "https://app.aave.com", "多链借贷协议，支持存款生息与抵押借出。", true);
    add("d4", "Curve", "defi", Chains.ETH.id, "https://curve.fi", "专注稳定币与同锚资产的低滑点兑换池。", false);
    add("d22", "Lido", "defi", Chains.ETH.id, "https://stake.lido.fi", "流动性质押协议，质押 ETH 后可获得 stETH 继续参与 DeFi。", true);
    add("d23", "Jupiter", "defi", Chains.SOL.id, "https://jup.ag", "Solana 上最常用的代币兑换聚合器。", true);

    // —— NFT 交易 ——
    add("d5", "OpenSea", "nft", Chains.ETH.id, "https://opensea.io", "老牌 NFT 交易市场，覆盖以太坊与多条 EVM 链。", true);
    add("d6", "Magic Eden", "nft", Chains.SOL.id, "https://magiceden.io", "Solana 生态头部 NFT 市场，后扩展至多链。", false);
    add("d7", "Blur", "nft", Chains.ETH.id, "https://blur.io", "面向专业交易者的 NFT 聚合市场，主打即时报价。", false);

    // —— GameFi 小游戏 ——
    add("d8", "Axie Infinity", "game", Chains.ETH.id, "https://app.axieinfinity.com", "链上宠物养成对战游戏，Play to Earn 早期代表。", false);
    add("d9", "Sunflower Land", "game", Chains.POLYGON.id, "https://sunflower-land.com", "链上农场经营类游戏，资源产出与交易全链上结算。", false);

    // —— 工具 ——
    add("d10", "GMGN", "tool", Chains.SOL.id, "https://gmgn.ai", "链上代币分析与聪明钱追踪工具，提供实时行情与持仓监控。", true);
    add("d11", "DeBank", "tool", Chains.ETH.id, "https://debank.com", "多链资产与 DeFi 持仓聚合看板，可查看任意地址的协议敞口。", true);
    add("d12", "Revoke.cash", "tool", Chains.ETH.id, "https://revoke.cash", "代币授权管理工具，查看并撤销任意合约的 allowance。", true);
    add("d24", "Chainlink", "tool", Chains.ETH.id, "https://chain.link", "去中心化预言机网络，为合约提供链下价格与数据。", false);

    // —— 交易所（中心化，链上入口）——
    add("d13", "Binance", "cex", Chains.BSC.id, "https://www.binance.com", "中心化交易所的链上入口，支持法币出入金与现货合约。", false);
    add("d14", "OKX DEX", "cex", Chains.ETH.id, "https://web3.okx.com", "OKX 提供的多链聚合兑换路由。", false);

    // —— 跨链桥 ——
    add("d15", "Stargate", "bridge", Chains.ETH.id, "https://stargate.finance", "基于 LayerZero 的统一流动性跨链桥。", false);
    add("d16", "Across", "bridge", Chains.ARBITRUM.id, "https://across.to", "意图驱动的跨链协议，主打快速与低费。", true);
    add("d17", "Orbiter", "bridge", Chains.ETH.id, "https://orbiter.finance", "基于 Maker 的 Layer2 跨链桥，主打二环间小额快速转移。", false);

    // —— 社交 ——
    add("d18", "Farcaster", "social", Chains.BASE.id, "https://warpcast.com", "去中心化社交协议，账户与内容由用户自持。", true);
    add("d19", "Lens", "social", Chains.POLYGON.id, "https://hey.xyz", "基于 Polygon 的社交图谱协议，开放给第三方客户端。", false);

    // —— 域名 ——
    add("d20", "ENS", "domain", Chains.ETH.id, "https://app.ens.domains", "以太坊域名服务，把地址映射为可读名称。", false);
    add("d21", "Space ID", "domain", Chains.BSC.id, "https://space.id", "跨链域名与 DID 服务，覆盖 BNB Chain 与 Arbitrum。", false);
  }

  /**
   * Appends to ALL, so the order of the calls in the static block is the catalogue order.
   */
  private static void add(String id, String name, String cat, long chainId, String url, String desc, boolean hot) {
    ALL.add(new Item(id, name, cat, chainId, url, desc, hot));
  }

  /** 远程开关过滤后的可见列表（受 RemoteConfig 控制）。 */
  public static List<Item> visible() {
    List<Item> out = new ArrayList<Item>();
    for (Item i : ALL) {
      if (!RemoteConfig.dappOn(i.name)) continue;
      if (!RemoteConfig.chainOn(chainKey(i.chainId))) continue;
      out.add(i);
    }
    return out;
  }

  /**
   * catId must not be null, since it is the receiver of equals. Only visible entries are
   * considered.
   */
  public static List<Item> byCat(String catId) {
    List<Item> out = new ArrayList<Item>();
    for (Item i : visible()) if (catId.equals(i.cat)) out.add(i);
    return out;
  }

  public static List<Item> hot() {
    List<Item> out = new ArrayList<Item>();
    for (Item i : visible()) if (i.hot) out.add(i);
    return out;
  }

  /**
   * Scans ALL, not visible(), so an entry switched off remotely is still found. Returns the first
   * id match, or null.
   */
  public static Item byId(String id) {
    for (Item i : ALL) if (i.id.equals(id)) return i;
    return null;
  }

  /**
   * The query is trimmed and lowercased, and a blank or null query returns an empty list rather
   * than everything. A case-insensitive substring match on name, URL or description counts, e.g.
   * "Swap" becomes "swap" and matches Uniswap through its URL and PancakeSwap through its name.
   */
  public static List<Item> search(String q) {
    String k = q == null ? "" : q.trim().toLowerCase(Locale.US);
    List<Item> out = new ArrayList<Item>();
    if (k.isEmpty()) return out;
    for (Item i : visible()) {
      if (i.name.toLowerCase(Locale.US).contains(k) || i.url.toLowerCase(Locale.US).contains(k)
          || i.desc.toLowerCase(Locale.US).contains(k)) out.add(i);
    }
    return out;
  }

  /**
   * An id not among CATS, including null, yields the "全部" label.
   */
  public static String catName(String catId) {
    for (Cat c : CATS) if (c.id.equals(catId)) return c.name;
    return "全部";
  }

  /** chain id → RemoteConfig 链键（用于过滤）。 */
  public static String chainKey(long chainId) {
    if (chainId == Chains.ETH.id) return "eth";
    if (chainId == Chains.BSC.id) return "bsc";
    if (chainId == Chains.POLYGON.id) return "pol";
    if (chainId == Chains.ARBITRUM.id) return "arb";
    if (chainId == Chains.OPTIMISM.id) return "op";
    if (chainId == Chains.BASE.id) return "base";
    if (chainId == Chains.AVAX.id) return "avax";
    if (chainId == Chains.BTC.id) return "btc";
    if (chainId == Chains.SOL.id) return "sol";
    if (chainId == Chains.TRON.id) return "tron";
    // Any id not matched above maps to "".
    return "";
  }

  /** URL 规范化（自动补 https://）。 */
  public static String normalizeUrl(String input) {
    String u = input == null ? "" : input.trim();
    if (u.isEmpty()) return "";
    if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
    return u;
  }

  /** 从 URL 取 host（小写）。 */
  public static String hostOf(String url) {
    try {
      String h = new URI(url == null ? "" : url).getHost();
      return h == null ? "" : h.toLowerCase(Locale.US);
    } catch (Exception e) {
      return "";
    }
  }

  /** 从 URL 取 origin（scheme://host[:port]）。 */
  public static String originOf(String url) {
    try {
      URI u = new URI(url == null ? "" : url);
      String scheme = u.getScheme() == null ? "https" : u.getScheme();
      String host = u.getHost();
      if (host == null) return url == null ? "" : url;
      int port = u.getPort();
      return scheme + "://" + host + (port > 0 && port != 443 && port != 80 ? ":" + port : "");
    } catch (Exception e) {
      return url == null ? "" : url;
    }
  }

  /** 是否像一个 URL（非空、无空格，且带 http(s):// 或含点）。 */
  public static boolean looksLikeUrl(String s) {
    String t = s == null ? "" : s.trim();
    return !t.isEmpty() && !t.contains(" ") && (t.startsWith("http://") || t.startsWith("https://") || t.contains("."));
  }
}
