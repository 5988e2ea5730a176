/*
 * On devices below API 25, replaces the process-wide default HTTPS socket factory with one whose
 * trust check passes if either the system trust store or a keystore holding only the bundled root
 * certificate accepts the chain. install takes the system manager, builds the bundled one through
 * manager, and joins them in Composite; pick pulls the X509 manager out of each factory. Any
 * failure leaves the default factory unchanged. New HttpsURLConnection instances take the default
 * factory when created, so install has to run before the connections that need the extra root.
 */
package com.galtelin.app;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 旧 Android 的证书补丁。
 *
 * 做法：把随包自带的 ISRG Root X1 加进信任库，系统内置的照旧生效（所以做的是"叠加"不是"替换"，
 * 不会搞丢系统本该信任的东西）。只在 API < 25 装。
 *
 * 装的是【默认】SSLSocketFactory，所有用默认工厂的 HTTPS 连接都会用上它。
 */
public final class Tls {
    private Tls() {}

    public static void install(Context ctx) {
        // API 25 and above return at once and keep the platform default.
        if (Build.VERSION.SDK_INT >= 25) return;
        try {
            // 1) 先把系统默认信任管理器抓住——这是"叠加"的底子，系统原本信任的一个都不能丢
            TrustManagerFactory sys = TrustManagerFactory.getInstance("X509");
            // A null KeyStore makes the factory use the platform's built-in trust store.
            sys.init((KeyStore) null);
            X509TrustManager systemTm = pick(sys.getTrustManagers());

            // 2) 再把自带的 ISRG Root X1 建个只放它的信任库
            X509TrustManager ourTm = manager(ctx);
            if (ourTm == null) return; // 自带过不去就不折腾了，别把默认状态改坏

            // 3) 两个叠起来装上
            SSLContext ctxSsl = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; only the trust side
            // changes.
            ctxSsl.init(null, new TrustManager[]{ new Composite(systemTm, ourTm) }, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(ctxSsl.getSocketFactory());
        } catch (Throwable ignored) {
            // 失败就维持现状，不影响启动
        }
    }

    /**
     * Reads the certificate from the raw resource into a fresh in-memory keystore under one alias
     * and returns that keystore's X509 manager. Any exception, such as a missing resource or a
     * parse error, yields null, which install treats as "change nothing".
     */
    private static X509TrustManager manager(Context ctx) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate isrg;
            InputStream in = ctx.getResources().openRawResource(R.raw.isrgrootx1);
            try { isrg = (X509Certificate) cf.generateCertificate(in); }
            finally { in.close(); }

            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty keystore; entries cannot be
            // added before this step.
            ks.load(null, null);
            ks.setCertificateEntry("isrg-root-x1", isrg);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(ks);
            return pick(tmf.getTrustManagers());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the first X509TrustManager in the array, or null if there is none; a null system
     * manager still reaches Composite, whose loops skip null entries.
     */
    private static X509TrustManager pick(TrustManager[] tms) {
        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        return null;
    }

    /**
     * 两套信任管理器叠加：任何一套认可就放行。
     * 关键不变量：永远先试系统那套——万一我们自带的证书文件有什么问题，也绝不会把"系统本来信任的站"
     * 锁在门外。我们只是"多认一张"，从不"少信一个"。
     */
    private static final class Composite implements X509TrustManager {
        private final X509TrustManager[] all;

        /**
         * With b null, only a is kept; a is stored even if it is null. Index 0 is always the
         * system manager, so it is tried first.
         */
        Composite(X509TrustManager a, X509TrustManager b) {
            this.all = (b == null) ? new X509TrustManager[]{a} : new X509TrustManager[]{a, b};
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, true);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, false);
        }

        /**
         * Asks each non-null manager in order and returns on the first acceptance. If all of them
         * reject, it rethrows the last rejection, or a generic one when every entry was null. For
         * example, a chain the system rejects but the bundled root accepts passes on the second
         * try.
         */
        private void check(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
            // A null or empty chain is rejected before any manager sees it.
            if (chain == null || chain.length == 0) throw new CertificateException("空证书链");
            CertificateException last = null;
            for (X509TrustManager tm : all) {
                if (tm == null) continue;
                try {
                    if (client) tm.checkClientTrusted(chain, authType);
                    else tm.checkServerTrusted(chain, authType);
                    return; // 任一套认可就放
                } catch (CertificateException e) {
                    last = e; // 不直接抛——另一套可能认
                }
            }
            throw (last == null) ? new CertificateException("证书不受信任") : last;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The result is the union of every manager's issuers, system ones first; duplicates
            // are kept.
            List<X509Certificate> out = new ArrayList<>();
            for (X509TrustManager tm : all) {
                if (tm == null) continue;
                X509Certificate[] acc = tm.getAcceptedIssuers();
                if (acc != null) for (X509Certificate c : acc) out.add(c);
            }
            return out.toArray(new X509Certificate[0]);
        }
    }
}
