package com.galtelin.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

/** 统一页面抽象。
 *  子类实现 onCreateView() 返回一个常驻的根 View；Page 基类缓存这个 View，
 *  之后重复取用同一实例，保证状态不丢。 */
public abstract class Page {
    protected final Activity act;
    protected final LayoutInflater inf;
    private View root;

    protected Page(Activity act) {
        this.act = act;
        this.inf = LayoutInflater.from(act);
    }

    /** 取页面根视图。第一次调用时创建，之后总是同一个实例。 */
    public final View view() {
        // If onCreateView() returns null, it runs again on the next view() call.
        if (root == null) root = onCreateView();
        return root;
    }

    /** 子类实现：构造并返回根视图。只在第一次调用 view() 时被调用。 */
    protected abstract View onCreateView();

    /** 页面被切到前台时调用；default no-op。 */
    public void onShow() { }

    /** 页面即将被切走时调用；default no-op。 */
    public void onHide() { }

    /** 子类可覆盖；默认返回 false。 */
    public boolean onBrand() { return false; }
}
