package com.velsavio.googlebilling;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by Google Play: an SHA1withRSA signature over the data,
 * verified against the app's base64 X.509 public key.
 */
class Security
{
	private static final String TAG = "IABUtil/Security";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * False when anything is missing, the key or the signature is malformed, or the signature does
	 * not match the data.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
		{
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}

		try
		{
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));

			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return true;

			Log.e(TAG, "Signature verification failed.");
		} catch (IllegalArgumentException e)
		{
			Log.e(TAG, "Base64 decoding failed.");
		} catch (GeneralSecurityException e)
		{
			Log.e(TAG, "Signature verification failed: " + e);
		}
		return false;
	}
}
