/*
 * Plays a short notification sound through one lazily created, process-wide SoundPool. The first
 * getInstance call creates the pool and loads the single raw clip, and both play methods replay
 * that same clip.
 */
package cn.alralio.uhfmagicrf.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import cn.alralio.uhfmagicrf.R;

public class SoundManager {

    private static SoundManager instance;
    private SoundPool mSoundPool = null;

    private SoundManager() {
    }

    /**
     * Only the context from the first call is used to load the clip; later calls ignore their
     * context argument.
     */
    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SoundManager.class) {
                if (instance == null) {
                    instance = new SoundManager();
                    instance.init(context);
                }
            }
        }
        return instance;
    }

    private void init(Context context) {
        // 声音池初始化
        //创建SoundPool对象
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        //通过音频文件，往音频池添加声音文件
        mSoundPool.load(context, R.raw.msg, 1);
    }

    public void playSuccess() {
        // Plays sample ID 1 at full left and right volume, priority 10, no loop, normal rate.
        mSoundPool.play(1, 1, 1, 10, 0, 1f);
    }

    public void playError() {
        mSoundPool.play(1, 1, 1, 10, 0, 1f);
    }
}
