package com.raldefen.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that reads the encoded authentication properties and builds the authentication header
 * from the user id and key.
 * 
 * This class has only one method: 'getAuthentication' which is a Map -> [ 'header key', 'auth type + base64(user:key)'].
 *
 */
final class AuthenticationUtil {

	private static final String TAG = AuthenticationUtil.class.getSimpleName();
	
	private Map<String, String> authentication;
	private static AuthenticationUtil instance;

	/**
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		// Only the first call builds the instance; later calls ignore their context and keep the
		// headers already read.
		if (instance == null) {
			instance = new AuthenticationUtil(context);
		}
	}
	/**
	 * 
	 * @return the authentication header map
	 */
	public static Map<String, String> getAuthentication() {
		if (instance == null) {
			// Calling this before init() is an error; init() must run first, for example at
			// application start.
			throw new IllegalArgumentException("The instance must be initialize before using it");
		}
		return instance.authentication;
	}

	/**
	 * This is the contructor, private to the class so we may require to have an Application Context.
	 * 
	 * @param context
	 */
	private AuthenticationUtil(Context context) {
		this.readAuthenticationKeys(context);
	}

	/**
	 * Reads the base64-encoded, serialized String[] from the raw resource and builds the header.
	 * 
	 * @param context
	 */
	private void readAuthenticationKeys(Context context) {
		// If any step fails, the exception is logged and authentication stays null, so
		// getAuthentication() then returns null rather than throwing.
		BufferedInputStream wsakInputStream = null;
		try {
			
			final InputStream rawResource = context.getResources().openRawResource(
					context.getResources().getIdentifier("raw/wsak", "raw", context.getPackageName()));

			wsakInputStream = new BufferedInputStream(rawResource);

			byte[] b = new byte[256];
			StringBuilder stringBuilder = new StringBuilder();
			for (int read; (read = wsakInputStream.read(b)) != -1;) {
				stringBuilder.append(new String(b, 0, read));
			}
			
			// The resource holds base64 text; it is collected in full before decoding because a
			// 256-byte read may end mid-group.
			byte[] authData = stringBuilder.toString().getBytes();
			authData = Base64.decode(authData, Base64.NO_WRAP);

			final ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(authData));
			final String[] authArray = (String[]) objectInputStream.readObject();
			objectInputStream.close();
			
			// The serialized array must hold at least four entries, in this order: user id,
			// prefix, header name, key.
			final String userId = authArray[0];
			final String prefix = authArray[1];
			final String header = authArray[2];
			final String key = authArray[3];
			
			// Example: user "u" and key "k" give "u:k", base64 "dTpr", so the value is prefix +
			// "dTpr".
			String content = userId + ":" + key;
			content = prefix + Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
			
			this.authentication = new HashMap<String, String>();
			this.authentication.put(header, content);
			
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		} finally {
			if (wsakInputStream != null) {
				try {
					wsakInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Exception: " + e.getMessage(), e);
				}
			}
		}
	}
}
