// Stand-in for the QuickSDK callback interface, which cannot be had here.
package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

public interface SwitchAccountNotifier {
    void onSuccess(UserInfo userInfo);
    void onFailed(String errMsg, String extension);
    void onCancel();
}
