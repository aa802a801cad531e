package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the uni-app host SDK: the hook the host calls as the app starts.
 */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
