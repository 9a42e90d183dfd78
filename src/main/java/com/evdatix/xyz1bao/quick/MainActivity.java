/*
 * Bridges a Unity game to QuickSDK for init, login, account switching, logout, role reporting,
 * payment and exit. Unity calls ReciveMessageFromUnity with a numeric type and a JSON string. The
 * call is moved to the UI thread and dispatched to a do* method or submitRoleData, which calls
 * into QuickSDK. Results come back through notifiers registered in onCreate and are sent to
 * Unity's OnSdkCallback as a small JSON object. Init and login flags queue a login that is
 * requested before init finishes, cached role fields fill gaps in later role and pay messages, and
 * a time-windowed map drops repeated pay orders. Lifecycle events are forwarded to QuickSDK, and
 * reflection adjusts the SDK's HTTP timeouts and its floating toolbar's touch flags.
 */
package com.evdatix.xyz1bao.quick;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    private static final String TAG = "QuickSDK_XiangYuZhuan1Bao";

    /**
     * Name of the Unity GameObject passed to UnitySendMessage; every callback is delivered to its
     * OnSdkCallback method, so this must match the object in the Unity scene.
     */
    private static final String UNITY_OBJECT = "IWillAlwaysLoveYou";
    /**
     * 2 * 60 * 1000 = 120000 ms: an order id seen again within two minutes of its last accepted
     * use is dropped.
     */
    private static final long PAY_ORDER_DEDUPE_WINDOW_MS = 2 * 60 * 1000L;
    /**
     * 8 * 1000 = 8000 ms for connect and, below, 12 * 1000 = 12000 ms for read; these are written
     * into the SDK's HTTP client by applyQuickSdkHttpTimeouts.
     */
    private static final int QUICKSDK_CONNECT_TIMEOUT_MS = 8 * 1000;
    private static final int QUICKSDK_READ_TIMEOUT_MS = 12 * 1000;
    /**
     * Names of string resources looked up by name at runtime, so they must exist in the app's
     * res/values under exactly these names or init is aborted.
     */
    private static final String RES_PRODUCT_CODE = "quick_sdk_product_code";
    private static final String RES_PRODUCT_KEY = "quick_sdk_product_key";

    /**
     * Message type codes shared with Unity. The same number is used for a request from Unity and
     * for the "type" field of the matching callback, for example 3 for both a pay request and its
     * result.
     */
    private static final int TYPE_INIT = 1;
    private static final int TYPE_LOGIN = 2;
    private static final int TYPE_PAY = 3;
    private static final int TYPE_LEVEL_LOG = 4;
    private static final int TYPE_EXIT = 5;
    private static final int TYPE_SWITCH_ACCOUNT_LOGIN = 6;
    private static final int TYPE_CREATE_ROLE = 7;
    private static final int TYPE_LOGIN_ROLE = 8;
    private static final int TYPE_REWARD_VIDEO_AD = 9;
    private static final int TYPE_FORCE_ROLE_REPORT = 10;
    private static final int TYPE_LOGOUT = 11;
    private static final int TYPE_UMENG_EVENT = 12;
    private static final int TYPE_ENTER_ROLE = 14;

    /**
     * Instance copies of the timeout constants; applyQuickSdkHttpTimeouts reads these fields, not
     * the constants.
     */
    private int quickSdkConnectTimeoutMs = QUICKSDK_CONNECT_TIMEOUT_MS;
    private int quickSdkReadTimeoutMs = QUICKSDK_READ_TIMEOUT_MS;

    /**
     * Maps order id to the time it was accepted. The synchronized wrapper needs an explicit lock
     * during iteration, which isDuplicatePayOrder takes on the map itself.
     */
    private final Map<String, Long> recentPayOrders = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    /**
     * Set only by the init notifier; doLogin refuses to call the SDK until it is true.
     */
    private boolean isInitSuccess = false;
    /**
     * Records a login requested before init succeeded; the init success handler consumes it and
     * starts the login, and init failure discards it.
     */
    private boolean pendingLoginRequest = false;
    /**
     * Guards against a second SDK login call while one is open; every login and switch outcome,
     * logout success and the explicit logout and switch paths reset it.
     */
    private boolean loginInProgress = false;

    /**
     * Last known role values, reused when a later role or pay message omits a field. Defaults
     * apply until the first report, and again after clearCachedRoleInfo runs on logout or account
     * switch.
     */
    private String lastServerId = "0";
    private String lastServerName = "0";
    private String lastRoleId = "0";
    private String lastRoleName = "0";
    private String lastRoleLevel = "1";
    private String lastVipLevel = "0";
    private String lastBalance = "0";
    private String lastPartyName = "none";
    private String lastRoleCreateTime = "0";
    private String lastRolePower = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Orientation and notifiers are set up before Sdk.onCreate and init, so the notifiers are
        // in place before init reports its result. A failure here is only logged, and init is
        // still attempted.
        try {
            QuickSDK.getInstance().setIsLandScape(true);
            initSdkNotifiers();
            Sdk.getInstance().onCreate(this);
        } catch (Throwable t) {
            Log.e(TAG, "QuickSDK onCreate failed", t);
        }

        // 从 string 资源读取 productCode/productKey
        String productCode = readStringResource(RES_PRODUCT_CODE);
        String productKey = readStringResource(RES_PRODUCT_KEY);

        // A missing or empty resource yields "", so the game gets {"type":1,"code":1,...} and no
        // init is attempted. Login requests then stay pending forever, because isInitSuccess is
        // never set.
        if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(productKey)) {
            Log.e(TAG, "QuickSDK productCode/productKey missing, init aborted");
            sendSdkCallback(TYPE_INIT, 1, "quick sdk product config missing");
            return;
        }

        // A thrown error is reported to Unity as init failure; an asynchronous failure arrives
        // instead through the init notifier's onFailed.
        try {
            Sdk.getInstance().init(this, productCode, productKey);
        } catch (Throwable t) {
            Log.e(TAG, "QuickSDK init failed", t);
            sendSdkCallback(TYPE_INIT, 1, "quick sdk init failed");
            return;
        }
        // First of three attempts, here, in the init notifier and before each pay, because the
        // SDK's internal objects may not exist yet at this point.
        applyQuickSdkHttpTimeouts("after-init");
    }

    // 通过反射修改 QuickSDK 内部 http 客户端的连接/读取超时
    private void applyQuickSdkHttpTimeouts(String reason) {
        // Walks a chain of internal SDK objects by reflection, from the Connect singleton to its
        // field c, then that object's field a, then its fields p and q, and overwrites the two int
        // values with the configured timeouts. Each null link ends the attempt with a warning, and
        // any reflection error is caught and logged, so a changed SDK layout only costs the
        // override and never breaks init or pay.
        try {
            Class<?> connectClass = Class.forName("com.quicksdk.net.Connect");
            Object connect = connectClass.getMethod("getInstance").invoke(null);
            if (connect == null) {
                Log.w(TAG, "QuickSDK http timeout override skipped (" + reason + "): connect not ready");
                return;
            }

            Field apiField = connectClass.getDeclaredField("c");
            apiField.setAccessible(true);
            Object api = apiField.get(connect);
            if (api == null) {
                Log.w(TAG, "QuickSDK http timeout override skipped (" + reason + "): api request not ready");
                return;
            }

            Field httpClientField = api.getClass().getDeclaredField("a");
            httpClientField.setAccessible(true);
            Object httpClient = httpClientField.get(api);
            if (httpClient == null) {
                Log.w(TAG, "QuickSDK http timeout override skipped (" + reason + "): http client not ready");
                return;
            }

            Field connectTimeoutField = httpClient.getClass().getDeclaredField("p");
            connectTimeoutField.setAccessible(true);
            // The old values are read only for the log line, so the log shows, for example,
            // "connect X->8000ms, read Y->12000ms".
            int oldConnectTimeout = connectTimeoutField.getInt(httpClient);
            connectTimeoutField.setInt(httpClient, quickSdkConnectTimeoutMs);

            Field readTimeoutField = httpClient.getClass().getDeclaredField("q");
            readTimeoutField.setAccessible(true);
            int oldReadTimeout = readTimeoutField.getInt(httpClient);
            readTimeoutField.setInt(httpClient, quickSdkReadTimeoutMs);

            Log.d(TAG, "QuickSDK http timeout override ("
                    + reason + "): connect " + oldConnectTimeout + "->" + quickSdkConnectTimeoutMs + "ms"
                    + ", read " + oldReadTimeout + "->" + quickSdkReadTimeoutMs + "ms");
        } catch (Throwable t) {
            Log.e(TAG, "QuickSDK http timeout override failed (" + reason + ")", t);
        }
    }

    /**
     * Resolves a string resource by name rather than by R constant. getIdentifier returns 0 when
     * no such resource exists, and both that case and a read error yield "", which callers treat
     * as missing.
     */
    private String readStringResource(String key) {
        int id = getResources().getIdentifier(key, "string", getPackageName());
        // 0 is never a valid resource id, so it marks "not found".
        if (id == 0) {
            return "";
        }
        try {
            return getResources().getString(id);
        } catch (Throwable t) {
            Log.e(TAG, "read string resource failed: " + key);
            return "";
        }
    }

    /**
     * Registers one notifier per SDK flow. Each converts the SDK result into sendSdkCallback or
     * sendLoginCallback with the same type code Unity used. Login and pay use code 0 for success,
     * 1 for cancel and 2 for failure, while init, logout and exit use 1 for failure.
     */
    private void initSdkNotifiers() {
        QuickSDK.getInstance()
                .setInitNotifier(new InitNotifier() {
                    @Override
                    public void onSuccess() {
                        isInitSuccess = true;
                        // The pending flag is read and cleared before the callback is sent and
                        // before doLogin runs, so the queued login fires exactly once even if
                        // doLogin queues again.
                        boolean autoLogin = pendingLoginRequest;
                        pendingLoginRequest = false;
                        applyQuickSdkHttpTimeouts("init-notifier");
                        sendSdkCallback(TYPE_INIT, 0, "init success");
                        if (autoLogin) {
                            doLogin();
                        }
                    }

                    @Override
                    public void onFailed(String errMsg, String extension) {
                        // Clearing all three flags leaves no queued or open login that could fire
                        // after a later successful init.
                        isInitSuccess = false;
                        pendingLoginRequest = false;
                        loginInProgress = false;
                        sendSdkCallback(TYPE_INIT, 1, firstNotEmpty(errMsg, "init failed"));
                    }
                })
                .setLoginNotifier(new LoginNotifier() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // The UID and token go to Unity through sendLoginCallback. The toolbar fix
                        // is scheduled because the SDK's floating toolbar typically appears after
                        // login.
                        loginInProgress = false;
                        sendLoginCallback(TYPE_LOGIN, userInfo, "login success");
                        scheduleQuickSdkToolBarTouchFix();
                    }

                    @Override
                    public void onCancel() {
                        loginInProgress = false;
                        sendSdkCallback(TYPE_LOGIN, 1, "login cancel");
                    }

                    @Override
                    public void onFailed(String errMsg, String extension) {
                        loginInProgress = false;
                        sendSdkCallback(TYPE_LOGIN, 2, firstNotEmpty(errMsg, "login failed"));
                    }
                })
                .setLogoutNotifier(new LogoutNotifier() {
                    @Override
                    public void onSuccess() {
                        loginInProgress = false;
                        // Role cache is reset so the next account's reports cannot reuse the
                        // previous account's server or role values.
                        clearCachedRoleInfo();
                        sendSdkCallback(TYPE_LOGOUT, 0, "logout success");
                    }

                    @Override
                    public void onFailed(String errMsg, String extension) {
                        sendSdkCallback(TYPE_LOGOUT, 1, firstNotEmpty(errMsg, "logout failed"));
                    }
                })
                .setSwitchAccountNotifier(new SwitchAccountNotifier() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        loginInProgress = false;
                        // Same reset as logout, since the new account starts with no role.
                        clearCachedRoleInfo();
                        sendLoginCallback(TYPE_SWITCH_ACCOUNT_LOGIN, userInfo, "switch account success");
                    }

                    @Override
                    public void onFailed(String errMsg, String extension) {
                        loginInProgress = false;
                        sendSdkCallback(TYPE_SWITCH_ACCOUNT_LOGIN, 2, firstNotEmpty(errMsg, "switch account failed"));
                    }

                    @Override
                    public void onCancel() {
                        loginInProgress = false;
                        sendSdkCallback(TYPE_SWITCH_ACCOUNT_LOGIN, 1, "switch account cancel");
                    }
                })
                .setPayNotifier(new PayNotifier() {
                    @Override
                    public void onSuccess(String sdkOrderId, String cpOrderId, String extrasParams) {
                        // Unity receives the CP order id as msg on success and the order id on
                        // cancel, which lets it match the result to its request; failure carries
                        // the error text instead.
                        sendSdkCallback(TYPE_PAY, 0, firstNotEmpty(cpOrderId, "pay success"));
                    }

                    @Override
                    public void onCancel(String orderId) {
                        sendSdkCallback(TYPE_PAY, 1, firstNotEmpty(orderId, "pay cancel"));
                    }

                    @Override
                    public void onFailed(String orderId, String errMsg, String reserved) {
                        sendSdkCallback(TYPE_PAY, 2, firstNotEmpty(errMsg, "pay failed"));
                    }
                })
                .setExitNotifier(new ExitNotifier() {
                    @Override
                    public void onSuccess() {
                        sendSdkCallback(TYPE_EXIT, 0, "exit");
                    }

                    @Override
                    public void onFailed(String errMsg, String extension) {
                        sendSdkCallback(TYPE_EXIT, 1, firstNotEmpty(errMsg, "cancel"));
                    }
                });
    }

    /**
     * Unity 调用入口。
     */
    public void ReciveMessageFromUnity(final int type, final String msg) {
        // Entry point invoked by name from the Unity side; the method name, including its
        // spelling, and the (int, String) signature must stay as they are for that call to
        // resolve.
        Log.d(TAG, "ReciveMessageFromUnity type=" + type + " " + msg);
        // Unity calls in on its own thread; all SDK calls and the exit dialog are moved to the UI
        // thread here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Type 7 reports a newly created role, and types 8, 14, 4 and 10 report an
                    // existing one, so the same JSON shape is used for all five.
                    switch (type) {
                        case TYPE_LOGIN:
                            doLogin();
                            break;
                        case TYPE_PAY:
                            doPay(msg);
                            break;
                        case TYPE_CREATE_ROLE:
                            submitRoleData(msg, true);
                            break;
                        case TYPE_LOGIN_ROLE:
                        case TYPE_ENTER_ROLE:
                        case TYPE_LEVEL_LOG:
                        case TYPE_FORCE_ROLE_REPORT:
                            submitRoleData(msg, false);
                            break;
                        case TYPE_SWITCH_ACCOUNT_LOGIN:
                            doSwitchAccount();
                            break;
                        case TYPE_EXIT:
                            doExit();
                            break;
                        case TYPE_LOGOUT:
                            doLogout();
                            break;
                        // Type 12 and any unlisted value, including 1 and 9, are only logged, and
                        // Unity gets no callback for them.
                        case TYPE_UMENG_EVENT:
                        default:
                            Log.d(TAG, "ignore unity type=" + type);
                            break;
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "ReciveMessageFromUnity error", t);
                }
            }
        });
    }

    /**
     * If init is not done yet, the request is parked in pendingLoginRequest and replayed from the
     * init success handler, not rejected.
     */
    private void doLogin() {
        if (!isInitSuccess) {
            Log.w(TAG, "QuickSDK not initialized yet, login request pending");
            pendingLoginRequest = true;
            return;
        }
        // A repeated tap while a login is open is ignored silently, with no callback.
        if (loginInProgress) {
            return;
        }
        loginInProgress = true;
        User.getInstance().login(this);
    }

    /**
     * Clears the in-progress flag first so a login started after this logout is not blocked; the
     * result arrives through the logout notifier.
     */
    private void doLogout() {
        loginInProgress = false;
        User.getInstance().logout(this);
    }

    /**
     * Account switching is driven by logging out through the SDK; any switch result arrives
     * through the switch-account notifier.
     */
    private void doSwitchAccount() {
        loginInProgress = false;
        User.getInstance().logout(this);
    }

    private void doExit() {
        // When the SDK reports it will show its own exit dialog, exit is called directly to avoid
        // two dialogs. Otherwise a local confirm dialog is shown, and Cancel just dismisses it
        // without any callback.
        boolean showExitDialog = Sdk.getInstance().isSDKShowExitDialog() || QuickSDK.getInstance().isShowExitDialog();
        if (showExitDialog) {
            Sdk.getInstance().exit(this);
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("退出")
                .setMessage("是否退出游戏?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Sdk.getInstance().exit(MainActivity.this);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Validates the pay JSON in order: parse, role, order id, length, duplicate, amount. Each
     * rejection except the duplicate sends {"type":3,"code":2,...} to Unity. Role fields are
     * merged into the cache before validation, so even a rejected request updates the cached role.
     */
    private void doPay(String msg) {
        JSONObject payJson = parseJson(msg);
        if (payJson == null) {
            sendSdkCallback(TYPE_PAY, 2, "pay parameter invalid");
            return;
        }

        GameRoleInfo roleInfo = parseRoleInfo(payJson);

        // Accepts four spellings of the order id and takes the first non-empty one in this order.
        String cpOrderId = optString(payJson, "cpOrderId", "cp_order_id", "orderId", "order_id");
        // "", whitespace, "0" and "null" in any case are all refused as order ids.
        if (isInvalidValue(cpOrderId)) {
            sendSdkCallback(TYPE_PAY, 2, "QuickSDK pay blocked: empty cp order id");
            return;
        }
        if (cpOrderId.length() > 255) {
            sendSdkCallback(TYPE_PAY, 2, "QuickSDK pay blocked: cp order id longer than 255");
            return;
        }
        // A duplicate is dropped with only a log line and no Unity callback. The id is recorded
        // here, before the amount check, so a same-id retry within two minutes is dropped even if
        // the first attempt failed on amount.
        if (isDuplicatePayOrder(cpOrderId)) {
            Log.w(TAG, "QuickSDK pay ignored: duplicate cp order id " + cpOrderId);
            return;
        }
        // Missing or non-numeric amount becomes 0 and is refused; the value is in fen, for example
        // 648.
        int amountFen = payJson.optInt("amount", 0);
        if (amountFen <= 0) {
            sendSdkCallback(TYPE_PAY, 2, "QuickSDK pay blocked: amount must be positive");
            return;
        }

        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setCpOrderID(cpOrderId);
        // Goods id falls back to the order id. Goods name falls back to goodsDesc and then to
        // "recharge", and goods desc falls back to goodsName, so a message with only goodsName
        // "Gems" gets "Gems" for both.
        orderInfo.setGoodsID(firstNotEmpty(optString(payJson, "goodsId", "goods_id"), cpOrderId));
        orderInfo.setGoodsName(firstNotEmpty(optString(payJson, "goodsName", "goods_name"), optString(payJson, "goodsDesc"), "recharge"));
        orderInfo.setGoodsDesc(firstNotEmpty(optString(payJson, "goodsDesc", "orderDesc"), optString(payJson, "goodsName"), "recharge"));
        // Counts below 1, including a missing count, become 1, for example count 0 or -3 gives 1.
        orderInfo.setCount(Math.max(1, payJson.optInt("count", 1)));

        // amount 以分为单位，转换为元
        // 648 fen becomes 6.48. Amount and price get the same total, whatever the count.
        orderInfo.setAmount(amountFen / 100d);
        orderInfo.setPrice(amountFen / 100d);
        orderInfo.setExtrasParams(optString(payJson, "extrasParams", "extraParam"));
        orderInfo.setCallbackUrl(optString(payJson,  "callbackUrl"));

        // Re-applies timeouts right before the pay request in case the SDK client was created
        // after init.
        applyQuickSdkHttpTimeouts("before-pay");
        Payment.getInstance().pay(this, orderInfo, roleInfo);
    }

    /**
     * Sends the role built from the message and the cache to the SDK; the flag tells it whether
     * this is a new role. Malformed JSON is only logged, with no callback to Unity.
     */
    private void submitRoleData(String msg, boolean createRole) {
        JSONObject roleJson = parseJson(msg);
        if (roleJson == null) {
            Log.w(TAG, "role report parameter parse failed, skipped");
            return;
        }
        GameRoleInfo roleInfo = parseRoleInfo(roleJson);
        User.getInstance().setGameRoleInfo(this, roleInfo, createRole);
    }

    /**
     * Merges each core field as JSON value, then cached value, then default, and writes the result
     * back to the cache. Example: {"roleLevel":"5"} after an earlier report with serverId "3"
     * yields server "3" and level "5". Party, profession, friend list and gender are taken from
     * this message only and are not cached.
     */
    private GameRoleInfo parseRoleInfo(JSONObject json) {
        // Both key spellings are tried in order, so "zoneId" wins over "serverId" when both are
        // present.
        lastServerId = firstNotEmpty(optString(json, "zoneId", "serverId"), lastServerId, "0");
        lastServerName = firstNotEmpty(optString(json, "zoneName", "serverName"), lastServerName, "0");
        lastRoleId = firstNotEmpty(optString(json, "roleId", "roleID"), lastRoleId, "0");
        lastRoleName = firstNotEmpty(optString(json, "roleName"), lastRoleName, "0");
        lastRoleLevel = firstNotEmpty(optString(json, "roleLevel", "level"), lastRoleLevel, "1");
        lastVipLevel = firstNotEmpty(optString(json, "vip", "vipLevel"), lastVipLevel, "0");
        lastBalance = firstNotEmpty(optString(json, "balance"), lastBalance, "0");
        lastPartyName = firstNotEmpty(optString(json, "partyName", "guildName"), lastPartyName, "none");
        lastRoleCreateTime = firstNotEmpty(optString(json, "roleCTime", "roleCreateTime"), lastRoleCreateTime, "0");
        lastRolePower = firstNotEmpty(optString(json, "rolePower", "power"), lastRolePower, "1");

        GameRoleInfo roleInfo = new GameRoleInfo();
        roleInfo.setServerID(lastServerId);
        roleInfo.setServerName(lastServerName);
        roleInfo.setGameRoleID(lastRoleId);
        roleInfo.setGameRoleName(lastRoleName);
        roleInfo.setGameUserLevel(lastRoleLevel);
        roleInfo.setVipLevel(lastVipLevel);
        roleInfo.setGameBalance(lastBalance);
        roleInfo.setPartyName(lastPartyName);
        roleInfo.setRoleCreateTime(lastRoleCreateTime);
        roleInfo.setGameRolePower(lastRolePower);
        // Uncached fields become "" when absent, since optString returns "" rather than null.
        roleInfo.setPartyId(optString(json, "partyId", "guildID"));
        roleInfo.setPartyRoleId(optString(json, "partyRoleId", "partyRoleID"));
        roleInfo.setPartyRoleName(optString(json, "partyRoleName"));
        roleInfo.setProfessionId(optString(json, "professionId", "professionID"));
        roleInfo.setProfession(optString(json, "professionName", "profession"));
        roleInfo.setFriendlist(optString(json, "friendlist", "riendlist"));
        roleInfo.setGameRoleGender(optString(json, "roleGender", "gameRoleGender"));
        return roleInfo;
    }

    /**
     * Restores the same defaults as the field initialisers, so a cleared cache behaves like a
     * fresh start.
     */
    private void clearCachedRoleInfo() {
        lastServerId = "0";
        lastServerName = "0";
        lastRoleId = "0";
        lastRoleName = "0";
        lastRoleLevel = "1";
        lastVipLevel = "0";
        lastBalance = "0";
        lastPartyName = "none";
        lastRoleCreateTime = "0";
        lastRolePower = "1";
    }

    /**
     * Returns the SDK's device id, or "0" when it is empty or the call throws, so callers always
     * get a non-empty string.
     */
    public String sdkDoDeviceToken() {
        try {
            String deviceId = Extend.getInstance().getDeviceID(this);
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        } catch (Throwable t) {
            Log.e(TAG, "getDeviceID failed", t);
        }
        return "0";
    }

    /**
     * Login-style callbacks always carry code 0 plus the account fields. Only a JSON build error
     * turns into a code 2 callback with the same type.
     */
    private void sendLoginCallback(int type, UserInfo userInfo, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("code", 0);
            // id prefers UID and falls back to user name, while sdkLoginParam prefers token and
            // falls back to UID; a null userInfo sends "" for both.
            json.put("id", userInfo == null ? "" : firstNotEmpty(userInfo.getUID(), userInfo.getUserName()));
            json.put("sdkLoginParam", userInfo == null ? "" : firstNotEmpty(userInfo.getToken(), userInfo.getUID()));
            json.put("msg", msg);
            sendSdkCallbackRaw(json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "build login callback failed", e);
            sendSdkCallback(type, 2, "login callback error");
        }
    }

    /**
     * Builds {"type":t,"code":c,"msg":m}, with a null msg sent as "". Example: a cancelled login
     * sends {"type":2,"code":1,"msg":"login cancel"}.
     */
    private void sendSdkCallback(int type, int code, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("code", code);
            json.put("msg", msg == null ? "" : msg);
            sendSdkCallbackRaw(json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "sendSdkCallback error", e);
        }
    }

    /**
     * All Unity-bound messages pass through here to the single OnSdkCallback method.
     */
    private void sendSdkCallbackRaw(String jsonText) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnSdkCallback", jsonText);
    }

    /**
     * Returns true when the id was accepted within the last 120000 ms, and otherwise records it
     * and returns false. Example: "A1" at t=0 is accepted, at t=60000 it is a duplicate, and at
     * t=130000 the old entry is older than the window, so it is purged and "A1" is accepted again.
     */
    private boolean isDuplicatePayOrder(String cpOrderId) {
        if (TextUtils.isEmpty(cpOrderId)) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Iterating a synchronized map requires holding its lock, and the purge, check and insert
        // must happen as one step.
        synchronized (recentPayOrders) {
            Iterator<Map.Entry<String, Long>> iterator = recentPayOrders.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                // Expired entries are purged on every call, so the map only holds ids from the
                // last window.
                if (now - entry.getValue() > PAY_ORDER_DEDUPE_WINDOW_MS) {
                    iterator.remove();
                }
            }
            if (recentPayOrders.containsKey(cpOrderId)) {
                return true;
            }
            // Re-putting an existing key would keep its old insertion position, but that cannot
            // happen here because existing keys return above.
            recentPayOrders.put(cpOrderId, now);
            return false;
        }
    }

    /**
     * Empty input and malformed JSON both return null; callers decide whether to report or just
     * skip.
     */
    private static JSONObject parseJson(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        try {
            return new JSONObject(msg);
        } catch (JSONException e) {
            Log.e(TAG, "parse unity json failed");
            return null;
        }
    }

    /**
     * Tries each key in order and returns the first present, non-null value, trimmed. "" and the
     * literal string "null" in any case are skipped, and "" is returned when no key matches.
     */
    private static String optString(JSONObject json, String... keys) {
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                String value = json.optString(key, "");
                // A whitespace-only value passes this check and returns "" after trimming, without
                // trying the remaining keys.
                if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                    return value.trim();
                }
            }
        }
        return "";
    }

    /**
     * Stricter than firstNotEmpty: after trimming it also rejects "0", which is what makes order
     * id "0" invalid.
     */
    private static boolean isInvalidValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        String text = value.trim();
        return TextUtils.isEmpty(text) || "0".equals(text) || "null".equalsIgnoreCase(text);
    }

    /**
     * Returns the first argument that is neither empty nor "null" in any case, untrimmed, or "" if
     * none is.
     */
    private static String firstNotEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            // The "null" check covers values that arrive as that literal text, for example from
            // SDK fields, so it never reaches Unity as a real value.
            if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle override calls super first and then forwards to QuickSDK inside its own
        // try, so an SDK error is logged and never breaks the activity's lifecycle.
        try { Sdk.getInstance().onStart(this); } catch (Throwable t) { Log.e(TAG, "QuickSDK onStart failed", t); }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try { Sdk.getInstance().onRestart(this); } catch (Throwable t) { Log.e(TAG, "QuickSDK onRestart failed", t); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try { Sdk.getInstance().onResume(this); } catch (Throwable t) { Log.e(TAG, "QuickSDK onResume failed", t); }
        // Re-scheduled on every resume because the toolbar window can be recreated while the
        // activity is in the background.
        scheduleQuickSdkToolBarTouchFix();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try { Sdk.getInstance().onPause(this); } catch (Throwable t) { Log.e(TAG, "QuickSDK onPause failed", t); }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try { Sdk.getInstance().onStop(this); } catch (Throwable t) { Log.e(TAG, "QuickSDK onStop failed", t); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try { Sdk.getInstance().onDestroy(this); } catch (Throwable t) { Log.e(TAG, "QuickSDK onDestroy failed", t); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try { Sdk.getInstance().onNewIntent(intent); } catch (Throwable t) { Log.e(TAG, "QuickSDK onNewIntent failed", t); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try { Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data); } catch (Throwable t) { Log.e(TAG, "QuickSDK onActivityResult failed", t); }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try { Sdk.getInstance().onWindowFocusChanged(hasFocus); } catch (Throwable t) { Log.e(TAG, "QuickSDK onWindowFocusChanged failed", t); }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try { Sdk.getInstance().onSaveInstanceState(outState); } catch (Throwable t) { Log.e(TAG, "QuickSDK onSaveInstanceState failed", t); }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try { Sdk.getInstance().onRestoreInstanceState(savedInstanceState); } catch (Throwable t) { Log.e(TAG, "QuickSDK onRestoreInstanceState failed", t); }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try { Sdk.getInstance().onConfigurationChanged(newConfig); } catch (Throwable t) { Log.e(TAG, "QuickSDK onConfigurationChanged failed", t); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try { Sdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults); } catch (Throwable t) { Log.e(TAG, "QuickSDK onRequestPermissionsResult failed", t); }
    }

    // === QuickSDK 浮动工具条触摸处理 ===
    // 通过反射给 QuickSDK 浮窗的 LayoutParams 加上 FLAG_NOT_TOUCH_MODAL 并 updateViewLayout，
    // 使浮窗以外区域的触摸能传给下层的游戏画面。
    // 浮窗可能尚未创建，因此延迟多次尝试（200ms/1s/2.5s/5s）。

    private void scheduleQuickSdkToolBarTouchFix() {
        // Four attempts at 200, 1000, 2500 and 5000 ms after the call. Each call adds four more
        // posts, so resume and login together can queue eight, and repeats are harmless because
        // the fix returns early once the flag is set.
        long[] delays = new long[] {200L, 1000L, 2500L, 5000L};
        for (long delay : delays) {
            // Posting to the main looper keeps the window update on the UI thread whichever thread
            // schedules it.
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fixQuickSdkToolBarTouchModal();
                        }
                    }, delay);
        }
    }

    /**
     * Reads the toolbar singleton and its layout params, view and window manager from fields c, g,
     * f and h of the class named below. When the flag is missing it adds FLAG_NOT_TOUCH_MODAL and
     * pushes the params with updateViewLayout. Any missing class or field is caught and logged as
     * a warning.
     */
    private void fixQuickSdkToolBarTouchModal() {
        try {
            Class<?> toolbarClass = Class.forName("com.quicksdk.apiadapter.undefined.a.aa");
            Field instanceField = toolbarClass.getDeclaredField("c");
            instanceField.setAccessible(true);
            // A null static instance means the toolbar has not been created yet, so this attempt
            // ends and a later scheduled one retries.
            Object toolbar = instanceField.get(null);
            if (toolbar == null) {
                return;
            }
            Field paramsField = toolbarClass.getDeclaredField("g");
            paramsField.setAccessible(true);
            Object toolbarParams = paramsField.get(toolbar);
            if (toolbarParams == null) {
                return;
            }
            // flags is a public field of WindowManager.LayoutParams, so getField works without
            // setAccessible.
            Field flagsField = toolbarParams.getClass().getField("flags");
            int curFlags = flagsField.getInt(toolbarParams);
            // Already set means an earlier attempt succeeded, which keeps repeated runs from
            // re-laying out the window.
            if ((curFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0) {
                return;
            }
            flagsField.setInt(toolbarParams, curFlags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            Field viewField = toolbarClass.getDeclaredField("f");
            viewField.setAccessible(true);
            Object toolbarView = viewField.get(toolbar);

            Field windowManagerField = toolbarClass.getDeclaredField("h");
            windowManagerField.setAccessible(true);
            Object windowManager = windowManagerField.get(toolbar);

            // updateViewLayout is looked up on the WindowManager interface, so the invoke works
            // with whatever implementation the field holds.
            if (toolbarView instanceof View && windowManager != null) {
                Method updateMethod = WindowManager.class.getMethod(
                        "updateViewLayout", View.class, ViewGroup.LayoutParams.class);
                updateMethod.invoke(windowManager, toolbarView, toolbarParams);
                Log.d(TAG, "QuickSDK float toolbar set FLAG_NOT_TOUCH_MODAL, flags=" + (curFlags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL));
            }
        } catch (Throwable t) {
            Log.w(TAG, "QuickSDK float toolbar touch fix skipped: " + t);
        }
    }
}
