package kr.co.welrirex.playercore;

/**
 * Told when a video has stopped.
 */
public interface StopCompleteListener
{
    void onStopComplete();
}
