/*
 * Android service that binds to the market billing service and wraps its Bundle-based request API.
 * onCreate starts the bind. onServiceConnected stores the binder, publishes this instance as
 * Manager.service, sets the active flag from a billing-support check, and posts an auth change.
 * Manager then uses it to start purchases, send restore and purchase-information requests, and
 * confirm notifications, with every request Bundle built by makeRequestBundle. Remote failures are
 * caught and give null results or no action.
 */
package com.altero.pugpig.net.auth.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.NotificationCenter;

import java.util.ArrayList;

public class Service extends android.app.Service implements ServiceConnection
{

	/**
	 * Only purchases carrying a notification id are confirmed; if none do, no request is sent.
	 */
	void confirmTransaction(ArrayList<Security.VerifiedPurchase> entitlements) {
		try {
			ArrayList<String> notifyIds = new ArrayList<String>();
			for (Security.VerifiedPurchase entitlement : entitlements) 
			{
				String notificationId = entitlement.notificationId;
				if (notificationId != null) {
					notifyIds.add(notificationId);
				}
				
			}
			
			if (notifyIds.size() > 0) {
				Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[notifyIds.size()]));
				billingService.sendBillingRequest(request);
			}
		} catch (RemoteException e) {}
	}

	Long restoreTransactionInformation() {
		
		Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
		// The nonce goes back to Manager, which stores it to recognise the matching reply. Null
		// tells Manager the remote call failed.
		Long nonce = Security.generateNonce();
		request.putLong("NONCE", nonce);
	
		try {
			@SuppressWarnings("unused")
			Bundle response = billingService.sendBillingRequest(request);
			//??	Need to look at result
			return nonce;
		} catch (RemoteException e) {
			return null;
		}
		
	}
	
	Long requestPurchase(String itemId, String type) {
		Long requestIdentifier = null;
		
		Bundle request = makeRequestBundle("REQUEST_PURCHASE");
		request.putString("ITEM_ID", itemId);
		// Defaults to the in-app type when none is given.
		request.putString("ITEM_TYPE", (type != null ? type : "inapp"));

        try {
	        Bundle response = billingService.sendBillingRequest(request);
	        Integer _response = (Integer)response.get("RESPONSE_CODE");// Get the response code integer
	        ResponseCode responseCode = ResponseCode.valueOf(_response.intValue());
			
	        // Any non-OK code gives null, and no purchase screen is shown.
	        if (responseCode != ResponseCode.RESULT_OK) { 
			    return null;
	        }
	
	        PendingIntent pendingIntent = (PendingIntent)response.get("PURCHASE_INTENT");
	        requestIdentifier = (Long)response.get("REQUEST_ID");
	        try {
	        	// The purchase screen is launched from the top view controller cast to Activity.
	        	// The request id is already captured, so it is returned even if the launch throws.
	        	Activity activity = (Activity)Application.topViewController();
	        	Intent purchaseIntent = new Intent();
	        	activity.startIntentSender(pendingIntent.getIntentSender(), purchaseIntent, 0, 0, 0);
	        } catch (IntentSender.SendIntentException e) {
			
	        }		
		} catch (RemoteException e) {
		}
        
		return requestIdentifier;
	}
	
	
	//	Include a nonce so that we can later track whether we have done a full restore with timing.
	void getPurchaseInformation(String[] notifyIds) {
		
		Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
		request.putLong("NONCE", Security.generateNonce());
		request.putStringArray("NOTIFY_IDS", notifyIds);
		
		try {
			Bundle response = billingService.sendBillingRequest(request);
			@SuppressWarnings("unused")
			Long requestId = (Long)response.get("REQUEST_ID");
			Integer responseCode = (Integer)response.get("RESPONSE_CODE");// Get the response code integer
			ResponseCode.valueOf(responseCode.intValue());
		} catch (RemoteException e) {
		}
	}
	
	private Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", this.getBaseContext().getPackageName());
		
		return request;
	}

	/**
	 * Order matters: valueOf maps a numeric RESPONSE_CODE to the constant at that position, so 0
	 * is RESULT_OK and 2 is RESULT_SERVICE_UNAVAILABLE.
	 */
	enum ResponseCode {
		RESULT_OK,					// Success
	 	RESULT_USER_CANCELED,		// User pressed back or canceled a dialog
	 	RESULT_SERVICE_UNAVAILABLE,
	 	RESULT_BILLING_UNAVAILABLE,
	 	RESULT_ITEM_UNAVAILABLE,	// Requested product is not available for purchase
	 	RESULT_DEVELOPER_ERROR,		// Invalid arguments provided to the API
	 	RESULT_ERROR;				// Fatal error during the API action
	 	
	 	static ResponseCode valueOf(int index) {
	 		ResponseCode[] values = ResponseCode.values();
	 		// Out-of-range codes such as 7 or -1 fall back to RESULT_ERROR.
	 		if (index < 0 || index >= values.length) {
	 			return RESULT_ERROR;
	 		} else {
		 		return values[index];
	 		}
	 	}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			// A SecurityException from binding is caught, which leaves the service unconnected, so
			// Manager.serviceIsActive stays false.
			Intent bindIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			bindIntent.setPackage("com.android.vending");
			bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException x) {
		}
	}

	public void setContext(Context applicationContext) {
		// Lets a caller attach a context directly; makeRequestBundle reads the package name from
		// it.
		attachBaseContext(applicationContext);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients can't bind to this service; it is reached through Manager.service.
		return null;
	}

	
	/**
	 * Set only in onServiceConnected, from the billing-support check.
	 */
	private boolean active;
	private IMarketBillingService billingService;

	public boolean isActive() {
		return active;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = IMarketBillingService.Stub.asInterface(service);
		
		Manager.service = this;
		// Manager.service is set even when billing isn't supported, so callers go through
		// serviceIsActive, which also checks this flag.
		active = isBillingSupported();
		
		NotificationCenter.postNotification("KGAuthChangeNotification", this);
	}

	public void onServiceDisconnected(ComponentName name) {
		// active keeps its value, but Manager stops using this instance because service is now
		// null.
		Manager.service = null;
	}

	private boolean isBillingSupported() {
		Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");

		try {
			Bundle response = billingService.sendBillingRequest(request);
			Integer _response = (Integer)response.get("RESPONSE_CODE");// Get the response code integer
			ResponseCode responseCode = ResponseCode.valueOf(_response.intValue());

			if (ResponseCode.RESULT_OK.equals(responseCode))
				return true;
			
		} catch (RemoteException e) {
		}

		return false;
	}
}
