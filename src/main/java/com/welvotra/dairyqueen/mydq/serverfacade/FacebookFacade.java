/*
 * Gets a Facebook user's profile through the Facebook SDK session API and turns it into a
 * FacebookUserInfo. getUserInfo chains asynchronous steps. First, connect opens a new active
 * session asking for email and birthday permissions. Next, requestUserInfo fetches the me graph
 * object with a fixed field list. Then createFacebookUserInfo copies the id, names, email,
 * birthday and photo. Once the user request finishes, the session is closed and its token cleared,
 * so each call starts a fresh login. A session that fails to open, or a failed user request,
 * reaches the callback as null.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.welvotra.dairyqueen.mydq.model.facebook.FacebookUserInfo;
import com.dradelio.libdroid.tools.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFacade {
	
	private static final String IS_SILHOUETTE = "is_silhouette";

	private static final String URL = "url";

	private static final String DATA = "data";

	public static final String PICTURE = "picture";

	public static final String EMAIL = "email";
	
	/**
	 * Asks only for the fields copied in createFacebookUserInfo; picture.type(normal) requests the
	 * normal-size profile picture within the same reply.
	 */
	private static final String USER_REQUEST_FIELDS = "id,first_name,last_name,email,birthday,picture.type(normal)";
	
	private static final String USER_BIRTHDAY = "user_birthday";
	
	private static final List<String> PERMISSIONS = Arrays.asList(new String[] { EMAIL, USER_BIRTHDAY});
	
	/**
	 * Birthdays are expected as month/day/year with a four-digit year; any other form fails to
	 * parse and is skipped.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	private static final String FIELDS = "fields";

	
	/**
	 * Single-method callback used both between the internal steps and for the final result given
	 * to callers.
	 */
	public interface CompletionCallback<T> {
		public void onComplete(T result);
	}
	
	public static void getUserInfo(final Activity activity, final CompletionCallback<FacebookUserInfo> callback) {		
		connect(activity, new CompletionCallback<Session>() {
			@Override
			public void onComplete(final Session session) {
				// A null session means connect did not reach the opened state, so the caller gets
				// null and no user request is made.
				if(session != null) {									
					requestUserInfo(session, new CompletionCallback<GraphUser>() {
						@Override
						public void onComplete(GraphUser user) {							
							if(user != null) {
								callback.onComplete(createFacebookUserInfo(session, user));
							} else {
								callback.onComplete(null);
							}
							// Disconnect runs after the callback whether or not a user was found,
							// but it is skipped when the session never opened.
							disconnect(session);
						}
					});					
				} else {
					callback.onComplete(null);
				}
			}
		});
	}

	/**
	 * Returns null if either argument is null. Otherwise, fields the graph object lacks stay
	 * unset, and a birthday or picture that cannot be read is skipped without failing the whole
	 * result.
	 */
	private static FacebookUserInfo createFacebookUserInfo(Session session, GraphUser user) {
		FacebookUserInfo result = null;
		if(session != null && user != null) {
			result = new FacebookUserInfo();
			result.setId(user.getId());
			result.setFirstName(user.getFirstName());
			result.setLastName(user.getLastName());	
			
			if(user.asMap() != null) {
				Object obj = user.asMap().get(EMAIL);
				// An empty or missing email leaves the email field unset.
				if(!StringUtils.isEmpty((String)obj)) {
					result.setEmail((String) obj);
				}
			}
			
			if(!StringUtils.isEmpty(user.getBirthday())) {
				try {
					result.setBirthday(DATE_FORMAT.parse(user.getBirthday()));
				} catch (ParseException e) {				
				}
			}
			
			// The photo is set only when picture.data has is_silhouette set to false.
			// getJSONObject throws instead of returning null, so a missing picture or data object
			// ends in the JSONException catch and leaves the photo unset.
			if(user.asMap().containsKey(PICTURE)) {
				try {
					JSONObject pictureDataObject = user.getInnerJSONObject().getJSONObject(PICTURE);
					if(pictureDataObject != null) {
							JSONObject pictureWithObjectData = pictureDataObject.getJSONObject(DATA);
							if(pictureWithObjectData != null) {
								if(pictureWithObjectData.has(IS_SILHOUETTE)) {
									if(!pictureWithObjectData.getBoolean(IS_SILHOUETTE)) {
										result.setPhoto(pictureWithObjectData.getString(URL));
									}
								}
							}
					}
				} catch (JSONException e) {	
				}					
			}	
			
		}
		return result;
	}

	private static void connect(final Activity activity, final CompletionCallback<Session> completionCallback) {
		openActiveSession(activity, true, PERMISSIONS, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Only a non-null session in the OPENED state with no exception is passed on; any
				// other state, a null session or an exception reports null.
				if(session != null && exception == null && state == SessionState.OPENED) {
					completionCallback.onComplete(session);
				} else {
					completionCallback.onComplete(null);
				}
				
			}
		});
	}
	
	private static void requestUserInfo(Session session, final CompletionCallback<GraphUser> callback) {
		Request.GraphUserCallback method = new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser graphUser, Response response) {				
				// Both the user and the response must be present; otherwise null is passed on.
				if(graphUser != null && response != null) {
					callback.onComplete(graphUser);
				} else {
					callback.onComplete(null);
				}				
			}
		};
		
		Request request  = Request.newMeRequest(session, method);		
		Bundle params = new Bundle();	
		params.putString(FIELDS, USER_REQUEST_FIELDS);
		request.setParameters(params);
		// executeAsync returns at once, and the callback above runs when the graph request
		// completes.
		request.executeAsync();
	}	

	/**
	 * Closes the globally active session and the passed session and clears their tokens, then
	 * unsets the active session, so no token is left for the next login to reuse.
	 */
	private static void disconnect(Session session) {
		if(Session.getActiveSession()!=null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		if(session!=null) {
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
	}
	
	/**
	 * Always builds a new session. connect passes allowLoginUI as true, so from there the session
	 * is always made active and opened for read with the given permissions and callback; the
	 * returned session is not used by connect.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, Session.StatusCallback callback) {
		Session.OpenRequest openeRequest = (new Session.OpenRequest(activity)).setPermissions(permissions).setCallback(callback);
	    Session session = (new Session.Builder(activity)).build();
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
	        Session.setActiveSession(session);
	        session.openForRead(openeRequest);
	    } else {
	    	session = null;
	    }
	    return session;
	}
}
