/*
 * Walks the onboarding flow through real activity launches: from the welcome screen into
 * OnboardActivity to create a wallet or import one by mnemonic, keystore or private key, then
 * through PasswordActivity into MainActivity. It also adds a watch-only address to a vault that is
 * already unlocked. The flow relies on StartTest's launch, follow, click and type helpers, with
 * follow used to obtain each next screen by its class. fromWelcome wipes the session first so each
 * flow starts with no wallet, and form fields are found by type inside ob_body rather than by id.
 */
package com.galtelin.app;

import static com.galtelin.app.StartTest.click;
import static com.galtelin.app.StartTest.follow;
import static com.galtelin.app.StartTest.launch;
import static com.galtelin.app.StartTest.text;
import static com.galtelin.app.StartTest.type;
import static com.galtelin.app.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 欢迎页 → 创建 / 导入 → 设置支付密码 → 主界面。 */
@RunWith(RobolectricTestRunner.class)
public class OnboardTest {

    /** BIP39 公开测试向量（"abandon" ×11 + "about"，空口令）在 m/44'/60'/0'/0/0 的以太坊地址。 */
    static final String VECTOR = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    static final String VECTOR_ETH = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94";

    private static WalletSession session() { return WalletSession.get(RuntimeEnvironment.getApplication()); }

    /** 从欢迎页点某个按钮进入 OnboardActivity。 */
    private static OnboardActivity fromWelcome(int button) throws Exception {
        // Wiping first means the launch leads to the welcome screen.
        session().wipe();
        launch();
        WelcomeActivity w = follow(WelcomeActivity.class);
        click(w, button);
        return follow(OnboardActivity.class);
    }

    /**
     * Collects every view of the given type in pre-order into out, and returns out so calls can be
     * chained.
     */
    private static List<View> all(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static List<View> fields(Activity a) { return all(a.findViewById(R.id.ob_body), EditText.class, new ArrayList<>()); }

    /** 点内容区里文字为 label 的选项。 */
    private static void pick(Activity a, String label) {
        // Scans every TextView under ob_body, EditTexts and buttons included, for an exact label
        // and clicks the first match; a label that is not found fails the test.
        for (View v : all(a.findViewById(R.id.ob_body), TextView.class, new ArrayList<>()))
            if (label.equals(((TextView) v).getText().toString())) { v.performClick(); return; }
        throw new AssertionError("没有选项 " + label);
    }

    private static String err(Activity a) {
        LinearLayout body = a.findViewById(R.id.ob_body);
        // The error message is expected to be the last child of ob_body.
        return ((TextView) body.getChildAt(body.getChildCount() - 1)).getText().toString();
    }

    private static MainActivity setPassword() throws Exception {
        PasswordActivity pw = follow(PasswordActivity.class);
        // Onboarding opens the password screen in set mode.
        assertEquals("set", pw.getIntent().getStringExtra("mode"));
        // 123456 is refused first as consecutive digits, then a mismatched confirmation is
        // refused, before the real password is accepted.
        type(pw, R.id.ed_pw, "123456");
        type(pw, R.id.ed_pw2, "123456");
        click(pw, R.id.btn_ok);
        assertEquals("密码不能是连续的数字或字母", text(pw, R.id.tv_err));
        type(pw, R.id.ed_pw, TestWallet.PW);
        type(pw, R.id.ed_pw2, "258037");
        click(pw, R.id.btn_ok);
        assertEquals("两次输入的密码不一致", text(pw, R.id.tv_err));
        type(pw, R.id.ed_pw2, TestWallet.PW);
        click(pw, R.id.btn_ok);
        // Unlocking and starting the next activity happen asynchronously, so both are polled
        // before following to MainActivity.
        waitFor(() -> session().isUnlocked());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow(MainActivity.class);
    }

    @Test public void createShowsMnemonicChecksItAndOpensMainWithFourTabs() throws Exception {
        OnboardActivity ob = fromWelcome(R.id.btn_create);
        // Choosing 24 words means the temporary mnemonic must split into 24 words.
        pick(ob, "24");
        click(ob, R.id.ob_primary);
        String[] words = session().getTempMnemonic().split(" ");
        assertEquals(24, words.length);
        click(ob, R.id.ob_primary);
        List<View> f = fields(ob);
        // The check step asks for three words, and each field's hint carries the word's 1-based
        // position.
        assertEquals(3, f.size());
        for (View e : f) ((EditText) e).setText("wrong");
        click(ob, R.id.ob_primary);
        assertEquals("助记词不一致，请对照抄写内容重试", err(ob));
        for (View e : f) {
            // Strips every non-digit from the hint, so a hint holding 7 yields n = 7 and the field
            // gets words[6].
            int n = Integer.parseInt(((EditText) e).getHint().toString().replaceAll("\\D", ""));
            ((EditText) e).setText(words[n - 1]);
        }
        click(ob, R.id.ob_primary);
        MainActivity main = setPassword();
        // After the password is set, the stored mnemonic equals the shown words joined by single
        // spaces.
        assertEquals(String.join(" ", words), session().getMnemonic());
        LinearLayout tabs = main.findViewById(R.id.tabbar);
        assertEquals(4, tabs.getChildCount());
        String[] labels = {"资产", "行情", "发现", "我的"};
        // Main must show exactly four tabs with these labels in this order.
        for (int i = 0; i < 4; i++) assertEquals(labels[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.tab_label)).getText().toString());
    }

    @Test public void importOfVectorMnemonicShowsItsEthAddress() throws Exception {
        OnboardActivity ob = fromWelcome(R.id.btn_import);
        ((EditText) fields(ob).get(0)).setText("abandon abandon abandon");
        // A three-word phrase is rejected as invalid.
        click(ob, R.id.ob_primary);
        assertEquals("助记词无效", err(ob));
        ((EditText) fields(ob).get(0)).setText(VECTOR);
        click(ob, R.id.ob_primary);
        MainActivity main = setPassword();
        // Compared without case so that checksummed and lowercase forms both match.
        assertTrue(VECTOR_ETH.equalsIgnoreCase(session().getAddress()));
        // The asset pill shows the current address shortened by Ui.shortAddr.
        assertEquals(Ui.shortAddr(session().getAddress()), text(main, R.id.asset_pill));
    }

    @Test public void keystoreImportRefusesWrongPassword() throws Exception {
        BigInteger key = new BigInteger("4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318", 16);
        // The keystore is exported with one password and imported with another; the error arrives
        // asynchronously, so the test polls for it and then checks that no activity was started.
        String json = KeystoreExporter.export(key, KeystoreImporter.addressOf(key), "ks-pass-1");
        OnboardActivity ob = fromWelcome(R.id.btn_import);
        pick(ob, "Keystore");
        List<View> f = fields(ob);
        ((EditText) f.get(0)).setText(json);
        ((EditText) f.get(1)).setText("ks-pass-2");
        click(ob, R.id.ob_primary);
        waitFor(() -> err(ob).startsWith("密码错误"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        ((EditText) f.get(1)).setText("ks-pass-1");
        // With the right password, the import goes on to the password screen.
        click(ob, R.id.ob_primary);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        setPassword();
        assertEquals(KeystoreImporter.addressOf(key).toLowerCase(), session().getAddress().toLowerCase());
        // The profile's source records the keystore import path.
        assertEquals(WalletProfile.S_KEYSTORE, session().getProfile().source);
    }

    @Test public void privateKeyImportSetsPasswordAndOpensMain() throws Exception {
        BigInteger key = new BigInteger("4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318", 16);
        OnboardActivity ob = fromWelcome(R.id.btn_import);
        pick(ob, "私钥");
        ((EditText) fields(ob).get(0)).setText("0x00");
        // 0x00 is rejected as a malformed key.
        click(ob, R.id.ob_primary);
        assertEquals("私钥格式不正确", err(ob));
        ((EditText) fields(ob).get(0)).setText("0x" + key.toString(16));
        click(ob, R.id.ob_primary);
        setPassword();
        assertEquals(KeystoreImporter.addressOf(key).toLowerCase(), session().getAddress().toLowerCase());
        assertEquals(WalletProfile.S_PRIVATEKEY, session().getProfile().source);
    }

    @Test public void watchAddressIsAddedToUnlockedVaultWithoutNewPassword() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        // The step=watch and add=true extras open the watch form directly for an unlocked vault,
        // and the address is added as a second wallet without a password step.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), OnboardActivity.class).putExtra("step", "watch").putExtra("add", true);
        OnboardActivity ob = Robolectric.buildActivity(OnboardActivity.class, it).setup().get();
        ((EditText) fields(ob).get(0)).setText(VECTOR_ETH);
        click(ob, R.id.ob_primary);
        waitFor(() -> s.wallets().size() == 2);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        follow(MainActivity.class);
        // The new watch wallet becomes the current profile.
        assertTrue(s.getProfile().isWatch());
        assertEquals(VECTOR_ETH, s.getAddress());
    }
}
