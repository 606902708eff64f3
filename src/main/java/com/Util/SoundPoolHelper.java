/*
 * Singleton that plays short sound effects and spoken voice prompts through one SoundPool. init
 * loads three effects into slots 1 to 3 and the Chinese voice set into slots 4 to 6. A
 * SparseIntArray maps those slot numbers to SoundPool sound ids. initVoice swaps slots 4 to 6 to
 * another voice set or turns voices off. play and play(id) obey the effect flag, and playVoice
 * obeys the voice flag. Before init, or after release, every play call returns early because the
 * pool is null.
 */
package com.Util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.zenrafen.rxdrone.R;

public class SoundPoolHelper {
    //播放声音最多五个
    private static final int MAX_STREAMS = 5;
    /**
     * Voice-set selectors for initVoice; NONE, or any other unlisted value, turns voice prompts
     * off.
     */
    public static final int NONE=0;
    public static final int CHINESE=1;
    public static final int CHINESE_YY=2;
    public static final int ENGLISH=3;
    private static SoundPoolHelper ourInstance;

    private SoundPool soundpool;
    private Context mContext;
    private boolean isPlaySound = true;
    private boolean isPlayVoice = true;
    private SparseIntArray sparseIntArray;
    private AudioManager mAudioManager;
    /**
     * The voice set now loaded into slots 4 to 6. NONE means nothing is loaded there, so initVoice
     * skips unloading.
     */
    private int voiceType = NONE;



    public static SoundPoolHelper getInstance() {
        if (ourInstance == null) { //第一重判空
            synchronized (SoundPoolHelper.class) {
                if (ourInstance == null) { //第二重判空
                    ourInstance = new SoundPoolHelper();
                }
            }
        }

        return ourInstance;
    }

    public void init(Context context) {
        this.mContext = context;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        sparseIntArray = new SparseIntArray();

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)//设置音轨类型
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)//设置播放内容类型
                .build();

        // At most five streams play at once; starting another stops the lowest-priority stream.
        soundpool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .build();


        /*
         * load(context, resId, priority)参数含义说明
         * context   上下文
         * resId     声音id
         * priority  优先级，当前为1，没有其它含义。
         *
         * 返回值，可以用来播放音乐的id。
         */

        int music = soundpool.load(context.getApplicationContext(), R.raw.camera_click, 1);
        int gps=soundpool.load(context.getApplicationContext(),R.raw.button_gps,1);
        int music2 = soundpool.load(context.getApplicationContext(), R.raw.oa_warning2, 1);

        int chinese_land=soundpool.load(mContext.getApplicationContext(),R.raw.chinese_land,1);
        int chinese_fly=soundpool.load(mContext.getApplicationContext(),R.raw.chinese_master_i_will_fly,1);
        int chinese_landing=soundpool.load(mContext.getApplicationContext(),R.raw.chinese_will_be_landing,1);


        // Slot numbers are what callers pass to play(id) and playVoice(id): 1 to 3 are effects and
        // 4 to 6 are voice prompts. SoundPool loads asynchronously, so a play immediately after
        // init can find a sample not yet ready.
        sparseIntArray.put(1, music);
        sparseIntArray.put(2, gps);
        sparseIntArray.put(3, music2);

        sparseIntArray.put(4, chinese_land);
        sparseIntArray.put(5, chinese_fly);
        sparseIntArray.put(6, chinese_landing);
        voiceType = CHINESE;
    }

    public void initVoice(int vt){
        if (soundpool==null)
            return;
        // Unloading happens whenever a voice set is loaded, either by init or by an earlier
        // initVoice call with a language.
        if (voiceType != NONE){
            soundpool.unload(sparseIntArray.get(4));
            soundpool.unload(sparseIntArray.get(5));
            soundpool.unload(sparseIntArray.get(6));
        }

        int chinese_land=0;
        int chinese_fly=0;
        int chinese_landing=0;


        // Each voice set loads its own three recordings into the same three slots, so playVoice(4)
        // to playVoice(6) keep their meaning whichever language is active.
        if (vt==ENGLISH){
            chinese_land=soundpool.load(mContext.getApplicationContext(),R.raw.en_land,1);
            chinese_fly=soundpool.load(mContext.getApplicationContext(),R.raw.en_master_i_will_fly,1);
            chinese_landing=soundpool.load(mContext.getApplicationContext(),R.raw.en_will_be_landing,1);
            isPlayVoice=true;
        }else if (vt==CHINESE_YY){

            chinese_land=soundpool.load(mContext.getApplicationContext(),R.raw.chinese_yy_land,1);
            chinese_fly=soundpool.load(mContext.getApplicationContext(),R.raw.chinese_yy_master_i_will_fly,1);
            chinese_landing=soundpool.load(mContext.getApplicationContext(),R.raw.chinese_yy_will_be_landing,1);
            isPlayVoice=true;
        }else if (vt==CHINESE){
            chinese_land=soundpool.load(mContext.getApplicationContext(),R.raw.chinese_land,1);
            chinese_fly=soundpool.load(mContext.getApplicationContext(),R.raw.chinese_master_i_will_fly,1);
            chinese_landing=soundpool.load(mContext.getApplicationContext(),R.raw.chinese_will_be_landing,1);
            isPlayVoice=true;
        }else {
            isPlayVoice=false;
        }

        // For NONE or an unknown vt all three ids stay 0, so the map is not updated and slots 4 to
        // 6 keep the ids that were just unloaded.
        if (chinese_landing!=0) {
            sparseIntArray.put(4, chinese_land);
            sparseIntArray.put(5, chinese_fly);
            sparseIntArray.put(6, chinese_landing);
        }

        // Recorded even for NONE, so the next call does not unload the same ids a second time.
        voiceType=vt;
    }
    public void play() {
        if (soundpool == null)
            return;
        if (isPlaySound) {
            // Plays slot 1 at full volume on both channels, priority 10, with no loop and normal
            // rate.
            soundpool.play(sparseIntArray.get(1), 1, 1, 10, 0, 1);
        }
    }

    public void play(int id){
        if (soundpool==null)
            return;
        float volumn = 0.7f;
        if (isPlaySound) {
            // An id missing from the map yields SparseIntArray's default 0 rather than a loaded
            // sound id; effects here play at 0.7 volume.
            soundpool.play(sparseIntArray.get(id), volumn, volumn, 10, 0, 1);
        }
    }

    public void playVoice(int id){
        if (soundpool==null)
            return;
        // Gated by isPlayVoice, which initVoice sets, not by isPlaySound, so voices and effects
        // can be silenced separately.
        if (isPlayVoice) {
            soundpool.play(sparseIntArray.get(id), 1, 1, 10, 0, 1);
        }
    }

    public void release() {
        if (soundpool != null) {
            // The map is dropped before the pool, and every play method checks soundpool first, so
            // the nulled map is never read after release.
            sparseIntArray.clear();
            sparseIntArray = null;
            soundpool.release();
            soundpool = null;
        }
    }

    public boolean isPlaySound() {
        return isPlaySound;
    }

    public void setPlaySound(boolean playSound) {
        isPlaySound = playSound;
    }

    private boolean isFmActive(){
        // Reports false before init has fetched the AudioManager.
        if (mAudioManager==null) return false;
        return mAudioManager.isMusicActive();
    }
}
