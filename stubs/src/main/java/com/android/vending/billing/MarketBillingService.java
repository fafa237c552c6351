/*
 * Stand-in for the Play Store's in-app billing service (API version 2), which can't be had here.
 * It answers as the store does for a user who pays nothing: billing is supported, a purchase
 * request is accepted and then answered with the user-cancelled result, and restoring transactions
 * finds no purchases. Only a test's own call to notifyPurchaseForTest makes it report a purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.function.LongFunction;

/**
 * The billing service that binds for "com.android.vending.billing.MarketBillingService.BIND". It
 * answers each request at once and sends the app the RESPONSE_CODE broadcast for it, as the store
 * does once a request is done.
 */
public class MarketBillingService extends Service
{
	private static final String ACTION = "com.android.vending.billing.";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private long lastRequestId;
	/** Signers of the purchases reported by notifyPurchaseForTest, by notification id. */
	private final HashMap<String, LongFunction<String[]>> notifications = new HashMap<String, LongFunction<String[]>>();

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
		public Bundle sendBillingRequest(Bundle request) {
			return answer(request);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * For tests only: tells the app that a purchase changed, as the store does after a payment.
	 * When the app then asks for the purchase information, signedData is given the nonce of that
	 * request and returns the signed data and its signature, which are sent to the app until it
	 * confirms the notification.
	 */
	public void notifyPurchaseForTest(String notificationId, LongFunction<String[]> signedData)
	{
		notifications.put(notificationId, signedData);
		sendBroadcast(new Intent(ACTION + "IN_APP_NOTIFY").setPackage(getPackageName()).putExtra("notification_id", notificationId));
	}

	private Bundle answer(Bundle request)
	{
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		int result = RESULT_OK;

		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
			return response;
		} else if ("REQUEST_PURCHASE".equals(method)) {
			// There is no purchase screen to show: the user cancels at once.
			Intent screen = new Intent(this, MarketBillingService.class);
			// Launching this intent only starts this service, where the real store's intent opens
			// its checkout screen.
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getService(this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
			result = RESULT_USER_CANCELED;
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
				LongFunction<String[]> signer = notifications.get(notificationId);
				if (signer != null) {
					String[] signed = signer.apply(request.getLong("NONCE"));
					sendBroadcast(new Intent(ACTION + "PURCHASE_STATE_CHANGED").setPackage(packageName)
						.putExtra("inapp_signed_data", signed[0]).putExtra("inapp_signature", signed[1]));
				}
			}
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String notificationId : request.getStringArray("NOTIFY_IDS"))
				notifications.remove(notificationId);
		}

		// Restoring transactions finds no purchases: it gets its response code and nothing more.
		long requestId = ++lastRequestId;
		// Always RESULT_OK here, whatever the method, so the app never gets one of the store's
		// error codes from this call.
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		// Sent at once for every request except the support check, a purchase included, with 1 for
		// a purchase and 0 otherwise; the real store sends a purchase's code only once the user is
		// done.
		sendBroadcast(new Intent(ACTION + "RESPONSE_CODE").setPackage(packageName)
			.putExtra("request_id", requestId).putExtra("response_code", result));
		return response;
	}
}
