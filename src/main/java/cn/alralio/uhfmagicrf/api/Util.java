/*
 * Holds one static SoundPool with one loaded sound, which tag reads play; initSoundPool must run
 * before play, and later calls keep the first pool.
 */
package cn.alralio.uhfmagicrf.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import cn.alralio.uhfmagicrf.R;

import java.util.HashMap;
import java.util.Map;

public class Util {

    public static SoundPool sp;

    public static Map<Integer, Integer> soundMap;

    public static Context context;

    public static void initSoundPool(Context c) {
        // The context is replaced on every call, even when the pool already exists.
        context = c;
        if (sp == null) {
            sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 1); //第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
            soundMap = new HashMap<>();
            soundMap.put(1, sp.load(c, R.raw.msg, 1)); //第2个参数为res/raw中的资源文件，第3个为优先级

        }
    }

    public static void play(){
        sp.play(soundMap.get(1), 1, 1, 0, 0, 1);//第一个参数为声音ID，第二个和第三个参数为左右声道音量，第四个参数为优先级，第五个为循环次数，0为不循环，第六个为速率

    }
}
