/*
 * Signs and verifies notification payload strings with SHA1withRSA, using key pairs looked up by
 * name in a KeyStore. Both methods hash the payload's UTF-8 bytes and carry the signature as
 * Base64 text. A value from generatePayloadSignature therefore verifies in
 * verifyNotificationPayload when the two named keys form a pair.
 */
package com.velnenor.entrance.gcm.messagehandler;

import android.util.Base64;
import android.util.Log;

import com.velnenor.entrance.security.KeyStore;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class SignatureUtils {

    private static final String TAG = SignatureUtils.class.getSimpleName();

    /**
     * Returns true only when a signature is given, the public key is found and the RSA check
     * passes. A null signature, a missing key or any caught crypto exception leaves the result
     * false.
     */
    public static boolean verifyNotificationPayload(String payload, String signature, KeyStore keyStore) {
        boolean result = false;
        if (signature != null) {
            PublicKey pubKey = keyStore.getPublicKey("notif_public_key2");
            if (pubKey != null) {
                try {
                    Signature sign = Signature.getInstance("SHA1withRSA");
                    sign.initVerify(pubKey);
                    sign.update(payload.getBytes("UTF-8"));
                    // The signature is Base64-decoded only after the payload has been fed in,
                    // because Signature.verify needs the raw signature bytes.
                    byte[] signatureData = Base64.decode(signature, Base64.DEFAULT);
                    result = sign.verify(signatureData);
                } catch (SignatureException e) {
                    Log.e(TAG, "Failed to verify notification payload");
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, "Failed to verify notification payload");
                } catch (InvalidKeyException e) {
                    Log.e(TAG, "Failed to verify notification payload");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Failed to verify notification payload");
                }
            } else {
                Log.e(TAG, "Failed to obtain public key for notification verification");
            }
        }
        return result;
    }

    /**
     * Returns the Base64 signature, or null when the private key is missing or signing throws.
     */
    public static String generatePayloadSignature(String payload, KeyStore keyStore) {
        String signature = null;
        PrivateKey privateKey = keyStore.getPrivateKey("notif_private_key2");
        if (privateKey != null) {
            try {
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(privateKey);
                Charset charset = Charset.forName("UTF-8");
                byte[] payloadData = payload.getBytes(charset);
                signer.update(payloadData);
                byte[] signatureData = signer.sign();
                // Base64.DEFAULT can insert line breaks, and the DEFAULT decode in the verify path
                // accepts them.
                signature = Base64.encodeToString(signatureData, Base64.DEFAULT);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Failed to digest", e);
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key", e);
            } catch (SignatureException e) {
                Log.e(TAG, "Signature generation failed", e);
            }
        }
        return signature;
    }
}
