// Stand-in for the QuickSDK callback interface, which cannot be had here.
package com.quicksdk.notifier;

public interface ExitNotifier {
    void onSuccess();
    void onFailed(String errMsg, String extension);
}
