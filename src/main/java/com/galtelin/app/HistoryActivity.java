/*
 * An Android screen that shows two transaction histories. One is a read-only on-chain history per
 * tab (BTC, TRON, EVM), fetched on a background thread and kept per tab. The other is the locally
 * stored records, grouped by day and filtered by type. onCreate binds the views, builds both chip
 * rows, draws the local list and then loads the selected chain tab. Switching tabs draws the tab's
 * cached result at once and then calls loadChain. Refresh clears the current tab's cache, forces a
 * fetch and refreshes pending local records. The per-tab arrays are indexed by the tab constants
 * and are only written on the UI thread.
 */
package com.galtelin.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 历史（底部 Tab）。两个数据源：
 * 链上历史（只读）—— 按标签页（BTC / TRON / EVM）拉取钱包地址的链上交易；
 * 本地记录 —— 本地保存的交易，可刷新待确认交易的链上状态。
 */
public final class HistoryActivity extends BaseActivity {

  /**
   * Each value is an index into cache, cacheChainId, inflight and tabSeq, and matches the order of
   * the labels in buildChainChips.
   */
  private static final int TAB_BTC = 0, TAB_TRON = 1, TAB_EVM = 2;

  private LinearLayout chainChipRow;
  private LinearLayout chainList, chainAlerts;
  private LinearLayout filterChipRow;
  private LinearLayout localList, emptyBox;
  private TextView chainStatus, chainNote, emptyText, footer;

  private int chainTab = TAB_BTC;
  /**
   * null means every record. Otherwise it holds one of the type strings that TxStore.list receives
   * and that buildFilterChips maps to a chip.
   */
  private String filter = null;

  /**
   * A null slot means the tab was never loaded or was cleared by refresh, and renderChain treats
   * null as loading.
   */
  private final ChainHistory.Result[] cache = new ChainHistory.Result[3];
  /** 缓存对应的链 id，换链后缓存不再复用。 */
  private final long[] cacheChainId = {-1, -1, -1};
  /**
   * Set when a fetch for the tab starts and cleared when its result is posted back, so a second
   * call for the same tab does not start another thread.
   */
  private final boolean[] inflight = new boolean[3];
  /**
   * Each started fetch takes the next number for its tab, and a result is drawn only if its number
   * is still the latest and its tab is still selected.
   */
  private final int[] tabSeq = new int[3];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history);
    // bind assigns every view field, so it must run before the chip builders and the render calls
    // that use them.
    bind();
    buildChainChips();
    buildFilterChips();
    renderLocal();
    // On a fresh screen the cache is empty, so this fetches unless the wallet has no address for
    // the tab's chain.
    loadChain(false);
  }

  private void bind() {
    findViewById(R.id.ph_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Ui.pop(HistoryActivity.this);
      }
    });
    ((TextView) findViewById(R.id.ph_title)).setText(R.string.hs_title);
    TextView refresh = new TextView(this);
    refresh.setText(R.string.hs_refresh);
    refresh.setTextColor(getResources().getColor(R.color.brand));
    refresh.setPadding(0, Ui.dpInt(this, R.dimen.sp2), 0, Ui.dpInt(this, R.dimen.sp2));
    refresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Because the slot is cleared, switching away and back while the reload runs draws nothing
        // rather than the old list.
        cache[chainTab] = null;
        loadChain(true);
        refreshPending();  // 已广播交易查链上状态
      }
    });
    ((LinearLayout) findViewById(R.id.ph_action)).addView(refresh);

    View chainSec = findViewById(R.id.hs_sec_chain);
    ((TextView) chainSec.findViewById(R.id.section_title)).setText(R.string.hs_sec_chain);
    TextView chainLink = chainSec.findViewById(R.id.section_link);
    chainLink.setText(R.string.hs_sec_chain_link);
    chainLink.setVisibility(View.VISIBLE);

    View localSec = findViewById(R.id.hs_sec_local);
    ((TextView) localSec.findViewById(R.id.section_title)).setText(R.string.hs_sec_local);
    TextView localLink = localSec.findViewById(R.id.section_link);
    localLink.setText(R.string.hs_sec_local_link);
    localLink.setVisibility(View.VISIBLE);

    chainChipRow = findViewById(R.id.hs_chain_chips);
    chainList = findViewById(R.id.hs_chain_list);
    chainAlerts = findViewById(R.id.hs_chain_alerts);
    filterChipRow = findViewById(R.id.hs_filter_chips);
    localList = findViewById(R.id.hs_local_list);
    emptyBox = findViewById(R.id.hs_empty);
    chainStatus = findViewById(R.id.hs_chain_status);
    chainNote = findViewById(R.id.hs_chain_note);
    emptyText = findViewById(R.id.empty_text);
    footer = findViewById(R.id.hs_footer);

    footer.setText(R.string.hs_footer);
    emptyText.setText(getString(R.string.hs_local_empty) + "\n\n"
        + getString(R.string.hs_local_empty_sub));
  }

  private void buildChainChips() {
    String[] labels = {
        getString(R.string.hs_chain_btc),
        getString(R.string.hs_chain_tron),
        getString(R.string.hs_chain_evm)
    };
    Chips.bind(chainChipRow, labels, null, chainTab, new Chips.OnSelect() {
      @Override
      public void onSelect(int index) {
        // Tapping the selected chip again does nothing, so it never triggers a redundant load.
        if (index == chainTab) return;
        chainTab = index;
        // This draws the cached result first (a null slot just clears the lists). loadChain then
        // keeps it if the chain id still matches, or starts a fetch.
        renderChain(cache[chainTab]);
        loadChain(false);
      }
    });
  }

  private void buildFilterChips() {
    String[] labels = {
        getString(R.string.hs_f_all), getString(R.string.hs_f_send),
        getString(R.string.hs_f_receive), getString(R.string.hs_f_swap),
        getString(R.string.hs_f_approve)
    };
    // The index must match both the labels order and the mapping in onSelect, or the chip shown
    // would not match the active filter.
    int sel = 0;
    if ("send".equals(filter)) sel = 1;
    else if ("receive".equals(filter)) sel = 2;
    else if ("swap".equals(filter)) sel = 3;
    else if ("approve".equals(filter)) sel = 4;
    Chips.bind(filterChipRow, labels, null, sel, new Chips.OnSelect() {
      @Override
      public void onSelect(int index) {
        // Any index above 3 ends up as "approve".
        filter = index == 0 ? null
            : index == 1 ? "send"
            : index == 2 ? "receive"
            : index == 3 ? "swap" : "approve";
        renderLocal();
      }
    });
  }

  /** 当前标签对应的链（EVM 标签取当前钱包所在的 EVM 链）。 */
  private Chain chainOfTab() {
    if (chainTab == TAB_BTC) return Chains.BTC;
    if (chainTab == TAB_TRON) return Chains.TRON;
    Chain cur = WalletSession.get(this).getChain();
    // Because the EVM tab follows the wallet's current chain, its cached result can go stale, and
    // cacheChainId is how loadChain detects that.
    return (cur != null && Chains.isEvm(cur)) ? cur : Chains.ETH;
  }

  // ---------------- 链上历史（只读） ----------------

  /** 拉取标签页历史；已有缓存且同一条链就直接渲染。 */
  private void loadChain(boolean force) {
    final int tab = chainTab;
    final Chain chain = chainOfTab();
    ChainHistory.Result cached = cache[tab];
    // For example, if the EVM tab was cached for one EVM chain and the wallet then moved to
    // another, the ids differ and the cache is skipped.
    if (!force && cached != null && cacheChainId[tab] == chain.id) {
      renderChain(cached);
      return;
    }
    final String addr = WalletSession.get(this).getAddressFor(chain);
    // With no address, the status says so and the lists are cleared, but no fetch starts and the
    // cached slot is left as it is.
    if (addr == null || addr.isEmpty()) {
      chainStatus.setText(R.string.hs_chain_none);
      chainList.removeAllViews();
      chainAlerts.removeAllViews();
      chainNote.setText("");
      return;
    }
    // This check comes after the address check. A repeated call while a fetch runs leaves the
    // loading status alone and relies on that result.
    if (inflight[tab]) return;
    inflight[tab] = true;
    // The sequence number is taken before the thread starts, so the callback can tell whether a
    // later load for the tab has superseded it.
    final int seq = ++tabSeq[tab];
    chainStatus.setText(getString(R.string.hs_chain_loading) + "  "
        + getString(R.string.hs_chain_addr, Ui.shortAddr(addr)));
    chainList.removeAllViews();
    chainAlerts.removeAllViews();
    chainNote.setText("");
    new Thread(new Runnable() {
      @Override
      public void run() {
        // ChainHistory.fetch runs here, off the UI thread. Its result is handed back through
        // runOnUiThread, because views and the per-tab arrays are only touched there.
        final ChainHistory.Result result = ChainHistory.fetch(chain, addr);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // If the screen is closing, the result is dropped without updating any state.
            if (isFinishing()) return;
            inflight[tab] = false;
            // The result is cached even when the user has moved to another tab. For example, a BTC
            // fetch that ends while TRON is shown is stored but not drawn, and switching back to
            // BTC reuses it.
            cache[tab] = result;
            cacheChainId[tab] = chain.id;
            if (tab == chainTab && seq == tabSeq[tab]) renderChain(result);
          }
        });
      }
    }).start();
  }

  private void renderChain(final ChainHistory.Result r) {
    chainList.removeAllViews();
    chainAlerts.removeAllViews();
    // Leaving the lists empty is enough here, because loadChain has already written the loading
    // text into the status line.
    if (r == null) return;  // 加载中，由状态行承载
    // The chain is recomputed here only to supply the chain name in each row's subtitle.
    final Chain chain = chainOfTab();
    String addrText = getString(R.string.hs_chain_addr, Ui.shortAddr(r.address));
    // An empty error string means success. The status then shows the item count and the elapsed
    // milliseconds next to the short address.
    if (!r.error.isEmpty()) {
      chainStatus.setText(getString(R.string.hs_chain_fail, shortText(r.error)));
    } else {
      chainStatus.setText(getString(R.string.hs_chain_done, r.items.size(), r.elapsedMs)
          + "  " + addrText);
    }
    chainNote.setText(r.note);
    // An error shows a warning alert. An empty list without an error shows a muted alert.
    if (!r.error.isEmpty()) addAlert(Alerts.WARN, r.error);
    else if (r.items.isEmpty()) addAlert(Alerts.MUTED, getString(R.string.hs_chain_none));
    // No card is built for an empty list; the alert above covers that case.
    if (r.items.isEmpty()) return;

    // All items go into one card, with a divider before every row after the first.
    LinearLayout card = card(chainList);
    for (int i = 0; i < r.items.size(); i++) {
      if (i > 0) divider(card);
      card.addView(chainRow(r.items.get(i), chain));
    }
    Ui.cascade(card, 40);
  }

  private View chainRow(final ChainHistory.Item it, final Chain chain) {
    // localList is passed only so the row gets layout params. Because attachToRoot is false, the
    // row is added to the card, not to localList.
    View row = LayoutInflater.from(this).inflate(R.layout.item_tx, localList, false);
    TextView title = row.findViewById(R.id.tx_title);
    TextView tag = row.findViewById(R.id.tx_tag);
    TextView sub = row.findViewById(R.id.tx_sub);
    TextView amt = row.findViewById(R.id.tx_amt);
    TextView peer = row.findViewById(R.id.tx_peer);
    ImageView ic = row.findViewById(R.id.tx_icon);

    title.setText(it.kind);
    // An incoming item gets the receive icon. Otherwise an item whose kind text is 合约调用 gets the
    // code icon, and any other item gets the send icon.
    ic.setImageResource(it.in ? R.drawable.ic_tp_receive
        : "合约调用".equals(it.kind) ? R.drawable.ic_tp_code : R.drawable.ic_tp_send);
    // Only "failed" and "pending" get their own tag. Any other status, including an unknown one,
    // shows as success.
    if ("failed".equals(it.status)) pill(tag, R.string.hs_tag_fail, R.drawable.bg_tag_danger, R.color.risk_high);
    else if ("pending".equals(it.status)) pill(tag, R.string.hs_tag_pending, R.drawable.bg_tag_warn, R.color.tp_amber);
    else pill(tag, R.string.hs_tag_ok, R.drawable.bg_tag_ok, R.color.ok_green);
    StringBuilder sb = new StringBuilder();
    // A timestamp or block of zero or less is left out of the subtitle, so a bare item shows just
    // the chain name.
    if (it.ts > 0) sb.append(dayTime(it.ts)).append(" · ");
    sb.append(chain.name);
    if (it.block > 0) sb.append(" · ").append(getString(R.string.hs_kv_block))
        .append(' ').append(it.block);
    sub.setText(sb.toString());
    // The dash placeholder is shown as it is, with no sign or symbol added.
    if ("—".equals(it.amount)) amt.setText("—");
    else amt.setText((it.in ? "+" : "-") + it.amount + " " + it.sym);
    // An empty peer leaves the line blank. Otherwise the direction picks the from or the to
    // wording.
    peer.setText(it.peer.isEmpty() ? ""
        : it.in ? getString(R.string.hs_peer_from, Ui.shortAddr(it.peer))
        : getString(R.string.hs_peer_to, Ui.shortAddr(it.peer)));

    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showChainDetail(it);
      }
    });
    Ui.press(row, 0.99f);
    return row;
  }

  // ---------------- 本地记录 ----------------

  /** 在后台刷新待确认交易的状态，完成后重新渲染本地记录。 */
  private void refreshPending() {
    // If the store holds no records, there is nothing to refresh and no thread is started.
    if (TxStore.count(this) == 0) return;
    new Thread(new Runnable() {
      @Override
      public void run() {
        // This call blocks on the worker thread. After it returns, the list is redrawn on the UI
        // thread so any changed statuses appear.
        TxStore.refreshPending(HistoryActivity.this);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!isFinishing()) renderLocal();
          }
        });
      }
    }).start();
  }

  private void renderLocal() {
    localList.removeAllViews();
    // Records are grouped in the order TxStore returns them. A header is added whenever the day
    // changes from the previous record, so records of one day only share a header if they are
    // adjacent.
    List<TxStore.Tx> list = TxStore.list(this, filter);
    Ui.show(emptyBox, list.isEmpty());
    if (list.isEmpty()) return;

    String curGroup = null;
    LinearLayout card = null;
    for (int i = 0; i < list.size(); i++) {
      final TxStore.Tx t = list.get(i);
      String group = groupOf(t.ts);
      // On the first pass curGroup is null and groupOf never returns null, so a header and card
      // are always made before card is used.
      if (!group.equals(curGroup)) {
        TextView gh = new TextView(this);
        gh.setText(group);
        gh.setTextAppearance(this, R.style.Text_Caption_Muted);
        gh.setPadding(Ui.dpInt(this, R.dimen.sp4), Ui.dpInt(this, R.dimen.sp3),
            Ui.dpInt(this, R.dimen.sp4), Ui.dpInt(this, R.dimen.sp1));
        localList.addView(gh);
        card = card(localList);
        curGroup = group;
      }
      // The card's child count is checked so that only rows after the first in a day's card get a
      // divider.
      if (card.getChildCount() > 0) divider(card);
      card.addView(localRow(t));
    }
  }

  private View localRow(final TxStore.Tx t) {
    View row = LayoutInflater.from(this).inflate(R.layout.item_tx, localList, false);
    TextView title = row.findViewById(R.id.tx_title);
    TextView tag = row.findViewById(R.id.tx_tag);
    TextView sub = row.findViewById(R.id.tx_sub);
    TextView amt = row.findViewById(R.id.tx_amt);
    TextView peer = row.findViewById(R.id.tx_peer);
    ImageView ic = row.findViewById(R.id.tx_icon);

    title.setText(typeLabel(t.type));
    ic.setImageResource(iconOf(t.type));
    if ("failed".equals(t.status)) pill(tag, R.string.hs_tag_fail, R.drawable.bg_tag_danger, R.color.risk_high);
    else if ("pending".equals(t.status)) pill(tag, R.string.hs_tag_pending, R.drawable.bg_tag_warn, R.color.tp_amber);
    else pill(tag, R.string.hs_tag_ok, R.drawable.bg_tag_ok, R.color.ok_green);

    // Chains.byId can return null, which the subtitle line below handles.
    Chain c = Chains.byId(t.chainId);
    // 已删除的自定义网络查不到链，改显示记录里的链键
    sub.setText(timeOf(t.ts) + " · " + (c == null ? t.chainKey : c.name));

    // Approval records have no amount to show, so they show a fixed label instead.
    if ("approve".equals(t.type)) amt.setText(getString(R.string.hs_apr_amt));
    else amt.setText((t.isIn() ? "+" : "-") + t.amount + " " + t.sym);

    // Receive and send show the counterparty address. Swap shows its peerLabel as it is. Any other
    // type prefixes a non-empty peerLabel and leaves an empty one blank.
    peer.setText("receive".equals(t.type)
        ? getString(R.string.hs_peer_from, Ui.shortAddr(t.peer))
        : "send".equals(t.type) ? getString(R.string.hs_peer_to, Ui.shortAddr(t.peer))
        : "swap".equals(t.type) ? t.peerLabel
        : t.peerLabel.isEmpty() ? "" : getString(R.string.hs_approve_peer) + " " + t.peerLabel);

    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showLocalDetail(t);
      }
    });
    Ui.press(row, 0.99f);
    return row;
  }

  // ---------------- 本地交易详情（Sheet） ----------------

  private void showLocalDetail(final TxStore.Tx t) {
    // This may be null for a chain that no longer exists. The chain row then falls back to
    // chainKey, and the same value is passed on to openExplorer.
    final Chain chain = Chains.byId(t.chainId);
    View view = LayoutInflater.from(this).inflate(R.layout.sheet_tx_detail, null, false);
    // The returned dialog is kept so the close button can dismiss the sheet.
    final Dialog dialog = Sheet.showView(this, view, true);

    ((TextView) view.findViewById(R.id.td_title)).setText(R.string.hs_detail_title);

    LinearLayout kv = view.findViewById(R.id.td_kv);
    kv(kv, getString(R.string.hs_kv_type), typeLabel(t.type), false);
    kv(kv, getString(R.string.hs_kv_status), statusLabel(t.status), false);
    kv(kv, getString(R.string.hs_kv_time), fullTime(t.ts), false);
    kv(kv, getString(R.string.hs_kv_chain), chain == null ? t.chainKey : chain.name + " · " + chain.symbol, false);
    if (!t.amount.isEmpty()) kv(kv, getString(R.string.hs_kv_amount), t.amount + " " + t.sym, false);
    // peerLabel is only given a row for swap and approve records; other types ignore it here.
    if (!t.peerLabel.isEmpty()) {
      if ("swap".equals(t.type)) kv(kv, getString(R.string.hs_kv_got), t.peerLabel, false);
      else if ("approve".equals(t.type)) kv(kv, getString(R.string.hs_approve_peer), t.peerLabel, false);
    }
    // The last argument switches on monospace for long values such as addresses, hashes, notes and
    // reasons.
    if (!t.peer.isEmpty()) kv(kv, getString(R.string.hs_kv_peer), t.peer, true);
    if (!t.fee.isEmpty()) kv(kv, getString(R.string.hs_kv_fee), t.fee, false);
    if (t.block > 0) kv(kv, getString(R.string.hs_kv_block), String.valueOf(t.block), false);
    if (!t.hash.isEmpty()) kv(kv, getString(R.string.hs_kv_hash), t.hash, true);
    if (!t.note.isEmpty()) kv(kv, getString(R.string.hs_kv_note), t.note, true);
    if (!t.reason.isEmpty()) kv(kv, getString(R.string.hs_kv_reason), t.reason, true);

    LinearLayout alerts = view.findViewById(R.id.td_alerts);
    // At most one alert is added. A missing hash takes precedence over the pending or failed
    // status.
    if (t.hash.isEmpty()) alerts.addView(alertView(3, getString(R.string.hs_no_hash_tip)));
    else if ("pending".equals(t.status)) alerts.addView(alertView(1, getString(R.string.hs_pending_tip)));
    else if ("failed".equals(t.status)) alerts.addView(alertView(2, getString(R.string.hs_fail_tip)));

    Button explorer = view.findViewById(R.id.td_explorer);
    // Without a hash there is nothing to look up, so the explorer button is hidden.
    if (t.hash.isEmpty()) Ui.show(explorer, false);
    else explorer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openExplorer(chain, t.hash);
      }
    });
    view.findViewById(R.id.td_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
  }

  // ---------------- 链上交易详情（Sheet，只读） ----------------

  private void showChainDetail(final ChainHistory.Item it) {
    // The chain comes from the item itself, not from chainOfTab, so the sheet stays correct even
    // if the tab's chain has changed since the list was drawn.
    final Chain chain = it.chain;
    View view = LayoutInflater.from(this).inflate(R.layout.sheet_tx_detail, null, false);
    final Dialog dialog = Sheet.showView(this, view, true);

    ((TextView) view.findViewById(R.id.td_title)).setText(R.string.hs_detail_title);

    LinearLayout kv = view.findViewById(R.id.td_kv);
    kv(kv, getString(R.string.hs_kv_type), it.kind, false);
    kv(kv, getString(R.string.hs_kv_status), statusLabel(it.status), false);
    if (it.ts > 0) kv(kv, getString(R.string.hs_kv_time), fullTime(it.ts), false);
    kv(kv, getString(R.string.hs_kv_chain), chain.name + " · " + chain.symbol, false);
    // Unlike the local sheet, the amount row is always present, and the dash placeholder is shown
    // without a sign.
    kv(kv, getString(R.string.hs_kv_amount),
        "—".equals(it.amount) ? it.amount : (it.in ? "+" : "-") + it.amount + " " + it.sym, false);
    if (!it.peer.isEmpty()) kv(kv, getString(R.string.hs_kv_peer), it.peer, true);
    if (!it.fee.isEmpty()) kv(kv, getString(R.string.hs_kv_fee), it.fee, false);
    if (it.block > 0) kv(kv, getString(R.string.hs_kv_block), String.valueOf(it.block), false);
    if (!it.hash.isEmpty()) kv(kv, getString(R.string.hs_kv_hash), it.hash, true);
    kv(kv, getString(R.string.hs_kv_source), it.source, false);

    LinearLayout alerts = view.findViewById(R.id.td_alerts);
    if ("pending".equals(it.status)) alerts.addView(alertView(1, getString(R.string.hs_pending_tip)));
    else if ("failed".equals(it.status)) alerts.addView(alertView(2, getString(R.string.hs_fail_tip)));

    // Here the explorer button is shown and wired whatever the hash, unlike the local sheet.
    view.findViewById(R.id.td_explorer).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openExplorer(chain, it.hash);
      }
    });
    view.findViewById(R.id.td_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
  }

  private void openExplorer(Chain chain, String hash) {
    String url = Chains.txUrl(chain, hash);
    // An empty URL from Chains.txUrl means no explorer link, and the user gets a tip instead.
    if (url.isEmpty()) {
      Tip.show(this, getString(R.string.rs_no_explorer));
      return;
    }
    // The view intent throws ActivityNotFoundException when no installed app can open the URL, and
    // that case is turned into a tip.
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      Tip.show(this, getString(R.string.rs_no_browser));
    }
  }

  // ---------------- 视图小件 ----------------

  private LinearLayout card(LinearLayout parent) {
    // The card is a vertical container inset by sp4 on both sides. Clipping to the outline keeps
    // the rows inside the background's shape.
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackgroundResource(R.drawable.bg_card);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.leftMargin = Ui.dpInt(this, R.dimen.sp4);
    lp.rightMargin = Ui.dpInt(this, R.dimen.sp4);
    card.setLayoutParams(lp);
    card.setClipToOutline(true);
    parent.addView(card);
    return card;
  }

  private void divider(LinearLayout parent) {
    // The line is one pixel high and full width, inset on the left by row_pad_h.
    View line = new View(this);
    line.setBackgroundColor(getResources().getColor(R.color.hairline));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 1);
    lp.leftMargin = Ui.dpInt(this, R.dimen.row_pad_h);
    line.setLayoutParams(lp);
    parent.addView(line);
  }

  /**
   * The tag is explicitly made visible after styling, so every row shows a status pill.
   */
  private void pill(TextView tv, int label, int bg, int color) {
    tv.setText(label);
    tv.setBackgroundResource(bg);
    tv.setTextColor(getResources().getColor(color));
    Ui.show(tv, true);
  }

  private void addAlert(int level, String text) {
    chainAlerts.addView(alertView(level, text));
  }

  private View alertView(int level, String text) {
    // chainAlerts is used only for layout params, including when the alert ends up in a detail
    // sheet's alert box.
    View a = LayoutInflater.from(this).inflate(R.layout.comp_alert, chainAlerts, false);
    Alerts.bind(a, level, text);
    return a;
  }

  private void kv(LinearLayout parent, String k, String v, boolean mono) {
    View row = LayoutInflater.from(this).inflate(R.layout.item_kv, parent, false);
    ((TextView) row.findViewById(R.id.kv_k)).setText(k);
    TextView vv = row.findViewById(R.id.kv_v);
    vv.setText(v);
    if (mono) {
      // The monospace size is a pixel dimension, so COMPLEX_UNIT_PX keeps it from being scaled
      // twice.
      vv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fs12));
      vv.setTypeface(Typeface.MONOSPACE);
    }
    parent.addView(row);
  }

  /**
   * Any type not matched, including null, is labelled as a send; iconOf and statusLabel fall back
   * the same way.
   */
  private String typeLabel(String type) {
    if ("receive".equals(type)) return getString(R.string.hs_type_receive);
    if ("swap".equals(type)) return getString(R.string.hs_type_swap);
    if ("approve".equals(type)) return getString(R.string.hs_type_approve);
    return getString(R.string.hs_type_send);
  }

  private int iconOf(String type) {
    if ("receive".equals(type)) return R.drawable.ic_tp_receive;
    if ("swap".equals(type)) return R.drawable.ic_tp_swap;
    if ("approve".equals(type)) return R.drawable.ic_tp_shield;
    return R.drawable.ic_tp_send;
  }

  private String statusLabel(String status) {
    if ("failed".equals(status)) return getString(R.string.hs_tag_fail);
    if ("pending".equals(status)) return getString(R.string.hs_tag_pending);
    return getString(R.string.hs_tag_ok);
  }

  // ---------------- 时间 ----------------

  private String groupOf(long ts) {
    // A timestamp of zero or less is treated as now, so that record falls under the today header.
    long t = ts > 0 ? ts : System.currentTimeMillis();
    String d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t));
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(new Date(System.currentTimeMillis() - 86_400_000L));
    if (d.equals(today)) return getString(R.string.hs_time_today);
    if (d.equals(yesterday)) return getString(R.string.hs_time_yesterday);
    return d;
  }

  private String dayTime(long ts) {
    return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(ts));
  }

  private String timeOf(long ts) {
    return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ts));
  }

  private String fullTime(long ts) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ts));
  }

  /** 过长的报错串截断后再显示。 */
  private String shortText(String s) {
    if (s == null) return "";
    // For example, a 200-character error shows its first 160 characters followed by an ellipsis.
    return s.length() > 160 ? s.substring(0, 160) + "…" : s;
  }
}
