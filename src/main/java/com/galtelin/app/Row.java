package com.galtelin.app;

/**
 * RowsActivity 的一行：标题 + 副标题，右侧可带值文字（可着色），可点击。
 *
 * 各 setter 返回自身以便链式调用；click 直接改本行。
 */
public class Row {

    public final String title;
    public final String sub;
    public String value;
    /** 值文字颜色；0 表示用默认色。 */
    public int color;
    /** 为 null 时本行只展示、不可点。 */
    public Runnable onClick;

    public Row(String title, String sub) {
        this.title = title;
        this.sub = sub;
    }

    public Row value(String value) { this.value = value; return this; }

    public Row color(int colorInt) { this.color = colorInt; return this; }

    public Row click(Runnable onClick) { this.onClick = onClick; return this; }
}
