package kr.co.welrirex.playercore;

/**
 * What VideoManager would tell when a video has stopped. VideoManager only holds one; nothing
 * calls it, so it has no members.
 */
public interface StopCompleteListener
{
}
