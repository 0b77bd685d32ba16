/*
 * Builds one shared KeyStore holding the trusted X.509 certificates that ship as app assets under
 * trusted_certs/. getInstance hands out a single object that keeps the Context from its first
 * call. getKeyStore lazily creates an empty store of the platform default type and walks the
 * TRUSTED_CERTIFICATES table, skipping entries flagged debug. Each remaining entry is parsed from
 * its asset by getCertificate and stored under its alias. The finished store is kept in mKeyStore,
 * so later calls return the same object.
 */
package com.velnenor.entrance.sdk.internal.net.tls;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class TLS {

    private static final String CERT_ASSET_ROOT_PATH = "trusted_certs/";
    private static final String CERTIFICATE_TYPE_X509 = "X.509";
    /**
     * Set only after a full successful build; it stays null when building fails, so the next
     * getKeyStore call starts over.
     */
    private KeyStore mKeyStore;
    private Context mContext;
    private static TLS instance;
    /**
     * List of trusted Certificates
     */
    private CertSpec[] TRUSTED_CERTIFICATES = new CertSpec[]
    {
            new CertSpec("entrance-sonymobile-com.cer",
                    CERTIFICATE_TYPE_X509, "entrance", false),
            new CertSpec("DigiCert_SHA2_High_Assurance_Server CA_b64.cer",
                    CERTIFICATE_TYPE_X509, "entrance-fb", false),
            new CertSpec("select-sonymobile-com.cer", CERTIFICATE_TYPE_X509,
                    "select", false),
            new CertSpec("DigiCert_SHA2_Secure_Server_CA.cer",
                    CERTIFICATE_TYPE_X509, "select-fb", false),
            new CertSpec("yellow-ndmdhs-com.cer", CERTIFICATE_TYPE_X509,
                    "yellow", false),
            new CertSpec("appspot.cer", CERTIFICATE_TYPE_X509, "appspot-debug", true),
            new CertSpec("google-internet-authority-g2.cer", CERTIFICATE_TYPE_X509,"appspot-debug1-fb",  true),
            new CertSpec("google-internet-authority-g3.cer", CERTIFICATE_TYPE_X509,"appspot-debug2-fb",  true)
    };

    private TLS(Context context) {
        mContext = context;
    }

    /**
     * Get singleton instance of TLS
     * @param context A context
     * @return instance
     */
    public static TLS getInstance(Context context) {
        // Only the first call creates the object, so the Context given then is used for every
        // asset read and later contexts are ignored.
        if (instance == null) {
            instance = new TLS(context);
        }
        return instance;
    }


    /**
     * Returns the key store. If the key store is not yet setup it will
     * be done.
     * @throws TLSException if setup failed
     */
    public KeyStore getKeyStore() throws TLSException {
        //initialize cert stuff
        if (mKeyStore == null) {
            try {
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream and null password initializes an empty store, which
                // setCertificateEntry needs before it accepts entries.
                keyStore.load(null, null);

                for (CertSpec cert : TRUSTED_CERTIFICATES) {
                    // With isCertApplicable as written, the five entries with debug false are
                    // loaded and the three with debug true are skipped.
                    boolean applyCert = isCertApplicable(cert);
                    if (applyCert) {

                        String certificateType = cert.getType();
                        Certificate certificate = getCertificate(cert.getName(), certificateType);

                        if (certificate != null) {
                            // Each entry becomes a trusted-certificate entry under its alias, so
                            // aliases in the table must differ or a later entry replaces an
                            // earlier one.
                            keyStore.setCertificateEntry(cert.getAlias(), certificate);
                        }
                    }

                }
                // A TLSException from getCertificate is not one of the caught types below, so it
                // reaches the caller and leaves mKeyStore null.
                mKeyStore = keyStore;
            } catch (KeyStoreException e) {
                throw new TLSException("Failed to obtain key store", e);
            } catch (CertificateException e){
                throw new TLSException("Failed to obtain key store", e);
            } catch (NoSuchAlgorithmException e) {
                throw new TLSException("Failed to obtain key store", e);
            } catch (IOException e) {
                throw new TLSException("Failed to obtain key store", e);
            }

        }
        return mKeyStore;
    }

    private boolean isCertApplicable(CertSpec cert) {
        boolean isDebugCert = cert.isDebug();

        return !isDebugCert;
    }

    private Certificate getCertificate(String certificateName, String certType) throws TLSException {
        AssetManager assetManager = mContext.getAssets();
        InputStream is;
        try {
            is = assetManager.open(CERT_ASSET_ROOT_PATH + certificateName);
            // The table's type string selects the factory; an unknown type raises
            // CertificateException, which is reported as a generation failure.
            CertificateFactory cf = CertificateFactory.getInstance(certType);
            Certificate certificate = cf.generateCertificate(is);
            is.close();
            return certificate;
        } catch (IOException e) {
            throw new TLSException("Failed to load certificate", e);
        } catch (CertificateException e) {
            throw new TLSException("Failed to generate certificate", e);
        }
    }

    /**
     * Read-only row of the trusted-certificate table: asset file name, certificate type, key store
     * alias, and whether the entry is debug-only.
     */
    private class CertSpec {
        public CertSpec(String name, String type, String alias, boolean debug) {
            this.alias = alias;
            this.type = type;
            this.name = name;
            this.debug = debug;
        }

        public boolean isDebug() {
            return debug;
        }

        public String getName() {
            return name;
        }

        public String getType(){
            return type;
        }

        public String getAlias(){
            return alias;
        }

        private boolean debug;
        private String type;
        private String name;
        private String alias;
    }
}
