package kr.co.welrirex.playercore;

/**
 * A text input's rect in the 1024 x 768 space that MTopLayout scales from, and its font.
 */
public class TextEditObjectInfo
{
    public int x, y, w, h;
    public float pointSize;
    public boolean bold;
    public boolean italic;
}
