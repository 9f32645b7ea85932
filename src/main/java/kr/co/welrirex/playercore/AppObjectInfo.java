package kr.co.welrirex.playercore;

/**
 * Where the core wants an app object: its rect and clip rect in content pixels, and whether it
 * shows.
 */
public class AppObjectInfo
{
    public int x, y, width, height;
    public int clipX, clipY, clipWidth, clipHeight;
    public boolean visible;

    public AppObjectInfo clone()
    {
        AppObjectInfo info = new AppObjectInfo();
        info.x = x;
        info.y = y;
        info.width = width;
        info.height = height;
        info.clipX = clipX;
        info.clipY = clipY;
        info.clipWidth = clipWidth;
        info.clipHeight = clipHeight;
        info.visible = visible;
        return info;
    }

    public static boolean equals(AppObjectInfo a, AppObjectInfo b)
    {
        return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height
            && a.clipX == b.clipX && a.clipY == b.clipY && a.clipWidth == b.clipWidth
            && a.clipHeight == b.clipHeight && a.visible == b.visible;
    }
}
