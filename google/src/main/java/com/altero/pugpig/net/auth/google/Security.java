/*
 * Guards the purchase reports that come from the billing service. setKey installs the publisher
 * key, and generateNonce records a random number for each outgoing request. verifyPurchase accepts
 * signed data only when the RSA signature checks against that key and the data's nonce is one
 * recorded earlier. Accepted data are split into one VerifiedPurchase per order, each carrying the
 * whole signed text and signature. The nonce set is shared across threads and guarded by its own
 * lock.
 */
package com.altero.pugpig.net.auth.google;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the purchase states that the billing service sends. The signed data must carry a valid
 * SHA1withRSA signature for the publisher's public key and a nonce that this app sent.
 */
class Security
{
	/**
	 * Null until setKey succeeds, and set back to null by a failing setKey, after which
	 * verifyPurchase rejects everything.
	 */
	private static PublicKey key;
	private static final SecureRandom random = new SecureRandom();
	/**
	 * The nonces sent so far; every access locks the set itself.
	 */
	private static final HashSet<Long> nonces = new HashSet<Long>();

	/**
	 * One order of a verified purchase state change. signedData and signature are those of the
	 * whole change, which the credentials request sends on as the receipt.
	 */
	static class VerifiedPurchase
	{
		String notificationId;
		String productId;
		int purchaseState;
		String signedData;
		String signature;

		/**
		 * The purchaseState codes of a signed order: 0 purchased, 1 cancelled, 2 refunded, 3
		 * expired.
		 */
		boolean isPurchased() { return purchaseState == 0; }
		boolean isCancelled() { return purchaseState == 1; }
		boolean isRefunded() { return purchaseState == 2; }
		boolean isExpired() { return purchaseState == 3; }
	}

	/**
	 * Sets the publisher's public key, Base64 encoded. Until a valid key is set nothing verifies.
	 */
	static void setKey(String publicKey)
	{
		try {
			// Expects Base64 of an X.509-encoded RSA key, the form PublicKey.getEncoded gives, as
			// BillingHost supplies.
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
		} catch (Exception e) {
			key = null;
			Manager.log("Invalid public key: " + e);
		}
	}

	/**
	 * Returns a new random nonce for a billing request and records it as sent.
	 */
	static long generateNonce()
	{
		// Any long value can come out, zero and negatives included.
		long nonce = random.nextLong();
		synchronized (nonces) {
			nonces.add(nonce);
		}
		return nonce;
	}

	/**
	 * Returns the orders of the signed data, or null when the signature does not hold for the key
	 * or the nonce was never sent.
	 */
	static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
	{
		// Returns null for a missing key, data or signature before any signature work is done.
		if (key == null || signedData == null || signature == null)
			return null;

		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			// The signature covers the exact UTF-8 bytes of signedData, so the JSON is parsed only
			// after it verifies.
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
				return null;

			JSONObject json = new JSONObject(signedData);
			synchronized (nonces) {
				// optLong gives 0 when nonce is absent or not a number, so such data pass only if
				// 0 was ever generated.
				if (!nonces.contains(json.optLong("nonce")))
					return null;
			}

			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = json.optJSONArray("orders");
			// A missing orders array yields an empty list, not null: the report is verified but
			// has nothing to act on.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				purchase.notificationId = order.optString("notificationId", null);
				// notificationId may be missing and stays null, but a missing productId or
				// purchaseState throws, and the catch below rejects the whole report.
				purchase.productId = order.getString("productId");
				purchase.purchaseState = order.getInt("purchaseState");
				purchase.signedData = signedData;
				purchase.signature = signature;
				purchases.add(purchase);
			}
			return purchases;
		} catch (Exception e) {
			// A bad signature encoding, an unknown algorithm or malformed JSON
			Manager.log("Purchase not verified: " + e);
			return null;
		}
	}
}
