package android.os;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kr.co.welrirex.playercore.MTopLayout;

/**
 * Lays out the content screen's panels, whose sizes are drawn for a 640 x 960 screen, on the
 * activity's display. While the rates are NOT_GIVEN they follow the display as it is now, also
 * after the screen turns. NOT_GIVEN (-1234) for x or y leaves a view where its layout puts it
 * (setLayoutParam) or centres it (getLayoutParam); for a width or height it keeps what the layout gave.
 */
public class ViewLayout
{
    public static final int NOT_GIVEN = -1234;
    private static final float DESIGN_WIDTH = 640f;
    private static final float DESIGN_HEIGHT = 960f;

    private static float mWidthRate = NOT_GIVEN;
    private static float mHeightRate = NOT_GIVEN;
    private static DisplayMetrics mMetrics = Resources.getSystem().getDisplayMetrics();

    public static void setWidthRate(float rate)
    {
        mWidthRate = rate;
    }

    public static void setHeightRate(float rate)
    {
        mHeightRate = rate;
    }

    private static float getWidthRate()
    {
        return mWidthRate != NOT_GIVEN ? mWidthRate : mMetrics.widthPixels / DESIGN_WIDTH;
    }

    public static float getHeightRate()
    {
        return mHeightRate != NOT_GIVEN ? mHeightRate : mMetrics.heightPixels / DESIGN_HEIGHT;
    }

    private static void useDisplayOf(Activity activity)
    {
        mMetrics = activity.getResources().getDisplayMetrics();
    }

    private static int scaleSize(int size, int given, float rate)
    {
        if (size == NOT_GIVEN)
            return given;
        if (size < 0)
            return size; // MATCH_PARENT, WRAP_CONTENT
        return Math.round(size * rate);
    }

    /**
     * Sizes and places a view inside its own parent (the ntv_* layouts' FrameLayouts), keeping the
     * parent's type of layout params; NOT_GIVEN for x or y keeps the layout's gravity on that axis.
     */
    public static void setLayoutParam(Activity activity, View view, int width, int height, int x, int y)
    {
        useDisplayOf(activity);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = scaleSize(width, params.width, getWidthRate());
        params.height = scaleSize(height, params.height, getHeightRate());
        int left = x == NOT_GIVEN ? 0 : Math.round(x * getWidthRate());
        int top = y == NOT_GIVEN ? 0 : Math.round(y * getHeightRate());
        if (params instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)params;
            lp.leftMargin = left;
            lp.topMargin = top;
            if (lp instanceof FrameLayout.LayoutParams)
            {
                int gravity = Math.max(((FrameLayout.LayoutParams)lp).gravity, 0);
                ((FrameLayout.LayoutParams)lp).gravity = (x == NOT_GIVEN ? gravity & Gravity.HORIZONTAL_GRAVITY_MASK : Gravity.LEFT)
                    | (y == NOT_GIVEN ? gravity & Gravity.VERTICAL_GRAVITY_MASK : Gravity.TOP);
            }
        }
        view.setLayoutParams(params);
    }

    /**
     * Params for a child of MTopLayout, centred in the GL view's area where x or y is NOT_GIVEN.
     */
    public static MTopLayout.LayoutParams getLayoutParam(Activity activity, View view, int width, int height, int x, int y,
        boolean isContentPosition, int glWidth, int glHeight)
    {
        return getLayoutParam(activity, view, width, height, x, y, isContentPosition, glWidth, glHeight, false,
            MTopLayout.getDisplayWidth(), MTopLayout.getDisplayHeight(), MTopLayout.getContentWidth(), MTopLayout.getContentHeight());
    }

    /**
     * As above. With isContentPosition, x and y are content pixels, offset into the display as
     * MTopLayout offsets its other children, and the view is kept inside the display.
     */
    public static MTopLayout.LayoutParams getLayoutParam(Activity activity, View view, int width, int height, int x, int y,
        boolean isContentPosition, int glWidth, int glHeight, boolean isHorizontal,
        double displayWidth, double displayHeight, double contentWidth, double contentHeight)
    {
        useDisplayOf(activity);
        ViewGroup.LayoutParams given = view.getLayoutParams();
        int w = scaleSize(width, given != null ? given.width : ViewGroup.LayoutParams.WRAP_CONTENT, getWidthRate());
        int h = scaleSize(height, given != null ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT, getHeightRate());
        int offsetX = (int)((displayWidth - contentWidth) / 2);
        int offsetY = (int)((displayHeight - contentHeight) / 2);
        int left;
        int top;
        if (x == NOT_GIVEN)
            left = offsetX + (glWidth - Math.max(w, 0)) / 2;
        else
            left = isContentPosition ? x + offsetX : Math.round(x * getWidthRate());
        if (y == NOT_GIVEN)
            top = offsetY + (glHeight - Math.max(h, 0)) / 2;
        else
            top = isContentPosition ? y + offsetY : Math.round(y * getHeightRate());
        if (isContentPosition)
        {
            left = Math.max(0, Math.min(left, (int)displayWidth - Math.max(w, 0)));
            top = Math.max(0, Math.min(top, (int)displayHeight - Math.max(h, 0)));
        }
        return new MTopLayout.LayoutParams(w, h, left, top);
    }
}
