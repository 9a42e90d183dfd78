// Stand-in for the QuickSDK payment service, which cannot be had here: it logs each order and
// answers unpaid. Only a test's own call to answerPaid can make it answer paid.
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

import java.util.UUID;

public class Payment {

    private static final Payment INSTANCE = new Payment();

    private boolean paid = false;

    public static Payment getInstance() {
        return INSTANCE;
    }

    public void answerPaid(boolean paid) {
        this.paid = paid;
    }

    public void pay(Activity activity, OrderInfo order, GameRoleInfo role) {
        Log.i(QuickSDK.TAG, "pay " + order + " role " + role);
        if (paid) {
            QuickSDK.getInstance().payNotifier.onSuccess(UUID.randomUUID().toString(), order.getCpOrderID(), order.getExtrasParams());
        } else {
            QuickSDK.getInstance().payNotifier.onFailed(order.getCpOrderID(), "unpaid: no billing here", "");
        }
    }
}
