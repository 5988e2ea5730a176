package com.galtelin.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;

import java.util.concurrent.Executor;

/**
 * Device biometric / credential authentication.
 *
 * <p>Returns <b>before</b> it knows the result, so callers must gate sensitive
 * actions on the {@link Callback} rather than continuing inline.
 */
public final class Biometrics {
    /**
     * Request code for the credential screen. handleResult matches only this value, so it must not
     * clash with other request codes the calling activity uses.
     */
    public static final int REQ_CREDENTIAL = 14849;

    private Biometrics() {}

    /**
     * Biometric-prompt results are posted to the UI thread. Credential-screen results reach
     * whatever Callback the caller passes to handleResult.
     */
    public interface Callback {
        void onSuccess();

        void onFail(String reason);

        /** Device has no secure lock / no biometric capability. */
        void onUnavailable(String reason);
    }

    /** True when the device has any biometric sensor enrolled. */
    public static boolean hasBiometric(Context ctx) {
        try {
            // Any answer other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled,
            // counts as no biometric.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager bm =
                        ctx.getSystemService(BiometricManager.class);
                // canAuthenticate(int) exists only from API 30 (R). On API 29 the no-argument form
                // answers the same question; calling the int form there throws NoSuchMethodError.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
                return bm != null
                        && bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK
                                | BiometricManager.Authenticators.BIOMETRIC_STRONG)
                                == BiometricManager.BIOMETRIC_SUCCESS;
            }
            // Before Q only fingerprints are checked, and at least one must be enrolled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fm =
                        (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
                return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
            }
        } catch (Exception ignore) {
        }
        // Below M, or when a system service throws, no biometric is reported.
        return false;
    }

    /** True when the user has set *some* secure lock (PIN/pattern/password). */
    public static boolean deviceSecure(Context ctx) {
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            // A failure here reads as "no lock", which makes authenticate refuse outright.
            return km != null && km.isDeviceSecure();
        } catch (Exception e) {
            return false;
        }
    }

    /** Human label for status text. */
    public static String statusText(Context ctx) {
        // The lock check comes first because authenticate refuses without a secure lock even when
        // biometrics are enrolled.
        if (!deviceSecure(ctx)) return "未设置锁屏，先到系统设置里设一个 PIN 或图案";
        if (hasBiometric(ctx)) return "可用（指纹 / 面容）";
        // 28 is the same level from which authenticate tries BiometricPrompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return "无生物识别硬件，将使用设备锁屏凭据";
        return "系统版本较低，将使用设备锁屏凭据";
    }

    /**
     * Prompts the user. Prefers BiometricPrompt (P+) when enrolled, otherwise
     * falls back to the device-credential screen (PIN / pattern / password).
     *
     * <p>Caller MUST be an Activity and MUST forward the system credential
     * activity result to {@link #handleResult}.
     */
    public static void authenticate(final Activity activity, String title, final Callback cb) {
        // Neither prompt can run without a secure lock, so no UI is shown.
        if (!deviceSecure(activity)) {
            cb.onUnavailable("设备没有设置锁屏，无法校验身份");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasBiometric(activity)) {
            try {
                promptBiometric(activity, title, cb);
                return;
            } catch (Exception e) {
                // fall through to credential
            }
        }
        promptDeviceCredential(activity, title, cb);
    }

    private static void promptBiometric(
            final Activity activity, String title, final Callback cb) {
        // The signal is not kept anywhere, so the prompt ends only through the user or the system.
        final CancellationSignal cancel = new CancellationSignal();
        // Runs every prompt callback on the UI thread, so Callback code may touch views.
        Executor exec = new Executor() {
            @Override
            public void execute(Runnable r) {
                activity.runOnUiThread(r);
            }
        };
        // BiometricPrompt requires a negative button when device credentials are not allowed.
        // Pressing it reports onFail and leaves switching to the pay password to the caller.
        BiometricPrompt.Builder b =
                new BiometricPrompt.Builder(activity)
                        .setTitle(title == null ? "验证身份" : title)
                        .setSubtitle("使用指纹或面容继续")
                        .setNegativeButton(
                                "用支付密码",
                                exec,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int w) {
                                        cb.onFail("已取消，请改用支付密码");
                                    }
                                });
        BiometricPrompt prompt = b.build();
        prompt.authenticate(
                cancel,
                exec,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult r) {
                        cb.onSuccess();
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {
                        // Errors end the prompt (cancel, lockout, timeout). The numeric code is
                        // shown only when the system gives no message.
                        cb.onFail(msg == null ? "认证失败（" + code + "）" : msg.toString());
                    }

                    // A single unrecognised attempt keeps the prompt open, so it is not reported.
                    @Override
                    public void onAuthenticationFailed() {}
                });
    }

    /**
     * Only launches the screen. Success or failure arrives later through handleResult, so cb here
     * can only receive onUnavailable.
     */
    private static void promptDeviceCredential(Activity activity, String title, Callback cb) {
        try {
            KeyguardManager km =
                    (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null) {
                cb.onUnavailable("系统不支持设备凭据校验");
                return;
            }
            Intent i =
                    km.createConfirmDeviceCredentialIntent(
                            title == null ? "验证身份" : title, "验证后可继续使用钱包");
            // The system returns no intent when there is no secure lock to confirm.
            if (i == null) {
                cb.onUnavailable("系统没有可用的锁屏凭据");
                return;
            }
            activity.startActivityForResult(i, REQ_CREDENTIAL);
        } catch (Exception e) {
            cb.onUnavailable("无法唤起系统验证：" + e.getMessage());
        }
    }

    /**
     * Forwards the activity result of the credential prompt. Returns true when
     * {@code requestCode} was ours.
     */
    public static boolean handleResult(int requestCode, int resultCode, Callback cb) {
        // Returning false lets the caller route other request codes elsewhere.
        if (requestCode != REQ_CREDENTIAL) return false;
        // Back, cancel and every other non-OK result count as failure.
        if (resultCode == Activity.RESULT_OK) cb.onSuccess();
        else cb.onFail("设备凭据校验未通过");
        return true;
    }

    /** Opens the system biometric enrollment screen. */
    public static void openEnrollSettings(Context ctx) {
        // ACTION_BIOMETRIC_ENROLL exists only from API 30. Where no activity handles it,
        // startActivity throws and the general security settings open instead. NEW_TASK lets a
        // non-Activity context start either screen.
        try {
            ctx.startActivity(
                    new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        } catch (Exception ignore) {
            // fall through
        }
        // A second failure is ignored, so this method never reports anything.
        try {
            ctx.startActivity(
                    new Intent(Settings.ACTION_SECURITY_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // ignore
        }
    }
}
