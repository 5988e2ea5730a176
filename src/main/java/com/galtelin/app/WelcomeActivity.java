/*
 * Start screen whose create and import buttons both open OnboardActivity, with the import button
 * adding step=import. On resume it finishes itself once the session has a wallet.
 */
package com.galtelin.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/** 欢迎页：本机还没有钱包时的入口，创建或导入钱包后进入设置支付密码。 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.push(WelcomeActivity.this, new Intent(WelcomeActivity.this, OnboardActivity.class));
            }
        });
        findViewById(R.id.btn_import).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.push(WelcomeActivity.this, new Intent(WelcomeActivity.this, OnboardActivity.class)
                        .putExtra("step", "import"));
            }
        });
    }

    /** 钱包建好后主界面叠在上面；从主界面退出回到这里时不再停留。 */
    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume rather than once in onCreate, because the wallet is
        // created by screens started from here.
        if (WalletSession.get(this).hasWallet()) finish();
    }
}
