package com.welviro.sdk.security;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.welviro.sdk.NovoSdk;

/**
 * Fingerprint login: whether the device can do it, the user's choice to use it (kept in the SDK
 * settings), and one authentication at a time.
 */
public abstract class FingerprintHelper {

    /**
     * Receives the outcome of an authentication.
     */
    public interface AuthListener {
        /**
         * True when a fingerprint was recognised; false when the sensor gave up, with its message.
         */
        void onResult(boolean success, CharSequence helpMessage);

        /**
         * A finger was read but not recognised; the sensor keeps listening.
         */
        void onFailure();

        void onHelp(CharSequence helpMessage);
    }

    /**
     * A running authentication; cancel() stops the sensor.
     */
    public static class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {
        private final AuthListener listener;
        private final CancellationSignal cancellationSignal = new CancellationSignal();

        private FingerprintCallback(AuthListener listener) {
            this.listener = listener;
        }

        public void cancel() {
            cancellationSignal.cancel();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            listener.onResult(true, null);
        }

        @Override
        public void onAuthenticationFailed() {
            listener.onFailure();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            listener.onHelp(helpString);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // A cancel from our own side is not reported.
            if (!cancellationSignal.isCanceled()) {
                listener.onResult(false, errString);
            }
        }
    }

    /**
     * True when the device has a fingerprint sensor with at least one enrolled finger.
     */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public static boolean isFingerprintEnabled(Context context) {
        return NovoSdk.getSessionStore().isFingerprintEnabled();
    }

    public static void setFingerprintEnabled(Context context, boolean enabled) {
        NovoSdk.getSessionStore().setFingerprintEnabled(enabled);
    }

    /**
     * True when the user chose fingerprint login, the device supports it, and credentials from an
     * earlier login are stored.
     */
    public static boolean canUseFingerprintLogin(Context context) {
        return isFingerprintEnabled(context) && isFingerprintAvailable(context)
                && SecureCredentials.getCachedCredentials() != null;
    }

    public static FingerprintCallback authenticate(Context context, AuthListener listener) {
        FingerprintCallback callback = new FingerprintCallback(listener);
        FingerprintManagerCompat.from(context).authenticate(null, 0, callback.cancellationSignal, callback, null);
        return callback;
    }
}
