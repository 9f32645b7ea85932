package kr.co.welrirex.playercore;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Messages that the content broadcasts. The core adds them; MTopLayout.update1 takes them off in
 * order and hands each to its message listener.
 */
public class BroadcastMessageQueue
{
    private static ConcurrentLinkedQueue<String> mQueue;

    public static void init()
    {
        mQueue = new ConcurrentLinkedQueue<String>();
    }

    public static void add(String message)
    {
        mQueue.add(message);
    }

    public static int size()
    {
        return mQueue.size();
    }

    public static String poll()
    {
        return mQueue.poll();
    }
}
