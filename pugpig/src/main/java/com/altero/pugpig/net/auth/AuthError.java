/*
 * Error type for authorisation failures. It is a DomainError tied to one fixed domain string, with
 * negative codes for each failure kind that callers such as AuthHelper switch on.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.DomainError;

public class AuthError extends DomainError {
	public static final String Domain = "KGAuthErrorDomain";

	public static final int Unknown = -1;
	public static final int NetworkFailure = -2;
	public static final int PurchaseCancelled = -3;
	public static final int SubscriptionExpired = -4;
	public static final int ProductUnavailable = -5;
	
	public AuthError(int code) {
		super(Domain, code);
	}
	
	/**
	 * Keeps the underlying exception so AuthHelper can show its message for Unknown errors.
	 */
	public AuthError(int code, Exception originalError) {
		super(Domain, code, originalError);
	}
}
