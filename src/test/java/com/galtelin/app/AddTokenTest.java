/*
 * Robolectric tests of AddTokenActivity on chain id 1. In one test a funded contract is probed,
 * its symbol, name, decimals and balance are checked, and it is added to the ETH token list. In
 * the other, a too-short address must show an error and leave adding disabled.
 */
package com.galtelin.app;

import static com.galtelin.app.StartTest.click;
import static com.galtelin.app.StartTest.text;
import static com.galtelin.app.StartTest.type;
import static com.galtelin.app.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 添加代币：链上读出符号 / 名称 / 精度 / 余额，预览后加入自定义代币；坏地址报错。 */
@RunWith(RobolectricTestRunner.class)
public class AddTokenTest {
    /** 替身链上部署的、代币表里没有的 ERC-20（TST，18 位）。 */
    private static final String TST = "0xcfeb869f69431e42cdb54a4f4f105c19c080a601";

    private static AddTokenActivity open() {
        // The chain id extra is read as a long, so it is passed as 1L.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddTokenActivity.class).putExtra("chainId", 1L);
        return Robolectric.buildActivity(AddTokenActivity.class, i).setup().get();
    }

    @Test public void addsProbedToken() throws Exception {
        String addr = TestWallet.fresh(RuntimeEnvironment.getApplication()).getAddressFor(Chains.ETH);
        // Funds the fresh wallet's ETH address with 12.5 TST so the balance line can be asserted
        // exactly.
        Stubs.fundToken("eth", TST, addr, "12.5");
        AddTokenActivity a = open();
        type(a, R.id.ed_contract, TST);
        click(a, R.id.btn_probe);
        // The probe result is not immediate, so waitFor polls until the result box becomes
        // visible.
        waitFor(() -> a.findViewById(R.id.box_probe).getVisibility() == View.VISIBLE);
        assertEquals("TST", text(a, R.id.tv_symbol));
        assertEquals("Test Token", text(a, R.id.tv_name));
        assertTrue(text(a, R.id.tv_decimals).startsWith("精度 18 位"));
        assertEquals("当前持有：12.5 TST", text(a, R.id.tv_balance));
        click(a, R.id.btn_add);
        // The added token is expected as the last entry of the ETH list.
        Token t = TokenRepo.forChain(Chains.ETH).get(TokenRepo.forChain(Chains.ETH).size() - 1);
        assertEquals("TST", t.symbol);
        assertEquals(18, t.decimals);
        assertTrue(t.address.equalsIgnoreCase(TST));
        assertTrue(a.isFinishing());
    }

    @Test public void refusesBadAddress() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        AddTokenActivity a = open();
        type(a, R.id.ed_contract, "0x1234");
        click(a, R.id.btn_probe);
        // On failure the result box stays hidden, so the probe button being enabled again is what
        // signals that the attempt has ended.
        waitFor(() -> a.findViewById(R.id.btn_probe).isEnabled());
        assertEquals("读取失败：合约地址格式不对（应为 0x + 40 位十六进制）", text(a, R.id.tv_err));
        assertFalse(a.findViewById(R.id.btn_add).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.box_probe).getVisibility());
    }
}
