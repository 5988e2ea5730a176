/*
 * Builds the settings screen in code. onCreate sets up the header and calls build, which empties
 * body and appends, in order, cards of rows for language, currency, theme, price-colour scheme,
 * the two asset switches, the default DApp wallet, custom networks and diagnostics, then a help
 * caption. The currency, theme, scheme and DApp-wallet rows open a bottom sheet through
 * Sheet.showView. A tap in a sheet writes the choice to the shared WalletStore, closes the sheet
 * through Sheet.last, and then calls build again (or recreate for a theme change) so the row
 * values re-read the store. The card and section helpers append to body when they are called, so
 * call order in build is the on-screen order.
 */
package com.galtelin.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** 设置：常用（语言/法币/外观/涨跌风格）· 资产 · 浏览器（默认钱包/自定义网络）· 帮助与诊断 */
public class SettingsActivity extends BaseActivity {

    /**
     * Supplies most row values and receives every choice made in the sheets and switches; it is
     * created in onCreate before build first reads it.
     */
    private WalletStore store;
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        store = new WalletStore(this);
        body = findViewById(R.id.st_body);

        View head = findViewById(R.id.st_head);
        ((TextView) head.findViewById(R.id.ph_title)).setText(R.string.st_title);
        head.findViewById(R.id.ph_back).setOnClickListener(v -> Ui.pop(this));
        // Runs last because build needs both store and body, assigned above.
        build();
    }

    private void build() {
        // Clearing first lets build be called again after each choice without duplicating cards.
        body.removeAllViews();

        // 常用：语言 · 法币 · 色彩偏好 · 涨跌风格
        LinearLayout c1 = card();
        Rows.addRow(c1, R.drawable.ic_tp_lang, getString(R.string.st_lang), "", langLabel(), true)
                .setOnClickListener(v -> Ui.push(this, new Intent(this, LanguageActivity.class)));
        Rows.divider(c1);
        // The stored code is upper-cased with Locale.US so the result does not depend on the
        // device locale; for example "cny" becomes "CNY" followed by the trimmed symbol from
        // Ui.symbol.
        String cur = store.getCurrency();
        Rows.addRow(c1, R.drawable.ic_tp_buy, getString(R.string.st_currency), "",
                cur.toUpperCase(Locale.US) + " " + Ui.symbol(cur).trim(), true)
                .setOnClickListener(v -> pickCurrency());
        Rows.divider(c1);
        Rows.addRow(c1, R.drawable.ic_tp_eye, getString(R.string.st_theme), "",
                getString(store.isDark() ? R.string.st_theme_dark : R.string.st_theme_light), true)
                .setOnClickListener(v -> pickTheme());
        Rows.divider(c1);
        Rows.addRow(c1, R.drawable.ic_tp_market, getString(R.string.st_scheme), "",
                getString(store.isCnScheme() ? R.string.scheme_cn : R.string.scheme_intl), true)
                .setOnClickListener(v -> pickScheme());

        section(getString(R.string.st_assets_head));
        // 资产
        LinearLayout c2 = card();
        // This cast assumes Rows.addRow returns a LinearLayout row. attachSwitch adds the switch
        // as the last child of that row.
        LinearLayout rSmall = (LinearLayout) Rows.addRow(c2, R.drawable.ic_tp_assets,
                getString(R.string.assets_hide_small), getString(R.string.assets_hide_small_sub), "", false);
        // The switch callbacks write straight to the store and do not rebuild the page, since the
        // switch already shows its own state.
        attachSwitch(rSmall, store.isHideSmall(), on -> store.setHideSmall(on));
        Rows.divider(c2);
        LinearLayout rHide = (LinearLayout) Rows.addRow(c2, R.drawable.ic_tp_eye, getString(R.string.st_hide_balance),
                getString(R.string.st_hide_balance_sub), "", false, 2);
        attachSwitch(rHide, store.isHideBalance(), on -> store.setHideBalance(on));

        section(getString(R.string.st_dapp_head));
        // 浏览器
        LinearLayout c3 = card();
        Rows.addRow(c3, R.drawable.ic_tp_link, getString(R.string.st_default_dapp),
                getString(R.string.st_default_dapp_sub), defaultDappName(), true)
                .setOnClickListener(v -> pickDappWallet());
        Rows.divider(c3);
        // The count is read from CustomNetRepo each time build runs; with two saved networks the
        // row shows "2".
        Rows.addRow(c3, R.drawable.ic_tp_globe, getString(R.string.st_networks), "",
                String.valueOf(CustomNetRepo.load(this).size()), true)
                .setOnClickListener(v -> Ui.push(this, new Intent(this, CustomNetActivity.class)));

        // 帮助与诊断（闪退/页面打不开 → 一键上报）
        section("帮助与诊断");
        LinearLayout c5 = card();
        Rows.addRow(c5, R.drawable.ic_tp_help, "诊断与日志",
                "闪退 / 页面打不开时，从这里一键把堆栈发给我们", "", true)
                .setOnClickListener(v -> DiagnosticActivity.open(this));

        // 帮助
        TextView help = new TextView(this);
        help.setTextAppearance(this, R.style.Text_Caption_Muted);
        help.setText(R.string.st_help);
        // Horizontal padding uses the same sp4 dimension as the card margins, so the caption lines
        // up with the cards.
        int hp = Ui.dpInt(this, R.dimen.sp4);
        help.setPadding(hp, Ui.dpInt(this, R.dimen.sp3), hp, 0);
        help.setLineSpacing(0, 1.5f);
        body.addView(help);
    }

    /** 法币选择 */
    private void pickCurrency() {
        // codes and names are parallel arrays paired by index, so adding a currency means adding
        // to both in the same position.
        String[] codes = {"usd", "cny"};
        String[] names = {"USD · 美元", "CNY · 人民币"};
        String cur = store.getCurrency();
        View sheet = getLayoutInflater().inflate(R.layout.sheet_choice, null);
        ((TextView) sheet.findViewById(R.id.choice_title)).setText(R.string.st_currency);
        LinearLayout list = sheet.findViewById(R.id.choice_list);
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i];
            View row = getLayoutInflater().inflate(R.layout.item_row, list, false);
            ((TextView) row.findViewById(R.id.row_title)).setText(names[i]);
            ImageView chev = row.findViewById(R.id.row_chev);
            // INVISIBLE rather than GONE keeps the check's space, so titles stay aligned whether
            // or not a row is selected.
            chev.setVisibility(code.equals(cur) ? View.VISIBLE : View.INVISIBLE);
            chev.setImageResource(R.drawable.ic_tp_check);
            Ui.tint(chev, getResources().getColor(R.color.brand));
            row.setOnClickListener(v -> {
                // The code is saved before build runs so the rebuilt currency row shows the new
                // choice.
                store.setCurrency(code);
                if (Sheet.last != null) Sheet.last.dismiss();
                build();
            });
            list.addView(row);
        }
        // The cancel button dismisses Sheet.last, which present sets to this sheet when showView
        // on the next line runs.
        cancelOf(sheet);
        Sheet.showView(this, sheet, true);
    }

    /** 外观：亮色 / 暗色，切换后应用新皮肤并重建本页 */
    private void pickTheme() {
        // Read once when the sheet opens, so the check mark shows the theme at that moment.
        boolean dark = store.isDark();
        View sheet = getLayoutInflater().inflate(R.layout.sheet_choice, null);
        ((TextView) sheet.findViewById(R.id.choice_title)).setText(R.string.st_theme);
        LinearLayout list = sheet.findViewById(R.id.choice_list);
        String[] names = {getString(R.string.st_theme_light), getString(R.string.st_theme_dark)};
        for (int i = 0; i < 2; i++) {
            // Row 0 is light and row 1 is dark, matching the order of names.
            final boolean wantDark = (i == 1);
            View row = getLayoutInflater().inflate(R.layout.item_row, list, false);
            ((TextView) row.findViewById(R.id.row_title)).setText(names[i]);
            ImageView chev = row.findViewById(R.id.row_chev);
            chev.setVisibility(wantDark == dark ? View.VISIBLE : View.INVISIBLE);
            chev.setImageResource(R.drawable.ic_tp_check);
            Ui.tint(chev, getResources().getColor(R.color.brand));
            row.setOnClickListener(v -> {
                if (Sheet.last != null) Sheet.last.dismiss();
                // The sheet is closed first, so tapping the theme already in use just closes it
                // without recreating the page.
                if (wantDark == store.isDark()) return;
                store.setDark(wantDark);
                Ui.bumpSkin();
                adoptSkin();
                // recreate is used instead of build, so onCreate runs again and the page is
                // rebuilt from scratch after the skin change.
                recreate();                       // 本页立刻重建
            });
            list.addView(row);
        }
        cancelOf(sheet);
        Sheet.showView(this, sheet, true);
    }

    /** 涨跌风格：国际（绿涨红跌，TP 默认）/ 中国（红涨绿跌）——切换后重画本页 */
    private void pickScheme() {
        boolean cnStyle = store.isCnScheme();
        View sheet = getLayoutInflater().inflate(R.layout.sheet_choice, null);
        ((TextView) sheet.findViewById(R.id.choice_title)).setText(R.string.st_scheme);
        LinearLayout list = sheet.findViewById(R.id.choice_list);
        String[] names = {getString(R.string.scheme_intl), getString(R.string.scheme_cn)};
        // Index 0 stores "intl" and index 1 stores "cn"; the check at row 1 is shown when
        // isCnScheme is true.
        String[] codes = {"intl", "cn"};
        for (int i = 0; i < 2; i++) {
            final String code = codes[i];
            View row = getLayoutInflater().inflate(R.layout.item_row, list, false);
            ((TextView) row.findViewById(R.id.row_title)).setText(names[i]);
            TextView sub = row.findViewById(R.id.row_sub);
            sub.setText(i == 0 ? "国际习惯：绿涨红跌（TP 默认）" : "中国习惯：红涨绿跌");
            sub.setVisibility(View.VISIBLE);
            ImageView chev = row.findViewById(R.id.row_chev);
            chev.setVisibility(((i == 1) == cnStyle) ? View.VISIBLE : View.INVISIBLE);
            chev.setImageResource(R.drawable.ic_tp_check);
            Ui.tint(chev, getResources().getColor(R.color.brand));
            row.setOnClickListener(v -> {
                // Unlike the theme sheet, this always saves and rebuilds, even when the current
                // scheme is picked again.
                store.setScheme(code);
                if (Sheet.last != null) Sheet.last.dismiss();
                Ui.bumpSkin();
                adoptSkin();
                build();
            });
            list.addView(row);
        }
        cancelOf(sheet);
        Sheet.showView(this, sheet, true);
    }

    /** 默认 DApp 钱包名 */
    private String defaultDappName() {
        String id = store.getDappWalletId();
        // If a stored id matches a wallet, that wallet's name is shown. Otherwise the name of the
        // session's current profile is shown, or "—" if there is none. For example, an empty
        // stored id with profile "Main" shows "Main".
        for (WalletProfile w : WalletSession.get(this).wallets()) if (w.id.equals(id)) return w.name;
        WalletProfile profile = WalletSession.get(this).getProfile();
        return profile == null ? "—" : profile.name;
    }

    /** 选择默认 DApp 钱包（底部弹窗，与法币选择同款） */
    private void pickDappWallet() {
        List<WalletProfile> all = WalletSession.get(this).wallets();
        // With no wallets there is nothing to choose, so no sheet opens.
        if (all.isEmpty()) return;
        View sheet = getLayoutInflater().inflate(R.layout.sheet_choice, null);
        ((TextView) sheet.findViewById(R.id.choice_title)).setText(R.string.st_default_dapp);
        LinearLayout list = sheet.findViewById(R.id.choice_list);
        String cur = store.getDappWalletId();
        for (int i = 0; i < all.size(); i++) {
            final WalletProfile p = all.get(i);
            View row = getLayoutInflater().inflate(R.layout.item_row, list, false);
            ((TextView) row.findViewById(R.id.row_title)).setText(p.name);
            TextView sub = row.findViewById(R.id.row_sub);
            sub.setText(p.typeLabel() + " · " + Ui.shortAddr(p.evmAddress()));
            sub.setVisibility(View.VISIBLE);
            // When no wallet has been saved yet (empty id), the first wallet is marked, as if it
            // were the default.
            boolean sel = p.id.equals(cur) || (cur.isEmpty() && i == 0);
            ImageView chev = row.findViewById(R.id.row_chev);
            chev.setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
            chev.setImageResource(R.drawable.ic_tp_check);
            Ui.tint(chev, getResources().getColor(R.color.brand));
            row.setOnClickListener(v -> {
                // The chosen wallet's id is stored and build runs, so defaultDappName picks up the
                // new name.
                store.setDappWalletId(p.id);
                if (Sheet.last != null) Sheet.last.dismiss();
                build();
            });
            list.addView(row);
        }
        cancelOf(sheet);
        Sheet.showView(this, sheet, true);
    }

    private void cancelOf(View sheet) {
        sheet.findViewById(R.id.choice_cancel).setOnClickListener(v -> {
            if (Sheet.last != null) Sheet.last.dismiss();
        });
    }

    private String langLabel() {
        String t = store.getLang();
        // null, and any code not starting with "en", "zh-TW" or "zh_Hant", fall back to Simplified
        // Chinese; for example "en-US" gives English and "zh-CN" gives 简体中文.
        if (t == null) return "简体中文";
        if (t.startsWith("en")) return "English";
        if (t.startsWith("zh-TW") || t.startsWith("zh_Hant")) return "繁體中文";
        return "简体中文";
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.bg_card_flat);
        c.setClipToOutline(true);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, with sp4 side margins applied
        // below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = lp.rightMargin = Ui.dpInt(this, R.dimen.sp4);
        c.setLayoutParams(lp);
        // The card is attached to body here, so callers only fill it with rows.
        body.addView(c);
        return c;
    }

    private void section(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextAppearance(this, R.style.Text_Section);
        int p = Ui.dpInt(this, R.dimen.sp4);
        // Top padding sp3 and bottom padding sp2 separate the heading from the card above and the
        // card below.
        t.setPadding(p, Ui.dpInt(this, R.dimen.sp3), p, Ui.dpInt(this, R.dimen.sp2));
        body.addView(t);
    }

    /** 把 SwitchView 放进行尾 */
    private void attachSwitch(LinearLayout row, boolean on, SwitchView.OnCheckedChange l) {
        SwitchView sw = new SwitchView(this);
        // The initial state is set before the listener is attached.
        sw.setChecked(on);
        sw.setOnCheckedChange(l);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.leftMargin = Ui.dpInt(this, R.dimen.sp2);
        // Added as the row's last child, after the title and value, with an sp2 gap on the left.
        row.addView(sw, p);
    }
}
