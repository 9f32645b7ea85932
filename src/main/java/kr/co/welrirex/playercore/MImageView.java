package kr.co.welrirex.playercore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;

/**
 * An image that fills the rect MTopLayout gives it; black where it has no image (the aspect bars).
 */
public class MImageView extends ImageView
{
    public MImageView(Context context)
    {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (getDrawable() == null)
            canvas.drawColor(Color.BLACK);
        else
            super.onDraw(canvas);
    }
}
