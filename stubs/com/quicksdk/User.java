// Stand-in for the QuickSDK sign-in service, which cannot be had here: login signs in a local guest
// with a fresh UID and token and shows the floating toolbar; logout hides it.
package com.quicksdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quicksdk.apiadapter.undefined.a.aa;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import java.util.UUID;

public class User {

    private static final User INSTANCE = new User();

    public static User getInstance() {
        return INSTANCE;
    }

    private static UserInfo newGuest() {
        String uid = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000000L));
        return new UserInfo(uid, "guest" + uid, UUID.randomUUID().toString());
    }

    /**
     * Answers on the main looper, as the sign-in screen would, so a second request can arrive while
     * this one is open.
     */
    public void login(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UserInfo guest = newGuest();
                Log.i(QuickSDK.TAG, "login guest uid=" + guest.getUID() + " token=" + guest.getToken());
                QuickSDK.getInstance().loginNotifier.onSuccess(guest);
                aa.show(activity);
            }
        });
    }

    public void logout(Activity activity) {
        aa.hide();
        Log.i(QuickSDK.TAG, "logout");
        QuickSDK.getInstance().logoutNotifier.onSuccess();
    }

    /** Called by the floating toolbar when it is tapped. */
    public void switchAccount() {
        UserInfo guest = newGuest();
        Log.i(QuickSDK.TAG, "switch account guest uid=" + guest.getUID() + " token=" + guest.getToken());
        QuickSDK.getInstance().switchAccountNotifier.onSuccess(guest);
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo role, boolean create) {
        Log.i(QuickSDK.TAG, "setGameRoleInfo create=" + create + " " + role);
    }
}
