/*
 * Loads the tag-read notification sound when the uni-app application is created; creating a
 * sub-process does nothing.
 */
package cn.alralio.uhfmagicrf;

import android.app.Application;

import cn.alralio.uhfmagicrf.api.Util;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class UHFMagicAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {

        Util.initSoundPool(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
