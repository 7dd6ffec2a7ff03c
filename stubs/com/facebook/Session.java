/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt). Opening for read starts
 * the sign-in screen for a result, as the SDK does; a RESULT_OK result carrying "access_token" opens
 * the session and calls its callback; closing clears the token.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	public static final String ACCESS_TOKEN = "access_token";

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback callback;

	private Session(final String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session restoreSession(final Context context, final Object cachingStrategy,
			final StatusCallback callback, final Bundle bundle) {
		String token = bundle.getString(ACCESS_TOKEN);
		if (token == null) return null;
		Session session = new Session(bundle.getString("application_id"));
		session.accessToken = token;
		session.state = SessionState.CREATED_TOKEN_LOADED;
		session.callback = callback;
		return session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(final Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is ignored here, and a session is always made active and opened. In the
	 * Facebook SDK, without a cached token and with allowLoginUI false, no session is opened and
	 * null is returned.
	 */
	public static Session openActiveSession(final Activity activity, final boolean allowLoginUI,
			final StatusCallback callback) {
		Session session = new Session(activeSession != null ? activeSession.applicationId : null);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(final OpenRequest request) {
		callback = request.callback;
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			state = SessionState.OPENED;
			callback.call(this, state, null);
		} else {
			state = SessionState.OPENING;
			Intent login = new Intent().setClassName(request.activity, "com.facebook.LoginActivity")
					.putExtra("application_id", applicationId);
			request.activity.startActivityForResult(login, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		}
	}

	public boolean onActivityResult(final Activity activity, final int requestCode, final int resultCode,
			final Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) return false;
		accessToken = data != null ? data.getStringExtra(ACCESS_TOKEN) : null;
		state = resultCode == Activity.RESULT_OK && accessToken != null
				? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		callback.call(this, state, null);
		return true;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The token and state are cleared without calling the callback. The SDK posts the change to
	 * CLOSED to the session's callbacks.
	 */
	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public static class Builder {
		private String applicationId;

		public Builder(final Context context) {
		}

		public Builder setApplicationId(final String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(final Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(final StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
