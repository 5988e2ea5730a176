/*
 * Hosts a WebView that browses dApps, injects an EIP-1193 provider script into each top-level page
 * and answers that page's JSON-RPC requests from native code. A page request reaches Bridge.call
 * on a WebView thread and is posted to the main thread. dispatch then checks the request id
 * against the per-origin token embedded in the injected script, and answers it directly, through a
 * background RPC via async, or after user confirmation sheets. Answers go back through resolve or
 * reject, which call window.__galteLin.resolve with the request id. The fields origin, chain and
 * bridgeTokens are shared state used on the main thread. Initial loads and in-page navigations
 * pass a remote domain policy first, and schemes other than http(s) and about are stopped with a
 * dialog.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置 dApp 浏览器：地址栏 / 页面区 / 底部连接按钮 / 工具条。
 * 向页面注入 window.ethereum（EIP-1193）并通过 EIP-6963 通告；
 * 非 http(s)/about 协议的跳转一律拦截。
 */
public class DappBrowserActivity extends BaseActivity {

    /**
     * Intent extra keys. onCreate passes the URL through Dapp.normalizeUrl, matches the name
     * case-insensitively against Dapp.ALL, and falls back to the session's current chain id when
     * no chain id is given.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_CHAIN = "chainId";
    /** 传入非空时，直接加载该 HTML（开发者模式 · 测试页），而非远端 dApp URL。 */
    public static final String EXTRA_HTML = "html";

    /** 开发者测试页：逐项自检注入（eth_chainId / eth_accounts / eth_requestAccounts /
     *  eth_getBalance / personal_sign，以及 EIP-6963 通告）。 */
    public static final String TEST_DAPP_HTML = buildTestHtml();

    /** EIP-1193 provider 注入壳。 */
    private static final String SHIM =
            "(function(){"
                    + "if(window.__galteLin){return;}"
                    + "var seq=0,P={};"
                    // T：本 origin 的 bridge 口令，inject() 只注入顶层页面；iframe 拿不到，调用不被受理
                    + "var T='@BRIDGE_TOKEN@';"
                    + "window.__galteLin={resolve:function(id,ok,payload){"
                    + "var p=P[id];if(!p){return;}delete P[id];"
                    + "if(ok){var v;try{v=JSON.parse(payload);}catch(e){v=payload;}"
                    + "if(p.resolve){p.resolve(v);}}"
                    + "else{if(p.reject){p.reject(new Error(payload));}}"
                    + "}};"
                    + "var prov={isGalteLin:true,isMetaMask:false,isConnected:function(){return true;},"
                    + "request:function(a){a=a||{};return new Promise(function(res,rej){"
                    + "var id=T+'r'+(++seq);P[id]={resolve:res,reject:rej};"
                    + "try{window.galtelinNative.call(id,a.method||'eth_requestAccounts',"
                    + "JSON.stringify(a.params||[]));}"
                    + "catch(e){delete P[id];rej(e);}"
                    + "});},"
                    // 事件接口仅占位，保持 EIP-1193 形态
                    + "on:function(){},removeListener:function(){},removeAllListeners:function(){},"
                    // 旧接口 enable / send / sendAsync
                    + "enable:function(){return prov.request({method:'eth_requestAccounts'});},"
                    + "send:function(m,p){if(typeof m==='string'){return prov.request({method:m,params:p});}"
                    + "return prov.request(m);},"
                    + "sendAsync:function(p,cb){prov.request(p).then(function(r){cb(null,{id:p.id,jsonrpc:'2.0',result:r});},"
                    + "function(e){cb(e);});}};"
                    + "window.ethereum=prov;"
                    + "window.galtelin={isGalteLin:true,platform:'android',version:'1.0.26',provider:prov,"
                    + "request:prov.request,getChainId:function(){return prov.request({method:'eth_chainId'});},"
                    + "getAccounts:function(){return prov.request({method:'eth_accounts'});}};"
                    + "try{window.dispatchEvent(new Event('ethereum#initialized'));}catch(e){}"
                    // EIP-6963 多钱包通告：让 dApp 能以 rdns 识别到 BT Wallet。
                    + "var _btInfo={uuid:'bt-wallet-android',name:'BT Wallet',rdns:'example.galtelin',"
                    + "icon:'data:image/svg+xml;utf8,'+encodeURIComponent('<svg xmlns=\"http://www.w3.org/2000/svg\""
                    + " width=\"96\" height=\"96\"><rect width=\"96\" height=\"96\" rx=\"24\" fill=\"rgb(41,128,254)\"/>"
                    + "<text x=\"48\" y=\"63\" font-size=\"40\" font-family=\"sans-serif\" font-weight=\"700\""
                    + " text-anchor=\"middle\" fill=\"rgb(255,255,255)\">BT</text></svg>')};"
                    + "function _btAnnounce(){try{window.dispatchEvent(new CustomEvent('eip6963:announceProvider',"
                    + "{detail:Object.freeze({info:_btInfo,provider:prov})}));}catch(e){}}"
                    + "try{window.addEventListener('eip6963:requestProvider',_btAnnounce);}catch(e){}"
                    + "try{_btAnnounce();}catch(e){}"
                    + "})();";

    /**
     * Single WebView for the whole activity. Navigation buttons, injection and the resolve/reject
     * callbacks all act on it.
     */
    private WebView web;
    /**
     * Chain answered to eth_chainId and net_version and used for every RPC, fee display and
     * transaction signature. askSwitchChain replaces it after the user confirms.
     */
    private Chain chain;
    /**
     * Catalog entry whose name matched EXTRA_NAME, or null when the page is not in the catalog. A
     * null value hides the dApp card, the connect button and the account box in showBody.
     */
    private Dapp.Item dapp;
    private String origin = "";
    /** origin → bridge 口令：addJavascriptInterface 对所有 frame 可见，只有带顶层页面口令的调用才受理。 */
    private final java.util.Map<String, String> bridgeTokens = new java.util.HashMap<String, String>();
    /**
     * Main-looper handler. Bridge calls arrive on a WebView background thread and worker threads
     * finish off the main thread, so both post here before touching views or shared fields.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Address-bar views, updated by setAddress on every load and redirect.
     */
    private TextView brUrl;
    private ImageView brLock;
    private ProgressBar progress;
    private TextView tvNotice;
    /**
     * Toolbar buttons. updateNav only changes their alpha, so they stay clickable and each click
     * handler repeats its own check.
     */
    private View tbBack, tbForward, tbReload, tbDisconnect, tbExt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupWeb runs before any load so the bridge object and both clients are in place for the
        // first page. bindBar runs before any load so the buttons work even when the first load is
        // blocked.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dapp_browser);
        // Chains.byId receives either the explicit chain id or the session chain's id, so the
        // browser opens on the wallet's current network by default.
        chain = Chains.byId(getIntent().getLongExtra(EXTRA_CHAIN, WalletSession.get(this).getChain().id));
        String name = getIntent().getStringExtra(EXTRA_NAME);
        if (name != null) {
            // No break, so if several catalog entries share a name ignoring case, the last one
            // wins.
            for (Dapp.Item d : Dapp.ALL) if (d.name.equalsIgnoreCase(name)) dapp = d;
        }
        // The empty check below treats an empty normalized result as nothing to open.
        String url = Dapp.normalizeUrl(getIntent().getStringExtra(EXTRA_URL));

        web = findViewById(R.id.web);
        brUrl = findViewById(R.id.br_url);
        brLock = findViewById(R.id.br_lock);
        progress = findViewById(R.id.br_progress);
        tvNotice = findViewById(R.id.tv_notice);

        setupWeb();
        bindBar();

        String inlineHtml = getIntent().getStringExtra(EXTRA_HTML);
        // Inline HTML takes precedence over any URL and skips loadWithPolicy, so the domain policy
        // is not consulted for the test page.
        if (inlineHtml != null && !inlineHtml.isEmpty()) {
            showBody();
            brUrl.setText(R.string.developer_test_page);
            // The https base URL gives the inline page a real origin, which onPageStarted derives
            // and uses as the key for its bridge token and connection permission.
            web.loadDataWithBaseURL("https://galtelin.local/", inlineHtml,
                    "text/html", "UTF-8", null);
        } else if (url.isEmpty()) {
            // finish is followed by return so that the injection notice and its delayed hide are
            // never scheduled on a closing activity.
            toast("没有可打开的网址");
            finish();
            return;
        } else {
            loadWithPolicy(url);
        }

        // 顶部短暂注入提示，4 秒后隐藏
        tvNotice.setText(R.string.browser_injected_note);
        tvNotice.setVisibility(View.VISIBLE);
        // The notice is hidden 4000 ms later through the main-thread handler. Nothing cancels the
        // runnable if the activity finishes earlier.
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvNotice.setVisibility(View.GONE);
            }
        }, 4000);
    }

    /* ================== 顶栏 / 工具条 ================== */

    private void bindBar() {
        // Header back steps back through WebView history first and leaves the screen only when no
        // history is left.
        findViewById(R.id.br_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (web != null && web.canGoBack()) {
                    web.goBack();
                } else {
                    Ui.pop(DappBrowserActivity.this);
                }
            }
        });
        // One reload listener is shared by the header, the blocked-page panel and the toolbar.
        View.OnClickListener reload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                web.reload();
            }
        };
        findViewById(R.id.br_reload).setOnClickListener(reload);
        // One listener hands the current page to an external browser from the header, the open-tab
        // button and the toolbar.
        View.OnClickListener openExt = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExternal();
            }
        };
        findViewById(R.id.br_ext).setOnClickListener(openExt);
        findViewById(R.id.br_open_tab).setOnClickListener(openExt);
        findViewById(R.id.br_reload2).setOnClickListener(reload);
        // The blocked-page back button always leaves the screen, because a blocked load never
        // reaches the WebView history.
        findViewById(R.id.br_block_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ui.pop(DappBrowserActivity.this);
            }
        });

        // 工具条：返回 / 前进 / 刷新 / 断开本站 / 外部浏览器
        tbBack = findViewById(R.id.tb_back);
        // The toolbar views are kept in fields so updateNav can dim them later.
        tbForward = findViewById(R.id.tb_forward);
        tbReload = findViewById(R.id.tb_reload);
        tbDisconnect = findViewById(R.id.tb_disconnect);
        tbExt = findViewById(R.id.tb_ext);
        tbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (web != null && web.canGoBack()) web.goBack();
                else Ui.pop(DappBrowserActivity.this);
            }
        });
        // updateNav runs right after goForward so the forward button dims once the last page is
        // reached. With no forward history the click only shows a toast.
        tbForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (web != null && web.canGoForward()) {
                    web.goForward();
                    updateNav();
                } else {
                    toast("已经是最后一页");
                }
            }
        });
        tbReload.setOnClickListener(reload);
        // The disconnect button is dimmed but still clickable, and disconnectSite shows its own
        // toast when there is nothing to disconnect.
        tbDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectSite();
            }
        });
        tbExt.setOnClickListener(openExt);
    }

    /** 更新地址栏文字（优先显示主机名）与左侧锁图标颜色。 */
    private void setAddress(String url) {
        String u = url == null ? "" : url;
        String disp = Dapp.hostOf(u);
        boolean https = u.toLowerCase(java.util.Locale.US).startsWith("https://");
        brUrl.setText(disp.isEmpty() ? u : disp);
        if (brLock != null) {
            brLock.setColorFilter(getResources().getColor(
                    https ? R.color.ok_green : R.color.risk_high));
            brLock.setContentDescription(getString(https
                    ? R.string.browser_addr_https : R.string.browser_addr_http));
        }
    }

    /** 前进按钮 / 断开按钮的可用性。 */
    private void updateNav() {
        // Forward is enabled only when WebView has forward history. Disconnect is enabled only
        // when the current origin is non-empty and DappPermissions reports it as connected.
        boolean canFwd = web != null && web.canGoForward();
        dim(tbForward, canFwd);
        boolean linked = origin != null && !origin.isEmpty()
                && DappPermissions.isConnected(this, origin);
        dim(tbDisconnect, linked);
    }

    /**
     * Null-safe because the toolbar fields stay null until bindBar runs. Off means 35% opacity.
     */
    private void dim(View v, boolean on) {
        if (v == null) return;
        v.setAlpha(on ? 1f : 0.35f);
    }

    /** 断开本站连接：清掉该 origin 的授权，并刷新页面让 dApp 失联。 */
    private void disconnectSite() {
        // Nothing is revoked for an empty origin or one that was never connected. A toast explains
        // this instead.
        if (origin == null || origin.isEmpty()
                || !DappPermissions.isConnected(this, origin)) {
            toast(getString(R.string.browser_disconnect_none));
            return;
        }
        // The host is taken before revoking so the confirmation names the site, falling back to
        // the full origin when the host is empty.
        String host = Dapp.hostOf(origin);
        DappPermissions.disconnect(this, origin);
        toast(getString(R.string.browser_disconnect_ok,
                host.isEmpty() ? origin : host));
        // The reload gives the page a fresh provider. After it, eth_accounts returns an empty
        // array and signing requests are rejected until the site connects again.
        if (web != null) web.reload();
        updateNav();
    }

    /** 唤起外部浏览器打开当前/原网址。 */
    private void openExternal() {
        // Prefers the URL WebView is showing. If that is missing, it falls back to the raw
        // EXTRA_URL, which was never normalized.
        String cur = (web == null) ? "" : web.getUrl();
        if (cur == null || cur.isEmpty()) cur = getIntent().getStringExtra(EXTRA_URL);
        if (cur == null || cur.isEmpty()) { toast(getString(R.string.browser_no_tab)); return; }
        // When no app handles ACTION_VIEW for the URL, startActivity throws. The catch turns that
        // into a toast instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cur)));
        } catch (Exception e) {
            toast(getString(R.string.browser_no_browser));
        }
    }

    /** 拦截非 http(s)/about 协议的跳转（如 tp: / wc: / intent:）并弹窗说明。 */
    private void blockProtocol(String url) {
        // Uri.parse yields a null scheme for scheme-less text. Both null and a parse failure leave
        // an empty scheme, which the message shows as the unknown placeholder.
        String scheme = "";
        try { scheme = Uri.parse(url).getScheme(); } catch (Exception ignored) { }
        String lower = scheme == null ? "" : scheme.toLowerCase(java.util.Locale.US);
        int titleRes;
        if (lower.startsWith("tp")) titleRes = R.string.browser_proto_tp;
        else if (lower.startsWith("wc")) titleRes = R.string.browser_proto_wc;
        else if (lower.startsWith("intent")) titleRes = R.string.browser_proto_intent;
        else titleRes = R.string.browser_proto_other;
        new AlertDialog.Builder(this)
                .setTitle(R.string.browser_proto_title)
                .setMessage(getString(R.string.browser_proto_body,
                        lower.isEmpty() ? "未知" : lower + ":", url, getString(titleRes)))
                .setPositiveButton(R.string.browser_proto_ok, null)
                .show();
    }

    /** 加载前依远端配置决定：屏蔽整域 / 强制 HTTPS / 仅提示 / 直接放行。 */
    private void loadWithPolicy(String url) {
        String host = Dapp.hostOf(url);
        RemoteConfig.DomainRule rule = RemoteConfig.domainVerdict(host);
        boolean blocked = rule != null && "block".equals(rule.lv)
                && RemoteConfig.browserBlockRedirect();
        boolean downgrade = RemoteConfig.browserRequireHttps()
                && url.toLowerCase(java.util.Locale.US).startsWith("http://");
        // A stopped load shows the block panel and returns before loadUrl, so origin and WebView
        // keep their previous state.
        if (blocked || downgrade) { showBlocked(downgrade, rule); return; }

        showBody();
        // 页内域名风险提示
        LinearLayout box = findViewById(R.id.br_risk_box);
        if (box != null) {
            box.removeAllViews();
            boolean warnDomain = RemoteConfig.browserWarn()
                    && rule != null && !"allow".equals(rule.lv);
            if (warnDomain) {
                View a = getLayoutInflater().inflate(R.layout.comp_alert, box, false);
                // An empty rule reason is replaced by a generic risk text.
                Alerts.bind(a, Alerts.WARN, getString(R.string.browser_risk_warn,
                        rule.why.isEmpty() ? "存在安全风险" : rule.why));
                box.addView(a);
            }
            box.setVisibility(warnDomain ? View.VISIBLE : View.GONE);
        }
        // origin is set before loadUrl so that updateNav and any early bridge call see the new
        // site. onPageStarted recomputes it from the URL WebView actually starts.
        setAddress(url);
        origin = Dapp.originOf(url);
        web.loadUrl(url);
        updateNav();
    }

    /**
     * Downgrade takes precedence in the title and subtitle when both conditions hold. A domain
     * block without a reason uses a fixed text.
     */
    private void showBlocked(boolean downgrade, RemoteConfig.DomainRule rule) {
        Ui.show(findViewById(R.id.br_block), true);
        Ui.show(findViewById(R.id.br_body), false);
        TextView t = findViewById(R.id.br_block_title);
        t.setText(downgrade ? R.string.browser_blocked_https : R.string.browser_blocked_domain);
        TextView s = findViewById(R.id.br_block_sub);
        s.setText(downgrade
                ? getString(R.string.browser_blocked_https_sub)
                : (rule != null && !rule.why.isEmpty() ? rule.why : "该域名在平台拦截名单中。"));
        // Shows the launch URL. The redirect path in shouldOverrideUrlLoading calls setAddress
        // again right after, so the bar then shows the URL that was stopped.
        setAddress(getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * Restores the page panel after a block and rebuilds the dApp card and the protection alert.
     * It can run more than once, so each box is cleared before it is refilled.
     */
    private void showBody() {
        Ui.show(findViewById(R.id.br_block), false);
        Ui.show(findViewById(R.id.br_body), true);

        boolean hasDapp = dapp != null;
        Ui.show(findViewById(R.id.br_dapp_card), hasDapp);
        Ui.show(findViewById(R.id.br_connect), hasDapp);
        Ui.show(findViewById(R.id.br_acct_box), hasDapp);
        if (hasDapp) {
            TextView badge = findViewById(R.id.br_badge);
            badge.setText(dapp.badge());
            badge.setBackgroundResource(R.drawable.bg_square_solid);
            if (badge.getBackground() != null) {
                // mutate gives this view its own drawable state, so tinting with the chain color
                // does not recolor other views that share the background resource.
                badge.getBackground().mutate().setTint(chain.tint(this));
            }
            ((TextView) findViewById(R.id.br_name)).setText(dapp.name);
            ((TextView) findViewById(R.id.br_meta)).setText(chain.name + " · " + Dapp.catName(dapp.cat));
            ((TextView) findViewById(R.id.br_desc)).setText(dapp.desc);
            // The connect button goes through askConnectUi, which shows the sheet without a
            // promise id. No page request waits on this path.
            findViewById(R.id.br_connect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askConnectUi();
                }
            });
            bindAccountRows();
        }
        // 防护链路：关闭时在 in-page 显示告警卡
        LinearLayout protBox = findViewById(R.id.br_prot_box);
        if (protBox != null) {
            protBox.removeAllViews();
            // When RemoteConfig reports dApp risk protection off for "dapp", a warning card
            // appears above the page.
            boolean noProt = !RemoteConfig.riskProtOn("dapp");
            if (noProt) {
                View a = getLayoutInflater().inflate(R.layout.comp_alert, protBox, false);
                Alerts.bind(a, Alerts.WARN, getString(R.string.browser_prot_off));
                protBox.addView(a);
            }
            Ui.show(protBox, noProt);
        }
        updateNav();
    }

    /** 用 item_row 呈现地址卡：账户 + 网络。 */
    private void bindAccountRows() {
        // The card is emptied and refilled on every call, so showBody can run again without
        // duplicating rows.
        LinearLayout card = findViewById(R.id.br_acct_card);
        if (card == null) return;
        card.removeAllViews();
        // dappWallet is null while the wallet is locked. The rows then show an empty name and
        // Ui.shortAddr of an empty address.
        WalletProfile w = dappWallet();
        String evm = w == null ? "" : w.evmAddress();
        String wname = w == null ? "" : w.name;

        // 账户行：钱包头像 + 名称 + 短地址
        View r1 = getLayoutInflater().inflate(R.layout.item_row, card, false);
        ImageView ic1 = r1.findViewById(R.id.row_icon);
        ic1.setVisibility(View.VISIBLE);
        ic1.setImageResource(R.drawable.ic_tp_me);
        // A 4dp inset keeps the icon inside its tinted circular background.
        ic1.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        ic1.setBackgroundResource(R.drawable.bg_circle_solid);
        if (ic1.getBackground() != null) {
            ic1.getBackground().mutate().setTint(chain.tint(this));
        }
        Ui.tint(ic1, getResources().getColor(R.color.text_on_brand));
        ((TextView) r1.findViewById(R.id.row_title)).setText(R.string.browser_account);
        TextView sub1 = r1.findViewById(R.id.row_sub);
        sub1.setVisibility(View.VISIBLE);
        sub1.setText(Ui.shortAddr(evm));
        TextView v1 = r1.findViewById(R.id.row_value);
        v1.setVisibility(View.VISIBLE);
        v1.setText(wname);
        v1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fs12));
        v1.setTextColor(getResources().getColor(R.color.text_3));
        card.addView(r1);

        // 网络行：地球图标 + 当前网络
        View r2 = getLayoutInflater().inflate(R.layout.item_row, card, false);
        ImageView ic2 = r2.findViewById(R.id.row_icon);
        ic2.setVisibility(View.VISIBLE);
        ic2.setImageResource(R.drawable.ic_tp_globe);
        ic2.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        ic2.setBackgroundResource(R.drawable.bg_circle_weak);
        Ui.tint(ic2, getResources().getColor(R.color.text_2));
        ((TextView) r2.findViewById(R.id.row_title)).setText(R.string.browser_network);
        TextView sub2 = r2.findViewById(R.id.row_sub);
        sub2.setVisibility(View.VISIBLE);
        sub2.setText(chain.name);
        TextView v2 = r2.findViewById(R.id.row_value);
        v2.setVisibility(View.VISIBLE);
        v2.setText(getString(R.string.browser_chain_id, String.valueOf(chain.id)));
        v2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fs12));
        v2.setTextColor(getResources().getColor(R.color.text_3));
        card.addView(r2);
    }

    /** 底部「连接 →」：未授权弹确认卡；已授权则提示可用工具条断开。 */
    private void askConnectUi() {
        // An origin that is already connected gets a tip about the toolbar instead of a second
        // approval.
        if (origin != null && !origin.isEmpty() && DappPermissions.isConnected(this, origin)) {
            Tip.show(this, "该站点已授权，可用工具条「断开本站」取消");
            return;
        }
        showConnectSheet(null);
    }

    /* ================== 访问权限确认卡 ================== */

    /**
     * 显示 dApp 访问权限确认卡。
     * resolveId 非空表示 dApp 经注入 eth_requestAccounts 发起，确认后需 resolve Promise；
     * 为空表示用户在页面按钮主动接入，确认后用 Tip 提示即可。
     */
    private void showConnectSheet(final String resolveId) {
        // The display name is the catalog name, else the host, else the raw origin. The badge is
        // its first two characters uppercased, for example "app.example.org" gives "AP". Shorter
        // names are used whole.
        String disp = Dapp.hostOf(origin);
        final String pageName = dapp != null ? dapp.name
                : (disp.isEmpty() ? origin : disp);
        String badgeTxt = pageName.length() >= 2
                ? pageName.substring(0, 2).toUpperCase(java.util.Locale.US)
                : pageName.toUpperCase(java.util.Locale.US);

        // The sheet is inflated without a parent because Sheet.showView hosts it.
        View v = getLayoutInflater().inflate(R.layout.sheet_dapp_connect, null);
        TextView badge = v.findViewById(R.id.conn_badge);
        badge.setText(badgeTxt);
        badge.setBackgroundResource(R.drawable.bg_square_solid);
        if (badge.getBackground() != null) {
            badge.getBackground().mutate().setTint(chain.tint(this));
        }
        ((TextView) v.findViewById(R.id.conn_name)).setText(pageName);
        ((TextView) v.findViewById(R.id.conn_host)).setText(origin);

        // 核心风险警告
        LinearLayout warn = v.findViewById(R.id.conn_warn);
        warn.removeAllViews();
        View a = getLayoutInflater().inflate(R.layout.comp_alert, warn, false);
        Alerts.bind(a, Alerts.WARN, getString(R.string.connect_warn));
        warn.addView(a);

        WalletProfile w = dappWallet();
        String addr = w == null ? "" : w.evmAddress();
        String wname = w == null ? "" : w.name;
        // kv skips rows missing from the layout. The account row shows the name and short address
        // of the wallet that walletIdFor selects.
        kv(v, R.id.conn_kv1, getString(R.string.connect_account),
                wname + " · " + Ui.shortAddr(addr));
        kv(v, R.id.conn_kv2, getString(R.string.connect_network),
                chain.name + " (Chain ID " + chain.id + ")");
        kv(v, R.id.conn_kv3, getString(R.string.connect_perms),
                "eth_requestAccounts / eth_sendTransaction / wallet_switchEthereumChain");
        kv(v, R.id.conn_kv4, getString(R.string.connect_expiry),
                getString(R.string.connect_expiry_val));

        // Rejecting closes the sheet. Only a page-originated request, which has a resolveId, gets
        // a rejection back.
        v.findViewById(R.id.conn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                if (Sheet.last != null) Sheet.last.dismiss();
                if (resolveId != null) reject(resolveId, "用户拒绝了连接请求");
            }
        });
        // Approval stores the origin with the current chain id and wallet id. accounts then
        // re-checks the permission and returns a one-element array with addr. A button-originated
        // connect only shows a tip.
        v.findViewById(R.id.conn_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                if (Sheet.last != null) Sheet.last.dismiss();
                DappPermissions.connect(DappBrowserActivity.this, origin, chain.id,
                        DappPermissions.walletIdFor(DappBrowserActivity.this));
                if (resolveId != null) {
                    resolve(resolveId, accounts());
                } else {
                    Tip.show(DappBrowserActivity.this,
                            getString(R.string.connect_done, pageName));
                }
                // updateNav runs after connecting so the disconnect button lights up for this
                // origin.
                updateNav();
            }
        });
        Sheet.showView(this, v, true);
    }

    private void kv(View root, int rid, String k, String val) {
        View row = root.findViewById(rid);
        if (row == null) return;
        ((TextView) row.findViewById(R.id.kv_k)).setText(k);
        ((TextView) row.findViewById(R.id.kv_v)).setText(val);
    }

    /* ================== WebView ================== */

    private void setupWeb() {
        // JavaScript and DOM storage are on for dApps. File and content URL access are off, and
        // mixed content is never loaded, so an https page cannot pull http subresources.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);  // dApp 需要 JS
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // UA 追加钱包标识
        s.setUserAgentString(s.getUserAgentString() + " GalteLin/1.0");
        // The name must match window.galtelinNative in the injected script. Every frame can reach
        // this object, which is why dispatch requires the top-level token prefix.
        web.addJavascriptInterface(new Bridge(), "galtelinNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is left to WebView's default handling.
                if (url == null) return false;
                // 页内跳转 / 重定向与首次加载同一规则：屏蔽整域 / 强制 HTTPS
                RemoteConfig.DomainRule rule = RemoteConfig.domainVerdict(Dapp.hostOf(url));
                boolean downgrade = RemoteConfig.browserRequireHttps()
                        && url.toLowerCase(java.util.Locale.US).startsWith("http://");
                if ((rule != null && "block".equals(rule.lv) && RemoteConfig.browserBlockRedirect()) || downgrade) {
                    showBlocked(downgrade, rule);
                    setAddress(url);
                    return true;
                }
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:")) {
                    return false;
                }
                // 非 http(s)/about 协议：拦截
                blockProtocol(url);
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap f) {
                // origin changes before the new document's scripts run, so any bridge call still
                // pending from the previous page carries an old token and is ignored by dispatch.
                origin = originOf(url);
                setAddress(url);
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
                updateNav();
            }
            // Injecting again at finish covers pages where the commit callback came too early or
            // did not fire. The injected script's window.__galteLin guard makes a repeat in the
            // same document a no-op.
            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                origin = originOf(url);
                setAddress(url);
                inject();
                updateNav();
            }
            // Injecting at first paint lets most page scripts find window.ethereum without waiting
            // for the full load.
            @Override public void onPageCommitVisible(WebView view, String url) { inject(); }
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                updateNav();
            }
        });
        // onProgressChanged hides the bar from 100 upward, so it disappears even if onPageFinished
        // arrives later.
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * The placeholder is replaced with the current origin's token. Every request id the script
     * builds then starts with that token.
     */
    private void inject() { web.evaluateJavascript(SHIM.replace("@BRIDGE_TOKEN@", tokenFor(origin)), null); }

    /** 每个顶层 origin 一个随机口令（只在主线程读写）。 */
    private String tokenFor(String o) {
        // Each origin gets 128 random bits from SecureRandom, rendered in hex without leading
        // zeros, so the length can vary. The token is created on first use and kept for the
        // activity's lifetime, so reloads of the same origin reuse it.
        String t = bridgeTokens.get(o);
        if (t == null) {
            t = new java.math.BigInteger(128, new java.security.SecureRandom()).toString(16);
            bridgeTokens.put(o, t);
        }
        return t;
    }

    private static String originOf(String u) {
        try {
            java.net.URI uri = new java.net.URI(u);
            String scheme = uri.getScheme() == null ? "https" : uri.getScheme();
            String host = uri.getHost();
            if (host == null) return u;
            int port = uri.getPort();
            return scheme + "://" + host + (port > 0 && port != 443 && port != 80 ? ":" + port : "");
        } catch (Exception e) { return u == null ? "" : u; }
    }

    /** 构建测试页源码，开发者模式下逐项点击自检并显示结果。 */
    private static String buildTestHtml() {
        // Built once in the static initializer. The page calls the injected provider directly and
        // prints each result or error message into the out block.
        StringBuilder h = new StringBuilder();
        h.append("<!doctype html><meta name=viewport content=\"width=device-width,initial-scale=1\">");
        h.append("<style>body{font:14px/1.6 -apple-system,system-ui,sans-serif;background:#0b0e14;")
         .append("color:#e6edf3;padding:16px;margin:0}button{display:block;width:100%;margin:8px 0;")
         .append("padding:12px;border:0;border-radius:10px;background:#2980FE;color:#fff;font-size:14px}")
         .append("pre{background:#161b22;padding:12px;border-radius:10px;white-space:pre-wrap;")
         .append("word-break:break-all;font-size:12px;min-height:80px}h3{margin:8px 0}small{color:#8b949e}")
         .append("</style>");
        h.append("<h3>BT Wallet 注入自检</h3><small id=st>检测中…</small>");
        h.append("<button onclick=\"call('eth_chainId')\">eth_chainId</button>");
        h.append("<button onclick=\"call('eth_accounts')\">eth_accounts</button>");
        h.append("<button onclick=\"call('eth_requestAccounts')\">eth_requestAccounts（弹窗）</button>");
        // The balance check uses the address learned from eth_accounts or eth_requestAccounts, or
        // the all-zero address before one is known.
        h.append("<button onclick=\"call('eth_getBalance',[window.__addr||'0x0000000000000000000000000000000000000000','latest'])\">eth_getBalance</button>");
        h.append("<button onclick=\"sign()\">personal_sign（弹窗）</button>");
        h.append("<button onclick=\"document.getElementById('out').textContent='已清空'\">清空</button>");
        h.append("<pre id=out>点上面的按钮开始</pre>");
        // EIP-6963：监听钱包通告；load 后重发 requestProvider + 延迟判定，保证收到通告再渲染。
        h.append("<script>var st=document.getElementById('st'),out=document.getElementById('out'),_p=null;");
        h.append("try{window.addEventListener('eip6963:announceProvider',function(e){_p=e.detail;});}catch(e){}");
        h.append("window.addEventListener('load',function(){");
        h.append("try{window.dispatchEvent(new Event('eip6963:requestProvider'));}catch(e){}");
        h.append("setTimeout(function(){st.textContent=")
         .append("(window.ethereum?'✓ window.ethereum 已注入':'✗ 未注入 window.ethereum')")
         .append("+' · window.galtelin '+(window.galtelin?'v'+window.galtelin.version:'缺失')")
         .append("+' · EIP-6963 '+(_p?('已通告 '+_p.info.name):'未通告');},150);});");
        // An early eth_accounts fills window.__addr when the site is already connected. When it is
        // not, the empty array leaves it unset.
        h.append("window.ethereum&&window.ethereum.request({method:'eth_accounts'}).then(function(a){")
         .append("if(a&&a.length){window.__addr=a[0];}}).catch(function(){});");
        // call shows the method name while pending, stores the first account returned by
        // eth_requestAccounts, and prints the pretty-printed result or the error message.
        h.append("function call(m,p){out.textContent=m+' …';")
         .append("window.ethereum.request({method:m,params:p||[]}).then(function(r){")
         .append("if(m==='eth_requestAccounts'&&r&&r.length){window.__addr=r[0];}")
         .append("out.textContent=m+' ✓\\n'+JSON.stringify(r,null,2);}).catch(function(e){")
         .append("out.textContent=m+' ✗ '+((e&&e.message)||e);});}");
        // sign sends a fixed hex message with the known address in personal_sign order, message
        // first.
        h.append("function sign(){call('personal_sign',['0x48656c6c6f2042542057616c6c6574',")
         .append("window.__addr||'0x0000000000000000000000000000000000000000']);}");
        h.append("</script>");
        return h.toString();
    }

    /* ================== 注入 ↔ 原生 RPC 捕获 ================== */

    private void resolve(final String id, final Object result) {
        // The result is sent as a string, and the injected script JSON.parses it. A JSONArray
        // string such as ["0xab…"] becomes an array, "null" becomes null, and "0x89" fails to
        // parse and stays a string.
        final String r = result == null ? "null" : String.valueOf(result);
        final String js = "window.__galteLin&&window.__galteLin.resolve("
                + JSONObject.quote(id) + ",true," + JSONObject.quote(r) + ")";
        // JSONObject.quote escapes both id and payload into JS string literals. evaluateJavascript
        // is posted to the WebView's thread, so resolve works from any caller.
        web.post(new Runnable() { @Override public void run() {
            web.evaluateJavascript(js, null);
        }});
    }

    private void reject(final String id, final String msg) {
        // An empty or null message becomes a generic refusal, so the page always gets an Error
        // with some text.
        final String r = (msg == null || msg.isEmpty()) ? "钱包拒绝了这次请求" : msg;
        final String js = "window.__galteLin&&window.__galteLin.resolve("
                + JSONObject.quote(id) + ",false," + JSONObject.quote(r) + ")";
        web.post(new Runnable() { @Override public void run() {
            web.evaluateJavascript(js, null);
        }});
    }

    /**
     * One new thread per request runs the task. Its result or exception message is posted back to
     * the main thread and then sent to the page. An exception without a message falls back to its
     * toString.
     */
    private void async(final String id, final java.util.concurrent.Callable<Object> task) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                final Object res = task.call();
                ui.post(new Runnable() { @Override public void run() { resolve(id, res); } });
            } catch (final Exception e) {
                ui.post(new Runnable() { @Override public void run() {
                    reject(id, e.getMessage() == null ? e.toString() : e.getMessage());
                } });
            }
        } }).start();
    }

    /** 在主线程按方法名派发 dApp 请求。 */
    private void dispatch(final String id, final String method, final String paramsJson) {
        // 不带当前顶层 origin 口令的调用（iframe 或已离开的页面）不受理，也不回复
        if (id == null || !id.startsWith(tokenFor(origin))) return;
        // Null, empty or malformed params JSON is treated as an empty array, so every case can
        // read params with opt* defaults.
        JSONArray p;
        try { p = new JSONArray(paramsJson == null || paramsJson.isEmpty() ? "[]" : paramsJson); }
        catch (Exception e) { p = new JSONArray(); }
        final JSONArray params = p;
        try {
            // A null method makes the switch throw, and the catch at the end turns that into a
            // rejection.
            switch (method) {
                // The chain id is answered in hex, for example chain 137 gives "0x89". net_version
                // gives the decimal form.
                case "eth_chainId":   resolve(id, method.equals("eth_chainId")
                        ? "0x" + Long.toHexString(chain.id) : String.valueOf(chain.id)); return;
                case "net_version": resolve(id, String.valueOf(chain.id)); return;
                // eth_accounts never prompts. An unconnected site gets an empty array.
                case "eth_accounts":
                    if (DappPermissions.isConnected(this, origin)) resolve(id, accounts());
                    else resolve(id, new JSONArray().toString());
                    return;
                // All three request methods share the connect flow. A site that is already
                // connected is answered without a sheet.
                case "enable":
                case "eth_requestAccounts":
                case "wallet_requestPermissions":
                    askConnect(id); return;
                // An unconnected site gets the string "null", which the injected script parses to
                // null.
                case "eth_coinbase":
                    String ca = DappPermissions.isConnected(this, origin) ? addr() : "null";
                    resolve(id, ca); return;
                // The first param is the address, defaulting to addr. The second param, the block
                // tag, is not passed to RpcClient.getBalance.
                case "eth_getBalance":  {
                    final String b = params.optString(0, addr());
                    async(id, new java.util.concurrent.Callable<Object>() {
                        public Object call() throws Exception { return RpcClient.getBalance(chain, b); } });
                    return;
                }
                // RpcClient.blockNumber returns a long, which is rendered as a 0x-prefixed hex
                // string.
                case "eth_blockNumber": {
                    async(id, new java.util.concurrent.Callable<Object>() {
                        public Object call() throws Exception {
                            return "0x" + Long.toHexString(RpcClient.blockNumber(chain)); } });
                    return;
                }
                case "eth_gasPrice":  {
                    async(id, new java.util.concurrent.Callable<Object>() {
                        public Object call() throws Exception { return RpcClient.getGasPrice(chain); } });
                    return;
                }
                // The nonce is read for the first param or for addr when it is missing. Other
                // params are not passed on.
                case "eth_getTransactionCount": {
                    final String b = params.optString(0, addr());
                    async(id, new java.util.concurrent.Callable<Object>() {
                        public Object call() throws Exception { return RpcClient.getNonce(chain, b); } });
                    return;
                }
                // The call data is read from "data", then from "input", then defaults to "0x". A
                // missing "to" reaches RpcClient as an empty string.
                case "eth_call": {
                    JSONObject call = params.optJSONObject(0);
                    if (call == null) { reject(id, "eth_call 缺少调用参数"); return; }
                    final String to = call.optString("to"), data = call.optString("data", call.optString("input", "0x"));
                    async(id, new java.util.concurrent.Callable<Object>() {
                        public Object call() throws Exception { return RpcClient.ethCall(chain, to, data); } });
                    return;
                }
                // The whole call object goes to the node unchanged, so fields such as from, value
                // and data all count in the estimate.
                case "eth_estimateGas":  {
                    final JSONObject call = params.optJSONObject(0);
                    if (call == null) { reject(id, "eth_estimateGas 缺少调用参数"); return; }
                    async(id, new java.util.concurrent.Callable<Object>() {
                        public Object call() throws Exception {
                            // 由节点按 dApp 的调用对象估算；调用会回滚时节点报错，原样拒绝给 dApp
                            return RpcClient.estimateGas(chain, call);
                        } });
                    return;
                }
                // A missing entry becomes "" in the swapped array. askSignMessage then still
                // requires a connected site.
                case "personal_sign": case "eth_sign":
                    // personal_sign 为 [消息, 地址]，eth_sign 为 [地址, 消息]：统一成消息在前
                    askSignMessage(id, !"eth_sign".equals(method) ? params
                            : new JSONArray().put(params.optString(1, "")).put(params.optString(0, ""))); return;
                // The transaction is validated and priced before any confirmation sheet appears.
                case "eth_sendTransaction":
                    askSendTransaction(id, params); return;
                // Switching requires a connected site. A chainId without "0x" gets the prefix, so
                // "89" and "0x89" both decode to 137. Unknown chains, and any byId result with a
                // different id, are rejected. Asking for the current chain resolves null without a
                // prompt.
                case "wallet_switchEthereumChain": {
                    if (!DappPermissions.isConnected(this, origin)) {
                        reject(id, "站点未连接钱包，请先调用 eth_requestAccounts");
                        return;
                    }
                    JSONObject o = params.optJSONObject(0);
                    String hexId = o == null ? "" : o.optString("chainId", "");
                    if (hexId.isEmpty()) { reject(id, "缺少 chainId"); return; }
                    long target;
                    try {
                        target = Long.decode(hexId.startsWith("0x") ? hexId : "0x" + hexId);
                    } catch (Exception e) {
                        reject(id, "chainId 格式不正确"); return;
                    }
                    Chain local = Chains.byId(target);
                    if (local == null || local.id != target) {
                        reject(id, "钱包里没有这条链（chainId " + target + "），请先在设置里添加自定义网络");
                        return;
                    }
                    if (chain != null && chain.id == local.id) {
                        resolve(id, "null");
                        return;
                    }
                    askSwitchChain(id, local);
                    return; }
                // Only a non-null first param is required. The page is told the chain was added,
                // and the user is pointed to settings with a toast.
                case "wallet_addEthereumChain": {
                    // 不真正添加链：仅返回成功，并提示用户到设置里添加。
                    JSONObject o = params.optJSONObject(0);
                    if (o == null) { reject(id, "缺少链参数"); return; }
                    resolve(id, "null");
                    toast("如需长期使用该网络，请到「设置 · 节点与网络」里添加"); return; }
                // All typed-data variants are refused before any sheet is shown.
                case "eth_signTypedData":
                case "eth_signTypedData_v3":
                case "eth_signTypedData_v4":
                    // 结构化签名（EIP-712）：未做字段级解析，为避免盲签直接拒绝。
                    reject(id, "结构化签名（EIP-712）尚未实现：为避免盲签，本钱包不解析就不签");
                    return;
                // Unlisted methods are rejected by name, so the page sees which call is not
                // supported.
                default:
                    reject(id, "钱包不支持方法 " + method); return;
            }
        } catch (Exception e) {
            // Catches exceptions raised synchronously inside any case, including a malformed gas
            // value in askSendTransaction, and rejects with their message.
            reject(id, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Contains at most one address, and only while the current origin is connected.
     */
    private JSONArray accounts() {
        JSONArray a = new JSONArray();
        if (DappPermissions.isConnected(this, origin)) a.put(addr());
        return a;
    }

    /** 给站点的钱包（walletIdFor 所指）；未解锁时为 null。 */
    private WalletProfile dappWallet() { return WalletSession.get(this).manager().find(DappPermissions.walletIdFor(this)); }

    /**
     * Looks up the wallet matching walletIdFor among the session's wallets. Otherwise it uses the
     * session address, then "", so callers get a string and never null.
     */
    private String addr() {
        String wid = DappPermissions.walletIdFor(this);
        for (WalletProfile w : WalletSession.get(this).wallets()) {
            if (w.id.equals(wid)) return w.evmAddress();
        }
        String a = WalletSession.get(this).getAddress();
        return a == null ? "" : a;
    }

    /** dApp 请求切换网络：弹窗由用户确认后才切换。 */
    private void askSwitchChain(final String id, final Chain target) {
        // The origin is captured when the dialog opens. On confirm it must still equal the live
        // origin and still be connected, otherwise the request is cancelled instead of switching
        // the network for another page.
        final String site = origin == null ? "" : origin;
        new AlertDialog.Builder(this)
                .setTitle("切换网络")
                .setMessage(site + " 请求切换到 " + target.name + "（Chain ID " + target.id + "）")
                .setPositiveButton("切换", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        if (!site.equals(origin) || !DappPermissions.isConnected(DappBrowserActivity.this, site)) {
                            reject(id, "站点已变化，请求已取消");
                            return;
                        }
                        // Both the browser's chain and the session chain change, so later RPCs,
                        // signatures and other screens use the new network.
                        chain = target;
                        WalletSession.get(DappBrowserActivity.this).setChain(target);
                        resolve(id, "null");
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        reject(id, "用户拒绝了切换网络");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or an outside tap counts as a refusal, so the page promise still
                    // settles.
                    @Override public void onCancel(DialogInterface d) {
                        reject(id, "用户拒绝了切换网络");
                    }
                })
                .show();
    }

    /** 注入触发的连接请求（带 Promise id）：已连接直接返账户，否则弹确认卡。 */
    private void askConnect(String id) {
        // A connected origin is answered at once with its account array. Otherwise the sheet
        // carries the id so approval or refusal can settle the promise.
        if (DappPermissions.isConnected(this, origin)) { resolve(id, accounts()); return; }
        showConnectSheet(id);
    }

    /* ================== 签名 / 交易：移动端确认卡 →（可选）口令确认 → 签名 / 广播 ================== */

    /** personal_sign / eth_sign：展示明文摘要 → 口令 → 签名。 */
    private void askSignMessage(final String id, final JSONArray params) {
        // Message signing is refused outright for sites that have not connected.
        if (!DappPermissions.isConnected(this, origin)) {
            reject(id, "站点未连接钱包，请先调用 eth_requestAccounts");
            return;
        }
        String p0 = params.optString(0, "");
        // 消息在第一个参数：hex 串按原字节签名、解成 UTF-8 文本展示；否则按 UTF-8 文本签名。
        String message = p0;
        byte[] raw = p0.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Only "0x" followed by at least one hex digit counts as hex. For example "0xabcd" signs 2
        // raw bytes and is shown as decoded UTF-8 text, while "hello" signs its 5 UTF-8 bytes.
        if (p0.matches("^0x[0-9a-fA-F]+$") && p0.length() > 2) { message = decodeHexSafe(p0); raw = WalletCrypto.fromHex(p0); }
        // The display is cut to 400 characters plus an ellipsis. The byte count is taken from the
        // full raw message, not from the shown text.
        String shown = message.length() > 400
                ? message.substring(0, 400) + "…" : message;
        String[][] rows = new String[][] {
                {getString(R.string.dc_origin), origin},
                {getString(R.string.dc_chain), chain.name + " (Chain ID " + chain.id + ")"},
                {getString(R.string.dc_from), addr()},
                {getString(R.string.dc_msg), shown.isEmpty() ? "（空）" : shown},
                {getString(R.string.dc_msg_len),
                        raw.length + " 字节"}
        };
        // Copied to a final local for the confirm callback.
        final byte[] msgRaw = raw;
        showConfirmSheet(id, getString(R.string.dc_sign_title), origin, rows,
                getString(R.string.dc_sig_warn), new Runnable() {
                    @Override public void run() {
                        // The key is fetched at confirm time on a worker thread. A locked wallet
                        // or a missing EVM key throws, and async turns that into a rejection.
                        async(id, new java.util.concurrent.Callable<Object>() {
                            public Object call() throws Exception {
                                WalletProfile w = dappWallet();
                                java.math.BigInteger k = w == null ? null : w.privateKeyFor("evm");
                                if (k == null) throw new IllegalStateException("钱包未解锁");
                                return SecpSign.personalSign(k, msgRaw);
                            } });
                    }});
    }

    /** eth_sendTransaction：解析并展示交易（接收地址/金额/gas/Gas Fee）→ 口令 → 签名广播。 */
    private void askSendTransaction(final String id, final JSONArray params) {
        // Sending requires a connected site, checked before any parsing.
        if (!DappPermissions.isConnected(this, origin)) {
            reject(id, "站点未连接钱包，请先调用 eth_requestAccounts");
            return;
        }
        final JSONObject tx = params.optJSONObject(0);
        if (tx == null) { reject(id, "缺少交易参数"); return; }
        final String to = tx.optString("to", "");
        final String data = tx.optString("data", "0x");
        final java.math.BigInteger value;
        // A missing value means zero. A value RpcClient cannot parse as hex rejects the request
        // before any network work.
        try { value = RpcClient.hexToBigInt(tx.optString("value", "0x0")); }
        catch (Exception e) { reject(id, "value 不是合法十六进制"); return; }
        if (to.isEmpty()) {
            // 无 to 即合约部署，不支持。
            reject(id,
                    "缺少收款地址（本钱包不支持部署合约）");
            return;
        }
        // The recipient must be exactly 0x plus 40 hex digits, either case. Checksum casing is not
        // verified here.
        if (!to.matches("^0x[0-9a-fA-F]{40}$")) {
            reject(id, "收款地址格式不正确");
            return;
        }
        final long gasLimit;
        // A supplied "gas" is used as is. Otherwise the fallback is 120000 for calls carrying data
        // and 21000 for plain transfers. A malformed "gas" throws out to dispatch's catch.
        if (tx.has("gas")) gasLimit = RpcClient.hexToBigInt(tx.optString("gas")).longValue();
        else gasLimit = data.length() > 2 ? 120000 : 21000;
        // The sender shown on the sheet is read on the main thread before the worker starts.
        final String fromAddr = addr();
        // 在后台线程取 Gas Fee，再回主线程出确认卡；不阻塞 UI。
        new Thread(new Runnable() { @Override public void run() {
            String feeStr = null;
            // 没带 gas 的合约调用交给节点估算（同 eth_estimateGas）；节点估不出时才用上面的固定值。
            long gl = gasLimit;
            if (!tx.has("gas") && data.length() > 2) {
                try { gl = RpcClient.hexToBigInt(RpcClient.estimateGas(chain, tx)).longValue(); } catch (Exception ignored) { }
            }
            final long glFinal = gl;
            try {
                // Fee equals gas price times gas limit in wei, shown in native units at 8 decimals
                // rounded down. For example 5e9 × 21000 = 1.05e14 wei gives "0.000105 " plus the
                // symbol. Any failure leaves the fee null.
                java.math.BigInteger gp = RpcClient.hexToBigInt(RpcClient.getGasPrice(chain));
                java.math.BigInteger fee = gp.multiply(java.math.BigInteger.valueOf(glFinal));
                feeStr = new java.math.BigDecimal(fee).divide(new java.math.BigDecimal("1e18"),
                        8, java.math.RoundingMode.DOWN).stripTrailingZeros().toPlainString() + " " + chain.symbol;
            } catch (Exception ignored) { }
            final String feeFinal = feeStr;
            // The sheet is built on the main thread because it inflates views.
            ui.post(new Runnable() { @Override public void run() {
                showTxSheet(id, fromAddr, to, data, value, glFinal, feeFinal);
            }});
        } }).start();
    }

    /** 构造并展示交易确认卡（dc_* 字段）；同意后口令确认再签名广播。 */
    private void showTxSheet(final String id, final String from, final String to,
            final String data, final java.math.BigInteger value, final long gasLimit, final String feeStr) {
        // Rows are collected in display order and become the key/value list of the confirm sheet.
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] {getString(R.string.dc_origin), origin});
        rows.add(new String[] {getString(R.string.dc_chain), chain.name + " (Chain ID " + chain.id + ")"});
        rows.add(new String[] {getString(R.string.dc_from), from});
        rows.add(new String[] {getString(R.string.dc_to), to});
        // The amount in wei is divided by 1e18 at 8 decimals rounded down. 1.5e18 wei shows "1.5",
        // and anything below 1e-8 shows "0".
        String amt = new java.math.BigDecimal(value)
                .divide(new java.math.BigDecimal("1e18"), 8, java.math.RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString() + " " + chain.symbol;
        rows.add(new String[] {getString(R.string.dc_value), amt});
        String[] decoded = decodeCall(data);
        boolean unlimited = false;
        String methodText;
        if ("native".equals(decoded[0])) methodText = getString(R.string.dc_method_native);
        else if ("transfer".equals(decoded[0])) methodText = getString(R.string.dc_method_transfer);
        else if ("approve".equals(decoded[0])) {
            // Only approve amounts can be flagged unlimited. The flag changes the method label and
            // prefixes the warning.
            unlimited = isUnlimited(decoded[2]);
            methodText = getString(unlimited ? R.string.dc_method_approve_max : R.string.dc_method_approve);
        } else if ("transferFrom".equals(decoded[0])) methodText = getString(R.string.dc_method_transfer_from);
        else methodText = getString(R.string.dc_method_unknown) + " " + decoded[0];
        rows.add(new String[] {getString(R.string.dc_method), methodText});
        // The address row is labelled spender for approve and target otherwise, and appears only
        // when decodeCall extracted an address.
        if (!decoded[1].isEmpty()) rows.add(new String[] {
                getString("approve".equals(decoded[0]) ? R.string.dc_spender : R.string.dc_target),
                decoded[1]});
        if (!decoded[2].isEmpty()) rows.add(new String[] {getString(R.string.dc_token_amount), decoded[2]});
        rows.add(new String[] {getString(R.string.dc_gas), String.valueOf(gasLimit)});
        rows.add(new String[] {getString(R.string.dc_fee),
                feeStr == null ? getString(R.string.dc_fee_unknown) : feeStr});
        // The data shown is cut to 74 characters, that is 0x, the 4-byte selector and the first
        // 32-byte argument word.
        if (data != null && data.length() > 2) {
            rows.add(new String[] {getString(R.string.dc_data),
                    data.length() > 74 ? data.substring(0, 74) + "…" : data});
        }
        String warn = (unlimited ? getString(R.string.dc_method_approve_max) + "\n" : "")
                + getString(R.string.dc_tx_warn);
        showConfirmSheet(id, getString(R.string.dc_tx_title), origin + " · " + chain.name,
                rows.toArray(new String[0][]), warn, new Runnable() {
                    @Override public void run() {
                        // Nonce and gas price are fetched again at signing time, so they can
                        // differ from the fee shown. The transaction is signed with the chain id
                        // and broadcast, and the node's response is returned to the page.
                        async(id, new java.util.concurrent.Callable<Object>() {
                            public Object call() throws Exception {
                                WalletProfile w = dappWallet();
                                java.math.BigInteger key = w == null ? null : w.privateKeyFor("evm");
                                if (key == null) throw new IllegalStateException("钱包未解锁");
                                String fr = w.evmAddress();
                                java.math.BigInteger nonce = RpcClient.hexToBigInt(RpcClient.getNonce(chain, fr));
                                java.math.BigInteger gp = RpcClient.hexToBigInt(RpcClient.getGasPrice(chain));
                                byte[] raw = WalletCrypto.signEthTx(key, chain.id, nonce, gp, gasLimit,
                                        WalletCrypto.fromHex(to), value,
                                        (data.length() > 2) ? WalletCrypto.fromHex(data) : null);
                                return RpcClient.sendRawTransaction(chain, "0x" + WalletCrypto.toHex(raw));
                            } });
                    }});
    }

    /** 解码常见 calldata：返回 {method, to/spender, amount}。 */
    private static String[] decodeCall(String data) {
        // Data shorter than "0x" plus an 8-hex-digit selector counts as a native transfer. Each
        // argument is a 64-hex-digit word, and an address fills the last 40 digits of its word.
        // transfer and approve read the address from digits 34–74 and the amount from 74–138.
        if (data == null || data.length() < 10) return new String[] {"native", "", ""};
        String sel = data.substring(0, 10).toLowerCase(java.util.Locale.US);
        try {
            if ("0xa9059cbb".equals(sel) && data.length() >= 138)      // transfer(to,amount)
                return new String[] {"transfer", "0x" + data.substring(34, 74),
                        new java.math.BigInteger(data.substring(74, 138), 16).toString()};
            if ("0x095ea7b3".equals(sel) && data.length() >= 138)      // approve(spender,amount)
                return new String[] {"approve", "0x" + data.substring(34, 74),
                        new java.math.BigInteger(data.substring(74, 138), 16).toString()};
            // transferFrom skips the from word and reports the recipient from the second word
            // (98–138) with the amount from the third (138–202). Data too short for its layout
            // counts as unknown.
            if ("0x23b872dd".equals(sel) && data.length() >= 202)      // transferFrom(from,to,amount)
                return new String[] {"transferFrom", "0x" + data.substring(98, 138),
                        new java.math.BigInteger(data.substring(138, 202), 16).toString()};
        } catch (Exception ignore) { /* 解码失败按未知处理 */ }
        // Unknown selectors keep the lowercase selector, for example "unknown:0x12345678", which
        // the sheet appends to the unknown-method label.
        return new String[] {"unknown:" + sel, "", ""};
    }

    /** approve 额度是否为无限授权（≥ 2^254 量级）。 */
    private static boolean isUnlimited(String amountDecimal) {
        // bitLength ≥ 255 means the amount is at least 2^254. For example 2^256−1 has bitLength
        // 256 and counts as unlimited. Non-numeric input counts as limited.
        try {
            java.math.BigInteger v = new java.math.BigInteger(amountDecimal);
            return v.bitLength() >= 255;
        } catch (Exception e) { return false; }
    }

    /** 移动端确认卡（标题 + 明细行 + 风险提示 + 拒绝/继续）。 */
    private void showConfirmSheet(final String id, String title, String sub,
            String[][] rows, String warn, final Runnable onOk) {
        // Each row is a two-element {label, value} pair rendered as one key/value item. The
        // warning alert is added only for non-empty text.
        View v = getLayoutInflater().inflate(R.layout.sheet_dapp_confirm, null);
        ((TextView) v.findViewById(R.id.dc_title)).setText(title);
        ((TextView) v.findViewById(R.id.dc_sub)).setText(sub);
        LinearLayout box = v.findViewById(R.id.dc_rows);
        for (String[] kv : rows) {
            View r = getLayoutInflater().inflate(R.layout.item_kv, box, false);
            ((TextView) r.findViewById(R.id.kv_k)).setText(kv[0]);
            ((TextView) r.findViewById(R.id.kv_v)).setText(kv[1]);
            box.addView(r);
        }
        LinearLayout warnBox = v.findViewById(R.id.dc_warn);
        warnBox.removeAllViews();
        if (warn != null && !warn.isEmpty()) {
            View a = getLayoutInflater().inflate(R.layout.comp_alert, warnBox, false);
            Alerts.bind(a, Alerts.WARN, warn);
            warnBox.addView(a);
        }
        // Rejecting closes the sheet and settles the request only when an id is present.
        v.findViewById(R.id.dc_reject).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) {
                if (Sheet.last != null) Sheet.last.dismiss();
                if (id != null) reject(id, "用户在确认页拒绝了这次请求");
            }
        });
        // Continuing never runs the action directly. It first goes through the password step,
        // which may call it immediately.
        v.findViewById(R.id.dc_go).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) {
                if (Sheet.last != null) Sheet.last.dismiss();
                askPasswordThen(id, title, onOk);
            }
        });
        Sheet.showView(this, v, true);
    }

    /** 未设口令则直接执行；否则弹口令输入，校验通过再执行。 */
    private void askPasswordThen(final String id, String title, final Runnable onOk) {
        // Without a wallet password the action runs at once, so the confirm sheet is the only
        // gate.
        if (!WalletSession.get(this).hasPassword()) { onOk.run(); return; }
        View v = getLayoutInflater().inflate(R.layout.sheet_prompt, null);
        ((TextView) v.findViewById(R.id.sp_title)).setText(title);
        TextView hint = v.findViewById(R.id.sp_hint);
        hint.setText(R.string.dc_pw_hint);
        Ui.show(hint, true);
        final EditText input = v.findViewById(R.id.input_field);
        // The variation flag masks the typed characters.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final TextView action = v.findViewById(R.id.sp_action);
        action.setText(R.string.dc_confirm);
        v.findViewById(R.id.sp_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) {
                if (Sheet.last != null) Sheet.last.dismiss();
                if (id != null) reject(id, "用户取消了口令确认");
            }
        });
        // An empty entry only shows the hint. Otherwise the button is disabled while
        // manager().verify runs on a worker thread. Any exception from verify counts as a wrong
        // password, which re-enables the button and keeps the sheet open for another try.
        action.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) {
                final String pw = input.getText().toString();
                if (pw.isEmpty()) { toast(getString(R.string.dc_pw_hint)); return; }
                action.setEnabled(false); action.setText(R.string.dc_verifying);
                new Thread(new Runnable() { @Override public void run() {
                    boolean ok; try {
                        WalletSession.get(DappBrowserActivity.this).manager().verify(pw.toCharArray());
                        ok = true;
                    } catch (Exception e) { ok = false; }
                    final boolean good = ok;
                    ui.post(new Runnable() { @Override public void run() {
                        if (good) { if (Sheet.last != null) Sheet.last.dismiss(); onOk.run(); }
                        else {
                            action.setEnabled(true); action.setText(R.string.dc_confirm);
                            toast(getString(R.string.dc_pw_wrong));
                        }
                    } });
                } }).start();
            }
        });
        Sheet.showView(this, v, true);
    }

    /**
     * Strips an optional 0x before converting. Bytes that are not valid UTF-8 become replacement
     * characters, and a conversion failure returns the original hex text.
     */
    private static String decodeHexSafe(String hex) {
        try {
            byte[] b = WalletCrypto.fromHex(hex.startsWith("0x") ? hex.substring(2) : hex);
            return new String(b, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) { return hex; }
    }

    private static String shortUrl(String u) {
        return u.length() > 40 ? u.substring(0, 40) + "…" : u;
    }

    private void copy(String val) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("url", val));
        toast("已复制");
    }

    /**
     * Short toast on the current activity. Callers run it on the main thread.
     */
    private void toast(String s) {
        android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * System back pops WebView history before leaving the screen, like the header back button.
     */
    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /** bridge 把 dApp 调用切回主线程再派发。 */
    public class Bridge {
        /**
         * Runs on a WebView background thread, so it only posts to the main thread. dispatch and
         * the origin/token state it reads are then touched from one thread.
         */
        @JavascriptInterface
        public void call(final String id, final String method, final String paramsJson) {
            ui.post(new Runnable() { @Override public void run() { dispatch(id, method, paramsJson); } });
        }
    }
}
