package com.evdatix.xyz1bao.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String CALLBACK = "IWillAlwaysLoveYou.OnSdkCallback ";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int callbacksSeen = 0;
    private List<String> launchCallbacks;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        launchCallbacks = callbacks();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity received since the last call, in order. */
    private List<String> callbacks() {
        List<String> messages = new ArrayList<>();
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (ShadowLog.LogItem item : items.subList(callbacksSeen, items.size())) {
            assertTrue(item.msg, item.msg.startsWith(CALLBACK));
            messages.add(item.msg.substring(CALLBACK.length()));
        }
        callbacksSeen = items.size();
        return messages;
    }

    /** What the QuickSDK stand-in logged, in order. */
    private static List<String> sdkLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuickSDK")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static JSONObject only(List<String> messages) throws Exception {
        assertEquals(messages.toString(), 1, messages.size());
        return new JSONObject(messages.get(0));
    }

    /** The field of the floating toolbar stand-in that MainActivity reads by reflection. */
    private static Object toolbar(String name) throws Exception {
        Class<?> aaClass = Class.forName("com.quicksdk.apiadapter.undefined.a.aa");
        Field instance = aaClass.getDeclaredField("c");
        instance.setAccessible(true);
        Field field = aaClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance.get(null));
    }

    private JSONObject login() throws Exception {
        activity.ReciveMessageFromUnity(2, "");
        idle();
        return only(callbacks());
    }

    @Test
    public void launchInitsTheSdkAndTellsUnity() {
        assertEquals(List.of("{\"type\":1,\"code\":0,\"msg\":\"init success\"}"), launchCallbacks);
    }

    @Test
    public void lifecycleCallsReachTheSdk() {
        controller.pause().stop();
        assertTrue(sdkLog().containsAll(List.of("Sdk.onCreate", "Sdk.onResume", "Sdk.onPause", "Sdk.onStop")));
    }

    @Test
    public void ignoredTypeSendsUnityNothing() {
        activity.ReciveMessageFromUnity(12, "{\"event\":\"x\"}");
        idle();
        assertEquals(List.of(), callbacks());
    }

    @Test
    public void loginSendsTheGuestsUidAndToken() throws Exception {
        JSONObject login = login();
        assertEquals(2, login.getInt("type"));
        assertEquals(0, login.getInt("code"));
        assertEquals("login success", login.getString("msg"));
        String uid = login.getString("id");
        assertTrue(sdkLog().contains("login guest uid=" + uid));
        assertNotEquals("", login.getString("sdkLoginParam"));
        assertNotEquals(uid, login.getString("sdkLoginParam"));
    }

    @Test
    public void loginsBeforeInitRunOnceAfterIt() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.ReciveMessageFromUnity(2, "");
        activity.ReciveMessageFromUnity(2, "");
        assertEquals(List.of(), callbacks());
        idle();
        List<String> messages = callbacks();
        assertEquals(2, messages.size());
        assertEquals("init success", new JSONObject(messages.get(0)).getString("msg"));
        assertEquals("login success", new JSONObject(messages.get(1)).getString("msg"));
    }

    @Test
    public void loginWhileOneIsInProgressIsDropped() throws Exception {
        activity.ReciveMessageFromUnity(2, "");
        activity.ReciveMessageFromUnity(2, "");
        idle();
        only(callbacks());
    }

    @Test
    public void logoutTellsUnity() throws Exception {
        login();
        activity.ReciveMessageFromUnity(11, "");
        idle();
        assertEquals(List.of("{\"type\":11,\"code\":0,\"msg\":\"logout success\"}"), callbacks());
    }

    @Test
    public void switchAccountLogsOutAndTakesANewLogin() throws Exception {
        activity.ReciveMessageFromUnity(2, "");
        activity.ReciveMessageFromUnity(6, "");
        activity.ReciveMessageFromUnity(2, "");
        idle();
        List<String> messages = callbacks();
        assertEquals(3, messages.size());
        assertEquals("logout success", new JSONObject(messages.get(0)).getString("msg"));
        assertEquals("login success", new JSONObject(messages.get(2)).getString("msg"));
    }

    @Test
    public void toolbarTapSwitchesToANewGuest() throws Exception {
        String oldId = login().getString("id");
        ((View) toolbar("f")).performClick();
        JSONObject switched = only(callbacks());
        assertEquals(6, switched.getInt("type"));
        assertEquals(0, switched.getInt("code"));
        assertEquals("switch account success", switched.getString("msg"));
        assertNotEquals(oldId, switched.getString("id"));
        assertTrue(sdkLog().contains("switch account guest uid=" + switched.getString("id")));
    }

    @Test
    public void deviceTokenIsAndroidIdOrZero() {
        assertEquals("0", activity.sdkDoDeviceToken());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", activity.sdkDoDeviceToken());
    }

    @Test
    public void toolbarLetsTouchesOutsideItReachTheGame() throws Exception {
        login();
        View view = (View) toolbar("f");
        assertEquals(0, view.getViewRootImpl().mWindowAttributes.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) toolbar("g");
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        assertTrue((view.getViewRootImpl().mWindowAttributes.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
    }
}
