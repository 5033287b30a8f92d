/*
 * Encrypts byte arrays and streams with a Cipher obtained through reflection from a key-store
 * class in another package. Each of the three encrypting methods asks createCipher for a fresh
 * encrypt-mode Cipher built from the stored Context, so no cipher state carries over between
 * calls.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Builds a new encrypt-mode Cipher on every call, loaded by reflection from
 * com.akamai.android.sdk.net.SecureKeyStore.
 */
class CipherHelper {

    private Context context;


    protected CipherHelper(final Context context) {
        this.context = context;
    }

    /**
     * Looks up the key-store class by name, builds it with the Context through its declared
     * constructor, and calls its getCipher method with ENCRYPT_MODE. setAccessible is needed to
     * reach members that are not public. Any reflective or key-store failure is printed and turned
     * into a null return.
     */
    private Cipher createCipher(final Context context) {
        Cipher cipher = null;
        try {
            final Class<?> clazz = Class.forName("com.akamai.android.sdk.net.SecureKeyStore");
            Constructor<?> ctor = clazz.getDeclaredConstructor(Context.class);
            ctor.setAccessible(true);
            Object keyStore = ctor.newInstance(context);
            Method method = clazz.getDeclaredMethod("getCipher", int.class);
            method.setAccessible(true);
            cipher = (Cipher) method.invoke(keyStore, Cipher.ENCRYPT_MODE);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return cipher;
    }

    protected String encryptToBase64(final byte[] input) throws Exception {
        final Cipher cipher = createCipher(this.context);
        return Base64.encodeToString(cipher.doFinal(input), Base64.NO_WRAP);
    }

    protected InputStream wrapEncryptedStream(final InputStream stream) throws Exception {
        final Cipher cipher = createCipher(this.context);

        // A null cipher means the reflective lookup failed, so the caller gets an exception
        // instead of an unwrapped stream.
        if (null != cipher) {
            return new CipherInputStream(stream, cipher);
        }

        throw new Exception("No cipher to encrypt...Skip");
    }

    protected byte[] encryptBytes(final byte[] input) throws Exception {
        final Cipher cipher = createCipher(this.context);
        return cipher.doFinal(input);
    }
}
