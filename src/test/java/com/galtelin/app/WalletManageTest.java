/*
 * UI tests for the wallet manager screen, built on helpers that open a wallet row's menu, pick a
 * menu item from the latest dialog and answer text prompts. The list puts a separator between
 * rows, so wallet i is child 2i and two wallets make three children. Menu indices depend on
 * whether the wallet is current: the current wallet's menu has no leading switch entry, so each
 * later item sits one place lower. The tests cover switching, deriving the next account, opening
 * sync, importing without a new password, renaming, and password-checked deletion down to the
 * welcome screen.
 */
package com.galtelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 钱包管理：重命名、凭支付密码删除（删到最后一个回欢迎页）。 */
@RunWith(RobolectricTestRunner.class)
public class WalletManageTest {

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** 点第 i 个钱包的「更多」，再点菜单第 item 项。 */
    static void menu(Activity a, int i, int item) {
        ((LinearLayout) a.findViewById(R.id.wm_list)).getChildAt(i * 2).findViewById(R.id.wm_more).performClick();
        // Item indices are zero-based positions in the menu dialog.
        shadowOf(dialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** 在最新对话框的输入框里填 text 并点确定。 */
    static void answer(String text) {
        AlertDialog d = dialog();
        ((TextView) SecurityTest.firstEdit(d.getWindow().getDecorView())).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void switchDeriveSyncAndAddImportWithoutNewPassword() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        WalletProfile first = s.getProfile();
        String addr0 = first.evmAddress();
        s.prepareCreate(12);
        s.commitTemp(TestWallet.PW.toCharArray());   // 第二个钱包，成为当前
        Activity a = Robolectric.buildActivity(WalletManageActivity.class).setup().get();
        ((LinearLayout) a.findViewById(R.id.wm_list)).getChildAt(0).performClick();   // 点非当前钱包 = 切换
        assertEquals(first.id, s.getProfile().id);
        // Switching wallets also opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A fresh activity shows the list after the switch: row 0, the first wallet, now carries
        // the current tag and child 2 does not.
        a = Robolectric.buildActivity(WalletManageActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.wm_list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.wm_tag).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.wm_tag).getVisibility());
        menu(a, 0, 2);   // 当前钱包：重命名 · 地址 · 派生 · 删除
        // Picking the derive dialog's second entry moves the wallet to account index 1 and so
        // changes its EVM address.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(1, s.manager().find(first.id).accountIndex);
        assertNotEquals(addr0, s.getProfile().evmAddress());

        a.findViewById(R.id.wm_sync).performClick();
        assertEquals(SyncActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.wm_create_import).performClick();
        shadowOf(dialog()).clickOnItem(1);   // 导入
        OnboardActivity ob = StartTest.follow(OnboardActivity.class);
        ((TextView) SecurityTest.firstEdit(ob.findViewById(R.id.ob_body))).setText(OnboardTest.VECTOR);
        StartTest.click(ob, R.id.ob_primary);
        // Compared ignoring case, so the address's letter casing does not matter.
        SecurityTest.waitFor(() -> OnboardTest.VECTOR_ETH.equalsIgnoreCase(s.getAddress()));
        s.lock();
        // Unlocking with the original PW proves that the import reused the existing payment
        // password.
        s.unlock(TestWallet.PW.toCharArray());   // 仍是原支付密码
        assertEquals(3, s.wallets().size());
    }

    @Test public void renameThenDeleteWithPasswordDownToWelcome() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        String first = s.getProfile().id;
        s.prepareCreate(12);
        s.commitTemp(TestWallet.PW.toCharArray());   // 第二个钱包，成为当前
        Activity a = Robolectric.buildActivity(WalletManageActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.wm_list);
        assertEquals(3, list.getChildCount());

        menu(a, 0, 1);   // 非当前钱包：切换 · 重命名 · 地址 · 派生 · 删除
        answer("冷钱包");
        assertEquals("冷钱包", ((TextView) list.getChildAt(0).findViewById(R.id.wm_name)).getText().toString());
        assertEquals("冷钱包", s.manager().find(first).name);

        menu(a, 0, 4);
        // A wrong password shows the wm_pw_wrong toast and deletes nothing.
        answer("999999");
        SecurityTest.waitFor(() -> SecurityTest.toast().equals(a.getString(R.string.wm_pw_wrong)));
        assertEquals(2, s.wallets().size());
        menu(a, 0, 4);
        answer(TestWallet.PW);
        // The correct password removes the wallet, which leaves one row and no separator.
        SecurityTest.waitFor(() -> list.getChildCount() == 1);
        assertEquals(null, s.manager().find(first));

        // Item 3 is delete here because the current wallet's menu has no switch entry.
        menu(a, 0, 3);   // 当前钱包：重命名 · 地址 · 派生 · 删除
        answer(TestWallet.PW);
        // Deleting the last wallet finishes the screen and starts WelcomeActivity.
        SecurityTest.waitFor(a::isFinishing);
        assertFalse(s.hasWallet());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
