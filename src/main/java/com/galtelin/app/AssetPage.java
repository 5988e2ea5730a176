package com.galtelin.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/** 资产页（主界面 Tab 0）：钱包名、总资产（可隐藏）、快捷入口、跨链资产列表。 */
public class AssetPage extends Page {

    /** 开启「隐藏小额资产」时，估值低于 1 美元的资产不显示。 */
    private static final BigDecimal SMALL_USD = BigDecimal.ONE;

    private final WalletStore store;
    private TextView tvName, tvAddr, tvBalance, tvCurrency;
    private ImageView ivEye;
    private LinearLayout body;
    private List<Asset> assets;
    private boolean loading;

    public AssetPage(Activity act) { super(act); store = new WalletStore(act); }

    @Override public boolean onBrand() { return true; }

    @Override protected View onCreateView() {
        View v = inf.inflate(R.layout.page_assets, null);
        tvName = v.findViewById(R.id.asset_wallet_name);
        tvAddr = v.findViewById(R.id.asset_pill);
        tvBalance = v.findViewById(R.id.asset_balance);
        tvCurrency = v.findViewById(R.id.asset_currency);
        ivEye = v.findViewById(R.id.asset_eye);
        body = v.findViewById(R.id.asset_body);
        v.findViewById(R.id.asset_wallet_btn).setOnClickListener(
                n -> Ui.push(act, new Intent(act, WalletManageActivity.class)));
        v.findViewById(R.id.asset_scan).setOnClickListener(
                n -> Ui.push(act, new Intent(act, ScanActivity.class)));
        v.findViewById(R.id.asset_more).setOnClickListener(
                n -> Ui.push(act, new Intent(act, SettingsActivity.class)));
        tvAddr.setOnClickListener(n -> copyAddress());
        ivEye.setOnClickListener(n -> { store.setHideBalance(!store.isHideBalance()); bind(); });
        v.findViewById(R.id.btn_add).setOnClickListener(n -> Ui.push(act, new Intent(act, AddTokenActivity.class)
                .putExtra("chainId", WalletSession.get(act).getChain().id)));

        LinearLayout quick = v.findViewById(R.id.asset_quick);
        quick(quick, R.drawable.ic_tp_send, "转账", new Intent(act, SendActivity.class)
                .putExtra(SendActivity.EXTRA_CHAIN, WalletSession.get(act).getChain().id));
        quick(quick, R.drawable.ic_tp_receive, "收款", new Intent(act, ReceiveActivity.class)
                .putExtra(ReceiveActivity.EXTRA_CHAIN, WalletSession.get(act).getChain().id));
        quick(quick, R.drawable.ic_tp_tx, "历史", new Intent(act, HistoryActivity.class));
        quick(quick, R.drawable.ic_tp_nft, "NFT", new Intent(act, NftActivity.class));
        quick(quick, R.drawable.ic_tp_users, "多签", new Intent(act, MultisigActivity.class));
        bind();
        return v;
    }

    /** 每次切回本页（以及远程配置刷新后）重新拉取资产。 */
    @Override public void onShow() { bind(); load(); }

    private void quick(LinearLayout host, int icon, String label, final Intent it) {
        View q = inf.inflate(R.layout.item_quick, host, false);
        ((ImageView) q.findViewById(R.id.quick_icon)).setImageResource(icon);
        ((TextView) q.findViewById(R.id.quick_label)).setText(label);
        q.setOnClickListener(n -> Ui.push(act, it));
        Ui.press(q);
        host.addView(q);
    }

    /** 复制当前链上的地址。 */
    private void copyAddress() {
        String a = WalletSession.get(act).getAddress();
        if (a == null) return;
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("address", a));
        Tip.show(act, act.getString(R.string.copied));
    }

    private void load() {
        WalletProfile p = WalletSession.get(act).getProfile();
        if (p == null || loading) return;
        loading = true;
        AssetService.loadAsync(p, (items, err) -> {
            loading = false;
            assets = items;
            if (err != null) Tip.show(act, "资产加载失败：" + err);
            bind();
        });
    }

    private void bind() {
        WalletProfile p = WalletSession.get(act).getProfile();
        tvName.setText(p == null ? "" : p.name);
        tvAddr.setText(Ui.shortAddr(WalletSession.get(act).getAddress()));
        String cur = store.getCurrency();
        tvCurrency.setText("(" + cur.toUpperCase(Locale.US) + ")");
        boolean hide = store.isHideBalance();
        ivEye.setImageResource(hide ? R.drawable.ic_tp_eye_off : R.drawable.ic_tp_eye);
        if (assets == null) tvBalance.setText("—");
        else tvBalance.setText(hide ? "****" : Ui.symbol(cur) + Ui.fmt(AssetService.total(assets, cur)));
        body.removeAllViews();
        if (assets == null) return;
        boolean hideSmall = store.isHideSmall();
        for (final Asset a : assets) {
            if (hideSmall && a.fiatUsd().compareTo(SMALL_USD) < 0) continue;
            View row = inf.inflate(R.layout.item_asset, body, false);
            TextView badge = row.findViewById(R.id.asset_badge);
            badge.setText(a.symbol().substring(0, 1));
            badge.getBackground().mutate().setTint(a.chain.tint(act));
            ((TextView) row.findViewById(R.id.asset_sym)).setText(a.symbol());
            ((TextView) row.findViewById(R.id.asset_name)).setText(a.chain.name);
            ((TextView) row.findViewById(R.id.asset_amt)).setText(hide ? "****" : a.amountText());
            ((TextView) row.findViewById(R.id.asset_val)).setText(hide ? "****" : Ui.symbol(cur) + Ui.fmt(a.fiat(cur)));
            row.setOnClickListener(n -> {
                Intent it = new Intent(act, TokenDetailActivity.class).putExtra(TokenDetailActivity.EXTRA_CHAIN, a.chain.id);
                if (a.token != null) it.putExtra(TokenDetailActivity.EXTRA_TOKEN, a.token.address);
                Ui.push(act, it);
            });
            Ui.press(row, 0.99f);
            body.addView(row);
        }
    }
}
