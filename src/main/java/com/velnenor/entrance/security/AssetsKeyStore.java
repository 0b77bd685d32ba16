/*
 * Loads RSA keys from app asset files named after the key id plus ".der". Public keys are decoded
 * as X.509 and private keys as PKCS#8, and each decoded key is cached in memory per id. Both
 * getters follow the same path: cache lookup, open the asset, read at most MAX_KEY_SIZE bytes with
 * readKey, build the key spec, then store the result. Any failure is logged and returns null.
 * Failures are not cached, so the next call tries the asset again.
 */
package com.velnenor.entrance.security;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;

public class AssetsKeyStore implements KeyStore {
    private static final String TAG = AssetsKeyStore.class.getSimpleName();

    /**
     * Upper bound on bytes read from a key file; readKey stops at this size, so anything past it
     * is never read.
     */
    private static final int MAX_KEY_SIZE = 4096;

    private Context mContext;
    private HashMap<String, PublicKey> mPublicKeys;
    private HashMap<String, PrivateKey> mPrivateKeys;

    public AssetsKeyStore(Context context) {
        mContext = context;
        mPublicKeys = new HashMap<String, PublicKey>();
        mPrivateKeys = new HashMap<String, PrivateKey>();
    }

    @Override
    public PublicKey getPublicKey(String keyId) {
        PublicKey result = mPublicKeys.get(keyId);
        if (result == null) {
            try {
                String keyFilename = getKeyFilename(keyId);
                // An open failure goes to the outer catch; read and decode failures go to the
                // inner catches, which also log the exception. The opened stream is closed by the
                // try-with-resources around the DataInputStream that wraps it.
                InputStream is = mContext.getAssets().open(keyFilename);
                byte[] keyBuffer = new byte[MAX_KEY_SIZE];
                try (DataInputStream dis = new DataInputStream(is)) {
                    int keySize = readKey(dis, keyBuffer);

                    // Trims the buffer to the bytes actually read, so the spec gets only the
                    // file's contents, e.g. a 294-byte file yields a 294-byte array rather than
                    // 4096.
                    byte[] keyPayload = Arrays.copyOf(keyBuffer, keySize);

                    X509EncodedKeySpec spec = new X509EncodedKeySpec(keyPayload);

                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    result = keyFactory.generatePublic(spec);

                    mPublicKeys.put(keyId, result);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to load public key", e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, "Failed to get key generator", e);
                } catch (InvalidKeySpecException e) {
                    Log.e(TAG, "Invalid public key", e);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to open public key for notification verification");
            }
        }
        return result;
    }

    @Override
    public PrivateKey getPrivateKey(String keyId) {
        PrivateKey result = mPrivateKeys.get(keyId);
        if (result == null) {
            try {
                String keyFilename = getKeyFilename(keyId);
                InputStream is = mContext.getAssets().open(keyFilename);
                byte[] keyBuffer = new byte[MAX_KEY_SIZE];
                try (DataInputStream dis = new DataInputStream(is)) {
                    int keySize = readKey(dis, keyBuffer);

                    byte[] keyPayload = Arrays.copyOf(keyBuffer, keySize);

                    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyPayload);

                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    result = keyFactory.generatePrivate(spec);

                    mPrivateKeys.put(keyId, result);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to load private key", e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, "Failed to get key generator", e);
                } catch (InvalidKeySpecException e) {
                    Log.e(TAG, "Invalid private key", e);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to open private key for notification generation");
            }
        }
        return result;
    }

    /** Reads until the buffer is full or the stream ends; returns the number of bytes read. */
    private static int readKey(InputStream in, byte[] keyBuffer) throws IOException {
        int keySize = 0;
        int bytesRead;
        // The length check keeps the requested count above zero, so the loop ends when read
        // returns -1 at end of stream or the buffer is full; e.g. a 300-byte file gives one or
        // more reads summing to 300.
        while (keySize < keyBuffer.length
                && (bytesRead = in.read(keyBuffer, keySize, keyBuffer.length - keySize)) > 0) {
            keySize += bytesRead;
        }
        return keySize;
    }

    private String getKeyFilename(String keyId) {
        return keyId + ".der";
    }
}
