package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app host SDK: the base of a native module. The host sets both fields to the
 * page the module serves.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;
}
