/*
 * Draws a filled gray arrow pointing left, sized from the view's current width and height on every
 * draw. The paint and path are created once in init and reused by each onDraw call.
 */
package com.inet.helpdesk.android.resourceticketscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.inet.helpdesk.android.R;

/**
 * A simple arrow/flag icon, which is drawn programmatically.
 */
public class ArrowView extends View
{
    private Paint paint;
    private Path path;

    public ArrowView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ArrowView(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        paint = new Paint();
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int height = this.getHeight();
        int width = this.getWidth();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.HDGray));
        path.reset();
        // The tip sits at the left edge at half height, and the head is height/2 wide. The shaft
        // runs from a quarter to three quarters of the height, out to the right edge. For example,
        // height 40 and width 100 give a tip at (0,20), head corners at (20,0) and (20,40), and a
        // shaft from y 10 to 30 reaching x 100. Integer division runs before the multiply, so
        // height 42 puts the lower shaft edge at 30.
        path.moveTo(0, height / 2);
        path.lineTo(height / 2, 0);
        path.lineTo(height / 2, height / 4);
        path.lineTo(width, height / 4);
        path.lineTo(width, height / 4 * 3);
        path.lineTo(height / 2, height / 4 * 3);
        path.lineTo(height / 2, height);
        path.lineTo(0, height / 2);
        canvas.drawPath(path, paint);
    }
}
