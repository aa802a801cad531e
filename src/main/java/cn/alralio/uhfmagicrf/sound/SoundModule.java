/*
 * Exposes the success and error sounds to uni-app JavaScript; each call gets the shared
 * SoundManager using the hosting instance's context.
 */
package cn.alralio.uhfmagicrf.sound;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class SoundModule extends UniModule {
    @UniJSMethod
    public void playSuccess() {
        SoundManager.getInstance(mWXSDKInstance.getContext()).playSuccess();
    }

    @UniJSMethod
    public void playError() {
        SoundManager.getInstance(mWXSDKInstance.getContext()).playError();
    }
}
