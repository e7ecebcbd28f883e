/*
 * Holds the SDK's process-wide state in static fields: the settings store, the REST configuration
 * and a Handler, all set by initialize and read by the static getters. initialize can also install
 * a TLS socket factory and hostname verifier on the configuration, built from a BKS keystore in
 * the app's raw resources. The nested trust manager checks certificates against that keystore
 * first and falls back to the platform's default trust store. Every getter except getObjectMapper
 * returns null until initialize has run.
 */
package com.welviro.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.welviro.sdk.rest.RestConfiguration;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.codehaus.jackson.map.ObjectMapper;

/** Provides global state for the SDK. */
public class NovoSdk {
    private static SdkSettings sessionStore;
    private static RestConfiguration configuration;
    private static Handler mainHandler;

    public static void initialize(Context context, RestConfiguration configuration) {
        // new Handler() binds to the calling thread's Looper, so initialize must run on a thread
        // that has one; from Application.onCreate that is the main thread.
        mainHandler = new Handler();
        sessionStore = SdkSettings.open(context);
        NovoSdk.configuration = configuration;

        // Runs last because configureSsl reads the configuration field assigned just above.
        configureSsl(context);
    }

    public static SdkSettings getSessionStore() {
        return sessionStore;
    }

    public static RestConfiguration getConfiguration() {
        return configuration;
    }

    public static ObjectMapper getObjectMapper() {
        // Unlike the other getters, this one fails fast instead of returning null before
        // initialize.
        if (configuration == null) {
            throw new IllegalStateException("NovoSDK has not been initialized!");
        }
        return configuration.getObjectMapper();
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    private static void configureSsl(Context context) {
        int keystoreId = configuration.getKeystoreResourceId();
        // A resource id of 0 means no keystore is configured, and the configuration's socket
        // settings are left untouched.
        if (keystoreId != 0) {
            InputStream keystoreStream = null;
            try {
                keystoreStream = context.getResources().openRawResource(keystoreId);

                KeyStore keyStore = KeyStore.getInstance("BKS");
                keyStore.load(keystoreStream, "KEYSTORE_PASSWORD".toCharArray());

                TrustManager[] trustManagers = {new CombinedTrustManager(keyStore)};
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and a null random source make the context use its defaults;
                // only certificate trust is customized.
                sslContext.init(null, trustManagers, null);
                configuration.setNovoSocketFactory(sslContext.getSocketFactory());

                configuration.setNovoHostNameVerifier(
                        new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                // The default verifier is looked up on every check, so hostname
                                // matching follows whatever default is in place when the
                                // connection is made.
                                return HttpsURLConnection.getDefaultHostnameVerifier()
                                        .verify(hostname, session);
                            }
                        });
            } catch (Exception e) {
                // Failures are logged rather than thrown, so initialize still completes.
                Log.e("InnovoSDK", "Error configuring SSL certificate", e);
            } finally {
                if (keystoreStream != null) {
                    try {
                        // A failure while closing the resource stream is ignored so it cannot hide
                        // the outcome above.
                        keystoreStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    // Inner Classes

    /** Combines customized TrustManager and Default TrustManager */
    private static class CombinedTrustManager implements X509TrustManager {

        /**
         * Field initializers run before the constructor body, so this default manager exists
         * before the keystore manager is built.
         */
        private final X509TrustManager defaultTrustManager = this.createTrustManager(null);
        private final X509TrustManager keyStoreTrustManager;
        private final X509Certificate[] acceptedIssuers;

        public CombinedTrustManager(KeyStore keyStore) throws GeneralSecurityException {

            this.keyStoreTrustManager = this.createTrustManager(keyStore);

            // A TrustManager built from our own keystore does not include the system
            // CA certificates, so both TrustManagers are referenced.

            X509Certificate[] defaultIssuers = this.defaultTrustManager.getAcceptedIssuers();
            X509Certificate[] ksIssuers = this.keyStoreTrustManager.getAcceptedIssuers();

            this.acceptedIssuers = Arrays.copyOf(defaultIssuers, defaultIssuers.length + ksIssuers.length);
            System.arraycopy(ksIssuers, 0, this.acceptedIssuers, defaultIssuers.length, ksIssuers.length);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            try {
                // The keystore manager is tried first and its rejection is discarded, so a chain
                // passes if either manager accepts it. When both reject, the default manager's
                // exception propagates.
                this.keyStoreTrustManager.checkClientTrusted(x509Certificates, s);
            } catch (CertificateException e) {
                this.defaultTrustManager.checkClientTrusted(x509Certificates, s);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            try {
                // Uses the same order as the client check: keystore first, then the system trust
                // store.
                this.keyStoreTrustManager.checkServerTrusted(x509Certificates, s);
            } catch (CertificateException e) {
                this.defaultTrustManager.checkServerTrusted(x509Certificates, s);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        private X509TrustManager createTrustManager(KeyStore keyStore) throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null keystore loads the platform's default trust store; with a
            // keystore, only that keystore's certificates are trusted.
            factory.init(keyStore);
            // Takes the first manager the factory returns and casts it; a ClassCastException
            // follows if that manager is not an X509TrustManager.
            return (X509TrustManager) factory.getTrustManagers()[0];
        }
    }
}
