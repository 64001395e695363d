/*
 * Text view that replaces TextView drawing with its own: the text is drawn centered, tilted upward
 * to the right, inside a rounded stroked frame, both in the default text color. The text size is
 * found on the first draw by growing it until the text fills part of the width, then kept in
 * textSize and reused for every later draw.
 */
package com.inet.helpdesk.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws its text centered and rotated, framed by a rounded border.
 */
public class OverlayTextView
    extends TextView
{

    /**
     * 0 means not yet measured; onDraw sets it on the first draw.
     */
    private int textSize = 0;

    private Rect textBounds = new Rect();

    private RectF drawRect = new RectF();

    private Paint textPaint = new Paint();

    private Paint rectPaint = new Paint();

    /**
     * Pixels per dp rounded to a whole number, e.g. density 2.625 gives 3.
     */
    private int oneDP;

    public OverlayTextView( Context context )
    {
        super( context );
        init();
    }

    public OverlayTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public OverlayTextView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init();
    }

    private void init()
    {
        // Convert dp to px
        oneDP = Math.round( getResources().getDisplayMetrics().density );
        // the static settings used only internal
        textPaint.setAntiAlias( true );
        textPaint.setStyle( Paint.Style.FILL );
        textPaint.setTypeface( Typeface.DEFAULT_BOLD );
        // the static settings used only internal
        rectPaint.setAntiAlias( true );
        rectPaint.setStyle( Paint.Style.STROKE );
        // Stroke width in pixels, not scaled by density.
        rectPaint.setStrokeWidth( 7 );
    }
    /*
     * (non-Javadoc)
     * @see android.widget.TextView#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw( Canvas canvas )
    {
        int height = getHeight();
        int width = getWidth();

        String text = getText().toString();

        int color = getTextColors().getDefaultColor();
        textPaint.setColor( color );
        // The size grows one pixel at a time and stops at the first size whose text is wider than
        // 75% of a wider-than-tall view or 90% of any other, capped at 100 dp; a 400x200 view
        // stops just past 300 px of text width.
        if( textSize == 0 )
        {
            // 100dp is a max size and should be large enough
            for( ; textSize < 100 * oneDP; textSize++ )
            {
                textPaint.setTextSize( textSize );
                textPaint.getTextBounds( text, 0, text.length(), textBounds );
                if( textBounds.width() > width * ( width > height ? 0.75 : 0.9 ) )
                {
                    break;
                }
            }
        }
        else
        {
            textPaint.setTextSize( textSize );
        }
        // Measured again so the bounds match the final size.
        textPaint.getTextBounds( text, 0, text.length(), textBounds );
        // With the origin moved to the center, these offsets center the text.
        int x = -textBounds.width() / 2;
        int y = textBounds.height() / 2;
        rectPaint.setColor( color );
        // Corner radius and padding are a fifth of the text size, e.g. size 40 gives 8.
        int roundedBorder = textSize / 5;
        // calc upper right edge of the view to define the rotation
        int rightEdgeHeight = Math.min( 45, (int)Math.round( Math.atan( height / 2d / width ) / Math.PI * 180 ) );
        canvas.save();
        canvas.translate( width / 2, height / 2 );
        // A negative angle tilts the text counterclockwise so it rises to the right.
        canvas.rotate( -rightEdgeHeight );
        canvas.drawText( text, x, y, textPaint );
        // The frame spans from y minus the text height to y, the baseline, and across the text
        // width, padded by roundedBorder on all sides.
        drawRect.set( x - roundedBorder, y - textBounds.height() - roundedBorder, -x + roundedBorder,
                      y + roundedBorder );
        canvas.drawRoundRect( drawRect, roundedBorder, roundedBorder, rectPaint );

        // Undoes the translate and rotate so later drawing uses the normal canvas.
        canvas.restore();
    }

}
