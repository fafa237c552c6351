/*
 * Turns an AuthError into a localized alert by choosing message text from the error code, then
 * shows it in an AlertView with a single OK button.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.StringUtils;

public class AuthHelper {
	public static void displayAuthError(AuthError error) {
		String msg = null;
		
		if (error.code() == AuthError.NetworkFailure) {
			msg = StringUtils.getLocalizedString("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
		} else if (error.code() == AuthError.SubscriptionExpired) {
			msg = StringUtils.getLocalizedString("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
		} else if (error.code() == AuthError.ProductUnavailable) {
			msg = StringUtils.getLocalizedString("pugpig_autherror_productunavailable", "This item is not yet available for purchase.");
		} else if (error.code() == AuthError.Unknown) {
			Exception original = error.originalError();
			if (original != null)
				msg = original.getLocalizedMessage();
			if (msg == null) {
				msg = StringUtils.getLocalizedString("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
			} else {
				msg = String.format(StringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), msg);
			}
		}

		// PurchaseCancelled and any unlisted code leave msg null, so no alert appears for them.
		if (msg != null) {
			AlertView alert = new AlertView(StringUtils.getLocalizedString("pugpig_title_authorisation_failed","Authorisation Failed"), msg, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), null);
			alert.show();			
		}
	}
}
