/*
 * Sends a crash or diagnostic text to a fixed HTTPS endpoint as JSON holding the tag, device maker
 * and model, SDK level, OS release and the text. sendAsync runs post on a daemon thread named
 * crash-report, so the caller never waits and the thread does not keep the process alive. sendNow
 * runs post on the caller's thread. post catches every Throwable, so callers get no signal of
 * success or failure.
 */
package com.galtelin.app;

import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 崩溃上报：HttpURLConnection + org.json，把标签、机型和文本以 JSON POST 到服务端。
 *
 * 任何异常都被吞掉，上报失败时静默丢弃，不影响主流程。
 */
public final class CrashReport {

    private CrashReport() {}

    private static final String ENDPOINT =
        "https://reports.example/admin/api/crash";

    /** 在守护子线程里发 POST，调用方不阻塞。 */
    static void sendAsync(final String tag, final String body) {
        try {
            Thread t = new Thread(new Runnable() {
                public void run() { post(tag, body); }
            }, "crash-report");
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) { }
    }

    /** 同步版，须在工作线程里调用。 */
    static void sendNow(String tag, String body) { post(tag, body); }

    static void post(String tag, String body) {
        try {
            JSONObject o = new JSONObject();
            // A null tag becomes "?" and a null body becomes an empty string, so both keys are
            // always present.
            o.put("tag", tag == null ? "?" : tag);
            o.put("model",   Build.MANUFACTURER + " " + Build.MODEL);
            o.put("api",     Build.VERSION.SDK_INT);
            o.put("release", Build.VERSION.RELEASE);
            o.put("text",    body == null ? "" : body);
            byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);

            HttpURLConnection c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            // Eight-second connect and read timeouts limit how long post can block its thread.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(bytes); os.flush(); os.close();
            // 读响应码以完成请求，不读 body
            c.getResponseCode();
            c.disconnect();
        } catch (Throwable ignored) {
            /* 上报尽力而为，失败静默 */
        }
    }
}
