package kr.co.welrirex.playercore;

/**
 * What the core reports about the loaded document: its size in document pixels and the
 * orientation it is made for (0 landscape, 1 portrait, 2 both).
 */
public class ContentInfo
{
    public int orientation;
    public int width;
    public int height;

    public ContentInfo()
    {
    }
}
