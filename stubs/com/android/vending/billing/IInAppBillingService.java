package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's billing service, which can't be had here. It answers unpaid: every
 * buy intent request gets RESPONSE_CODE 3 (billing unavailable) and no intent, so no purchase is
 * ever made.
 */
public interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder binder) {
            // Ignores the binder, where a generated AIDL asInterface wraps it in a proxy.
            return new Stub();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 3);
            return answer;
        }
    }
}
