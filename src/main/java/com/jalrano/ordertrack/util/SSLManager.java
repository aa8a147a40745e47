package com.jalrano.ordertrack.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds TLS contexts that trust either the system CAs or only the certificate bundled in assets.
 * Pinning is off unless requested.
 */
public class SSLManager {

    private static final String TLS_PROTOCOL_NAME = "TLS";
    private static final String CERTIFICATE_PATH = "certs/jalrano.cert";
    private static final String DEFAULT_CERTIFICATE_TYPE =  "X.509";
    private static final boolean DEFAULT_CERTIFICATE_PINNING_POLICY = false;

    private static KeyStore initKeyStore(String keyStoreType, String alias, Certificate certificate) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        //Create a KeyStore containing our trusted CAs
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream creates an empty keystore, and entries can't be added before
        // load.
        keyStore.load(null, null);
        // The keystore holds only this one certificate, so the resulting trust managers accept
        // only chains that end at it.
        keyStore.setCertificateEntry(alias, certificate);
        return keyStore;
    }

    private static TrustManagerFactory initTrustManagerFactory(String trustManagerFactoryAlgorithm, KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        // Create a TrustManager that trusts the CAs in our KeyStore
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
        tmf.init(keyStore);
        return tmf;
    }

    /**
     * Throws IOException if the asset is missing. The stream is closed even when parsing fails.
     */
    private static Certificate getCertificate(Context context, String externalCertificatePath, String certificateType) throws IOException, CertificateException {
        //Create a CertificateFactory (used by the KeyStore)
        CertificateFactory cf = CertificateFactory.getInstance(certificateType);
        // Load an input stream from an asset in our app
        InputStream caInput = new BufferedInputStream(context.getAssets().open(externalCertificatePath));
        try {
            // Read the certificate as an X.509 CA
            return cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }
    }

    /*
    * If context is null returns null,
    * Otherwise if pin certificate is enabled in SSLManager, a pinned certificate is used, otherwise the initialized with default TrustManager type
    */
    public static SSLContext getSSLContext(final Context context, final boolean isCertificatePinningEnabled) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        if (context == null) return null;
        
        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL_NAME);
        // Null key managers and a null SecureRandom select the provider defaults; only the trust
        // managers are chosen here.
        sslContext.init(null, isCertificatePinningEnabled ? getTrustManagersForPinnedCertificates(context) : getDefaultTrustManagers(), null);
        return sslContext;
    }
    
    /*
    * Returns the TrustManagers of the system's default trust store
    */
    private static TrustManager[] getDefaultTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
        final TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore initializes the factory with the system's default CA store.
        tmf.init((KeyStore)null);
    
        return tmf.getTrustManagers();
    }
    
    /*
    * If context is null returns null, otherwise returns an SSLContext using the default pinning policy
    */
    public static SSLContext getSSLContext(final Context context) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        return getSSLContext(context, DEFAULT_CERTIFICATE_PINNING_POLICY);
    }

    /*
    * If context is null returns null, otherwise returns a TrustManager initialized with our Certificate
    */
    private static TrustManager[] getTrustManagersForPinnedCertificates(final Context context) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        if (context == null) return null;

        // Load the certificate for pinning
        Certificate certificate = getCertificate(context, CERTIFICATE_PATH, DEFAULT_CERTIFICATE_TYPE);
        // "ca" is only the entry alias within this single-entry keystore.
        final KeyStore keyStore = initKeyStore(KeyStore.getDefaultType(), "ca", certificate);

        // Create a TrustManager that trusts the CAs in our KeyStore
        TrustManagerFactory trustManagerFactory = initTrustManagerFactory(TrustManagerFactory.getDefaultAlgorithm(), keyStore);
        return trustManagerFactory.getTrustManagers();
    }
}
