// Stand-in for the store's billing service (not present here): answers unpaid. No purchases are
// owned, and no buy intent is granted (getBuyIntent fails as the store would when billing is
// unavailable), so pro stays locked.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public class InAppBillingService extends Service {
    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            throw new RemoteException("billing unavailable: no purchase can be made");
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return owned;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
