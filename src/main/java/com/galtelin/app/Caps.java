/*
 * Holds the static data for a capability screen and the helpers that turn it into what the screen
 * shows. interfaces() builds a flat list of Item entries, and engines() builds three Group
 * sections of Item entries. status() works out an item's current level by combining the item's
 * base level with a remote engine switch read through RemoteConfig.engineOn. statusText() and
 * callers build on status(), so the same item can read differently after the remote config
 * changes. Each call to either builder creates new Item and Group objects, so changing one
 * caller's lists never affects another's.
 */
package com.galtelin.app;

import java.util.ArrayList;
import java.util.List;

/**
 * 能力中心的数据：每个构造块现在做到哪了、没做什么。
 *
 * <p>做到的写清落地范围，没做的直说没做；没实现的条目只标「预留」，不编排假入口。
 */
public final class Caps {

    /**
     * The four codes run from 0 to 3, most implemented first. status() can also return -1, which
     * falls outside this range and means the item's switch is off.
     */
    public static final int LIVE     = 0; // 已上线，界面里有真实入口
    public static final int PART     = 1; // 部分落地
    public static final int DEV      = 2; // 开发中
    public static final int RESERVED = 3; // 预留

    private Caps() {}

    /**
     * A mutable record filled in field by field by the builders below. A null engineId means no
     * switch is consulted, and a null action means the entry only describes and has no entry
     * point.
     */
    public static final class Item {
        public String id = "", name = "", desc = "";
        public String landing = "";   // 现在做到哪了
        public String boundary = "";  // 没做什么
        public int base = LIVE;       // 基础状态：LIVE / PART / DEV / RESERVED
        public String engineId;       // 关联的引擎开关，关掉时状态为 -1
        public String action;         // 条目的入口（null 表示只是说明）
    }

    public static final class Group {
        public String title = "", sub = "";
        public final List<Item> items = new ArrayList<>();
    }

    /** 现状 = 基础状态 + 引擎开关；引擎关闭时返回 -1 */
    public static int status(Item it) {
        // A null item is treated as reserved rather than throwing, so statusText(null) returns the
        // reserved label.
        if (it == null) return RESERVED;
        // The switch overrides the base level. For example, 'ext' has base PART, but while
        // "provider-adapter" is off it returns -1. Items with no engineId (sdk, deeplink, openapi)
        // never read remote config.
        if (it.engineId != null && !RemoteConfig.engineOn(it.engineId)) return -1;
        return it.base;
    }

    public static String statusText(Item it) {
        int s = status(it);
        // The negative case is checked before the switch because -1 has no case of its own. The
        // default branch covers RESERVED and any other base value outside 0 to 2.
        if (s < 0) return "平台已关闭";
        switch (s) {
            case LIVE: return "已上线";
            case PART: return "部分落地";
            case DEV: return "开发中";
            default: return "预留";
        }
    }

    /** 对外接口：从注入式 Provider 到原生端开放面 */
    public static List<Item> interfaces() {
        // The list is built in display order. Both 'provider' and 'ext' point at the same
        // "provider-adapter" switch, so turning that one switch off shows both as closed.
        List<Item> list = new ArrayList<>();
        Item a = new Item();
        a.id = "provider";
        a.name = "注入式 Provider";
        a.desc = "window.ethereum / window.galtelin · EIP-1193";
        a.landing = "DApp 浏览器内已注入，14 个方法有真实实现：转账与签名会真发链上交易，读接口走当前链节点。返回假值比报错危险得多，所以没实现的方法一律 reject。";
        a.boundary = "只注入 EVM。TRON / Solana / BTC / Aptos / Nostr 的子 provider 都没有注入 —— 网页版有，原生端没有。";
        a.base = LIVE;
        a.engineId = "provider-adapter";
        a.action = "provider";
        list.add(a);

        Item b = new Item();
        b.id = "sdk";
        b.name = "tp-js-sdk";
        b.desc = "移动端 DApp 浏览器里的 tp.* 方法台（42 个）";
        b.landing = "原生端没有注入 window.tp。DApp 页面只能通过 window.ethereum 调用标准 EIP-1193 方法。";
        b.boundary = "要补齐得先做 WebView 的 tp.* 注入桥与 42 个方法的原生实现，本批次没做，所以整组标「预留」。";
        b.base = RESERVED;
        list.add(b);

        Item c = new Item();
        c.id = "deeplink";
        c.name = "DeepLink 拉起协议";
        c.desc = "tpoutside:// 与 tpdapp://，结果经 callbackUrl 回传";
        c.landing = "Manifest 里没有注册任何自定义 scheme，外部链接无法拉起本 App。";
        c.boundary = "需要 intent-filter + 参数校验 + 回调回传三件事，都没做。";
        c.base = RESERVED;
        list.add(c);

        Item d = new Item();
        d.id = "openapi";
        d.name = "开放接入接口";
        d.desc = "链方接入需提供的 10 项数据接口与提 PR 入口";
        d.landing = "原生不消费链方接口；后台已下发 chains / tokens / chainNodes 契约，钱包按契约渲染。";
        d.boundary = "这是给链方看的接入规范，不是钱包端能调用的方法 —— 列在这里只为清单完整。";
        d.base = RESERVED;
        list.add(d);

        Item e = new Item();
        e.id = "ext";
        e.name = "其他对外接口";
        e.desc = "EIP-2255 扩展 RPC · WalletConnect · 原生 SDK";
        e.landing = "wallet_requestPermissions 已实现（等同一次连接授权）；读地址/链 ID/余额这类不受限方法可直接调用。";
        e.boundary = "wallet_getPermissions / wallet_revokePermissions、WalletConnect、原生 SDK 都没有接。";
        e.base = PART;
        e.engineId = "provider-adapter";
        list.add(e);
        return list;
    }

    /** 三层引擎；每个条目的开关 id 即条目 id */
    public static List<Group> engines() {
        // Three groups of three items each. Every item goes through engine(), so each item's
        // switch id equals its own id.
        List<Group> groups = new ArrayList<>();

        Group g1 = new Group();
        g1.title = "链交互层";
        g1.sub = "外部怎么进来、请求怎么落到链上";
        g1.items.add(engine("provider-adapter", "多链 Provider 适配",
                "每链一个适配器，对外统一 request(payload)",
                "EVM 走 DappBrowserActivity 的 dispatch，14 个方法一一对应；未列出的方法 reject。",
                "只有 EVM 一个适配器，其他链没有。"));
        g1.items.add(engine("node-rpc", "节点与 RPC 调度",
                "链配置 rpc + 自定义网络 + 故障切换阈值",
                "10 条内置链全用免 key 公共节点；节点页延迟是本机真连 eth_blockNumber 计时；自定义网络支持增删改。",
                "没有做多节点自动投票/择优，只有单端点 + 失败提示。"));
        g1.items.add(engine("sign-key", "签名与密钥",
                "多链派生、本地签名、冷签、多签、硬件签名",
                "BIP-39/44 派生、secp256k1、BTC/TRON/SOL 交易签名、冷签二维码、多签本地收集签名。",
                "硬件钱包签名未接（没有设备接入，不做假入口）。"));
        groups.add(g1);

        Group g2 = new Group();
        g2.title = "业务引擎层";
        g2.sub = "钱包内部靠什么跑";
        g2.items.add(engine("market-asset", "行情与资产数据",
                "价格、余额、NFT、DeFi、交易记录",
                "价格走自有代理（Kraken 主 + CoinGecko 兜底）、余额 6 线程并发、交易记录分 BTC/TRON/EVM 三条真实来源。",
                "DeFi 持仓没有免费数据源；NFT 只有本地收藏与手动添加，不扫链。"));
        g2.items.add(engine("swap-route", "兑换与跨链路由",
                "同链闪兑 + 跨链桥",
                "同链兑换：链上 getAmountsOut 真报价、真执行（approve → eth_call 模拟 → 签名 → 回执轮询）。",
                "跨链桥未接 —— 兑换页只做同链，不做假入口。"));
        g2.items.add(engine("gas-aa", "Gas 与账户抽象",
                "EIP-7702 / BEP-414 / 4337 / 稳定币付 gas",
                "Gas 报价与慢/标准/快三档是节点实时价；关掉本引擎时转账页会明确告警。",
                "免 Gas 通道、账户抽象、稳定币付 gas 都没接。"));
        groups.add(g2);

        Group g3 = new Group();
        g3.title = "安全与运营层";
        g3.sub = "出事之前拦住";
        g3.items.add(engine("risk-sec", "风控与安全",
                "熔断、黑名单、钓鱼域名、授权检测",
                "平台熔断、收款地址黑名单、域名规则、授权检测（日志 + allowance 矩阵双路径）都在真跑。",
                "危险签名识别只到「不做盲签」这一层；假币识别靠代币风险标记，不扫合约代码。"));
        g3.items.add(engine("dapp-dir", "DApp 目录",
                "DApp 商店收录与元信息管理",
                "后台下发 dapps 列表，关掉即从发现页消失；热门标记同样来自后台。",
                "没有做 DApp 详情页与评分。"));
        g3.items.add(engine("msg-push", "消息与推送",
                "公告下发",
                "首页公告跑马灯读后台 notices；本页也能当场读出当前公告条数。",
                "没有系统级推送通道（APNs / FCM），只有前台展示。"));
        groups.add(g3);
        return groups;
    }

    /**
     * Every engine entry starts as LIVE, with engineId copied from id. Only the ids tested below
     * change base or action, and all other entries keep a null action.
     */
    private static Item engine(String id, String name, String desc, String landing, String boundary) {
        Item it = new Item();
        it.id = id;
        it.name = name;
        it.desc = desc;
        it.landing = landing;
        it.boundary = boundary;
        it.base = LIVE;
        it.engineId = id;
        // For example, engine("gas-aa", ...) ends with base PART, so while its switch is on
        // statusText returns "部分落地" instead of "已上线".
        if ("market-asset".equals(id) || "swap-route".equals(id) || "gas-aa".equals(id)) it.base = PART;
        // "msg-push" is the only engine entry that gets an entry point ("notices").
        if ("msg-push".equals(id)) it.action = "notices";
        return it;
    }

    /**
     * Picks a drawable by matching the item id against fixed strings. The first match wins, and
     * ids must match exactly, including case.
     */
    public static int icon(Item it) {
        if (it == null) return R.drawable.ic_tp_plug;
        if ("provider".equals(it.id)) return R.drawable.ic_tp_plug;
        if ("sdk".equals(it.id)) return R.drawable.ic_tp_code;
        if ("deeplink".equals(it.id)) return R.drawable.ic_tp_link;
        if ("openapi".equals(it.id)) return R.drawable.ic_tp_globe;
        if ("ext".equals(it.id)) return R.drawable.ic_tp_key;
        if ("node-rpc".equals(it.id)) return R.drawable.ic_tp_route;
        if ("sign-key".equals(it.id)) return R.drawable.ic_tp_lock;
        if ("market-asset".equals(it.id)) return R.drawable.ic_tp_market;
        if ("swap-route".equals(it.id)) return R.drawable.ic_tp_swap;
        if ("gas-aa".equals(it.id)) return R.drawable.ic_tp_gas;
        if ("risk-sec".equals(it.id)) return R.drawable.ic_tp_shield;
        if ("dapp-dir".equals(it.id)) return R.drawable.ic_tp_grid;
        if ("msg-push".equals(it.id)) return R.drawable.ic_tp_bell;
        // Unknown ids fall back to the same plug icon used for 'provider' and for a null item.
        return R.drawable.ic_tp_plug;
    }
}
