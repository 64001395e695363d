/*
 * Records finger strokes into a single Path drawn inside a dashed frame inset by sigMargin, and
 * renders that path with a caption into a cropped white bitmap. onTouchEvent extends the path with
 * quadratic segments between midpoints. notifyListener reports a non-empty path once until setPath
 * resets the flag. getSignature scales and moves the shared path in place, so the on-screen
 * drawing changes after it is called.
 */
package com.inet.helpdesk.android.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

	/**
	 * Minimum movement in pixels before a segment is added; also the size of the diagonal dot a
	 * tap leaves.
	 */
	private static final float TOUCH_TOLERANCE = 2;
	/**
	 * Turned into pixels once in init, e.g. 10 at density 2 becomes 20, and used as pixels after
	 * that.
	 */
	private int sigMargin = 10; // in dp

	private Paint paint;
	private Paint labelPaint;
	private Paint framePaint;
	private Path path;
	private Listener listener;

	private float mX;
	private float mY;

	/**
	 * Keeps pathAdded to one call per path; setPath resets it.
	 */
	private boolean pathNotified;

	public interface Listener {

		public void pathAdded();
	}

	public SignatureView(Context context) {
		super(context);
		init();
	}

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float scale = getResources().getDisplayMetrics().density;
		sigMargin = Math.round(sigMargin * scale);
		path = new Path();

		paint = new Paint(Paint.DITHER_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Screen stroke of 4dp, e.g. 8px at density 2.
		paint.setStrokeWidth(scale*4);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		labelPaint.setStyle(Style.FILL_AND_STROKE);
		labelPaint.setColor(Color.GRAY);
		// Plain pixels, not scaled by density.
		labelPaint.setTextSize(14);

		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		framePaint.setColor(Color.GRAY);
		framePaint.setStyle(Style.STROKE);

		framePaint.setPathEffect(new DashPathEffect(new float[] { 5, 2 }, 0));
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
		pathNotified = false;
		// A restored non-empty path counts as added at once; an empty one leaves the flag false
		// and reports nothing.
		if(!path.isEmpty())
			notifyListener();
		invalidate();
	}

	public Bitmap getSignature(String text) {
		float scale = getResources().getDisplayMetrics().density;
		Matrix matrix = new Matrix();
		// At density 2 the factor is 0.25, so a stroke 400px wide on screen becomes 100 wide in
		// the bitmap.
		float size = 0.5f / scale;
		matrix.setScale(size, size);
		path.transform(matrix);
		RectF rectF=new RectF();
		path.computeBounds(rectF, true);
		int width = (int) rectF.width() + sigMargin * 2;
		int height = (int) rectF.height() + sigMargin * 2;
		// Caption line at two thirds of the drawing height below the top margin, e.g. height 90
		// and margin 20 give 80.
		int split = (int) (rectF.height()*2/3)+sigMargin;
		float labelWidth=0;
		float ascent = 0;
		if (text != null) {
			labelWidth = labelPaint.measureText(text);
			FontMetrics metrix = labelPaint.getFontMetrics();
			ascent = Math.abs(metrix.ascent);
			float labelheight = ascent + metrix.descent;
			// The bitmap grows to fit the caption plus margins, and downward if the label below
			// the line is taller than the drawing area.
			width = Math.max(width, (int)Math.ceil(sigMargin*2+labelWidth));
			height = Math.max((int)Math.ceil(split+ labelheight+2), height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.setDensity(bitmap.getDensity());

		canvas.drawColor(Color.WHITE);
		
		// Moves the path so its top-left bound sits at the margin.
		path.offset(-rectF.left + sigMargin, -rectF.top + sigMargin);
		// Assigns the field, so later onDraw calls also use this 2px stroke.
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);
		canvas.drawPath(path, paint);
		canvas.drawLine(sigMargin, split, width - sigMargin, split, labelPaint);
		if (text != null) {
			// A white fill-and-stroke pass clears the line and strokes around the glyphs before
			// the gray fill pass draws the text.
			labelPaint.setColor(Color.WHITE);
			labelPaint.setStyle(Style.FILL_AND_STROKE);
			// Centred horizontally, with the baseline ascent plus 3px below the caption line.
			canvas.drawText(text, canvas.getWidth()/2-labelWidth/2, split + ascent + 3, labelPaint);
			labelPaint.setColor(Color.GRAY);
			labelPaint.setStyle(Style.FILL);
			canvas.drawText(text, canvas.getWidth()/2-labelWidth/2, split + ascent + 3, labelPaint);
		}
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
		canvas.drawRect(sigMargin, sigMargin, getWidth() - sigMargin, getHeight() - sigMargin, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stops a scrolling parent from taking over the gesture while drawing; released on
				// ACTION_UP.
				getParent().requestDisallowInterceptTouchEvent(true);
				path.moveTo(x, y);
				mX = x;
				mY = y;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(x - mX);
				float dy = Math.abs(y - mY);
				if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
					// Curves to the midpoint with the last point as control, e.g. last (10,10) and
					// now (14,10) give control (10,10) and end (12,10).
					path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
					mX = x;
					mY = y;
				}
				// Called on every move, but the flag limits it to one report.
				notifyListener();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				getParent().requestDisallowInterceptTouchEvent(false);
				// a tap without movement still gets a short line so it stays visible
				if (Math.abs(x - mX) > TOUCH_TOLERANCE || Math.abs(y - mY) > TOUCH_TOLERANCE)
					path.lineTo(mX, mY);
				else
					path.lineTo(mX + TOUCH_TOLERANCE, mY + TOUCH_TOLERANCE);
				notifyListener();
				invalidate();
				break;
			default:
				// Other actions are not consumed, and the path keeps what was drawn so far.
				return false;
		}
		return true;
	}

	private void notifyListener() {
		if (pathNotified)
			return;
		// Returns without setting the flag, so a later call can still report once a listener and
		// strokes exist.
		if (listener == null || path == null || path.isEmpty())
			return;
		pathNotified = true;
		listener.pathAdded();
	}
}
