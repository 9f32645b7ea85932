package kr.co.welrirex.playercore;

import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * The content's sounds, which the core plays through a SoundPool. saveAllAudio pauses them when the
 * screen pauses, loadAllAudio resumes them, stopAllAudio stops and releases them.
 */
public class AudioManager
{
    private static SoundPool mSoundPool;

    /**
     * Loads the sound file and plays it once it is ready. Returns the sound's id in the pool.
     */
    public static int play(String path)
    {
        if (mSoundPool == null)
        {
            mSoundPool = new SoundPool.Builder().setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
            {
                public void onLoadComplete(SoundPool pool, int soundId, int status)
                {
                    if (status == 0)
                        pool.play(soundId, 1f, 1f, 1, 0, 1f);
                }
            });
        }
        return mSoundPool.load(path, 1);
    }

    public static void saveAllAudio()
    {
        if (mSoundPool != null)
            mSoundPool.autoPause();
    }

    public static void loadAllAudio()
    {
        if (mSoundPool != null)
            mSoundPool.autoResume();
    }

    public static void stopAllAudio()
    {
        // Releasing the pool stops every sound playing in it.
        if (mSoundPool != null)
        {
            mSoundPool.release();
            mSoundPool = null;
        }
    }
}
