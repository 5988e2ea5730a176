/*
 * Hosts the wallet's main screen: four pages stacked in one frame, with a bottom bar of four tabs
 * that switches between them. Creation sends users without a wallet to the welcome screen and
 * closes itself; otherwise it sets up the layout, loads remote config, starts a background config
 * refresh and an update check. Each resume builds the pages the first time and rebuilds them
 * afterwards, keeping the selected tab. Selection relies on host child i, tab view i and page i
 * all having the same index, which building keeps by adding them together in one loop.
 */
package com.galtelin.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面 Shell：FrameLayout(Page) 切换 + 底部 4 Tab。
 */
public class MainActivity extends BaseActivity {

    private static final int[] TAB_ICONS = {
            R.drawable.ic_tp_assets, R.drawable.ic_tp_market,
            R.drawable.ic_tp_discover, R.drawable.ic_tp_me};
    private static final String[] TAB_LABELS = {"资产", "行情", "发现", "我的"};

    private FrameLayout host;
    private LinearLayout tabbar;
    private final List<Page> pages = new ArrayList<>();
    private final List<View> tabViews = new ArrayList<>();
    private int current = 0;
    private boolean built;
    private long lastBackAt;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            // Without a wallet none of the shell is set up; finish() removes this screen so back
            // does not return to it.
            if (!WalletSession.get(this).hasWallet()) {
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
                return;
            }
            Ui.statusBar(this, true);
            setContentView(R.layout.activity_shell);
            host = findViewById(R.id.page_host);
            tabbar = findViewById(R.id.tabbar);
            // 加载远程配置，刷新完成后若停留在资产页则刷新资产页
            RemoteConfig.load(this);
            // The callback checks current when it runs, not when it was posted, so the asset page
            // refreshes only if it is still the visible tab.
            RemoteConfig.refreshAsync(this, new Runnable() { @Override public void run() {
                AssetPage ap = assetPage();
                if (ap != null && current == 0) ap.onShow();
            }});
            // 检查 OTA 更新
            OtaChecker.check(this);
        } catch (Throwable t) {
            App.showError(this, "主界面初始化失败", t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (built) rebuild();
            else build();
        } catch (Throwable t) {
            App.showError(this, "页面构建失败", t);
        }
    }

    @Override
    protected boolean brandChrome() {
        // The bounds check covers calls made before the first build, while pages is still empty;
        // in that case it returns false.
        return current >= 0 && current < pages.size() && pages.get(current).onBrand();
    }

    private void build() {
        // The flag is set before any page is created, so every later resume goes through rebuild
        // even if this build throws partway.
        built = true;
        pages.clear();
        tabViews.clear();
        // Old children are cleared so the new page views and tabs start again at index 0, matching
        // the indices in pages.
        host.removeAllViews();
        tabbar.removeAllViews();

        pages.add(new AssetPage(this));
        pages.add(new MarketPage(this));
        pages.add(new DiscoverPage(this));
        pages.add(new MePage(this));

        for (int i = 0; i < pages.size(); i++) {
            View pv;
            try { pv = pages.get(i).view(); }
            catch (Throwable t) {
                App.logError(this, "页面加载失败：" + TAB_LABELS[i], t);
                // A page whose view throws is replaced by an error view at the same index, so
                // indices in the host stay aligned with pages.
                pv = App.errorView(this, TAB_LABELS[i] + "页加载失败（已记录，可复制反馈）", t);
            }
            pv.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            // The two -1 values are MATCH_PARENT, so each page fills the host.
            host.addView(pv, new FrameLayout.LayoutParams(-1, -1));
            tabbar.addView(buildTab(i));
        }
        // Building always ends on tab 0, which calls the asset page's onShow; rebuild then moves
        // the selection back to the kept tab.
        select(0, false);
    }

    private View buildTab(final int idx) {
        View tab = getLayoutInflater().inflate(R.layout.item_tab, tabbar, false);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
        // Zero width with weight 1 splits the bar's width equally among the four tabs.
        if (lp != null) { lp.width = 0; lp.weight = 1f; tab.setLayoutParams(lp); }
        ((ImageView) tab.findViewById(R.id.tab_icon)).setImageResource(TAB_ICONS[idx]);
        ((TextView) tab.findViewById(R.id.tab_label)).setText(TAB_LABELS[idx]);
        tab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { select(idx, true); } });
        Ui.press(tab, 0.96f);
        tabViews.add(tab);
        return tab;
    }

    /** 重建全部页面，并保持当前选中的 Tab */
    private void rebuild() {
        // build() resets current to 0 through select, so the old value is saved first. For
        // example, with tab 2 open, build shows tab 0 and this then reselects 2, so onShow runs on
        // both pages.
        int keep = current;
        built = false;
        build();
        select(keep, false);
    }

    /** 取出资产页 */
    private AssetPage assetPage() {
        // Returns null before the first build or after a build that produced no asset page.
        for (Page p : pages) if (p instanceof AssetPage) return (AssetPage) p;
        return null;
    }

    private void select(final int idx, boolean animate) {
        try {
            select0(idx, animate);
        } catch (Throwable t) {
            String label;
            // An index outside the labels is logged as its number, so logging cannot throw again
            // inside the handler.
            if (idx >= 0 && idx < TAB_LABELS.length) label = TAB_LABELS[idx]; else label = String.valueOf(idx);
            App.logError(this, "切换 Tab 失败：" + label, t);
            App.showError(this, "页面切换失败（已记录，可复制反馈）", t);
        }
    }

    private void select0(final int idx, boolean animate) {
        // An out-of-range index is ignored and leaves current unchanged.
        if (idx < 0 || idx >= pages.size()) return;
        current = idx;
        for (int i = 0; i < pages.size(); i++) {
            // The host holds each page's view, or the error view build() put in place of a page
            // whose view failed, at the page's index. Asking a failed page again would throw.
            View pv = host.getChildAt(i);
            if (i == idx) {
                pv.setVisibility(View.VISIBLE);
                if (animate) {
                    pv.setAlpha(0f);
                    // The selected page fades in from alpha 0 while sliding up by 8 dp, over 280
                    // ms.
                    pv.setTranslationY(Ui.dp(this, 8));
                    pv.animate().alpha(1f).translationY(0).setDuration(280)
                            .setInterpolator(Ui.EASE).start();
                } else { pv.setAlpha(1f); pv.setTranslationY(0); }
            } else {
                pv.setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < tabViews.size(); i++) {
            View t = tabViews.get(i);
            boolean on = (i == idx);
            ImageView ic = t.findViewById(R.id.tab_icon);
            TextView lb = t.findViewById(R.id.tab_label);
            // The selected tab uses the brand colour with a bold label; the other tabs use text_3
            // with a normal label.
            int col = getResources().getColor(on ? R.color.brand : R.color.text_3);
            Ui.tint(ic, col);
            lb.setTextColor(col);
            lb.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            if (on && animate) {
                ic.setScaleX(0.8f); ic.setScaleY(0.8f);
                ic.animate().scaleX(1f).scaleY(1f).setDuration(260)
                        .setInterpolator(Ui.EXPO).start();
            }
        }
        // The status bar style follows the newly shown page's onBrand().
        Ui.statusBar(this, pages.get(idx).onBrand());
        // An onShow failure is logged and shown but does not undo the selection, which has already
        // been applied.
        try { pages.get(idx).onShow(); }
        catch (Throwable t) { App.logError(this, "页面刷新失败：" + TAB_LABELS[idx], t); App.showError(this, TAB_LABELS[idx] + "页刷新失败（已记录）", t); }
    }

    @Override
    public void onBackPressed() {
        // Back on any tab other than the first returns to the asset tab instead of leaving.
        if (current != 0) { select(0, true); return; }
        // 两秒内再按一次才退出
        long now = System.currentTimeMillis();
        // lastBackAt starts at 0, so the first press only shows the tip. A second press 1500 ms
        // later exits. A press after 2500 ms shows the tip again and restarts the window.
        if (now - lastBackAt < 2000) { super.onBackPressed(); }
        else { lastBackAt = now; Tip.show(this, "再按一次退出"); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the install-permission request code is forwarded to OtaChecker.
        if (requestCode == OtaChecker.REQ_INSTALL_PERM) OtaChecker.onInstallPermissionResult(this);
    }
}
