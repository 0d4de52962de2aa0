package com.solletia.nscreen.adapter.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayouts extends RelativeLayout {
    private int mHeight = 0;
    private int mWidth = 0;

    public RelativeLayouts(Context context) {
        super(context);
    }

    public RelativeLayouts(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (!(this.mWidth == 0 || this.mHeight == 0)) {
            Paint paint = new Paint();
            paint.setColor(16777215);
            canvas.drawRect(new Rect(0, 0, this.mWidth, this.mHeight), paint);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    public void drawBackRegion(int screen_w, int screen_h) {
        this.mWidth = screen_w;
        this.mHeight = screen_h;
    }
}
