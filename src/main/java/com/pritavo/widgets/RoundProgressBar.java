/*
 * Custom View that draws a circular progress indicator, 48 dp square unless the layout says
 * otherwise. The setters store progress, colour and style in volatile fields and call
 * postInvalidate, so the next onDraw reads the latest values whichever thread set them. onDraw
 * fits the ring into the smaller side of the padded area, then paints disc, track, arc and text in
 * that order, reusing one Paint.
 */
package com.pritavo.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with the progress arc (0..100) drawn clockwise from the top in the channel colour and the
 * value as text in the centre. Style 1 marks the selected channel with a thicker ring and a lightly
 * filled disc in the progress colour; style 0 is the normal look.
 */
public class RoundProgressBar extends View {

	private static final int STYLE_NORMAL = 0;
	private static final int STYLE_SELECTED = 1;

	private static final int DEFAULT_SIZE_DP = 48;
	private static final int RING_COLOR = 0xFFD6D6D6;
	private static final int TEXT_COLOR = 0xFF333333;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	private volatile int progress = 0;
	private volatile int progressColor = 0xFF64BCFC;
	private volatile int style = STYLE_NORMAL;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Converts 48 dp to pixels, rounded to nearest, so density 2.0 gives 96 px. resolveSize
		// then takes the spec size for EXACTLY and the smaller value for AT_MOST.
		int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(width, height);
		// When padding leaves no room, drawing stops here instead of going on with a negative
		// radius.
		if (diameter <= 0) {
			return;
		}
		float centerX = getPaddingLeft() + width / 2f;
		float centerY = getPaddingTop() + height / 2f;
		boolean selected = style == STYLE_SELECTED;
		float strokeWidth = diameter * (selected ? 0.12f : 0.07f);
		// The radius is measured to the stroke's centre line, so the outer edge of the stroke just
		// touches the diameter. For example, diameter 100 when selected gives stroke 12 and radius
		// 44.
		float radius = (diameter - strokeWidth) / 2f;

		if (selected) {
			paint.setStyle(Style.FILL);
			// Keeps the RGB of the progress colour and forces alpha to 0x33, about 20 percent, for
			// the filled disc.
			paint.setColor((progressColor & 0x00FFFFFF) | 0x33000000);
			canvas.drawCircle(centerX, centerY, radius, paint);
		}

		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(RING_COLOR);
		canvas.drawCircle(centerX, centerY, radius, paint);

		paint.setColor(progressColor);
		oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		// An angle of -90 starts the arc at twelve o'clock. The sweep is proportional, so progress
		// 25 sweeps 90 degrees clockwise.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);

		// The Paint is shared, so style and colour are reset before each shape. Fake bold is set
		// on every draw so it never carries over from a selected draw.
		paint.setStyle(Style.FILL);
		paint.setColor(TEXT_COLOR);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(diameter * 0.28f);
		paint.setFakeBoldText(selected);
		// Shifts the baseline so the text's vertical middle sits on centerY. Ascent is negative
		// and descent positive, so their half-sum is the offset.
		float baseline = centerY - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(String.valueOf(progress), centerX, baseline, paint);
	}

	public int getProgress() {
		return progress;
	}

	/** Clamps to 0..100. Safe off the UI thread. */
	public void setProgress(int progress) {
		// For example, 130 becomes 100 and -5 becomes 0, so the sweep never exceeds one full
		// circle.
		this.progress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}

	public void setCircleProgressColor(int color) {
		this.progressColor = color;
		postInvalidate();
	}

	/** 1 = selected, anything else = normal. */
	public void setStyle(int style) {
		// Any value other than 1 maps to normal, so onDraw only has to test for STYLE_SELECTED.
		this.style = style == STYLE_SELECTED ? STYLE_SELECTED : STYLE_NORMAL;
		postInvalidate();
	}
}
