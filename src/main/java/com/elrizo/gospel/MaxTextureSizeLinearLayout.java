/*
 * A LinearLayout that enables drawing in both constructors and turns it off again after its first
 * onDraw, using that draw to copy the hardware canvas bitmap limits into BitmapLimits.
 */
package com.elrizo.gospel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

//Records the maximum bitmap size of the hardware accelerated canvas on its first draw

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated()) {

            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Drawing is switched off even when nothing was recorded, so a software-rendered first
        // draw leaves BitmapLimits unchanged.
        setWillNotDraw(true);
    }
}
