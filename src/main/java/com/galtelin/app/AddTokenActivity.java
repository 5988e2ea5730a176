/*
 * Lets the user type a token contract address, then reads that token's details and the wallet's
 * balance of it from the chosen network on a background thread. It shows a preview and saves the
 * token to the custom token list. The network comes from the "chainId" intent extra and falls back
 * to the session's current chain. The add button is enabled only after a successful read has
 * stored its result in probed, and add() saves exactly that stored token.
 */
package com.galtelin.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 自定义代币添加页。
 *
 * <p>用户输入合约地址 → 当前网络链上读取代币信息（{@link TokenProbe}）→ 预览（符号 / 名称 /
 * 精度 / 当前余额）→ 添加。</p>
 */
public class AddTokenActivity extends BaseActivity {

    private Chain chain;
    private EditText edContract;
    private LinearLayout boxProbe;
    private TextView tvSymbol, tvName, tvDecimals, tvBalance, tvErr, tvChain;
    private Button btnAdd, btnProbe;

    /**
     * Set only on the UI thread after a successful read. add() does nothing while this is null.
     */
    private Token probed;   // 读取到的代币

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_add_token);
        // The extra defaults to the session chain's id, so opening the screen without the extra
        // uses whichever network is active.
        chain = Chains.byId(getIntent().getLongExtra("chainId", WalletSession.get(this).getChain().id));

        edContract = findViewById(R.id.ed_contract);
        boxProbe = findViewById(R.id.box_probe);
        tvSymbol = findViewById(R.id.tv_symbol);
        tvName = findViewById(R.id.tv_name);
        tvDecimals = findViewById(R.id.tv_decimals);
        tvBalance = findViewById(R.id.tv_balance);
        tvErr = findViewById(R.id.tv_err);
        tvChain = findViewById(R.id.tv_chain);
        btnAdd = findViewById(R.id.btn_add);
        btnProbe = findViewById(R.id.btn_probe);

        tvChain.setText("当前网络：" + chain.name + "（chainId " + chain.id + "）");
        findViewById(R.id.btn_back).setOnClickListener(v -> Ui.pop(this));
        btnProbe.setOnClickListener(v -> probe());
        btnAdd.setOnClickListener(v -> add());
    }

    /** 读取代币信息 + 当前地址对该代币的余额 */
    private void probe() {
        String addr = edContract.getText().toString().trim();
        // Clears the previous preview and locks both buttons before the network call. This stops a
        // second read from starting and stops an earlier result from being added.
        tvErr.setText("");
        boxProbe.setVisibility(View.GONE);
        btnAdd.setEnabled(false);
        btnProbe.setEnabled(false);
        btnProbe.setText("读取中…");
        // Network reads run off the main thread. Results reach the UI through final copies,
        // because lambdas can only capture effectively final locals.
        new Thread(() -> {
            Token t = null; String balText = null; String err = null;
            try {
                t = TokenProbe.probe(chain, addr);
                String self = WalletSession.get(this).getAddressFor(chain);
                // The raw ERC-20 balance is scaled by the token's decimals: a raw 1500000 with 6
                // decimals is 1.5 units.
                balText = RpcClient.weiToDecimal(RpcClient.erc20Balance(chain, t.address, self), t.decimals) + " " + t.symbol;
            } catch (Exception e) {
                // Any failure, whether in reading the token or in the balance call, becomes one
                // message. toString is used when the exception has no message.
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final Token fT = t;
            final String fBal = balText;
            final String fErr = err;
            runOnUiThread(() -> {
                // Skips touching the views if the activity is already closing when the thread
                // finishes.
                if (isFinishing()) return;
                btnProbe.setEnabled(true);
                btnProbe.setText("从链上读取代币信息");
                // On error the preview stays hidden and the add button stays disabled from the
                // reset above.
                if (fErr != null) { tvErr.setText("读取失败：" + fErr); return; }
                probed = fT;
                tvSymbol.setText(fT.symbol);
                tvName.setText(fT.name);
                tvDecimals.setText("精度 " + fT.decimals + " 位　·　" + fT.address);
                tvBalance.setText("当前持有：" + fBal);
                boxProbe.setVisibility(View.VISIBLE);
                btnAdd.setEnabled(true);
            });
        }).start();
    }

    private void add() {
        // Guards against a click that arrives before any read has succeeded.
        if (probed == null) return;
        TokenRepo.addCustom(this, probed);
        toast("已添加 " + probed.symbol);
        Ui.pop(this);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
