/*
 * Builds the discover tab: a four-column category grid, then favorites, hot and all-DApp sections
 * as two-column card grids, plus a search sheet that opens a typed address or a matching DApp. The
 * selected category is kept in catId. Changing it rebuilds the category grid to restyle the
 * selected cell, then refills the lists through rebuild. Favorites are read from and toggled in
 * WalletStore, and each star tap and each onShow re-runs rebuild so the sections match the store.
 * Every DApp or URL is opened by pushing DappBrowserActivity with url and chainId extras, plus
 * name for known items.
 */
package com.galtelin.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 应用 Tab —— 内置 DApp 浏览入口：地址搜索栏 / 分类网格 / 收藏 / 热门 / 全部 DApp
 *  + 顶部「已连接站点」快捷入口。点入 DApp 走 [[DappBrowserActivity]]。 */
public class DiscoverPage extends Page {

    private LinearLayout cats;
    private LinearLayout favBox, favGrid;
    private LinearLayout hotBox, hotGrid;
    private LinearLayout allGrid;
    private TextView allTitle, allCount, favTitle;

    /**
     * Selected category id. "all" is the entry that buildCats adds itself, and it is the only
     * value for which the hot section and the full visible list are shown.
     */
    private String catId = "all";
    private final WalletStore store;

    public DiscoverPage(Activity act) {
        super(act);
        this.store = new WalletStore(act);
    }

    @Override
    protected View onCreateView() {
        View v = inf.inflate(R.layout.page_discover, null);
        cats = v.findViewById(R.id.discover_cats);
        favBox = v.findViewById(R.id.discover_fav_box);
        favGrid = v.findViewById(R.id.discover_fav_grid);
        hotBox = v.findViewById(R.id.discover_hot_box);
        hotGrid = v.findViewById(R.id.discover_hot_grid);
        allGrid = v.findViewById(R.id.discover_all_grid);
        allTitle = v.findViewById(R.id.discover_all_title);
        allCount = v.findViewById(R.id.discover_all_count);

        // This local view is the section header container; the favTitle field instead holds the
        // title TextView found inside it.
        View favHead = v.findViewById(R.id.discover_fav_head);
        if (favHead != null) {
            this.favTitle = favHead.findViewById(R.id.section_title);
            if (this.favTitle != null) this.favTitle.setText(R.string.discover_fav_title);
        }

        v.findViewById(R.id.discover_search).setOnClickListener(x -> openPrompt());
        v.findViewById(R.id.discover_urlbar).setOnClickListener(x -> openPrompt());
        // 已连接站点快捷入口
        v.findViewById(R.id.discover_connected).setOnClickListener(x ->
                Ui.push(act, new Intent(act, ConnectedSitesActivity.class)));

        // The first pass runs without animation; onShow repeats rebuild(false) each time the page
        // is shown, which re-reads favorites from the store.
        buildCats();
        rebuild(false);
        return v;
    }

    @Override public void onShow() { rebuild(false); }

    // ============================== 分类 ==============================

    private void buildCats() {
        // Returns early if the page view has not been created yet.
        if (cats == null) return;
        cats.removeAllViews();
        List<Dapp.Cat> list = new ArrayList<>();
        // The "all" entry is prepended so it always takes the first cell, and its id matches the
        // default catId.
        list.add(new Dapp.Cat("all", act.getString(R.string.discover_cat_all), R.drawable.ic_tp_grid));
        list.addAll(Dapp.CATS);

        // 4 列等分网格，末行不足处用占位 View 补齐
        for (int i = 0; i < list.size(); i += 4) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Mutates the params just attached to the row, so every row after the first gets a top
            // gap.
            if (i > 0) ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin =
                    Ui.dpInt(act, R.dimen.sp3);
            for (int j = 0; j < 4; j++) {
                if (i + j < list.size()) {
                    row.addView(buildCat(list.get(i + j), j > 0));
                } else {
                    View spacer = new View(act);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            0, 1, 1f);
                    lp.leftMargin = j > 0 ? Ui.dpInt(act, R.dimen.sp3) : 0;
                    spacer.setLayoutParams(lp);
                    row.addView(spacer);
                }
            }
            cats.addView(row);
        }
    }

    /** layout_width=0 + weight=1f：等分 4 列；非首列加 leftMargin 留出间距。 */
    private View buildCat(Dapp.Cat c, boolean notFirst) {
        // Inflated against cats only to resolve layout attributes; it is not attached, and its
        // params are replaced just below.
        View v = inf.inflate(R.layout.item_dapp_cat, cats, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (notFirst) lp.leftMargin = Ui.dpInt(act, R.dimen.sp3);
        v.setLayoutParams(lp);
        boolean on = c.id.equals(catId);
        ImageView icon = v.findViewById(R.id.cat_icon);
        TextView name = v.findViewById(R.id.cat_name);
        icon.setImageResource(c.icon);
        icon.setBackgroundResource(on ? R.drawable.bg_cat_cell_on : R.drawable.bg_cat_cell);
        Ui.tint(icon, act.getResources().getColor(
                on ? R.color.text_on_brand : R.color.brand));
        name.setText(c.name);
        name.setTextColor(act.getResources().getColor(on ? R.color.text : R.color.text_2));
        v.setOnClickListener(x -> {
            // Tapping the selected category does nothing. Otherwise the whole grid is rebuilt,
            // because each cell's selected styling is fixed when the cell is built.
            if (c.id.equals(catId)) return;
            catId = c.id;
            buildCats();
            rebuild(true);
        });
        Ui.press(v.findViewById(R.id.cat_icon), 0.94f);
        return v;
    }

    // ============================== 列表 ==============================

    private void rebuild(boolean anim) {
        // Favorites are filtered from the visible list, so they follow its order, and favorite ids
        // absent from it are not shown.
        List<Dapp.Item> all = Dapp.visible();

        // 收藏
        List<Dapp.Item> favs = new ArrayList<>();
        List<String> favIds = store.dappFavorites();
        for (Dapp.Item d : all) if (favIds.contains(d.id)) favs.add(d);
        // When there are no favorites the section is hidden and fillGrid is skipped, so the empty
        // placeholder never appears there.
        Ui.show(favBox, !favs.isEmpty());
        if (!favs.isEmpty()) fillGrid(favGrid, favs, anim);

        // 热门：仅「全部」分类下展示，上限 8（4 行×2 列）。
        boolean showHot = "all".equals(catId);
        Ui.show(hotBox, showHot);
        if (showHot) {
            List<Dapp.Item> hotList = Dapp.hot();
            // Truncates to a new list holding the first eight entries instead of a view over the
            // list from Dapp.hot().
            if (hotList.size() > 8) hotList = new ArrayList<>(hotList.subList(0, 8));
            fillGrid(hotGrid, hotList, anim);
        }

        // 当前分类 / 全部
        List<Dapp.Item> shown = showHot ? all : Dapp.byCat(catId);
        allTitle.setText(showHot ? act.getString(R.string.discover_all_title) : Dapp.catName(catId));
        allCount.setText(act.getString(R.string.discover_count, shown.size()));
        fillGrid(allGrid, shown, anim);
    }

    /** 两列网格：每行两个卡片，由 width=0 + weight=1f 等分。 */
    private void fillGrid(LinearLayout grid, List<Dapp.Item> list, boolean anim) {
        if (grid == null) return;
        grid.removeAllViews();
        // An empty list, for example a category with no items, gets a single placeholder view
        // instead of rows.
        if (list.isEmpty()) {
            View ev = inf.inflate(R.layout.comp_empty, grid, false);
            ((ImageView) ev.findViewById(R.id.empty_icon)).setImageResource(R.drawable.ic_tp_grid);
            ((TextView) ev.findViewById(R.id.empty_text)).setText(R.string.discover_empty_cat);
            grid.addView(ev);
            return;
        }
        // Example: five items give rows at i=0, 2 and 4, and the last row holds one card plus one
        // spacer.
        for (int i = 0; i < list.size(); i += 2) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) rlp.topMargin = Ui.dpInt(act, R.dimen.sp3);
            row.setLayoutParams(rlp);
            for (int j = 0; j < 2; j++) {
                if (i + j < list.size()) {
                    View cell = buildCard(list.get(i + j));
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    if (j == 1) clp.leftMargin = Ui.dpInt(act, R.dimen.sp3);
                    cell.setLayoutParams(clp);
                    row.addView(cell);
                } else {
                    View spacer = new View(act);
                    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, 1, 1f);
                    // A spacer only ever fills column 1, because column 0 always has an item while
                    // i < size, so its margin always matches a second-column card.
                    slp.leftMargin = Ui.dpInt(act, R.dimen.sp3);
                    spacer.setLayoutParams(slp);
                    row.addView(spacer);
                }
            }
            grid.addView(row);
        }
        // Animation runs only when anim is true, which happens after a category change or a star
        // toggle.
        if (anim) Ui.cascade(grid, 0);
    }

    private View buildCard(Dapp.Item d) {
        View item = inf.inflate(R.layout.item_dapp, null, false);
        TextView badge   = item.findViewById(R.id.dapp_badge);
        TextView name    = item.findViewById(R.id.dapp_name);
        TextView hot     = item.findViewById(R.id.dapp_hot);
        TextView desc    = item.findViewById(R.id.dapp_desc);
        TextView chain   = item.findViewById(R.id.dapp_chain);
        ImageView star   = item.findViewById(R.id.dapp_star);

        Chain ch = d.chain();
        // 圆角方块 + 链色底（文字由 Dapp.Item.badge() 提供）
        badge.setText(d.badge());
        badge.setBackgroundResource(R.drawable.bg_square_solid);
        // mutate() keeps the tint from reaching other views that share the same drawable state.
        if (badge.getBackground() != null)
            badge.getBackground().mutate().setTint(ch.tint(act));
        name.setText(d.name);
        // 内置热门标记或远程配置标记为热门时显示热门徽标
        boolean remoteHot = RemoteConfig.dappHot(d.name);
        Ui.show(hot, d.hot || remoteHot);
        desc.setText(d.desc);
        chain.setText(ch.name);  // DApp 所属链
        bindStar(star, store.isDappFavorite(d.id));

        item.setOnClickListener(v -> open(d));
        star.setOnClickListener(v -> {
            // toggleDappFavorite returns the new state. The star is updated at once, then rebuild
            // redraws every grid, replacing this card and changing the favorites section.
            boolean nowFav = store.toggleDappFavorite(d.id);
            bindStar(star, nowFav);
            Tip.show(act, act.getString(nowFav ? R.string.discover_fav_added : R.string.discover_fav_removed));
            rebuild(true);
        });
        Ui.press(item, 0.98f);
        return item;
    }

    private void bindStar(ImageView star, boolean fav) {
        star.setImageResource(fav ? R.drawable.ic_tp_star_fill : R.drawable.ic_tp_star);
        Ui.tint(star, act.getResources().getColor(fav ? R.color.tp_amber : R.color.text_3));
    }

    private void open(Dapp.Item d) {
        Intent i = new Intent(act, DappBrowserActivity.class);
        // Sends the item's own chainId; openUrl sends the same url and chainId keys but no name.
        i.putExtra("url", d.url);
        i.putExtra("chainId", d.chainId);
        i.putExtra("name", d.name);
        Ui.push(act, i);
    }

    // ============================== 地址搜索 ==============================

    private void openPrompt() {
        View v = inf.inflate(R.layout.sheet_dapp_open, null);
        EditText input = v.findViewById(R.id.input_field);
        LinearLayout pickList = v.findViewById(R.id.pick_list);
        input.setHint(R.string.discover_url_hint);

        // The picker shows at most the first five hot items, each of which opens directly.
        List<Dapp.Item> hotList = Dapp.hot();
        if (hotList.size() > 5) hotList = new ArrayList<>(hotList.subList(0, 5));
        for (Dapp.Item d : hotList) {
            View row = inf.inflate(R.layout.item_dapp_pick, pickList, false);
            TextView badge = row.findViewById(R.id.pick_badge);
            badge.setText(d.badge());
            badge.setBackgroundResource(R.drawable.bg_square_solid);
            if (badge.getBackground() != null)
                badge.getBackground().mutate().setTint(d.chain().tint(act));
            ((TextView) row.findViewById(R.id.pick_name)).setText(d.name);
            ((TextView) row.findViewById(R.id.pick_chain)).setText(d.chain().name);
            row.setOnClickListener(x -> {
                // Closes the sheet referenced by Sheet.last before navigating.
                if (Sheet.last != null) Sheet.last.dismiss();
                open(d);
            });
            Ui.press(row, 0.98f);
            pickList.addView(row);
        }
        v.findViewById(R.id.pick_go).setOnClickListener(x -> {
            // Null text counts as empty, and trimming means whitespace-only input reaches goInput
            // as "" and does nothing.
            String q = input.getText() == null ? "" : input.getText().toString().trim();
            if (Sheet.last != null) Sheet.last.dismiss();
            goInput(q);
        });

        // The sheet is shown only after all rows and listeners are attached. Focus is then
        // requested and the soft input mode set to visible so the keyboard opens with it.
        Dialog sheet = Sheet.showView(act, v, true);
        input.requestFocus();
        if (sheet.getWindow() != null)
            sheet.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /** 处理搜索输入：是 URL → 直接打开；命中 DApp 名 → 打开该 DApp；其它 → 去空白后按 https://{输入}.io 打开。 */
    private void goInput(String q) {
        if (q.isEmpty()) return;
        // Locale.US keeps lowercasing independent of the device language, so scheme and name
        // checks behave the same everywhere.
        String low = q.toLowerCase(Locale.US);
        if (low.startsWith("http://") || low.startsWith("https://")) {
            openUrl(q);
            return;
        }
        for (Dapp.Item d : Dapp.visible()) {
            if (d.name.toLowerCase(Locale.US).contains(low)) {
                open(d);
                return;
            }
        }
        openUrl("https://" + q.replaceAll("\\s+", "") + ".io");
    }

    /** 在内置浏览器打开任意 URL，以当前 session 链作为 chainId。 */
    private void openUrl(String url) {
        Intent i = new Intent(act, DappBrowserActivity.class);
        i.putExtra("url", url);
        // A free-form URL has no item of its own, so the chain of the current WalletSession
        // supplies chainId.
        i.putExtra("chainId", WalletSession.get(act).getChain().id);
        Ui.push(act, i);
    }
}
