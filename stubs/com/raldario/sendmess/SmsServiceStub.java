/*
 * Stand-in for the phone's SMS service (binder "isms", com.android.internal.telephony.ISms),
 * which Robolectric lacks. It answers only what SmsManager.divideMessage asks: the preferred
 * SMS subscription (the default one that SubscriptionManager holds) and that SMS over IMS is
 * not supported. The splitting itself stays Android's.
 */
package com.raldario.sendmess;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

import android.os.Binder;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

public final class SmsServiceStub {
	private SmsServiceStub() {
	}

	// Robolectric clears its services between tests: call this in each one that needs the service.
	public static void register() {
		final Binder binder = new Binder();
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "asBinder":
						return binder;
					case "getPreferredSmsSubscription":
						return SubscriptionManager.getDefaultSmsSubscriptionId();
					case "isImsSmsSupportedForSubscriber":
						return false;
					default:
						// Any other ISms call throws here, where the real service would handle it.
						throw new UnsupportedOperationException(method.getName());
					}
				});
		binder.attachInterface(sms, ISms.class.getName());
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}
}
