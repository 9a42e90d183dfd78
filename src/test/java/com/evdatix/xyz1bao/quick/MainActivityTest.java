/*
 * Robolectric tests that drive MainActivity the way Unity does, by calling
 * ReciveMessageFromUnity(type, json), and then check two logs: what Unity received (log tag
 * UnityPlayer.TAG) and what the SDK classes logged (tag "QuickSDK"). Work that the activity or the
 * SDK posts to the main looper runs only when idle() or idleFor() is called, so each test sends
 * its messages, then idles, then reads. start() consumes the launch messages, so callbacks()
 * inside a test returns only what that test caused. Some tests read SDK objects by reflection
 * through their field names: the toolbar's c, f and g, and Connect's c, a, p and q.
 */
package com.evdatix.xyz1bao.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.quicksdk.Payment;
import com.quicksdk.net.Connect;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every log line under UnityPlayer.TAG must begin with this prefix, trailing space included;
     * callbacks() asserts that and strips it, leaving only the JSON payload.
     */
    private static final String CALLBACK = "IWillAlwaysLoveYou.OnSdkCallback ";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Count of UnityPlayer log items already returned, so each callbacks() call returns only newer
     * ones; it starts at 0 in each test instance.
     */
    private int callbacksSeen = 0;
    /**
     * Everything Unity received during setup; reading it here means later callbacks() calls begin
     * after the init message.
     */
    private List<String> launchCallbacks;

    @Before
    public void start() {
        // setup() runs create, start and resume, and Sdk.init is reached along the way; init posts
        // its success answer rather than calling it directly.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs that posted init answer now, so it lands in launchCallbacks and not in a test's
        // first read.
        idle();
        launchCallbacks = callbacks();
    }

    /**
     * Runs only the tasks due at the current looper time; delayed tasks need idleFor, as the
     * toolbar test shows.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity received since the last call, in order. */
    private List<String> callbacks() {
        List<String> messages = new ArrayList<>();
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (ShadowLog.LogItem item : items.subList(callbacksSeen, items.size())) {
            // The failure message is the offending log line itself, so any stray non-callback
            // output is visible.
            assertTrue(item.msg, item.msg.startsWith(CALLBACK));
            messages.add(item.msg.substring(CALLBACK.length()));
        }
        callbacksSeen = items.size();
        return messages;
    }

    /** What the QuickSDK stand-in logged, in order. */
    private static List<String> sdkLog() {
        List<String> lines = new ArrayList<>();
        // Reads the whole SDK log each time rather than incrementally, so tests use contains, a
        // count, or the last line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuickSDK")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static String lastSdkLine() {
        List<String> lines = sdkLog();
        // An empty log makes get(-1) throw, which fails the test.
        return lines.get(lines.size() - 1);
    }

    private static JSONObject only(List<String> messages) throws Exception {
        // Fails unless exactly one message arrived; the list is shown on failure.
        assertEquals(messages.toString(), 1, messages.size());
        return new JSONObject(messages.get(0));
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A field of the shown floating toolbar stand-in, read as MainActivity reads it. */
    private static Object toolbar(String name) throws Exception {
        // The toolbar class is looked up by name, and its static field c holds the shown bar (null
        // when hidden).
        Class<?> aaClass = Class.forName("com.quicksdk.apiadapter.undefined.a.aa");
        // Reads field name from the shown bar: f is its View and g its LayoutParams; when no bar
        // is shown, reading an instance field from null throws.
        return field(aaClass, name).get(field(aaClass, "c").get(null));
    }

    private JSONObject login() throws Exception {
        // Type 2 with an empty body; the login answer is posted, so idle() must run before the
        // single callback can be read.
        activity.ReciveMessageFromUnity(2, "");
        idle();
        return only(callbacks());
    }

    @Test
    public void launchInitsTheSdkAndTellsUnity() {
        // Exactly one message at launch: type 1, code 0.
        assertEquals(List.of("{\"type\":1,\"code\":0,\"msg\":\"init success\"}"), launchCallbacks);
    }

    @Test
    public void lifecycleCallsReachTheSdk() {
        // onCreate and onResume were already logged during setup; pause and stop add the other
        // two.
        controller.pause().stop();
        assertTrue(sdkLog().containsAll(List.of("Sdk.onCreate", "Sdk.onResume", "Sdk.onPause", "Sdk.onStop")));
    }

    @Test
    public void ignoredTypeSendsUnityNothing() {
        // Type 12 with a valid JSON body still produces no Unity callback.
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
        // The id and sdkLoginParam sent to Unity must be the uid and token that User logged for
        // the new guest.
        assertTrue(sdkLog().contains("login guest uid=" + login.getString("id") + " token=" + login.getString("sdkLoginParam")));
    }

    @Test
    public void loginsBeforeInitRunOnceAfterIt() throws Exception {
        // A second activity, only created and never idled, so its init answer is still queued on
        // the looper when the two logins arrive.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.ReciveMessageFromUnity(2, "");
        activity.ReciveMessageFromUnity(2, "");
        // Nothing reaches Unity before the looper runs.
        assertEquals(List.of(), callbacks());
        idle();
        List<String> messages = callbacks();
        // After idling, the init success arrives first and then one login success: the two logins
        // sent before init collapse into one.
        assertEquals(2, messages.size());
        assertEquals("init success", new JSONObject(messages.get(0)).getString("msg"));
        assertEquals("login success", new JSONObject(messages.get(1)).getString("msg"));
    }

    @Test
    public void loginWhileOneIsInProgressIsDropped() throws Exception {
        // The second login arrives before the first one's posted answer has run, so only one
        // answer comes back.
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
        // Login, then switch account (type 6), then login again, all sent before the looper runs.
        activity.ReciveMessageFromUnity(2, "");
        activity.ReciveMessageFromUnity(6, "");
        activity.ReciveMessageFromUnity(2, "");
        idle();
        List<String> messages = callbacks();
        // Three messages arrive; only the first (logout) and the last (login) are checked here.
        assertEquals(3, messages.size());
        assertEquals("logout success", new JSONObject(messages.get(0)).getString("msg"));
        assertEquals("login success", new JSONObject(messages.get(2)).getString("msg"));
    }

    @Test
    public void toolbarTapSwitchesToANewGuest() throws Exception {
        String oldId = login().getString("id");
        ((View) toolbar("f")).performClick();
        // The tap calls User.switchAccount directly with nothing posted, so its callback is
        // already logged without idle().
        JSONObject switched = only(callbacks());
        assertEquals(6, switched.getInt("type"));
        assertEquals(0, switched.getInt("code"));
        assertEquals("switch account success", switched.getString("msg"));
        // Each guest uid is a fresh random number below 1,000,000,000, so the new id differs from
        // the old one.
        assertNotEquals(oldId, switched.getString("id"));
        assertTrue(sdkLog().contains("switch account guest uid=" + switched.getString("id")
                + " token=" + switched.getString("sdkLoginParam")));
    }

    @Test
    public void deviceTokenIsAndroidIdOrZero() {
        // With no ANDROID_ID in the settings the activity answers "0"; once one is set it is
        // returned as it is.
        assertEquals("0", activity.sdkDoDeviceToken());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", activity.sdkDoDeviceToken());
    }

    @Test
    public void toolbarLetsTouchesOutsideItReachTheGame() throws Exception {
        login();
        View view = (View) toolbar("f");
        // Right after login the bar's window has only FLAG_NOT_FOCUSABLE, so touches outside it
        // are not yet passed on to the window behind.
        assertEquals(0, view.getViewRootImpl().mWindowAttributes.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Advances looper time by 6 s so that delayed work also runs, which plain idle() would not
        // do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) toolbar("g");
        // Afterwards FLAG_NOT_TOUCH_MODAL is set both in the bar's own params (g) and in the live
        // window attributes, so touches outside the button reach the game.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        assertTrue((view.getViewRootImpl().mWindowAttributes.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
    }

    /**
     * amount is in hundredths of a yuan: 648 reaches the SDK as 6.48. count is 2, yet price is
     * also 6.48, the same value as amount.
     */
    private static final String ORDER = "{\"cpOrderId\":\"o-1\",\"amount\":648,\"goodsId\":\"gem60\","
            + "\"goodsName\":\"60 gems\",\"goodsDesc\":\"a pack\",\"count\":2,\"extrasParams\":\"x\","
            + "\"callbackUrl\":\"http://localhost/cb\",\"zoneId\":\"1\",\"roleId\":\"r1\"}";

    @Test
    public void payHandsTheOrderInYuanToTheSdkAndTellsUnityItsAnswer() throws Exception {
        activity.ReciveMessageFromUnity(3, ORDER);
        idle();
        // Compared only up to gameRoleID: zoneId becomes serverID, the missing zoneName becomes
        // "0", and roleId becomes gameRoleID.
        assertTrue(lastSdkLine(), lastSdkLine().startsWith("pay {cpOrderID=o-1, goodsID=gem60, goodsName=60 gems, "
                + "goodsDesc=a pack, count=2, amount=6.48, price=6.48, extrasParams=x, callbackUrl=http://localhost/cb} "
                + "role {serverID=1, serverName=0, gameRoleID=r1, "));
        // Payment answers unpaid through onFailed, and Unity gets code 2 with the SDK's message.
        assertEquals(List.of("{\"type\":3,\"code\":2,\"msg\":\"unpaid: no billing here\"}"), callbacks());

        // Payment is one static instance, so the paid flag is reset in finally to keep it from
        // carrying into later tests.
        Payment.getInstance().answerPaid(true);
        try {
            // A new order id is used, since a repeated cp order id is dropped (see
            // payRejectsBadOrdersAndDropsRepeats).
            activity.ReciveMessageFromUnity(3, ORDER.replace("o-1", "o-2"));
            idle();
        } finally {
            Payment.getInstance().answerPaid(false);
        }
        // A paid answer reaches Unity as code 0 with the cp order id as msg.
        assertEquals(List.of("{\"type\":3,\"code\":0,\"msg\":\"o-2\"}"), callbacks());
    }

    @Test
    public void payFallsBackForMissingGoodsAndCount() {
        // Missing goodsId falls back to the order id, and goodsName and goodsDesc fall back to
        // "recharge". count 0 becomes 1, amount 100 becomes 1.0, and the missing extrasParams and
        // callbackUrl become empty.
        activity.ReciveMessageFromUnity(3, "{\"cpOrderId\":\"o-3\",\"amount\":100,\"count\":0}");
        idle();
        assertTrue(lastSdkLine(), lastSdkLine().startsWith("pay {cpOrderID=o-3, goodsID=o-3, goodsName=recharge, "
                + "goodsDesc=recharge, count=1, amount=1.0, price=1.0, extrasParams=, callbackUrl=} "));
    }

    @Test
    public void payRejectsBadOrdersAndDropsRepeats() throws Exception {
        // 256 characters, one more than the 255 allowed.
        String longId = "o".repeat(256);
        // Each pair is the body sent and the msg expected with code 2: the ids "0" and "null"
        // count as empty, and a missing amount counts like 0.
        String[][] cases = {
                {"not json", "pay parameter invalid"},
                {"{\"amount\":100}", "QuickSDK pay blocked: empty cp order id"},
                {"{\"cpOrderId\":\"0\",\"amount\":100}", "QuickSDK pay blocked: empty cp order id"},
                {"{\"cpOrderId\":\"null\",\"amount\":100}", "QuickSDK pay blocked: empty cp order id"},
                {"{\"cpOrderId\":\"" + longId + "\",\"amount\":100}", "QuickSDK pay blocked: cp order id longer than 255"},
                {"{\"cpOrderId\":\"o-4\",\"amount\":0}", "QuickSDK pay blocked: amount must be positive"},
                {"{\"cpOrderId\":\"o-5\"}", "QuickSDK pay blocked: amount must be positive"},
        };
        for (String[] rejected : cases) {
            activity.ReciveMessageFromUnity(3, rejected[0]);
            idle();
            JSONObject answer = only(callbacks());
            assertEquals(rejected[0], 2, answer.getInt("code"));
            assertEquals(rejected[1], answer.getString("msg"));
        }
        // None of the rejected orders reached Payment.
        assertTrue(sdkLog().stream().noneMatch(line -> line.startsWith("pay ")));

        activity.ReciveMessageFromUnity(3, ORDER);
        idle();
        // Discards the unpaid answer to the first ORDER.
        callbacks();
        activity.ReciveMessageFromUnity(3, ORDER);
        activity.ReciveMessageFromUnity(3, "{\"cpOrderId\":\"o-4\",\"amount\":100}");
        idle();
        // Neither the repeated ORDER nor o-4 sent right after it gets any answer.
        assertEquals(List.of(), callbacks());
        // Only the first ORDER reached Payment.pay.
        assertEquals(1, sdkLog().stream().filter(line -> line.startsWith("pay ")).count());
    }

    @Test
    public void sdkHttpTimeoutsAreSetAfterInitAndBeforeEachPay() throws Exception {
        // Walks Connect.getInstance().c.a to the http client; c is set by the init that ran during
        // setup.
        Object client = Connect.getInstance();
        for (String name : new String[] {"c", "a"}) {
            client = field(client.getClass(), name).get(client);
        }
        Field connectTimeout = field(client.getClass(), "p");
        Field readTimeout = field(client.getClass(), "q");
        // The activity has replaced the client's 30000 ms defaults with 8000 ms for connect and
        // 12000 ms for read.
        assertEquals(8000, connectTimeout.getInt(client));
        assertEquals(12000, readTimeout.getInt(client));
        // Spoiling both timeouts shows that a pay sets them again.
        connectTimeout.setInt(client, 1);
        readTimeout.setInt(client, 1);
        activity.ReciveMessageFromUnity(3, ORDER);
        idle();
        assertEquals(8000, connectTimeout.getInt(client));
        assertEquals(12000, readTimeout.getInt(client));
    }

    @Test
    public void roleReportsReachTheSdkWithMissingFieldsFromTheLastOne() {
        // Type 7 reports with create=true; partyRoleId, partyRoleName and friendlist are not sent,
        // so they are empty.
        activity.ReciveMessageFromUnity(7, "{\"zoneId\":\"1\",\"zoneName\":\"S1\",\"roleId\":\"r1\",\"roleName\":\"Hero\","
                + "\"roleLevel\":\"1\",\"vip\":\"2\",\"balance\":\"50\",\"partyName\":\"Wolves\",\"roleCTime\":\"1700000000\","
                + "\"rolePower\":\"900\",\"partyId\":\"p1\",\"professionId\":\"3\",\"professionName\":\"mage\",\"roleGender\":\"f\"}");
        idle();
        // The part of the expected line that every later report shares.
        String rest = ", vipLevel=2, gameBalance=50, partyName=Wolves, roleCreateTime=1700000000, gameRolePower=900, partyId=";
        assertEquals("setGameRoleInfo create=true {serverID=1, serverName=S1, gameRoleID=r1, gameRoleName=Hero, gameUserLevel=1"
                + rest + "p1, partyRoleId=, partyRoleName=, professionId=3, profession=mage, friendlist=, gameRoleGender=f}", lastSdkLine());
        // Types 8, 14, 4 and 10 report with create=false and send only roleLevel. Other fields
        // carry over from the last report, but professionId, profession and gameRoleGender go
        // empty.
        for (int type : new int[] {8, 14, 4, 10}) {
            activity.ReciveMessageFromUnity(type, "{\"roleLevel\":\"" + type + "\"}");
            idle();
            assertEquals("setGameRoleInfo create=false {serverID=1, serverName=S1, gameRoleID=r1, gameRoleName=Hero, gameUserLevel="
                    + type + rest + ", partyRoleId=, partyRoleName=, professionId=, profession=, friendlist=, gameRoleGender=}", lastSdkLine());
        }
        int reports = sdkLog().size();
        // A report whose body is not JSON adds nothing to the SDK log.
        activity.ReciveMessageFromUnity(8, "{broken");
        idle();
        assertEquals(reports, sdkLog().size());
    }

    @Test
    public void logoutResetsTheCachedRole() {
        // Report, logout (type 11) and report again are sent in that order before the looper runs.
        activity.ReciveMessageFromUnity(8, "{\"zoneId\":\"1\",\"roleId\":\"r1\",\"roleLevel\":\"9\",\"partyName\":\"Wolves\"}");
        activity.ReciveMessageFromUnity(11, "");
        activity.ReciveMessageFromUnity(8, "{\"roleName\":\"Hero\"}");
        idle();
        // After logout nothing carries over. Defaults apply: "0" for the server and role ids and
        // for vip, balance and create time; "1" for level and power; "none" for partyName.
        assertTrue(lastSdkLine(), lastSdkLine().startsWith("setGameRoleInfo create=false {serverID=0, serverName=0, gameRoleID=0, "
                + "gameRoleName=Hero, gameUserLevel=1, vipLevel=0, gameBalance=0, partyName=none, roleCreateTime=0, gameRolePower=1, "));
    }

    @Test
    public void exitAsksFirstAndTellsUnityOnlyOnConfirm() throws Exception {
        // The negative button first, then the positive; a fresh dialog opens each time.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            activity.ReciveMessageFromUnity(5, "");
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("退出", shadowOf(dialog).getTitle().toString());
            assertEquals("是否退出游戏?", shadowOf(dialog).getMessage().toString());
            // While the dialog is open Unity has received nothing.
            assertEquals(List.of(), callbacks());
            dialog.getButton(button).performClick();
            idle();
        }
        // Across both rounds only the positive click produced an exit message.
        assertEquals(List.of("{\"type\":5,\"code\":0,\"msg\":\"exit\"}"), callbacks());
    }
}
