package com.evvetor.network;

import android.content.Context;
import android.os.Bundle;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.view.UpsellDialog;
import com.evvetor.network.session.SessionToken;
import com.evvetor.network.session.SigninRequest;
import com.evvetor.network.session.SigninRequestDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpStatus;
import org.codehaus.jackson.JsonNode;

/**
 * Wraps one HTTPRequest call: signs in first when there is no session token and resends once after
 * an HTTPError.
 */
public class GameRequest implements SigninRequestDelegate, HTTPRequestDelegate {
	public Context context;
	private String url;
	private GameRequestDelegate delegate;
	private Bundle params;
	private Method postSigninMethod;
	private SigninRequest signinRequest;
    private Date startTime;
    private Date endTime;
    private Boolean retry;
    public boolean ignorePopups = false;
    
    public GameRequest(Context _context, String _url, Bundle _params, GameRequestDelegate _delegate, String _postSigninMethodName) {
		// A non-null Bundle from the caller is changed in place.
		_params = GameRequest.commonParams(_params);
    	
    	context = _context;
    	delegate = _delegate;
		url = _url;
		params = _params;
		try {
			// Needs a static HTTPRequest method with the given name taking (Context, String,
			// Bundle, HTTPRequestDelegate); if lookup fails, postSigninMethod stays null.
			postSigninMethod = HTTPRequest.class.getMethod(_postSigninMethodName, Context.class, String.class, Bundle.class, HTTPRequestDelegate.class);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	
	    Calendar cal = Calendar.getInstance();
	    startTime = cal.getTime();
	    // Allows exactly one resend in failure().
	    retry = true;
	}

	/**
	 * Create a POST request to the games API.
	 * 
	 * @param context the Activity context making the request
	 * @param url the URL string for the API endpoint
	 * @param params a Bundle of parameters to send with the request
	 * @param delegate an instance of GameRequestDelegate that will handle callbacks from the request
	 * 
	 * @return the GameRequest object created for this request
	 */
	public static GameRequest post(Context context, String url, Bundle params, GameRequestDelegate delegate) {
		GameRequest g = new GameRequest(context, url, params, delegate, "post");
		g.context = context;
		return g;
	}
	
	/**
	 * Create a GET request to the games API.
	 * 
	 * @param context the Activity context making the request
	 * @param url the URL string for the API endpoint
	 * @param params a Bundle of parameters to send with the request
	 * @param delegate an instance of GameRequestDelegate that will handle callbacks from the request
	 * 
	 * @return the GameRequest object created for this request
	 */
	public static GameRequest get(Context context, String url, Bundle params, GameRequestDelegate delegate) {
		GameRequest g = new GameRequest(context, url, params, delegate, "get");
		g.context = context;
		return g;
	}
	
	/**
	 * Create a PUT request to the games API.
	 * 
	 * @param context the Activity context making the request
	 * @param url the URL string for the API endpoint
	 * @param params a Bundle of parameters to send with the request
	 * @param delegate an instance of GameRequestDelegate that will handle callbacks from the request
	 * 
	 * @return the GameRequest object created for this request
	 */
	public static GameRequest put(Context context, String url, Bundle params, GameRequestDelegate delegate) {
		GameRequest g = new GameRequest(context, url, params, delegate, "put");
		g.context = context;
		return g;
	}
	
	/**
	 * Create a DELETE request to the games API.
	 * 
	 * @param context the Activity context making the request
	 * @param url the URL string for the API endpoint
	 * @param params a Bundle of parameters to send with the request
	 * @param delegate an instance of GameRequestDelegate that will handle callbacks from the request
	 * 
	 * @return the GameRequest object created for this request
	 */
	public static GameRequest delete(Context context, String url, Bundle params, GameRequestDelegate delegate) {
		GameRequest g = new GameRequest(context, url, params, delegate, "delete");
		g.context = context;
		return g;
	}
	
	/**
	 * If the Bundle given is null, create a new Bundle. Then add generic
	 * parameters ('format' = 'json', 'version' = "1.9.9.1") to the Bundle.
	 * 
	 * @param params the request parameters, may be null
	 * @return the Bundle with the generic parameters added
	 */
	private static Bundle commonParams(Bundle params) {
		if (params == null) {
			params = new Bundle();
		}
		// Overwrites any format or version the caller already set.
		params.putString("format", "json");
		params.putString("version", "1.9.9.1");
		return params;
	}
	
	/**
	 * Fires off the HTTP request to the server. If the SessionToken singleton
	 * has no token, a signin is started first and the request is sent once it
	 * has completed. Requests carrying 'login_id' in the params Bundle, or
	 * whose URL contains 'content', are sent without signing in.
	 */
	public void makeRequest() {
		if (SessionToken.token() == null && !params.containsKey("login_id") && !url.contains("content")) {
			SigninRequest.signin(context, this); // This will hit "signinCompletedWithData" when done
		} else {
			sendHTTPRequest();
		}
	}
	
	/**
	 *  Performs reflection and invokes the appropriate method for this HTTPRequest, so that
	 *  the actual HTTPRequest is not sent before the signin request completes.
	 */
	private void sendHTTPRequest() {
		try {
			// For a static method invoke ignores the target argument. Exceptions thrown inside
			// HTTPRequest arrive wrapped in InvocationTargetException and are only printed, so the
			// delegate gets no callback.
			postSigninMethod.invoke(HTTPRequest.class, this.context, this.url, this.params, this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void signinCompletedWithData(JsonNode data) {
		sendHTTPRequest();
	}
	
	@Override
	public void signinFailed(JsonNode data) {
		if (data.has("showstoppers")) {
			delegate.gameRequestFailed(this, new ServerFailure(data.get("showstoppers").getTextValue()));
		} else {
			delegate.gameRequestFailed(this, new ServerFailure("Sorry, there was an error signing in to your account."));
		}
	}

	/**
	 * Returns true when an upsell dialog was shown. no_energy is checked before no_mushrooms, and
	 * a no_energy response must also carry no_energy_video or the lookup on it throws
	 * NullPointerException.
	 */
	protected boolean processNoEnergy(Context context, JsonNode data) {
		boolean didProcess = true;
		if (data.has("no_energy")) {
			String string = data.get("no_energy").getTextValue();
			String video = data.get("no_energy_video").getTextValue();

			UpsellDialog.showEnergyUpsell(context, BaseActivity.currentActivity.gameInterface,
                    "You don't have enough energy to do that! Want to recharge?");
		} else	if (data.has("no_mushrooms")) {
			String string = data.get("no_mushrooms").getTextValue();
			UpsellDialog.showMushroomUpsell(BaseActivity.currentActivity.gameInterface);
		} else {
			didProcess = false;
		}
		return didProcess;
	}
	
	protected void finishProcessingRequest(Context context, JsonNode data) {
		// The upsell check runs first, so a response with both an upsell key and showstoppers
		// reports a null error and shows no showstopper text.
		if (data != null && processNoEnergy(context, data)) {
            delegate.gameRequestError(this, null);
		} else	if (data == null || data.has("showstoppers")) {
			String errorMessage = "Oops, there was an error processing your request, please try again.";
			if (data != null && data.has("showstoppers")) {
				errorMessage = data.get("showstoppers").getTextValue();
			}
            delegate.gameRequestError(this, new ServerFailure(errorMessage));
		} else {
			delegate.gameRequestSucceeded(this, data);
		}	
	}
	
	@Override
	public void success(Context context, JsonNode data) {
		Calendar c = Calendar.getInstance();
	    endTime = c.getTime();
	    // Hook runs before the result goes to the delegate; it is empty here, for subclasses to
	    // override.
	    processPopups(data);
		finishProcessingRequest(context, data);
    }

	protected void processPopups(JsonNode data) {
	}

	@Override
	public void failure(ServerFailure fail) {
		Calendar c = Calendar.getInstance();
	    endTime = c.getTime();
		
		// The first HTTPError resends through makeRequest, which may sign in again; a second one
		// is reported. A 401 is never passed to the delegate, so the caller gets no callback for
		// it.
		if (retry && "HTTPError".equals(fail.domain)) {
			retry = false;
			makeRequest();
		} else if (fail.code != HttpStatus.SC_UNAUTHORIZED) {
            delegate.gameRequestFailed(this, fail);
		}
	}
}
