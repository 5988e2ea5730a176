/*
 * Shows the outcome of an on-chain submission, built from Intent extras. onCreate first reads ok,
 * chain and hash into fields, then fillCard, fillNotes and wireDock each combine those fields with
 * the Intent. The card lists only the extras that are present. On failure, explain maps the raw
 * reason to a readable warning, and a transaction hash switches the dock to copy and explorer
 * actions. Back, the close button and the non-explorer buttons all leave through Ui.pop.
 */
package com.galtelin.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 链上提交结果页（成功 / 失败）。
 *
 * 显示：status mark + 标题/msg + 日志卡 + 提示 + dock。
 * 日志卡：金额 · 收款方 · 网络 · 手续费 · 哈希 · 失败原因。
 * 有 hash 时 dock 给复制与链上浏览器查证。
 */
public class ResultActivity extends BaseActivity {

  // —— Intent extra 键 ——
  public static final String EXTRA_OK = "ok";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_MSG = "msg";
  public static final String EXTRA_AMOUNT = "amount";
  public static final String EXTRA_PEER = "peer";
  public static final String EXTRA_PEER_LABEL = "peerLabel";
  /**
   * Read as a long that is 0 when absent; onCreate falls back to the session chain if Chains.byId
   * yields null.
   */
  public static final String EXTRA_CHAIN = "chainId";
  public static final String EXTRA_HASH = "hash";
  public static final String EXTRA_FEE = "fee";
  public static final String EXTRA_REASON = "reason";
  public static final String EXTRA_BACK_TO = "backTo";
  
  /**
   * Set in onCreate before the helper methods run; all of them depend on these fields.
   */
  private boolean ok;
  private Chain chain;
  private String hash;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.activity_result);
    I18n.apply(this);
    Ui.statusBar(this, false);
    Intent it = getIntent();
    // A missing EXTRA_OK counts as success.
    ok = it.getBooleanExtra(EXTRA_OK, true);
    chain = Chains.byId(it.getLongExtra(EXTRA_CHAIN, 0));
    hash = it.getStringExtra(EXTRA_HASH);
    // Falls back to the wallet session's current chain when the extra doesn't resolve to a known
    // chain.
    if (chain == null) chain = WalletSession.get(this).getChain();

    // status mark：成功/失败样式在 setResult；动画延到首帧再播放。
    ResultMarkView mark = findViewById(R.id.rs_mark);
    mark.setResult(ok);
    mark.post(new Runnable() { @Override public void run() {
      mark.play();
    } });
    ((TextView) findViewById(R.id.rs_title)).setText(ok
        ? firstNonEmpty(it.getStringExtra(EXTRA_TITLE), getString(R.string.sd_sent_title))
        : firstNonEmpty(it.getStringExtra(EXTRA_TITLE), getString(R.string.sd_failed)));
    ((TextView) findViewById(R.id.rs_msg)).setText(msgOf(it));

    fillCard(findViewById(R.id.rs_card), it);
    fillNotes(findViewById(R.id.rs_note_host), it);
    wireDock(it);
  }

  private String msgOf(Intent it) {
    String m = it.getStringExtra(EXTRA_MSG);
    if (m != null && !m.isEmpty()) return m;
    // The default success message includes the chain name, or an empty name if no chain was
    // resolved.
    if (ok) return getString(R.string.rs_ok_msg, chain == null ? "" : chain.name);
    return getString(R.string.rs_fail_msg);
  }

  private static String firstNonEmpty(String s, String dflt) {
    return (s == null || s.isEmpty()) ? dflt : s;
  }

  // ===== 日志卡（item_kv） =====

  private void fillCard(LinearLayout card, Intent it) {
    // n counts the rows added; the card is hidden when none were.
    int n = 0;
    String amt = it.getStringExtra(EXTRA_AMOUNT);
    if (amt != null && !amt.isEmpty()) { addKv(card, getString(R.string.rs_amount), amt, false); n++; }
    String peer = it.getStringExtra(EXTRA_PEER);
    // The peer row's key is EXTRA_PEER_LABEL when non-empty, else the default recipient label.
    String peerLabel = firstNonEmpty(it.getStringExtra(EXTRA_PEER_LABEL), getString(R.string.rs_to));
    // Peer, hash and reason rows use monospace for long identifiers.
    if (peer != null && !peer.isEmpty()) { addKv(card, peerLabel, peer, true); n++; }
    if (chain != null) { addKv(card, getString(R.string.rs_network), chain.name, false); n++; }
    String fee = it.getStringExtra(EXTRA_FEE);
    if (fee != null && !fee.isEmpty()) { addKv(card, getString(R.string.rs_fee), fee, false); n++; }
    if (hash != null && !hash.isEmpty()) { addKv(card, getString(R.string.rs_hash), hash, true); n++; }
    // The reason row appears only on failure, even if a success Intent carries a reason.
    if (!ok) {
      String why = it.getStringExtra(EXTRA_REASON);
      if (why != null && !why.isEmpty()) { addKv(card, getString(R.string.rs_reason), why, true); n++; }
    }
    Ui.show(card, n > 0);
  }

  // ===== 提示浮层 =====

  private void fillNotes(LinearLayout host, Intent it) {
    // 成功：轻提示；失败：映射后的原因说明，映射不到则隐藏。
    if (ok) {
      View b = LayoutInflater.from(this).inflate(R.layout.comp_alert, host, false);
      Alerts.bind(b, Alerts.INFO, getString(R.string.rs_ok_note));
      host.addView(b);
    } else {
      String why = explain(it.getStringExtra(EXTRA_REASON));
      // A missing or unmapped reason hides the whole note host rather than showing a generic
      // warning.
      if (why == null) { Ui.show(host, false); return; }
      View b = LayoutInflater.from(this).inflate(R.layout.comp_alert, host, false);
      Alerts.bind(b, Alerts.WARN, why);
      host.addView(b);
    }
  }

  /** 把底层原始错误映射成人话（按常见关键词归类）。 */
  private String explain(String reason) {
    if (reason == null) return null;
    // Checks run in order, so a text containing both "insufficient funds" and "revert" maps to the
    // funds message.
    String r = reason.toLowerCase();
    if (r.contains("insufficient funds")) return getString(R.string.rs_why_funds);
    if (r.contains("nonce too low") || r.contains("already known")) return getString(R.string.rs_why_nonce);
    if (r.contains("underpriced") || r.contains("fee too low") || r.contains("gas price"))
      return getString(R.string.rs_why_gas);
    // The bare "connect" check also catches longer words, e.g. "connection refused".
    if (r.contains("timeout") || r.contains("timed out") || r.contains("connect")) return getString(R.string.rs_why_net);
    if (r.contains("revert")) return getString(R.string.rs_why_revert);
    return null; // 映射不到：不强行给人话（日志卡 rs_reason 已展示原文）
  }

  private void addKv(LinearLayout parent, String k, String v, boolean mono) {
    // Inflated with attachToRoot false and added explicitly, so the row keeps the parent's layout
    // params.
    View row = LayoutInflater.from(this).inflate(R.layout.item_kv, parent, false);
    ((TextView) row.findViewById(R.id.kv_k)).setText(k);
    TextView kv = row.findViewById(R.id.kv_v);
    kv.setText(v);
    if (mono) kv.setTypeface(Typeface.MONOSPACE);
    parent.addView(row);
  }

  // ===== dock 动作 / 关闭 =====

  private void wireDock(Intent it) {
    Button primary = findViewById(R.id.rs_primary);
    Button secondary = findViewById(R.id.rs_secondary);
    TextView copy = findViewById(R.id.rs_copy);

    // hasHash decides the whole dock: a copy link plus explorer and close buttons, or a single
    // back button.
    boolean hasHash = hash != null && !hash.isEmpty();
    Ui.show(copy, hasHash);
    if (hasHash) {
      copy.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { copyHash(); }
      });
      // With a hash, primary opens the explorer and secondary only closes the screen.
      primary.setText(R.string.rs_open_explorer);
      primary.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { openExplorer(); }
      });
      secondary.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { Ui.pop(ResultActivity.this); }
      });
    } else {
      // 无 hash：只留一个返回按钮。
      primary.setText(ok ? R.string.rs_done : R.string.rs_back_edit);
      primary.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { Ui.pop(ResultActivity.this); }
      });
      Ui.show(secondary, false);
    }
    findViewById(R.id.rs_close).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { Ui.pop(ResultActivity.this); }
    });
  }

  /** 剪贴板拷交易哈希。 */
  private void copyHash() {
    try {
      ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      // Any error here, including from the toast, is dropped silently.
      cm.setPrimaryClip(ClipData.newPlainText("tx", hash));
      Toast.makeText(this, R.string.rs_copied, Toast.LENGTH_SHORT).show();
    } catch (Exception ignored) {}
  }

  /** 用系统浏览器打开该链上浏览器的 tx 页查证。 */
  private void openExplorer() {
    String url = Chains.txUrl(chain, hash);
    // A null or empty URL for this chain and hash ends with the no-explorer toast instead of an
    // Intent.
    if (url == null || url.isEmpty()) {
      Toast.makeText(this, R.string.rs_no_explorer, Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      // startActivity throws when no app handles the view Intent; that case shows the no-browser
      // toast.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception e) {
      Toast.makeText(this, R.string.rs_no_browser, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Back goes through Ui.pop like the close buttons; super is not called.
   */
  @Override public void onBackPressed() { Ui.pop(this); }
}
