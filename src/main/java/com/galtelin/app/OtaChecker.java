/*
 * Checks a remote JSON config for a newer version code, asks the user, then downloads the APK with
 * DownloadManager and opens the system installer only if the file is signed like the running app.
 * check does the network read on a background thread and posts showDialog to the UI thread; the
 * update button leads to start, which on API 26+ may first send the user to the unknown-sources
 * setting, parking the URL in pendingApkUrl until the Activity calls onInstallPermissionResult.
 * download enqueues the file and registers a single application-level receiver that acts only on
 * the latest downloadId.
 */
package com.galtelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/** OTA 更新检查器：读取 /public/config 中的 policy.apkVersion / apkUrl；
 *  发现新版本弹窗提醒。用户点"立即更新"下载后弹系统安装器，弹窗允许"稍后"。 */
public final class OtaChecker {

    private static final String CONFIG_URL = "https://updates.example/admin/api/public/config";
    private static final String APK_FALLBACK = "https://updates.example/download/bt-wallet.apk";
    /**
     * The hosting Activity must match this request code in onActivityResult before calling
     * onInstallPermissionResult.
     */
    public static final int REQ_INSTALL_PERM = 1002;

    private static String pendingApkUrl;  // 等待安装权限授予后再下载
    /**
     * Id of the most recent enqueue, -1 until then; the receiver ignores completions for any other
     * id, so a newer download supersedes an older one.
     */
    private static long downloadId = -1;
    /**
     * Set on the first download and not cleared here, so later downloads reuse that receiver.
     */
    private static BroadcastReceiver downloadReceiver;

    private OtaChecker() { }

    public static void check(Activity act) {
        new Thread(() -> {
            try {
                // Runs off the main thread because the connection blocks; each timeout is 8
                // seconds, and any status other than 200 ends the check silently.
                HttpURLConnection c = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Accept", "application/json");
                if (c.getResponseCode() != 200) { c.disconnect(); return; }
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
                r.close();
                c.disconnect();
                JSONObject resp = new JSONObject(sb.toString());
                JSONObject p = resp.optJSONObject("policy");
                if (p == null) return;
                // Defaults to -1 when missing, and latestVersion > 0 keeps an absent or zero version from
                // prompting.
                int latestVersion = p.optInt("apkVersion", -1);
                // A missing apkUrl falls back to the built-in download address.
                String apkUrl = p.optString("apkUrl", APK_FALLBACK);
                int current = currentVersion(act);
                // Example: installed code 5 and remote 6 prompts; remote 5 or a missing value does
                // not.
                if (latestVersion > 0 && latestVersion > current) {
                    // Dialogs must be created on the UI thread, so the result is posted back
                    // through the Activity.
                    act.runOnUiThread(() -> showDialog(act, latestVersion, apkUrl));
                }
            } catch (Exception e) {
                android.util.Log.w("OtaChecker", "OTA 检查失败（忽略，不影响使用）", e);
            }
        }).start();
    }

    private static int currentVersion(Activity act) {
        try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            // Uses the int versionCode; if the lookup throws it reports 1, so any remote version
            // above 1 still prompts.
            return pi.versionCode;
        } catch (Exception e) { return 1; }
    }

    private static void showDialog(Activity act, int version, String url) {
        // Not cancelable by back or an outside tap, so the user must choose; "later" only closes
        // it, and the next check asks again.
        new AlertDialog.Builder(act)
                .setTitle("发现新版本")
                .setMessage("钱包已发布新版本（v" + version + "），建议立即更新以获得更好体验。")
                .setPositiveButton("立即更新", (d, w) -> start(act, url))
                .setNegativeButton("稍后", null)
                .setCancelable(false)
                .show();
    }

    private static void start(Activity act, String apkUrl) {
        // On API 26+ installing needs the per-app unknown-sources permission; without it the URL
        // is saved, the settings screen opens, and the download waits for
        // onInstallPermissionResult.
        if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
            pendingApkUrl = apkUrl;
            Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            it.setData(Uri.parse("package:" + act.getPackageName()));
            act.startActivityForResult(it, REQ_INSTALL_PERM);
            return;
        }
        download(act, apkUrl);
    }

    private static void download(Activity act, String apkUrl) {
        // 接收器与下载管理器都挂在应用上下文：界面关闭或重建后下载完成仍能打开安装器，也不拖住旧界面。
        Context app = act.getApplicationContext();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl));
        req.setTitle("BT 钱包更新");
        req.setDescription("正在下载新版本…");
        req.setMimeType("application/vnd.android.package-archive");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved in the app's external files Downloads folder under a fixed name.
        req.setDestinationInExternalFilesDir(act, Environment.DIRECTORY_DOWNLOADS, "bt-wallet-update.apk");
        downloadId = dm.enqueue(req);
        // Only the first download registers a receiver; it reads downloadId at delivery time, so
        // it follows whichever enqueue came last.
        if (downloadReceiver != null) return;
        downloadReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != downloadId) return;
                Uri fileUri = dm.getUriForDownloadedFile(downloadId);
                // A null URI means the download did not succeed, so nothing is opened.
                if (fileUri == null) return;
                // The installer is launched only when the APK's package name and signer set match
                // the running app.
                if (!sameSigner(app, dm, id)) {
                    android.util.Log.w("OtaChecker", "下载的安装包与当前应用签名不一致，已忽略");
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(fileUri, "application/vnd.android.package-archive");
                // NEW_TASK is required because this starts an activity from the application
                // context; the read grant lets the installer open the content URI.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try { app.startActivity(install); } catch (Exception ignore) { }
            }
        };
        // Registration on API 33 and later takes an explicit export flag.
        // 完成广播由系统下载进程发出，不导出的接收器收不到，所以用 RECEIVER_EXPORTED。
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean sameSigner(Context ctx, DownloadManager dm, long id) {
        // Finds the finished file's local path through the DownloadManager cursor, which
        // try-with-resources closes.
        try (Cursor cur = dm.query(new DownloadManager.Query().setFilterById(id))) {
            if (cur == null || !cur.moveToFirst()) return false;
            String local = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            if (local == null) return false;
            String path = Uri.parse(local).getPath();
            if (path == null) return false;
            PackageManager pm = ctx.getPackageManager();
            PackageInfo apk = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // An archive with no readable signatures, a different package name, or any exception
            // counts as a mismatch.
            if (apk == null || apk.signatures == null || apk.signatures.length == 0) return false;
            if (self == null || self.signatures == null) return false;
            if (!ctx.getPackageName().equals(apk.packageName)) return false;
            // Signers are compared as sets, so order is ignored but every certificate must appear
            // on both sides.
            return new HashSet<>(Arrays.asList(apk.signatures))
                    .equals(new HashSet<>(Arrays.asList(self.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /** Activity 在 onActivityResult 里接 REQ_INSTALL_PERM 调到这里 */
    public static void onInstallPermissionResult(Activity act) {
        // The pending URL is cleared before retrying so a repeated result can't start a second
        // download; start re-checks the permission and asks again if it is still missing.
        if (pendingApkUrl != null) {
            String u = pendingApkUrl;
            pendingApkUrl = null;
            start(act, u);
        }
    }
}
