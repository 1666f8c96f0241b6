/*
 * Posts a device sign-in to the signins endpoint and routes the reply to a caller-supplied
 * delegate. Each signin call creates its own request object, which holds the delegate and receives
 * the HTTPRequestDelegate callbacks. A reply with a showstoppers key counts as failure. Otherwise
 * the reply's expiry is stored in the shared SessionToken before completion is reported.
 */
package com.evvetor.network.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.evvetor.monsterkingdom.network.InstallationIdentifier;
import com.evvetor.network.HTTPRequest;
import com.evvetor.network.HTTPRequestDelegate;
import com.evvetor.network.ServerFailure;

import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;

public class SigninRequest implements HTTPRequestDelegate {
	
	public static final String PREFS_NAME = "MonsterKingdomPreferences";
	
	SigninRequestDelegate signinDelegate;
	
	/**
	 * Returns the same installation identifier that getSigninBundle sends as login_id, read from
	 * the app's private preferences.
	 */
	public static final String secretKey(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return InstallationIdentifier.id(settings);
	}
	
	public static Bundle getSigninBundle(Context context) {
		
		Bundle params = new Bundle();
		
		params.putString("oid", "");
		params.putString("format", "json");
		params.putString("version", "1.9.9.1");
		
		String uniqueId = InstallationIdentifier.id(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
		params.putString("login_id", uniqueId);
		params.putString("sys_ver", Build.VERSION.RELEASE);
		params.putString("sys_name", Build.DEVICE);
		params.putString("sys_model", Build.MODEL);
		params.putString("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		
		return params;
	}
	
	public static void signin(Context context, SigninRequestDelegate delegate) {
		
		SigninRequest request = new SigninRequest();
		request.signinDelegate = delegate;
		
		Bundle params = getSigninBundle(context);
		
		HTTPRequest.post(context, "signins", params, request, true);
	}
	
	/**
	 * Reads session_expiration as seconds from now. For example, 3600 sets the expiry to the
	 * current time plus 3,600,000 ms. A missing, zero or negative value leaves any existing token
	 * untouched. A token that is still valid is updated in place.
	 */
	public static void setSessionToken(JsonNode data) {
		
		JsonNode expireNode = data.get("session_expiration");
		
		if (expireNode != null) {

			long expireInSeconds = expireNode.getLongValue();
			
			if (expireInSeconds > 0) {
				
				SessionToken token = SessionToken.token();
				if (token == null)
					token = new SessionToken();
				
				Date expirationTime = new Date(new Date().getTime() + expireInSeconds * 1000);
				token.expirationTime = expirationTime;
				
				SessionToken.setToken(token);
			}
		}
	}

	@Override
	public void success(Context context, JsonNode data) {
		
		// A null reply produces no delegate callback at all.
		if (data != null) {
			
			if (data.has("showstoppers")) {
			
				// On a server rejection the delegate receives the raw reply, which has the same
				// showstoppers key that failure builds.
				signinDelegate.signinFailed(data);

			} else {

				// Stored before the delegate runs, so SessionToken.token() already reflects the
				// new expiry inside the callback.
				setSessionToken(data);
				signinDelegate.signinCompletedWithData(data);	
			}
		}
	}

	@Override
	public void failure(ServerFailure fail) {
	
		JsonNodeFactory f = JsonNodeFactory.instance;
		ObjectNode dataNode = f.objectNode();
		
		// Transport failures are reshaped into the same showstoppers object as a server rejection,
		// so signinFailed handles only one format.
		TextNode fvNode = f.textNode(fail.showstopper);
		dataNode.put("showstoppers", fvNode);

		signinDelegate.signinFailed(dataNode);
	}
}
