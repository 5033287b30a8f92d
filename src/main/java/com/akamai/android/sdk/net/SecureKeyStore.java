/*
 * Provides an AES/CBC/PKCS5Padding cipher whose 128-bit key is kept in SDK shared preferences
 * under "skey". The key is Base64 encoded after being XORed with 16 bytes derived from the
 * device's ANDROID_ID and the package name, and the same bytes serve as the CBC IV. Encrypt mode
 * creates the key on first use; decrypt mode never does. A key in the older format, RSA-encrypted
 * with an AndroidKeyStore entry and flagged by "ks_in_use", is decrypted and rewritten without
 * that layer, and the keystore entry is deleted. If that entry is gone or decryption fails, the
 * stored key is removed and cached HTTPS content is cleared.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.util.AnaUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SecureKeyStore {
    
    /**
     * Alias of the AndroidKeyStore entry used by the older key format.
     */
    private static final String KEYSTORE_ALIAS = "aK@mA!";
    /**
     * Static, so key checks and migration are serialised across all instances.
     */
    private static final Object keyLock = new Object();
    /**
     * AES block and key length in bytes, and the length of the IV and of the device seed.
     */
    private final int blockSize = 16;
    private final Context context;

    SecureKeyStore(Context context) {
        this.context = context;
    }

    protected Cipher getCipher(int mode) {
        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
            throw new UnsupportedOperationException("Only mode ENCRYPT and DECRYPT supported");
        }
        Cipher cipher = null;
        byte[] akcKey = loadKey();
        // Decrypt mode with no stored key returns null, and so does any failure while creating or
        // initialising the cipher, so callers must check for null.
        if (akcKey == null && mode == Cipher.ENCRYPT_MODE) {
            storeKey();
            akcKey = loadKey();
        }
        if (akcKey != null) {
            SecretKeySpec skeySpec = new SecretKeySpec(akcKey, "AES");
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                byte[] iv = getIv();
                cipher.init(mode, skeySpec, new IvParameterSpec(iv));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cipher;
    }

    protected void storeKey() {
        synchronized (keyLock) {
            final SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
            final String key = prefs.getString("skey", null);
            // First use: generate a key, mask it with the IV and store it. If generation fails,
            // xorBytes returns null and nothing is written.
            if (TextUtils.isEmpty(key)) {
                byte[] randomKey = generateRandomKey();
                byte[] iv = getIv();
                byte[] encryptedKey = xorBytes(randomKey, iv);
                if (encryptedKey != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("skey", Base64.encodeToString(encryptedKey, Base64.NO_WRAP));
                    editor.apply();
                }
            } else {
                // a stored key still wrapped by the keystore is unwrapped and stored without it
                if (isKeyValid()) {
                    // The private key decrypts the stored value, and migrateKey writes the result
                    // back as the plain stored value.
                    byte[] decodedKey = Base64.decode(key.getBytes(), Base64.NO_WRAP);
                    PrivateKey privateKey = getPrivateKey();
                    try {
                        Cipher cipherRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipherRsa.init(Cipher.DECRYPT_MODE, privateKey);
                        byte[] decryptedBytes = cipherRsa.doFinal(decodedKey);
                        migrateKey(decryptedBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("AKC: Clear existing keys");
                        clearKeys(true);
                    }
                }
            }
        }
    }

    /**
     * Always clears the ks_in_use flag and deletes the keystore entry. With clearCache it also
     * removes "skey" and clears HTTPS web content on a new thread. Keystore errors are printed and
     * ignored.
     */
    private void clearKeys(boolean clearCache) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ks_in_use", false);
        if (clearCache) {
            editor.remove("skey");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AnaFeedController.clearHttpsWebContent(context);
                }
            }).start();
        }
        editor.apply();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(KEYSTORE_ALIAS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The RSA-decrypted bytes are still the IV-masked key, so after this write loadKey's second
     * branch can read them directly.
     */
    private void migrateKey(byte[] secretKey) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("skey", Base64.encodeToString(secretKey, Base64.NO_WRAP));
        editor.putBoolean("ks_in_use", false);
        editor.apply();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(KEYSTORE_ALIAS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the alias is absent or the keystore cannot be read.
     */
    private PrivateKey getPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(KEYSTORE_ALIAS)) {
                KeyStore.PrivateKeyEntry privateKeyEntry =
                        (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEYSTORE_ALIAS, null);
                return privateKeyEntry.getPrivateKey();
            }
        } catch (Exception e) {
            Logger.e("AKC: Unable to get private key.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when ks_in_use is set and the keystore still holds the alias. A set flag with a
     * missing alias triggers clearKeys, and a key already migrated gives false.
     */
    private boolean isKeyValid() {
        boolean isValid = false;
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        boolean keystoreInUse = prefs.getBoolean("ks_in_use", false);
        if (keystoreInUse) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                isValid = keyStore.containsAlias(KEYSTORE_ALIAS);
                if (!isValid) {
                    Logger.e("AKC: KS purged...clear existing keys");
                    clearKeys(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isValid;
    }

    private byte[] loadKey() {
        byte[] decryptedBytes = null;
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        String key = prefs.getString("skey", null);
        if (!TextUtils.isEmpty(key)) {
            boolean  isValid;
            synchronized (keyLock) {
                isValid = isKeyValid();
                if (isValid) {
                    byte[] decodedKey = Base64.decode(key.getBytes(), Base64.NO_WRAP);
                    PrivateKey privateKey = getPrivateKey();
                    try {
                        Cipher cipherRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipherRsa.init(Cipher.DECRYPT_MODE, privateKey);
                        decryptedBytes = cipherRsa.doFinal(decodedKey);
                        migrateKey(decryptedBytes);
                        byte[] iv =getIv();
                        decryptedBytes = xorBytes(decryptedBytes, iv);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("AKC: Clear existing keys");
                        clearKeys(true);
                        decryptedBytes = null;
                    }
                }
            }
            // Covers keys already in the new format, and also the case where clearKeys ran just
            // above. skey is read again because that call may have removed it. Example: a stored
            // value decodes to 16 bytes, which are unmasked to the raw AES key.
            if (!isValid) {
                String storedKey= prefs.getString("skey", null);
                if (!TextUtils.isEmpty(storedKey)) {
                    decryptedBytes = Base64.decode(storedKey.getBytes(), Base64.NO_WRAP);
                    byte[] iv = getIv();
                    decryptedBytes = xorBytes(decryptedBytes, iv);
                }
            }
        }
        return decryptedBytes;
    }
    
    /**
     * XOR is its own inverse, so this one call both masks and unmasks. The output is always 16
     * bytes, a shorter key leaves zero bytes at the end, and a null input gives null.
     */
    private byte[] xorBytes(byte[] key, byte[] iv) {
        byte[] encrypytedKey = null;
        if (key != null && iv != null) {
            encrypytedKey = new byte[blockSize];
            int keyLen = key.length;
            for (int i = 0; i < keyLen; i++) {
                encrypytedKey[i] = (byte) (key[i] ^ iv[i]);
            }
        }
        return encrypytedKey;
    }

    private byte[] generateRandomKey() {
        byte[] generatedCipherKey = null;
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // 128 bits is 16 bytes, matching blockSize and the length xorBytes produces.
            keyGen.init(128, random);
            generatedCipherKey = keyGen.generateKey().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return generatedCipherKey;
    }
    
    private byte[] getIv(){
        byte[] bytes = buildDeviceSeed().getBytes();
        byte[] iv = new byte[blockSize];
        // The seed's bytes in the default charset can exceed 16 when swapped chars encode to
        // several bytes, so only the first 16 are kept; fewer would leave zero padding.
        int len = bytes.length < blockSize ? bytes.length : blockSize;
        System.arraycopy(bytes, 0, iv, 0, len);
        return iv;
    }

    private String buildDeviceSeed() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only the first 16 chars of this concatenation are used, and a seed shorter than 16 chars
        // would make charAt throw.
        String seed = androidId+context.getPackageName()+"SALT_PLACEHOLDER";
        char[] newSeed = new char[blockSize];
        for(int i =0; i<blockSize; i++){
            if((i&1)==0) {
                newSeed[i] = seed.charAt(i);
            }else{
                // Odd positions swap the two bytes of the char; for example 'a' (0x0061) becomes
                // 0x6100.
                newSeed[i] = Character.reverseBytes(seed.charAt(i));
            }
        }
        return new String(newSeed);
    }
}
