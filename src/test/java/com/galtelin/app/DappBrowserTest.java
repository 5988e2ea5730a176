/*
 * Exercises DappBrowserActivity by calling its JavaScript bridge the way a page would and reading
 * replies from the last JavaScript the activity evaluated in the WebView. open loads a URL and
 * fires onPageFinished so the provider shell is injected, and pageToken pulls the page's bridge
 * token from that script; call sends a request whose id starts with that token, runs a dialog
 * handler once when a dialog shows, and polls until a resolve for that id appears. Tests cover
 * connecting, message signing checked by recovering the signer, sending value, gas estimates,
 * request rules, chain switching, calls from frames without the token, and the page block panel.
 */
package com.galtelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** DApp 浏览器：页面经 galtelinNative 调 provider，读 App 回写到页面的结果。 */
@RunWith(RobolectricTestRunner.class)
public class DappBrowserTest {
    /**
     * Every connect and permission check in these tests uses this origin.
     */
    private static final String SITE = "https://app.uniswap.org";
    private Context ctx;
    private WalletSession s;
    private DappBrowserActivity act;
    private WebView web;
    /**
     * Counter appended to request ids so each call in a test has a distinct id to match in the
     * reply.
     */
    private int seq;
    /** 顶层页面经注入壳拿到的 bridge 口令（页面发出的请求 id 都以它开头）。 */
    private String page = "";

    /**
     * Each test gets a fresh wallet on ETH with no site permissions, and waits up to 20 seconds
     * for remote config so browser rules are loaded before a page opens.
     */
    @Before public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        s = TestWallet.fresh(ctx);
        s.setChain(Chains.ETH);
        DappPermissions.disconnectAll(ctx);
        CountDownLatch done = new CountDownLatch(1);
        RemoteConfig.refreshAsync(ctx, done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private void open(String url) {
        Intent i = new Intent(ctx, DappBrowserActivity.class)
                .putExtra("url", url).putExtra("chainId", 1L).putExtra("name", "Uniswap");
        act = Robolectric.buildActivity(DappBrowserActivity.class, i).setup().get();
        web = act.findViewById(R.id.web);
        // 页面载完：WebView 回调 onPageFinished，App 向顶层页面注入 provider 壳
        page = "";
        // A blocked URL loads nothing, so there is no page to finish and the token stays empty.
        if (shadowOf(web).getLastLoadedUrl() == null) return;
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        page = pageToken(web);
    }

    /** 注入壳里顶层页面的 bridge 口令（读 onPageFinished 后注入的 JS）。 */
    static String pageToken(WebView web) {
        // Takes the first hex token assigned to T in the last evaluated script; an empty string
        // when the script has none.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("var T='([0-9a-f]+)'")
                .matcher(shadowOf(web).getLastEvaluatedJavascript());
        return m.find() ? m.group(1) : "";
    }

    /** 像页面那样调用注入的 bridge，返回 {ok, 结果文本}。 */
    private String[] call(String method, String params, Runnable ui) throws Exception {
        // The id must start with the page token, or the bridge treats the call as coming from
        // another frame.
        String id = page + "t" + (++seq);
        ((DappBrowserActivity.Bridge) shadowOf(web).getJavascriptInterface("galtelinNative"))
                .call(id, method, params);
        String want = "resolve(\"" + id + "\",";
        for (int n = 0; n < 400; n++) {
            ShadowLooper.idleMainLooper();
            // When a dialog is showing, the handler runs once and the round ends, since the reply
            // can only come after the user acts.
            if (ui != null && ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()) { ui.run(); ui = null; continue; }
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(want)) {
                // The text after the id prefix up to the closing character is parsed: for
                // resolve("x",true,"0x1") the rest is true,"0x1", so ok is true and wrapping "0x1"
                // in brackets lets JSONArray unquote it to 0x1.
                String rest = js.substring(js.indexOf(want) + want.length(), js.length() - 1);
                boolean ok = rest.startsWith("true");
                return new String[] {ok ? "ok" : "err",
                        new JSONArray("[" + rest.substring(rest.indexOf(',') + 1) + "]").getString(0)};
            }
            Thread.sleep(50);
        }
        // 400 rounds of 50 ms, about 20 seconds, without a reply fail the test with the method
        // name.
        throw new AssertionError("no reply to " + method);
    }

    /**
     * The content view of the latest dialog, used to read the rows of a confirmation card.
     */
    private static View sheet() { return ShadowDialog.getLatestDialog().findViewById(android.R.id.content); }

    private static void click(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** 确认卡 → 密码 → 确认。 */
    private static void confirmWithPassword() {
        // The confirm card opens a password dialog; the test wallet's password is typed and
        // submitted there.
        click(R.id.dc_go);
        Dialog pw = ShadowDialog.getLatestDialog();
        ((EditText) pw.findViewById(R.id.input_field)).setText(TestWallet.PW);
        pw.findViewById(R.id.sp_action).performClick();
    }

    private String connect() throws Exception {
        // Approving the connect dialog returns the accounts array; the first entry is the site's
        // address.
        String[] r = call("eth_requestAccounts", "[]", () -> click(R.id.conn_go));
        assertEquals("ok", r[0]);
        return new JSONArray(r[1]).getString(0);
    }

    @Test public void connectThenAccountsGivesWalletAddress() throws Exception {
        open(SITE);
        // Before connecting, eth_accounts answers with an empty array instead of an error.
        assertEquals("[]", call("eth_accounts", "[]", null)[1]);
        String a = connect();
        assertTrue(a.equalsIgnoreCase(s.getAddress()));
        assertEquals(a, new JSONArray(call("eth_accounts", "[]", null)[1]).getString(0));
        assertTrue(DappPermissions.isConnected(ctx, SITE));
        // The chain id reply matches the chainId extra of 1 passed by open.
        assertEquals("0x1", call("eth_chainId", "[]", null)[1]);
    }

    /** 另建钱包 Beta 为当前钱包，原钱包 Alpha 设为默认 DApp 钱包；打开站点，返回 Alpha 的地址。 */
    private String openWithOtherDappWallet() throws Exception {
        WalletProfile alpha = s.getProfile();
        // prepareCreate(12) followed by commitTemp creates a second wallet and makes it current,
        // while alpha stays the wallet the site is given.
        s.prepareCreate(12);
        s.commitTemp(TestWallet.PW.toCharArray());
        DappPermissions.setDefaultWallet(ctx, alpha.id);
        // The two wallets must differ, or the later checks could not tell which one the site
        // received.
        assertFalse(alpha.evmAddress().equalsIgnoreCase(s.getAddress()));
        open(SITE);
        // 地址卡显示的是站点拿到的那个钱包
        assertEquals(Ui.shortAddr(alpha.evmAddress()), ((TextView) act.findViewById(R.id.br_acct_card)
                .findViewById(R.id.row_sub)).getText().toString());
        return alpha.evmAddress();
    }

    @Test public void personalSignRecoversToAccount() throws Exception {
        String alpha = openWithOtherDappWallet();
        String a = connect();
        assertTrue(a.equalsIgnoreCase(alpha));
        String msg = "Hello BT Wallet";
        String hex = "0x" + WalletCrypto.toHex(msg.getBytes(StandardCharsets.UTF_8));
        // A hex message is signed as its decoded bytes, so recovery uses the original UTF-8 text.
        String[] r = call("personal_sign", "[\"" + hex + "\",\"" + a + "\"]",
                DappBrowserTest::confirmWithPassword);
        assertEquals("ok", r[0]);
        // Recovering the signer proves the signature came from the address the site was given.
        assertTrue(signer(r[1], msg.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(a));
        // personal_sign 明文消息（地址在第二个参数）：签的是这段文本
        r = call("personal_sign", "[\"Hello plain\",\"" + a + "\"]", DappBrowserTest::confirmWithPassword);
        assertEquals("ok", r[0]);
        assertTrue(signer(r[1], "Hello plain".getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(a));
        // eth_sign 地址在前、32 字节哈希在后：签的是哈希的原字节
        byte[] hash = WalletCrypto.keccak256(msg.getBytes(StandardCharsets.UTF_8));
        r = call("eth_sign", "[\"" + a + "\",\"0x" + WalletCrypto.toHex(hash) + "\"]",
                DappBrowserTest::confirmWithPassword);
        assertEquals("ok", r[0]);
        assertTrue(signer(r[1], hash).equalsIgnoreCase(a));
    }

    /** 由 personal_sign 签名（0x + r|s|v）和原消息字节恢复签名地址。 */
    private static String signer(String sigHex, byte[] msg) {
        byte[] sig = WalletCrypto.fromHex(sigHex.substring(2));
        assertEquals(65, sig.length);
        // Builds the personal-message prefix followed by the decimal byte length, then appends the
        // message; the hash of that buffer is what was signed.
        byte[] prefix = ("\u0019Ethereum Signed Message:\n" + msg.length).getBytes(StandardCharsets.UTF_8);
        byte[] pre = java.util.Arrays.copyOf(prefix, prefix.length + msg.length);
        System.arraycopy(msg, 0, pre, prefix.length, msg.length);
        // v arrives as 27 or 28 and is mapped to 0 or 1; a value already below 27 is passed
        // through.
        int v = sig[64] & 0xff;
        return WalletCrypto.recoverAddress(WalletCrypto.keccak256(pre),
                new BigInteger(1, java.util.Arrays.copyOfRange(sig, 0, 32)),
                new BigInteger(1, java.util.Arrays.copyOfRange(sig, 32, 64)), v >= 27 ? v - 27 : v);
    }

    @Test public void sendTransactionMovesValueOnNode() throws Exception {
        String alpha = openWithOtherDappWallet();
        String a = connect();
        assertTrue(a.equalsIgnoreCase(alpha));
        // Funding happens after connect, on the address the site received, which is the one that
        // must pay.
        Stubs.fund("eth", a, "1");
        // A random address taken from the first 40 hex characters of a hash of the current
        // nanotime, so the recipient starts empty.
        String to = "0x" + WalletCrypto.toHex(WalletCrypto.keccak256(String.valueOf(System.nanoTime()).getBytes())).substring(0, 40);
        String[] r = call("eth_sendTransaction",
                "[{\"from\":\"" + a + "\",\"to\":\"" + to + "\",\"value\":\"0x2386f26fc10000\"}]",
                DappBrowserTest::confirmWithPassword);
        assertEquals(r[1], "ok", r[0]);
        assertTrue(r[1].startsWith("0x"));
        // 0x2386f26fc10000 is 10^16 units, which the recipient's balance must equal exactly.
        assertEquals(new BigInteger("10000000000000000"),
                RpcClient.hexToBigInt(RpcClient.getBalance(Chains.ETH, to)));
        // 付款方就是站点拿到的地址
        assertTrue(RpcClient.hexToBigInt(RpcClient.getBalance(Chains.ETH, a)).compareTo(new BigInteger("990000000000000000")) < 0);
    }

    /** eth_estimateGas 由节点估算（会回滚的调用报错）；transferFrom 确认卡显示真正的收款地址。 */
    @Test public void estimateGasAndTransferFromCard() throws Exception {
        open(SITE);
        String a = connect();
        String to = "0x" + WalletCrypto.toHex(WalletCrypto.keccak256(String.valueOf(System.nanoTime()).getBytes())).substring(0, 40);
        String[] r = call("eth_estimateGas", "[{\"from\":\"" + a + "\",\"to\":\"" + to + "\",\"value\":\"0x0\"}]", null);
        // A plain value transfer is estimated by the node, and the reply must equal this exact hex
        // amount.
        assertEquals("0x5208", r[1]);
        // 新钱包没有 USDT：transfer 会回滚，估算报错
        String usdt = "0xdAC17F958D2ee523a2206206994597C13D831ec7";
        r = call("eth_estimateGas", "[{\"from\":\"" + a + "\",\"to\":\"" + usdt + "\",\"data\":\""
                + RpcClient.erc20TransferData(to, BigInteger.ONE) + "\"}]", null);
        assertEquals(r[1], "err", r[0]);
        // transferFrom(a, to, 5)：卡上的目标地址是 to
        String data = "0x23b872dd" + RpcClient.padAddress(a) + RpcClient.padAddress(to) + RpcClient.padAddress("5");
        String[] target = new String[1];
        // The handler reads the target row off the card and then rejects, so the call ends in an
        // error but the shown recipient is captured.
        r = call("eth_sendTransaction", "[{\"from\":\"" + a + "\",\"to\":\"" + usdt + "\",\"data\":\"" + data + "\"}]", () -> {
            target[0] = SwapTest.kv(sheet().findViewById(R.id.dc_rows), act.getString(R.string.dc_target));
            click(R.id.dc_reject);
        });
        assertEquals("err", r[0]);
        // The card shows the recipient encoded in the call data, not the token contract in the to
        // field.
        assertEquals(to, target[0]);
        // 不带 gas 的 approve：卡上的 Gas 上限是节点的估算，不是固定的 120000
        String approve = "0x095ea7b3" + RpcClient.padAddress(to) + RpcClient.padAddress("5");
        String txJson = "{\"from\":\"" + a + "\",\"to\":\"" + usdt + "\",\"data\":\"" + approve + "\"}";
        String[] gas = new String[1];
        call("eth_sendTransaction", "[" + txJson + "]", () -> {
            gas[0] = SwapTest.kv(sheet().findViewById(R.id.dc_rows), act.getString(R.string.dc_gas));
            click(R.id.dc_reject);
        });
        // The card's gas limit must equal the node's estimate for the same transaction, converted
        // from hex to decimal.
        assertEquals(String.valueOf(RpcClient.hexToBigInt(RpcClient.estimateGas(Chains.ETH, new org.json.JSONObject(txJson)))), gas[0]);
    }

    @Test public void rulesRefuseUnconnectedUnsupportedAndSwitchChain() throws Exception {
        open(SITE);
        // Signing before connecting is refused with the not-connected message.
        String[] r = call("personal_sign", "[\"0x6869\"]", null);
        assertEquals("err", r[0]);
        assertTrue(r[1].contains("未连接"));
        connect();
        // An unsupported signing method and an unknown method both fail; the unknown one names the
        // method in its error.
        r = call("eth_signTypedData_v4", "[]", null);
        assertEquals("err", r[0]);
        r = call("eth_foo", "[]", null);
        assertEquals("err", r[0]);
        assertTrue(r[1].contains("eth_foo"));
        // Approving the switch dialog moves the session to chain 0x38, which is id 56, and later
        // chain id replies follow it.
        r = call("wallet_switchEthereumChain", "[{\"chainId\":\"0x38\"}]", () -> {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        assertEquals("ok", r[0]);
        assertEquals("0x38", call("eth_chainId", "[]", null)[1]);
        assertEquals(56L, s.getChain().id);
        // An unknown chain id fails, with no handler given for a dialog.
        r = call("wallet_switchEthereumChain", "[{\"chainId\":\"0x99999\"}]", null);
        assertEquals("err", r[0]);
    }

    /** 第三方 iframe 直接调 galtelinNative：没有顶层页面的口令，既不回复也不弹窗；顶层页面照常。 */
    @Test public void iframeCallsToBridgeAreIgnored() throws Exception {
        open(SITE);
        String a = connect();
        DappBrowserActivity.Bridge b = (DappBrowserActivity.Bridge) shadowOf(web).getJavascriptInterface("galtelinNative");
        // These ids lack the page token: neither gets a reply, and the signing request opens no
        // dialog.
        b.call("f1", "eth_accounts", "[]");
        b.call("f2", "personal_sign", "[\"0x6869\",\"" + a + "\"]");
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("\"f1\""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A tokened call afterwards still answers normally, so ignoring the other frames left the
        // bridge working.
        assertEquals(a, new JSONArray(call("eth_accounts", "[]", null)[1]).getString(0));
    }

    @Test public void blockedDomainAndHttpPagesShowBlockPanel() {
        // A domain on the block list shows the block panel with the domain title and never loads
        // the URL.
        open("https://uniswap-airdrop.example");
        assertEquals(View.VISIBLE, act.findViewById(R.id.br_block).getVisibility());
        assertEquals(act.getString(R.string.browser_blocked_domain),
                ((TextView) act.findViewById(R.id.br_block_title)).getText().toString());
        assertNull(shadowOf(web).getLastLoadedUrl());
        // A plain http URL is blocked with the https title.
        open("http://example.org");
        assertEquals(act.getString(R.string.browser_blocked_https),
                ((TextView) act.findViewById(R.id.br_block_title)).getText().toString());
        open(SITE);
        assertEquals(View.GONE, act.findViewById(R.id.br_block).getVisibility());
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        // 页内链接 / 重定向：同站放行，拦截名单上的域名与 http 同样拦截
        android.webkit.WebViewClient c = shadowOf(web).getWebViewClient();
        // A link on the same site loads in place, while a blocked domain or an http URL is
        // intercepted and brings back the panel with the matching title.
        assertFalse(c.shouldOverrideUrlLoading(web, SITE + "/swap"));
        assertTrue(c.shouldOverrideUrlLoading(web, "https://uniswap-airdrop.example/claim"));
        assertEquals(View.VISIBLE, act.findViewById(R.id.br_block).getVisibility());
        assertEquals(act.getString(R.string.browser_blocked_domain),
                ((TextView) act.findViewById(R.id.br_block_title)).getText().toString());
        assertTrue(c.shouldOverrideUrlLoading(web, "http://example.org/"));
        assertEquals(act.getString(R.string.browser_blocked_https),
                ((TextView) act.findViewById(R.id.br_block_title)).getText().toString());
    }
}
