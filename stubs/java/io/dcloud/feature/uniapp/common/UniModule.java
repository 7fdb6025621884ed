package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app host SDK's module base class: the host creates each registered module
 * and gives it the SDK instance through which it reaches the Android context.
 */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
