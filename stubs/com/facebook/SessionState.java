/*
 * Stand-in for the Facebook SDK's SessionState (a sign-in service, not rebuilt).
 */
package com.facebook;

/**
 * Lacks the SDK's OPENED_TOKEN_UPDATED state.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
