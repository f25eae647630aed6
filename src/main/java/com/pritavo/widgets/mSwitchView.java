/*
 * Draws an on/off switch by hand: a rounded track, a white inner fill that shrinks away when on,
 * and a round shadowed thumb that slides between the ends. onSizeChanged derives all geometry from
 * the view size. onDraw paints from that geometry and steps two counters down by 0.1 per frame,
 * animatingValue for the fill and animatingAlpha for the thumb, redrawing until both reach zero. A
 * touch release moves to OPENING or CLOSING and calls the listener, whose default moves on to
 * OPENED or CLOSED through requestState. Only the opened flag is saved and restored.
 */
package com.pritavo.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Resting states are CLOSED and OPENED. A touch moves to OPENING or CLOSING, and the listener then
 * moves on to OPENED or CLOSED. computeThumbX switches on the numeric difference between states,
 * so renumbering these constants changes which thumb path runs.
 */
@SuppressLint("NewApi")
public class mSwitchView extends View {

	public static interface OnStateChangedListener {
		public void onOpened(View view);
		public void onClosed(View view);
	}
	
	private final Paint paint = new Paint();
	private final Path pathTrack = new Path();
	private final Path pathFrame = new Path();
	private final RectF rectArc = new RectF();
	
	/**
	 * Factor 2 makes getInterpolation return t to the fourth power, so a counter at 0.5 gives
	 * 0.0625. As a counter falls from 1, the output drops fast at first and then settles slowly.
	 */
	private final AccelerateInterpolator interpolator = new AccelerateInterpolator(2);
	
	private float left;
	private float top;
	private float right;
	private float bottom;
	private float width;
	private float height;
	private float centerX;
	private float centerY;

	/**
	 * Despite the name, these bound a square of side bottom at the left edge, which is the thumb's
	 * box; the full track spans the view width.
	 */
	private float trackLeft;
	private float trackTop;
	private float trackRight;
	private float trackBottom;
	private float trackWidth;
	
	private float radius;
	private float offset;
	private float thumbOffsetY;
	private float thumbScale;
	private float thumbStrokeWidth;
	
	/**
	 * Horizontal thumb positions used by computeThumbX. Left and MidLeft are 0, Right is the view
	 * width minus the thumb box, and MidRight sits offset to its left.
	 */
	private float thumbXLeft;
	private float thumbXMidLeft;
	private float thumbXMidRight;
	private float thumbXRight;
	
	private int viewWidth;
	private int viewHeight;
	
	private RadialGradient shadowGradient;

	private float animatingValue;
	private float animatingAlpha;
	
	private final static int STATE_OPENED = 4;
	private final static int STATE_CLOSING = 3;
	private final static int STATE_CLOSED = 1;
	private final static int STATE_OPENING = 2;
	private int state = STATE_CLOSED;
	private int oldState = state;
	private boolean opened = false;
	private boolean enabled = true;
	
	/**
	 * The default listener completes each touch transition. A replacement must do this step
	 * itself, or the view stays in OPENING or CLOSING, where touches are ignored.
	 */
	private OnStateChangedListener listener = new OnStateChangedListener() {
		
		@Override
		public void onOpened(View view) {
			requestState(STATE_OPENED);
		}
		
		@Override
		public void onClosed(View view) {
			requestState(STATE_CLOSED);
		}
	};

	
	
	/**
	 * Builds the thumb outline from a left half-circle and a right half-circle inside rectArc.
	 * Alpha 1 shifts the right arc by offset, widening the thumb, and alpha 0 gives a circle. It
	 * relies on the rectArc top and bottom set in onSizeChanged, since only left and right change
	 * here.
	 */
	private void buildThumbPath(float alpha) {
		pathFrame.reset();
		rectArc.left = trackLeft + thumbStrokeWidth/2;
		rectArc.right = trackRight - thumbStrokeWidth/2;
		pathFrame.arcTo(rectArc, 90, 180);
		rectArc.left = trackLeft + offset * alpha + thumbStrokeWidth/2;
		rectArc.right = trackRight + offset*alpha - thumbStrokeWidth/2;
		pathFrame.arcTo(rectArc, 270, 180);
		pathFrame.close();
	}
	
	public mSwitchView(Context context) {
		this(context,null);
	}

	public mSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Only OPENED and CLOSED are accepted. animatingAlpha, which drives the thumb, always
	 * restarts. animatingValue, which drives the track fill, restarts only on the listed
	 * transitions.
	 */
	private synchronized void requestState(int state) {
		if (state != STATE_OPENED && state != STATE_CLOSED) {
			return;
		}
		// After a touch from CLOSED, oldState is CLOSED here and state is OPENING, so the move to
		// OPENED restarts the fill animation. Closing from OPENED works the same way.
		if (state == STATE_OPENED && (oldState == STATE_CLOSED || oldState == STATE_OPENING)
				|| state == STATE_CLOSED && (oldState == STATE_OPENED || oldState == STATE_CLOSING)) {
			animatingValue = 1;
		}
		animatingAlpha = 1;
		
		setState(state);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setAntiAlias(true);
		float alpha;
		float thumbAlpha;
		boolean isOn = this.state == STATE_OPENED || this.state == STATE_CLOSING;
		paint.setStyle(Style.FILL);
		paint.setColor(isOn ? 0xaa4bd763 : 0xffe3e3e3);
		canvas.drawPath(pathTrack, paint);

		animatingValue = animatingValue - 0.1f > 0 ? animatingValue - 0.1f : 0;
		animatingAlpha = animatingAlpha - 0.1f > 0 ? animatingAlpha - 0.1f : 0;
		alpha = interpolator.getInterpolation(animatingValue);
		thumbAlpha = interpolator.getInterpolation(animatingAlpha);

		
		// At rest when on, alpha is 0, the fill scale is 0 and the green track shows. At rest when
		// off, the white fill is drawn at thumbScale, leaving a thin grey rim.
		float scaleOutput = isOn ? alpha : (1-alpha);
		float fillScale = thumbScale * scaleOutput;
		float alphaOutput = isOn ? (1-alpha) : alpha;
		// The pivot moves between centerX and a point near the right-hand thumb centre, so the
		// white fill grows out of or shrinks into that end.
		float offsetOutput = alphaOutput * (thumbXRight + radius - centerX);
		canvas.save();
		canvas.scale(fillScale, fillScale, centerX + offsetOutput, centerY);
		paint.setColor(Color.WHITE);
		canvas.drawPath(pathTrack, paint);
		canvas.restore();

		canvas.save();
		canvas.translate(computeThumbX(thumbAlpha), thumbOffsetY);
		boolean inTransition = this.state == STATE_CLOSING || this.state == STATE_OPENING;
		// During OPENING and CLOSING the thumb stretches as thumbAlpha falls; otherwise it
		// contracts back to a circle.
		buildThumbPath(inTransition ? (1-thumbAlpha) : thumbAlpha);
		paint.setStyle(Style.FILL);
		paint.setColor(0xff333333);
		paint.setShader(shadowGradient);
		canvas.drawPath(pathFrame, paint);
		paint.setShader(null);
		
		canvas.translate(0, -thumbOffsetY);
		canvas.scale(0.98f, 0.98f, trackWidth/2, trackWidth/2);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawPath(pathFrame, paint);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(thumbStrokeWidth*0.5f);
		paint.setColor(isOn ? 0xaa4ada60 : 0xffbfbfbf);
		canvas.drawPath(pathFrame, paint);
		canvas.restore();
		// reset also clears the anti-alias flag, which is why it is set again at the top of every
		// draw.
		paint.reset();
		// Redraws until both counters reach 0, about ten frames after the last one was set to 1.
		if (animatingValue > 0 || animatingAlpha > 0) {
			invalidate();
		}
	}

	// horizontal thumb position for the transition from oldState to state
	private float computeThumbX(float alpha) {
		float result = 0;
		// The key is state minus oldState under the constants 1 to 4. For example, opening by
		// touch goes from OPENING to OPENED, a difference of 2, and the thumb moves from
		// thumbXMidLeft at alpha 1 to thumbXRight at alpha 0.
		switch (state - oldState) {
			case 1:
				if (state == STATE_OPENED) {
					result = thumbXRight - (thumbXRight - thumbXMidRight)*alpha;
				} else if (state == STATE_OPENING) {
					result = thumbXMidLeft - (thumbXMidLeft - thumbXLeft)*alpha;
				}
				break;
			case 2:
				if (state == STATE_OPENED) {
					result = thumbXRight - (thumbXRight - thumbXMidLeft)*alpha;
				} else if (state == STATE_OPENED) {
					result = thumbXMidRight - (thumbXMidRight - thumbXLeft)*alpha;
				}
				break;
			case 3:
				result = thumbXRight - (thumbXRight - thumbXLeft)*alpha;
				break;
			
			case -1:
				if (state == STATE_CLOSING) {
					result = thumbXMidRight + (thumbXRight - thumbXMidRight)*alpha;
				} else if (state == STATE_CLOSED) {
					result = thumbXLeft + (thumbXMidLeft - thumbXLeft)*alpha;
				}
				break;
			// Closing by touch goes from CLOSING to CLOSED, 1 minus 3, so the thumb moves from
			// thumbXMidRight to thumbXLeft as alpha falls.
			case -2:
				if (state == STATE_CLOSED) {
					result = thumbXLeft + (thumbXMidRight - thumbXLeft)*alpha;
				} else if (state == STATE_OPENING) {
					result = thumbXMidLeft + (thumbXRight - thumbXMidLeft)*alpha;
				}
				break;
			case -3:
				result = thumbXLeft + (thumbXRight - thumbXLeft)*alpha;
				break;
			default:
				break;
		}
		
		return result - thumbXLeft;
	}

	/**
	 * Keeps the previous state for computeThumbX. opened becomes true on OPENED and false on
	 * CLOSED.
	 */
	private void setState(int state) {
		if (!opened && state == STATE_OPENED) {
			opened = true;
		} else if (opened && state == STATE_CLOSED) {
			opened = false;
		}
		oldState = this.state;
		this.state = state;
		postInvalidate();
	}

	public void setOpenedAnimated(final boolean opened) {
		// opened is set before the delayed request, so isOpened reports the target during the 100
		// ms wait.
		this.opened = opened;
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				requestState(opened ? STATE_OPENED : STATE_CLOSED);
			}
		}, 100);
	}

	public boolean isOpened() {
		return opened;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize =  MeasureSpec.getSize(widthMeasureSpec);
		// Height is 85 percent of the width and the height spec is not consulted; a width of 100
		// px gives 85 px.
		int heightSize = (int)(widthSize * 0.85f);
		setMeasuredDimension(widthSize, heightSize);
	}

	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		this.opened = ss.opened;
		// Restores only the resting state. oldState and the counters keep their current values, so
		// no animation is started.
		this.state = opened ? STATE_OPENED : STATE_CLOSED;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.opened = this.opened;
		return ss;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewWidth = w;
		this.viewHeight = h;
		top = 0;
		left = 0;
		right = this.viewWidth;
		// For w 100 and h 85: bottom is 77.35, radius about 36.74, offset about 7.35, stroke about
		// 3.87, thumbXRight 22.65 and thumbOffsetY 7.65. thumbScale works out to 0.95 for any
		// positive height.
		bottom = this.viewHeight * 0.91f;
		width = right - left;
		height = bottom - top;
		centerX = (left + right)/2;
		centerY = (top + bottom)/2;
		thumbOffsetY = h - bottom;
		
		trackTop = 0;
		trackLeft = 0;
		trackBottom = bottom;
		trackRight = trackBottom;
		trackWidth = trackRight - trackLeft;
		radius = (bottom - top)/2 * 0.95f;
		offset = radius * 0.2f;
		thumbStrokeWidth = 2 * ((bottom - top)/2 - radius);
		
		thumbXRight = width - trackWidth;
		thumbXMidRight = thumbXRight - offset;
		thumbXLeft = 0;
		thumbXMidLeft = 0;
		
		thumbScale = 1 - thumbStrokeWidth/height;
		
		
		// The track is a stadium: a left half-circle in the square from 0 to bottom and a right
		// one in the square ending at right.
		RectF trackArc = new RectF(left, top, bottom, bottom);
		pathTrack.reset();
		pathTrack.arcTo(trackArc, 90, 180);
		trackArc.left = right - bottom;
		trackArc.right = right;
		pathTrack.arcTo(trackArc, 270, 180);
		pathTrack.close();
		
		rectArc.left = trackLeft;
		rectArc.right = trackRight;
		rectArc.top = trackTop + thumbStrokeWidth/2;
		rectArc.bottom = trackBottom - thumbStrokeWidth/2;
		
		shadowGradient = new RadialGradient(trackWidth/2,
									trackWidth/2,
									trackWidth/2,
									Color.BLACK,
									Color.TRANSPARENT,
									Shader.TileMode.CLAMP);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches count only at rest and once at least one counter has reached 0.
		if (enabled && (state == STATE_OPENED || state == STATE_CLOSED)
				&& animatingValue*animatingAlpha == 0) {
			switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				// Returning true claims the gesture, so the later ACTION_UP arrives here.
				return true;

			case MotionEvent.ACTION_UP:
				oldState = state;
				if (state == STATE_CLOSED) {
					setState(STATE_OPENING);
				} else if (state == STATE_OPENED) {
					setState(STATE_CLOSING);
				}
				animatingAlpha = 1;
				invalidate();
				if (state == STATE_OPENING) {
					listener.onOpened(this);
				} else if (state == STATE_CLOSING) {
					listener.onClosed(this);
				}
				break;

			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}
	

	public void setAble(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setOnStateChangedListener(OnStateChangedListener listener) {
		if (null == listener) {
			throw new IllegalArgumentException("empty listener");
		}
		this.listener = listener;
	}

	public void setOpened(boolean opened) {
		// Moves straight to a resting state without restarting either counter.
		setState(opened ? STATE_OPENED : STATE_CLOSED);
	}

	static final class SavedState extends BaseSavedState {

		private boolean opened;

		SavedState(Parcelable superState) {
			super(superState);
		}
		
		private SavedState(Parcel in) {
			super(in);
			// Reads the flag in the order writeToParcel writes it, as 1 for open and 0 for closed.
			opened = 1 == in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(opened ? 1 : 0);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
}
