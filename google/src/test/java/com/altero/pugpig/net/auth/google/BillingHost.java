/*
 * Sets up everything a billing test needs, in order: the activity that starts the app, and the
 * store's billing service, wired so that binding the billing intent reaches it. Next come a fresh
 * RSA key pair, whose public half becomes the app's verification key, and a local credentials
 * endpoint. Tests then build an authorisation and call startBilling to start the app's billing
 * Service. report makes the store send purchase states signed with any key and carrying a chosen
 * nonce offset. waitFor pumps the main looper until a condition holds and fails after ten seconds.
 */
package com.altero.pugpig.net.auth.google;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.StandardViewController;
import com.android.vending.billing.MarketBillingService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device side of the billing tests: the app started by an activity, the Play Store's stand-in
 * billing service bound for the billing intent, the billing Service started when the app asks for
 * it, and a credentials endpoint on 127.0.0.1 that records the queries it gets.
 */
class BillingHost
{
	/** The tests' activity. */
	public static class Controller extends StandardViewController {}

	/** The tests' application delegate, named by the test manifest. */
	public static class Delegate implements ApplicationDelegate
	{
		public void didFinishLaunching() {}
		public void didBecomeActive() {}
		public void willResignActive() {}
		public void didEnterBackground() {}
		public void willEnterForeground() {}
	}

	final MarketBillingService store;
	/**
	 * The publisher key pair: tests sign with its private half to pass verification, or with
	 * another key to fail it.
	 */
	final KeyPair key;
	final HttpServer server;
	/**
	 * The raw query strings sent to /credentials, in arrival order, still percent-encoded as the
	 * tests match them.
	 */
	final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

	BillingHost() throws Exception
	{
		Robolectric.buildActivity(Controller.class).setup();
		store = Robolectric.setupService(MarketBillingService.class);
		// Robolectric answers a bindService for this action and package with the store's binder.
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName("com.android.vending", MarketBillingService.class.getName()), store.onBind(bind));

		key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// A new key for each host, so data signed by a throwaway key never verify.
		BaseAuthorisation.setPublicKey(Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/credentials", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			byte[] body = "<credentials><userid>reader</userid><password>secret</password></credentials>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			// The body length was declared exactly, so closing after the write completes the
			// response.
			exchange.close();
		});
		server.start();
	}

	String endPoint()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/credentials";
	}

	/** Starts the billing Service that the app asked for, as Android would, and waits until it is bound. */
	void startBilling() throws InterruptedException
	{
		// The app must already have asked for the service, so call this after creating the
		// authorisation.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(Service.class, started).create();
		// Waits until Manager reports the service active, so later requests reach the store.
		waitFor(Manager::serviceIsActive);
	}

	/**
	 * Has the store report the product in the purchase state, in data signed with the signer's key
	 * and carrying the nonce the app sent plus nonceShift.
	 */
	void report(String productId, int purchaseState, PrivateKey signer, long nonceShift)
	{
		// The lambda gets the nonce and returns the data and its Base64 signature. With nonceShift
		// 1 the data carry nonce + 1, a value the app never recorded, so verification fails.
		store.notifyPurchaseForTest("notify-" + productId, nonce -> {
			String data = "{\"nonce\":" + (nonce + nonceShift) + ",\"orders\":[{\"notificationId\":\"notify-" + productId
				+ "\",\"productId\":\"" + productId + "\",\"purchaseState\":" + purchaseState + "}]}";
			try {
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initSign(signer);
				signature.update(data.getBytes("UTF-8"));
				return new String[] { data, Base64.getEncoder().encodeToString(signature.sign()) };
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// One pass of the main looper, so the broadcasts this report causes are handled before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Unlike AmazonTestDelegate.idleUntil, a timeout fails the test right here.
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
