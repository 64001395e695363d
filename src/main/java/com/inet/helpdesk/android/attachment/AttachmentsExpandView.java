/*
 * Draws a gray two-segment chevron in the right-hand square of the view, pointing down while
 * closed and up after setContentOpen(true).
 */
package com.inet.helpdesk.android.attachment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.inet.helpdesk.android.R;

public class AttachmentsExpandView extends View {

	private Paint paint;
	
	private Path path;
	
	private int twoDP;
	
	private boolean open;
	
	public AttachmentsExpandView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AttachmentsExpandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AttachmentsExpandView(Context context) {
		super(context);
		init();
	}

	/**
	 * Only stores the flag; the chevron changes on the next draw.
	 */
	public void setContentOpen(boolean open) {
		this.open = open;
	}
	
	private void init() {
		twoDP = Math.round(2 * getResources().getDisplayMetrics().density);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.round(2.5 * getResources().getDisplayMetrics().density));
		paint.setColor(getResources().getColor(R.color.HDGray));
		path = new Path();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int min = Math.min(width, height);
		path.reset();
		int down = open ? -1 : 1;
		int middle = (height * 3) / 5;
		// At density 1, a 60x30 view gives min 30, middle 18 and distance 5 when closed, so the
		// points are (32,13), (45,23), (58,13), a downward V; open makes distance -5 and the V
		// points up.
		int distance = (min / 6) * down;
		
		path.moveTo(width - min + twoDP, middle - distance);
		path.lineTo(width - min / 2, middle + distance);
		path.lineTo(width - twoDP, middle - distance);
		
		canvas.drawPath(path, paint);
	}
}
