/*
 * Builds a settings-style row list: one row opens DappBrowserActivity on the bundled test page,
 * and the rest show a fixed table of provider method names beside their handling notes. The text
 * is static and checks nothing at runtime.
 */
package com.galtelin.app;

import android.content.Intent;
import android.widget.Toast;

import java.util.List;

/** 开发者工具：测试 DApp 入口与 provider 方法支持说明。 */
public class DeveloperActivity extends RowsActivity {

  @Override
  protected void onBuild(List<Row> rows) {
    setTitle("开发者工具");
    setSubtitle("注入状态：window.ethereum / window.galtelin 已挂载");

    rows.add(new Row("打开测试 DApp", "页面内调 eth_chainId / requestAccounts / getBalance / personal_sign")
        .value("运行").click(new Runnable() {
          @Override
          public void run() {
            // The "html" extra carries the page content itself rather than a URL.
            Intent i = new Intent(DeveloperActivity.this, DappBrowserActivity.class);
            i.putExtra("html", DappBrowserActivity.TEST_DAPP_HTML);
            Ui.push(DeveloperActivity.this, i);
          }
        }));

    // Each pair is display text: the first element is the row title, the second its note.
    String[][] methods = {
        {"eth_chainId / net_version", "只读"},
        {"eth_accounts", "只读 · 未授权返回 []"},
        {"eth_requestAccounts", "弹窗授权"},
        {"eth_getBalance", "只读"},
        {"eth_blockNumber", "只读"},
        {"eth_gasPrice", "只读"},
        {"eth_getTransactionCount", "只读"},
        {"eth_call", "只读"},
        {"eth_estimateGas", "只读（节点估算）"},
        {"personal_sign / eth_sign", "弹窗 + 密码"},
        {"eth_sendTransaction", "弹窗 + 密码 + 真广播"},
        {"wallet_switchEthereumChain", "切内置链"},
        {"wallet_addEthereumChain", "提示去设置添加"},
        {"eth_signTypedData_v4", "明确拒绝（不盲签）"},
    };
    for (String[] m : methods) rows.add(new Row(m[0], m[1]));

    setNotice("未列出的方法一律 reject 并说明原因。返回假值比报错危险得多 —— DApp 会以为签名成功，用户会以为转账已发。");
  }

  private void toast(String s) {
    Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
  }
}
