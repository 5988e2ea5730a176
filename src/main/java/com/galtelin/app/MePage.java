/*
 * Builds the profile page: a header card with the current wallet's name, short address, wallet
 * count and total asset value, followed by grouped setting rows that open other screens, choice
 * sheets or dialogs. onCreateView inflates the layout, binds the header, builds the rows and
 * starts one asynchronous asset load. onShow redraws the header and rows, and reloads the total
 * only while none is held. The total is kept in dollars in totalUsd and converted to the chosen
 * currency only when it is drawn. The currency and scheme sheets write through WalletStore, then
 * rebuild the rows so their trailing values match the new setting.
 */
package com.galtelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

/** "我"页：用户卡（含总资产）+ 分组列表：账户 / 安全 / 通用 / 开发者 / 其他。
 *  语言/货币的值读当前设置；通知/邀请不放可点的开关，只给说明。 */
public class MePage extends Page {

    /** 行右侧标签的配色。 */
    enum Tag { BRAND, OK, DANGER, NEUTRAL }

    /**
     * Source of the currency, language and colour-scheme settings; it is read each time the rows
     * or the total are drawn, so a change shows on the next rebuild.
     */
    private final WalletStore store;
    /**
     * Container that buildSections empties and refills. It stays null until onCreateView runs,
     * which is why buildSections checks it first.
     */
    private LinearLayout sections;
    private TextView tvAvatar, tvName, tvType, tvAddr, tvTotal, tvWallets, tvRisk;

    /**
     * Dollar total of all assets, with -1 meaning "not known yet". bindTotal shows a dash for it,
     * and onShow treats it as a reason to fetch again.
     */
    private double totalUsd = -1;
    /**
     * Set for as long as an AssetService request is outstanding, so that repeated onShow calls do
     * not start parallel loads.
     */
    private boolean totalLoading;

    public MePage(Activity act) { super(act); store = new WalletStore(act); }

    /**
     * The views must be looked up before bindHead and buildSections run, because both write into
     * them. loadTotal comes last, so the dash is already showing while the request is out.
     */
    @Override protected View onCreateView() {
        View v = inf.inflate(R.layout.page_me, null);
        sections = v.findViewById(R.id.me_sections);
        tvAvatar = v.findViewById(R.id.me_avatar);
        tvName = v.findViewById(R.id.me_name);
        tvType = v.findViewById(R.id.me_type);
        tvAddr = v.findViewById(R.id.me_addr);
        tvTotal = v.findViewById(R.id.me_total);
        tvWallets = v.findViewById(R.id.me_wallets);
        tvRisk = v.findViewById(R.id.me_risk);
        v.findViewById(R.id.me_scan).setOnClickListener(
                n -> Ui.push(act, new Intent(act, ScanActivity.class)));
        v.findViewById(R.id.me_qr).setOnClickListener(
                n -> Ui.push(act, new Intent(act, ReceiveActivity.class)));
        v.findViewById(R.id.me_copy).setOnClickListener(n -> copyAddress());
        bindHead();
        buildSections();
        loadTotal();
        return v;
    }

    /**
     * A total that has loaded once is kept and only re-rendered here, never fetched again. A new
     * fetch starts only when none is running and no total has arrived yet, which is the case when
     * there was no profile earlier, the page was just created or the last load failed.
     */
    @Override public void onShow() { bindHead(); buildSections(); if (!totalLoading && totalUsd < 0) loadTotal(); else bindTotal(); }

    /**
     * Re-reads the session on every call, so a wallet switch made on another screen shows when the
     * page is shown again. Without a profile, every field falls back to an empty string.
     */
    private void bindHead() {
        WalletSession s = WalletSession.get(act);
        WalletProfile p = s.getProfile();
        String name = p == null ? "" : p.name;
        String addr = p == null ? "" : p.evmAddress();
        // The avatar is the first letter of the name in upper case, for example "alice" gives "A".
        // An empty name gives "W", which also avoids calling substring on an empty string.
        tvAvatar.setText(name.isEmpty() ? "W" : name.substring(0, 1).toUpperCase(Locale.US));
        tvName.setText(name);
        tvType.setText(p == null ? "" : p.typeLabel());
        tvAddr.setText(Ui.shortAddr(addr));
        tvWallets.setText(String.valueOf(s.wallets().size()));
        bindTotal();
    }

    /**
     * Only re-renders the cached value and never fetches. The risk label is reset to a dash in the
     * default text colour on every call.
     */
    private void bindTotal() {
        if (totalUsd < 0) tvTotal.setText("—");
        else {
            String fiat = store.getCurrency();
            // 人民币按固定汇率从美元换算
            double v = "cny".equalsIgnoreCase(fiat) ? totalUsd * PriceService.CNY_RATE : totalUsd;
            tvTotal.setText(Ui.symbol(fiat) + Ui.fmt(BigDecimal.valueOf(v)));
        }
        tvRisk.setText("—");
        tvRisk.setTextColor(act.getResources().getColor(R.color.text));
    }

    /**
     * Returns without a request when there is no profile. totalUsd then stays at -1, so a later
     * onShow tries again.
     */
    private void loadTotal() {
        WalletProfile p = WalletSession.get(act).getProfile();
        if (p == null || totalLoading) return;
        // The flag is raised before the asynchronous call, so a second call made before the
        // callback arrives returns early.
        totalLoading = true;
        AssetService.loadAsync(p, (items, err) -> {
            double sum = 0;
            // A failed load (err set, items empty) leaves -1, so the dash shows instead of a zero
            // total and the next onShow fetches again. totalLoading is still cleared.
            if (items != null) for (Asset a : items) sum += a.fiatUsd().doubleValue();
            totalUsd = err != null ? -1 : sum;
            totalLoading = false;
            // The view is touched only on the UI thread, whichever thread delivers the callback.
            act.runOnUiThread(this::bindTotal);
        });
    }

    /**
     * With no profile, nothing is copied and no tip is shown. The tip is shown even when no
     * clipboard service is returned.
     */
    private void copyAddress() {
        WalletProfile p = WalletSession.get(act).getProfile();
        if (p == null) return;
        ClipboardManager cm = (ClipboardManager) act.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("address", p.evmAddress()));
        Tip.show(act, act.getString(R.string.copied));
    }

    /**
     * Rebuilds every group from scratch. Counts such as saved addresses, connected sites and
     * custom networks are read at build time, which keeps them current after onShow.
     */
    private void buildSections() {
        if (sections == null) return;
        // Without this, each rebuild would append a second copy of every group.
        sections.removeAllViews();

        // 账户
        LinearLayout acct = group(act.getString(R.string.sec_account));
        Rows.addRow(acct, R.drawable.ic_tp_users, act.getString(R.string.row_wallets), act.getString(R.string.row_wallets_sub), "", true)
                .setOnClickListener(n -> Ui.push(act, new Intent(act, WalletManageActivity.class)));
        Rows.addRow(acct, R.drawable.ic_tp_book, act.getString(R.string.row_addressbook),
                act.getString(R.string.fmt_saved_addr, AddressBookRepo.count(act)), "", true)
                .setOnClickListener(n -> Ui.push(act, new Intent(act, AddressBookActivity.class)));
        // 授权管理：显示「未扫描」标签，点进授权页
        View apr = Rows.addRow(acct, R.drawable.ic_tp_shield, act.getString(R.string.row_approvals),
                act.getString(R.string.approvals_unscanned), "", true);
        // The status label is fixed text; no scan result is read here.
        tag(apr, act.getString(R.string.tag_unscanned), Tag.NEUTRAL);
        apr.setOnClickListener(n -> Ui.push(act, new Intent(act, ApprovalActivity.class)));
        Rows.addRow(acct, R.drawable.ic_tp_link, act.getString(R.string.row_connected),
                act.getString(R.string.fmt_sites, DappPermissions.sites(act).size()), "", true)
                .setOnClickListener(n -> Ui.push(act, new Intent(act, ConnectedSitesActivity.class)));

        // 安全
        LinearLayout sec = group(act.getString(R.string.sec_security));
        Rows.addRow(sec, R.drawable.ic_tp_lock, act.getString(R.string.row_security), act.getString(R.string.row_security_sub), "", true)
                .setOnClickListener(n -> Ui.push(act, new Intent(act, SecurityActivity.class)));
        View cs = Rows.addRow(sec, R.drawable.ic_tp_watch, act.getString(R.string.row_coldsign), act.getString(R.string.row_coldsign_sub), "", true);
        tag(cs, act.getString(R.string.tag_unpaired), Tag.NEUTRAL); // 冷签未配对
        cs.setOnClickListener(n -> Ui.push(act, new Intent(act, ColdSignActivity.class)));

        // 通用
        LinearLayout gen = group(act.getString(R.string.sec_general));
        // 自定义节点：副标题显示已保存的自定义节点数
        Rows.addRow(gen, R.drawable.ic_tp_globe, act.getString(R.string.row_networks),
                act.getString(R.string.fmt_custom_net, CustomNetRepo.load(act).size()), "", true)
                .setOnClickListener(n -> Ui.push(act, new Intent(act, CustomNetActivity.class)));
        Rows.addRow(gen, R.drawable.ic_tp_lang, act.getString(R.string.row_lang), "", langLabel(), true)
                .setOnClickListener(n -> Ui.push(act, new Intent(act, LanguageActivity.class)));
        // The row's trailing value shows the code in upper case followed by its symbol, for
        // example "USD $".
        String cur = store.getCurrency();
        Rows.addRow(gen, R.drawable.ic_tp_buy, act.getString(R.string.row_currency), "",
                cur.toUpperCase(Locale.US) + " " + Ui.symbol(cur).trim(), true)
                .setOnClickListener(n -> pickCurrency());
        // 涨跌颜色方案：行尾显示当前选择
        Rows.addRow(gen, R.drawable.ic_tp_eye, act.getString(R.string.row_scheme), "",
                act.getString(store.isCnScheme() ? R.string.scheme_cn : R.string.scheme_intl), true)
                .setOnClickListener(n -> pickScheme());
        // 通知：不放开关，副标题显示关闭，点击给出说明
        Rows.addRow(gen, R.drawable.ic_tp_bell_dot, act.getString(R.string.row_notify), act.getString(R.string.notify_off), "", true)
                .setOnClickListener(n -> Tip.show(act, "通知通道尚未接入原生（系统通知权限未申请），这里不放假开关"));
        // 邀请：仅在远程配置开启 invite 时显示
        if (RemoteConfig.featOn("invite")) {
            Rows.addRow(gen, R.drawable.ic_tp_star, act.getString(R.string.row_invite),
                    act.getString(R.string.row_invite_sub), "", true, 1)
                    .setOnClickListener(n -> Tip.show(act, "邀请返佣需要后端下发返佣比例与邀请链接，当前后台没有这项配置"));
        }

        // 开发者
        LinearLayout dev = group(act.getString(R.string.sec_dev));
        Rows.addRow(dev, R.drawable.ic_tp_plug, act.getString(R.string.row_caps), act.getString(R.string.row_caps_sub), "", true)
                .setOnClickListener(n -> Ui.push(act, new Intent(act, CapsActivity.class)));
        Rows.addRow(dev, R.drawable.ic_tp_code, act.getString(R.string.row_dev_tools), act.getString(R.string.row_dev_tools_sub), "", true)
                .setOnClickListener(n -> Ui.push(act, new Intent(act, DeveloperActivity.class)));

        // 其他
        LinearLayout other = group(act.getString(R.string.sec_other));
        Rows.addRow(other, R.drawable.ic_tp_help, act.getString(R.string.row_help), act.getString(R.string.row_help_sub), "", true)
                .setOnClickListener(n -> Tip.show(act, "帮助与反馈：当前版本没有在线反馈通道，问题请直接反馈给开发者"));
        // 关于：点击弹出版本信息
        Rows.addRow(other, R.drawable.ic_tp_about, act.getString(R.string.row_about), "", act.getString(R.string.about_ver), true)
                .setOnClickListener(n -> showAbout());
        // 重置数据（清配置缓存/自选/收藏），确认后执行
        Rows.addRow(other, R.drawable.ic_tp_refresh, act.getString(R.string.row_reset), act.getString(R.string.row_reset_sub), "", true)
                .setOnClickListener(n -> confirmReset());
    }

    /** 分组标题 + 卡片容器；返回容器供 Rows 追加行。 */
    private LinearLayout group(String title) {
        // Each call adds a title and then a card to sections, so groups appear in the order they
        // are created.
        TextView h = new TextView(act);
        h.setText(title);
        h.setTextAppearance(act, R.style.Text_Section);
        int pd = Ui.dpInt(act, R.dimen.sp4);
        h.setPadding(pd, Ui.dpInt(act, R.dimen.sp3), pd, Ui.dpInt(act, R.dimen.sp2));
        sections.addView(h);
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_flat);
        // Clips the rows to the card background's outline, so row backgrounds do not draw past its
        // edges.
        card.setClipToOutline(true);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the card spans the full width and grows
        // with its rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = pd; lp.rightMargin = pd;                                  // 卡片左右与标题对齐
        card.setLayoutParams(lp);
        sections.addView(card);
        return card;
    }

    /** 在行右侧显示状态标签（如授权「未扫描」）。 */
    private void tag(View row, String text, Tag tone) {
        // Rows without a row_value view are left unchanged.
        TextView v = row.findViewById(R.id.row_value);
        if (v == null) return;
        v.setText(text);
        v.setVisibility(View.VISIBLE);
        // The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
        // scaling it twice.
        v.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, act.getResources().getDimension(R.dimen.fs11));
        int ph = Ui.dpInt(act, R.dimen.tag_pad_h), pv = Ui.dpInt(act, R.dimen.tag_pad_v);
        v.setPadding(ph, pv, ph, pv);
        switch (tone) {
            // Placing default with NEUTRAL means any tone not listed falls back to the neutral
            // style.
            default:
            case NEUTRAL: v.setBackgroundResource(R.drawable.bg_tag_neutral);
                v.setTextColor(act.getResources().getColor(R.color.text_2));
                break;
            case BRAND:
                v.setBackgroundResource(R.drawable.bg_tag_brand);
                v.setTextColor(act.getResources().getColor(R.color.brand));
                break;
            case OK:
                v.setBackgroundResource(R.drawable.bg_tag_ok);
                v.setTextColor(act.getResources().getColor(R.color.text_on_brand));
                break;
            case DANGER:
                v.setBackgroundResource(R.drawable.bg_risk_high);
                v.setTextColor(act.getResources().getColor(R.color.text_on_brand));
                break;
        }
    }

    /**
     * A null value or any code beginning with "zh" shows 简体中文, and one beginning with "en" (such
     * as "en-US") shows English. Anything else, for example "ja", is shown as the raw code.
     */
    private String langLabel() {
        String l = store.getLang();
        if (l == null) return "简体中文";
        if (l.startsWith("zh")) return "简体中文";
        if (l.startsWith("en")) return "English";
        return l;
    }

    /** 切换计价货币：保存选择后刷新本页。 */
    private void pickCurrency() {
        View v = inf.inflate(R.layout.sheet_choice, null);
        ((TextView) v.findViewById(R.id.choice_title)).setText(R.string.row_currency);
        LinearLayout list = v.findViewById(R.id.choice_list);
        String cur = store.getCurrency();
        // Codes are stored in lower case, to match the case-insensitive checks here and in
        // bindTotal. The sheet is closed first. Then the rows are rebuilt for the currency label,
        // and bindTotal redraws the cached total in the new currency without a refetch.
        addChoice(list, "USD  $", "usd".equalsIgnoreCase(cur), () -> {
            store.setCurrency("usd"); closeSheet(); buildSections(); bindTotal();
        });
        addChoice(list, "CNY  ¥", "cny".equalsIgnoreCase(cur), () -> {
            store.setCurrency("cny"); closeSheet(); buildSections(); bindTotal();
        });
        v.findViewById(R.id.choice_cancel).setOnClickListener(n -> closeSheet());
        Sheet.showView(act, v, true);
    }

    /** 切换涨跌颜色方案（绿涨红跌/红涨绿跌），回到行情页生效。 */
    private void pickScheme() {
        View v = inf.inflate(R.layout.sheet_choice, null);
        ((TextView) v.findViewById(R.id.choice_title)).setText(R.string.row_scheme);
        LinearLayout list = v.findViewById(R.id.choice_list);
        boolean cn = store.isCnScheme();
        addChoice(list, act.getString(R.string.scheme_intl) + "（默认）", !cn, () -> {
            // No bindTotal is needed here, because the total does not depend on the colour scheme.
            store.setScheme("intl"); closeSheet(); buildSections();
            Tip.show(act, "已切换为绿涨红跌 · 回到行情页即生效");
        });
        addChoice(list, act.getString(R.string.scheme_cn), cn, () -> {
            store.setScheme("cn"); closeSheet(); buildSections();
            Tip.show(act, "已切换为红涨绿跌 · 回到行情页即生效");
        });
        v.findViewById(R.id.choice_cancel).setOnClickListener(n -> closeSheet());
        Sheet.showView(act, v, true);
    }

    /**
     * Reuses the standard row layout: the value text is hidden, and the chevron slot becomes the
     * tick for the selected choice.
     */
    private void addChoice(LinearLayout list, String label, boolean selected, Runnable pick) {
        View row = inf.inflate(R.layout.item_row, list, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(label);
        TextView vv = row.findViewById(R.id.row_value);
        vv.setVisibility(View.GONE);
        ImageView chev = row.findViewById(R.id.row_chev);
        // INVISIBLE rather than GONE keeps the tick's space, so selected and unselected labels
        // stay aligned.
        chev.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        chev.setImageResource(R.drawable.ic_tp_check);
        Ui.tint(chev, act.getResources().getColor(R.color.brand)); // 对勾用品牌色
        row.setOnClickListener(n -> pick.run());
        list.addView(row);
    }

    /**
     * Dismisses whatever sheet Sheet last recorded, if any.
     */
    private void closeSheet() { if (Sheet.last != null) Sheet.last.dismiss(); }

    /** 关于：显示应用版本号。 */
    private void showAbout() {
        String ver = "";
        // If the lookup throws, the version stays empty and the dialog still opens.
        try { ver = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName; }
        catch (Exception ignore) {}
        new AlertDialog.Builder(act)
                .setTitle(R.string.row_about)
                .setMessage("BT 钱包（原生复刻版）\n版本 " + ver + "\n\n"
                        + "界面与交互按 TP 钱包原型 1:1 重写；不含 TP 的商标与品牌视觉。")
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** 重置：只清本地缓存类数据，确认后执行；清与不清的范围写在提示里。 */
    private void confirmReset() {
        new AlertDialog.Builder(act)
                .setTitle(R.string.row_reset)
                .setMessage("会清空：后台配置缓存、行情自选、DApp 收藏。\n不会动：钱包、助记词、支付密码、地址簿、已连接网站。")
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton("清空", (d, w) -> {
                    // The cache is cleared and the preferences reset before the rows are rebuilt,
                    // so the rebuilt rows read the values left after the reset.
                    RemoteConfig.clearCache(act);
                    store.resetPrefsOnly();
                    buildSections();
                    Tip.show(act, "已清空本地缓存");
                }).show();
    }
}
