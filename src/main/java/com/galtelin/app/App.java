/*
 * Sets up the process at startup: it installs TLS settings, loads several local caches into memory
 * and starts a background risk-database refresh, with the loads wrapped so a failure cannot stop
 * startup. It then puts its own default uncaught-exception handler in front of whatever handler
 * was installed before. That handler writes a device, version and stack report to a crash file,
 * passes it to CrashReport, and then hands the exception on to the earlier handler. Static helpers
 * turn a throwable into readable text, which feeds the error dialog, the inline error view, the
 * clipboard copy and a size-capped persistent error log. The crash file can be read without
 * removing it, or read once and deleted.
 */
package com.galtelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** 全局入口：安装 TLS 配置、加载本地缓存，并装上崩溃捕获。 */
public class App extends Application {

    /**
     * Name of the crash report in getFilesDir(). The uncaught handler overwrites it, and
     * peekLastCrash and readLastCrash read it.
     */
    static final String CRASH_FILE = "last_crash.txt";

    /** 持久错误日志：异常与偶发失败都追加到这里。 */
    static final String ERROR_FILE = "errors.log";
    /**
     * Counted in bytes, not characters. Because the cut is made by byte count, the kept log can
     * begin partway through an entry.
     */
    private static final int ERROR_LOG_MAX = 96 * 1024;   // 96KB 上限，超了从头丢弃

    @Override
    public void onCreate() {
        super.onCreate();
        Tls.install(this);
        // 本地缓存读进内存；加载抛出任何 Throwable 都不能让 Application.onCreate 崩
        try {
            I18n.load(this);
            NftRepo.load(this);
            RiskDb.load(this);
            MultisigRepo.load(this);
            // Shares the try with the loads, so if any earlier load throws, the later loads and
            // this refresh are all skipped.
            RiskDb.refreshAsync(this);   // 后台刷新风险库
        } catch (Throwable ignore) {}

        // 崩溃兜底：写入崩溃报告并上报，再交给原有处理器
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // prev is captured before the replacement, so the chain to the earlier handler stays
        // intact. The report is built once in a StringWriter so the file and CrashReport get the
        // same text.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                java.io.PrintWriter pw = new java.io.PrintWriter(sw);
                pw.println("线程: " + t.getName());
                pw.println("机型: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                pw.println("系统: Android " + android.os.Build.VERSION.RELEASE
                        + " (API " + android.os.Build.VERSION.SDK_INT + ")");
                pw.println("版本: " + versionName());
                pw.println("----- 堆栈 -----");
                e.printStackTrace(pw);
                pw.flush();
                // Not opened in append mode, so each crash replaces the previous report and only
                // the latest one is kept.
                FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), CRASH_FILE));
                fos.write(sw.toString().getBytes("UTF-8"));
                fos.close();
                CrashReport.sendAsync("uncaught:" + t.getName(), sw.toString());
            } catch (Throwable ignore) { /* 极端环境：不再向外抛，避免二次崩溃 */ }
            // Runs outside the try, so the earlier handler still receives the exception even if
            // writing or sending the report failed. When no earlier handler existed, nothing more
            // happens here.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /**
     * Any lookup failure yields "?" so that building the crash report never throws here.
     */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception x) { return "?"; }
    }

    /** 把异常格式化成可读文本（机型/系统头 + 堆栈 + 最多 3 层 cause）。 */
    static String errorText(Throwable e) {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        pw.println("机型: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        pw.println("系统: Android " + android.os.Build.VERSION.RELEASE
                + " (API " + android.os.Build.VERSION.SDK_INT + ")");
        pw.println("----- 堆栈 -----");
        if (e != null) {
            e.printStackTrace(pw);
            Throwable cause = e.getCause();
            // i counts the extra cause blocks. For a chain e→c1→c2→c3→c4 this prints c1, c2 and
            // c3, then stops before c4. A null e prints only the header and a placeholder line.
            for (int i = 0; cause != null && i < 3; i++) {
                pw.println("----- cause -----");
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
        } else pw.println("(无异常信息)");
        pw.flush();
        return sw.toString();
    }

    /** 弹出可滚动、可选中复制的错误详情对话框。 */
    static void showError(final Activity a, String title, Throwable e) {
        // Returns silently for a null or finishing activity, so no dialog is attached to a window
        // that is closing.
        if (a == null || a.isFinishing()) return;
        // Formatted once, so the Copy button copies exactly the text being displayed.
        final String body = errorText(e);
        TextView tv = new TextView(a);
        tv.setText(body);
        // The dimension resource is already in pixels, and COMPLEX_UNIT_PX stops it from being
        // scaled a second time.
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, a.getResources().getDimensionPixelSize(R.dimen.fs12));
        tv.setTextIsSelectable(true);
        int p = a.getResources().getDimensionPixelSize(R.dimen.sp4);
        tv.setPadding(p, p, p, p);
        // The text view is wrapped in a ScrollView so that long stack traces can be scrolled
        // inside the dialog.
        ScrollView sv = new ScrollView(a);
        sv.addView(tv, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(a).setTitle(title).setView(sv)
                .setPositiveButton("复制", (d, w) -> copy(a, body))
                .setNegativeButton("关闭", null).show();
    }

    /**
     * Any failure, such as a missing clipboard service, is swallowed, and in that case no toast
     * appears.
     */
    static void copy(Activity a, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("bt-wallet", text));
            Toast.makeText(a, "已复制", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) {}
    }

    // ---- 持久错误日志 ----

    /** 追加一条日志：时间戳 + 标题 + 正文；超过上限时丢弃最早的内容。 */
    static void logError(Context ctx, String title, String body) {
        // A null context is ignored, so callers can log from places that may have no context.
        if (ctx == null) return;
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), ERROR_FILE);
            // The timestamp has no year. Locale.US keeps the digits ASCII whatever the device
            // locale is.
            String ts = new java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date());
            byte[] add = ("[" + ts + "] " + title + "\n" + body + "\n"
                    + "--------------------------------------------\n").getBytes("UTF-8");
            byte[] old = new byte[0];
            if (f.exists() && f.length() > 0) {
                // Reads at most ERROR_LOG_MAX bytes from the start of the file. Since every write
                // leaves the file at or below the cap, this normally reads the whole file.
                int n = (int) Math.min(f.length(), ERROR_LOG_MAX);
                old = new byte[n];
                java.io.FileInputStream in = new java.io.FileInputStream(f);
                // read may return fewer bytes than asked for, so the loop keeps going until n
                // bytes arrive or end of file.
                for (int off = 0; off < n; ) {
                    int r = in.read(old, off, n - off);
                    if (r <= 0) break;
                    off += r;
                }
                in.close();
            }
            int total = old.length + add.length;
            byte[] buf = new byte[total];
            System.arraycopy(old, 0, buf, 0, old.length);
            System.arraycopy(add, 0, buf, old.length, add.length);
            // start is the number of oldest bytes dropped. For example, 98000 old bytes plus a
            // 600-byte entry gives total 98600, so start is 296 and the last 98304 bytes are
            // written.
            int start = Math.max(0, total - ERROR_LOG_MAX);
            // The whole file is rewritten rather than appended to, because the trimming removes
            // bytes from the front.
            java.io.FileOutputStream out = new java.io.FileOutputStream(f);
            out.write(buf, start, total - start);
            out.close();
        } catch (Throwable ignore) { /* 写日志自身失败不再抛 */ }
    }

    /** 带异常：title 作为一行摘要 + 格式化堆栈。 */
    static void logError(Context ctx, String title, Throwable e) {
        logError(ctx, title, errorText(e));
    }

    /**
     * Returns "" when the log is missing, empty or unreadable.
     */
    static String readErrors(Context ctx) { return readText(new java.io.File(ctx.getFilesDir(), ERROR_FILE)); }

    /**
     * The result of delete is ignored, so a file that fails to delete just stays in place.
     */
    static void clearErrors(Context ctx) {
        try { new java.io.File(ctx.getFilesDir(), ERROR_FILE).delete(); } catch (Throwable ignore) {}
    }

    private static String readText(java.io.File f) {
        try {
            if (!f.exists() || f.length() <= 0) return "";
            // Reads the full file with no cap. The string is built from off, so a short read
            // returns only the bytes that actually arrived.
            int n = (int) f.length();
            byte[] buf = new byte[n];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            int off = 0;
            while (off < n) {
                int r = in.read(buf, off, n - off);
                if (r <= 0) break;
                off += r;
            }
            in.close();
            return new String(buf, 0, off, "UTF-8");
        } catch (Throwable e) { return ""; }
    }

    /** 错误详情视图：标题 + 可选中的错误全文 + 复制堆栈按钮。 */
    static View errorView(final Activity a, String title, final Throwable e) {
        // Unlike showError, this does no null or finishing check. It returns a view for the caller
        // to place instead of opening a dialog.
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = a.getResources().getDimensionPixelSize(R.dimen.sp4);
        root.setPadding(p, p, p, p);
        TextView t = new TextView(a);
        t.setText(title);
        t.setTextAppearance(a, R.style.Text_Body_Strong);
        root.addView(t);
        TextView tv = new TextView(a);
        tv.setText(errorText(e));
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, a.getResources().getDimensionPixelSize(R.dimen.fs12));
        tv.setTextIsSelectable(true);
        tv.setPadding(0, p, 0, p);
        root.addView(tv);
        Button b = new Button(a);
        b.setText("复制堆栈");
        // The text is recomputed when the button is clicked. The copied text has the same device
        // header and stack as the displayed text.
        b.setOnClickListener(v -> copy(a, errorText(e)));
        root.addView(b);
        return root;
    }

    /** 只读查看最近一次崩溃的可读报告（不删文件）。 */
    static String peekLastCrash(Context ctx) {
        // Gives "" when there is no crash file, whereas readLastCrash gives null in that case.
        return readText(new java.io.File(ctx.getFilesDir(), CRASH_FILE));
    }

    /** 读取最近一次崩溃报告并清除，供启动时展示；无则返回 null。 */
    static String readLastCrash(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), CRASH_FILE);
            // Returns null when there is no report. The file is deleted only after a successful
            // read, so each report is returned once. If an exception is thrown first, the file is
            // kept and null is returned.
            if (!f.exists()) return null;
            byte[] buf = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n <= 0) break;
                off += n;
            }
            in.close();
            f.delete();
            return new String(buf, 0, off, "UTF-8");
        } catch (Throwable e) {
            return null;
        }
    }
}
