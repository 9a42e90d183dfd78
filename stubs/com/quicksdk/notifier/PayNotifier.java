// Stand-in for the QuickSDK callback interface, which cannot be had here.
package com.quicksdk.notifier;

public interface PayNotifier {
    void onSuccess(String sdkOrderId, String cpOrderId, String extrasParams);
    void onCancel(String orderId);
    void onFailed(String orderId, String errMsg, String reserved);
}
