/*
 * Keeps string and boolean settings in the SDK shared preferences, with both key and value
 * encrypted by SecureKeyStore's cipher and Base64-encoded without line breaks. A lookup finds its
 * entry only if encrypting the same name gives the same text again. Each stored value carries its
 * name as a prefix joined by '&'.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.akamai.android.sdk.util.AnaUtils;

import javax.crypto.Cipher;

class SecurePrefs {
	private SharedPreferences prefs;
	private SecureKeyStore crypto;

	SecurePrefs(Context context) {
		prefs = AnaUtils.getSDKSharedPreferences(context);
		crypto = new SecureKeyStore(context.getApplicationContext());
	}

	protected String getEncryptedString(String name, String defaultValue) throws Exception {
			String value = prefs.getString(
					encrypt(name.getBytes()), defaultValue);
			// A stored string equal to the default is returned as is, without decryption. For
			// example, getEncryptedBoolean with default false and no entry parses "false".
			return !value.equals(defaultValue) ? extractValue(decrypt(value))
					: value;
	}
	
	/**
	 * Stored in the form getEncryptedString reads back; a null value removes the entry.
	 */
	protected void putEncryptedString(String name, String value) throws Exception {
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null) {
			editor.remove(encrypt(name.getBytes()));
		} else {
			editor.putString(encrypt(name.getBytes()), encrypt((name + "&" + value).getBytes()));
		}
		editor.apply();
	}

	protected boolean getEncryptedBoolean(String name, boolean defaultValue) throws Exception {
		return Boolean.parseBoolean(getEncryptedString(name, Boolean.toString(defaultValue)));
	}
	
	private String extractValue(String obfStr) {
		// The decrypted text must hold an '&'; all after the first '&' is returned.
		return obfStr.substring(obfStr.indexOf('&') + 1);
	}

	private String decrypt(String str) throws Exception {
		byte[] dec = Base64.decode(str.getBytes(), Base64.NO_WRAP);
		byte[] utf8 = crypto.getCipher(Cipher.DECRYPT_MODE).doFinal(dec);
		return new String(utf8);
	}

	private String encrypt(byte[] key) throws Exception {
		byte[] enc = crypto.getCipher(Cipher.ENCRYPT_MODE).doFinal(key);
		return Base64.encodeToString(enc, Base64.NO_WRAP);
	}
}
