/*
 * Lists the two supported languages, marks the active one and, on tap, saves the choice through
 * I18n and recreates the activity.
 */
package com.galtelin.app;

import android.widget.Toast;

import java.util.List;

/**
 * 语言切换（中文 / English）。
 *
 * 选择后立即 I18n.setLang 保存，并 recreate() 重建界面使其生效。
 */
public class LanguageActivity extends RowsActivity {

    @Override protected void onBuild(List<Row> list) {
        setTitle(I18n.t(this, "lang.title"));
        setSubtitle("切换后界面会重建，立即生效");

        String cur = I18n.lang();
        list.add(new Row("简体中文", "zh-Hans")
                .value(I18n.ZH.equals(cur) ? "✓ 当前" : "")
                .click(() -> pick(I18n.ZH)));
        list.add(new Row("English", "en-US")
                .value(I18n.EN.equals(cur) ? "✓ 当前" : "")
                .click(() -> pick(I18n.EN)));

        // I18n.size() counts table keys, so the number shown here grows as entries are added in
        // build().
        setNotice("覆盖范围：" + I18n.size() + " 条核心词条（底部导航 / 我的 / 安全中心 / 发现 "
                + "/ 转账 / 冷签 / 同步 / 多签 / 密码）。未翻译的边缘提示仍显示中文 —— "
                + "不会出现 i18n.xxx 这样的漏网键名。");
    }

    private void pick(String lang) {
        I18n.setLang(this, lang);
        Toast.makeText(this,
                I18n.isEnglish() ? "Language switched to English" : "已切换为简体中文",
                Toast.LENGTH_SHORT).show();
        // recreate() destroys and rebuilds this activity through the normal lifecycle, so the new
        // instance starts with the saved language.
        recreate();
    }
}
