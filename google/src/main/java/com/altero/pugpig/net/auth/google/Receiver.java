/*
 * Turns each billing broadcast into one Manager call, chosen by its action. A notification id is
 * passed on to fetch purchase details. A failed request's id and code go to the error handler.
 * Signed purchase data, with its signature, goes on for Manager to process. Other actions are
 * ignored.
 */
package com.altero.pugpig.net.auth.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Play Store billing service's broadcasts to Manager: a purchase change to look up, the
 * result of a request, and the signed purchase states. The manifest registers it for the three
 * actions.
 */
public class Receiver extends BroadcastReceiver
{
	static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (ACTION_NOTIFY.equals(action)) {
			// The single notification id is wrapped in an array, the form getPurchaseInformation
			// takes.
			Manager.getPurchaseInformation(new String[] { intent.getStringExtra("notification_id") });
		} else if (ACTION_RESPONSE_CODE.equals(action)) {
			// A request that succeeded is followed by its purchase state change, if any.
			int result = intent.getIntExtra("response_code", Service.ResponseCode.RESULT_ERROR.ordinal());
			// A missing response_code defaults to RESULT_ERROR's ordinal and so is reported as an
			// error; a missing request_id is passed on as -1.
			if (Service.ResponseCode.valueOf(result) != Service.ResponseCode.RESULT_OK)
				Manager.processErrorMessage(intent.getLongExtra("request_id", -1), result);
		} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// The extras are passed on as they are, null included; Security.verifyPurchase rejects
			// a null data or signature.
			Manager.processPurchaseStateChange(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		}
	}
}
