/*
 * Stand-in: the interface of the Play Store's in-app billing service (API version 2), "Bundle
 * sendBillingRequest(in Bundle bundle)", with the local half of what the AIDL compiler gives for
 * it. The Play Store can't be had here; MarketBillingService beside it stands in for the service
 * itself, in the app's own process.
 */
package com.android.vending.billing;

public interface IMarketBillingService extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.android.vending.billing.IMarketBillingService
	{
		private static final java.lang.String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts the billing service's IBinder to this interface. The stand-in service runs in the
		 * app's own process, so its binder is the Stub itself.
		 */
		public static com.android.vending.billing.IMarketBillingService asInterface(android.os.IBinder obj)
		{
			// A binder from another process gives null here, where AIDL output would wrap it in a
			// Proxy; this Stub has no onTransact either.
			return obj == null ? null : (com.android.vending.billing.IMarketBillingService)obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
	}

	public android.os.Bundle sendBillingRequest(android.os.Bundle bundle) throws android.os.RemoteException;
}
