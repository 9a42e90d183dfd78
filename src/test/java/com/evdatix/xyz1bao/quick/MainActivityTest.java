package com.evdatix.xyz1bao.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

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

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity received, in order, each taken once. */
    private static List<String> callbacks() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            assertTrue(item.msg, item.msg.startsWith(CALLBACK));
            messages.add(item.msg.substring(CALLBACK.length()));
        }
        ShadowLog.clear();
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

    @Test
    public void launchInitsTheSdkAndTellsUnity() {
        assertEquals(List.of("{\"type\":1,\"code\":0,\"msg\":\"init success\"}"), callbacks());
    }

    @Test
    public void lifecycleCallsReachTheSdk() {
        controller.pause().stop();
        assertTrue(sdkLog().containsAll(List.of("Sdk.onCreate", "Sdk.onResume", "Sdk.onPause", "Sdk.onStop")));
    }

    @Test
    public void ignoredTypeSendsUnityNothing() {
        callbacks();
        activity.ReciveMessageFromUnity(12, "{\"event\":\"x\"}");
        idle();
        assertEquals(List.of(), callbacks());
    }
}
