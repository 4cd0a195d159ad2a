/*
 * A touch overlay that draws a frame around one selected rectangle and turns gestures into moving,
 * scaling, stretching or rotating it. onTouchEvent routes each action: a first-finger down picks
 * the mode in calculateDragStart, asking the callback for the item under the finger. A
 * second-finger down picks a pinch axis in calculateSecondaryDragStart. Moves past a small
 * threshold go to dragTo, and a lift either ends the drag or drops a pinch back to a single-finger
 * drag. mDragType, the stored start points and mEventId carry state between events, and
 * dispatchDraw shows the frame and an icon for the current mode.
 */
package com.telrelin.PhotoBook;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class RectangleOverlayView extends View {
	public interface Callback {
		public void onItemFirstMove(InteractiveRectangle selection);
		public void onDragBackground(float startX, float startY, float X, float Y, int type);
		public InteractiveRectangle getObjectAt(float x, float y);
		public void onSelectionChanged(InteractiveRectangle selection);
		public void onLongClick(InteractiveRectangle selection);
	}

	private Callback mCallback;
	
	/**
	 * Mode codes held in mDragType; DRAG_ROTATE is set only by toggleRotateMode and survives
	 * finger lifts while an item is selected.
	 */
	private static final int DRAG_NONE = 0;
	private static final int DRAG_BACKGROUND = 1;
	private static final int DRAG_SINGLE = 2;
	private static final int DRAG_PINCH_L_DIAGONAL = 3;
	private static final int DRAG_PINCH_R_DIAGONAL = 4;
	private static final int DRAG_PINCH_HORIZONTAL = 5;
	private static final int DRAG_PINCH_VERTICAL = 6;
	private static final int DRAG_ROTATE = 7;

	/**
	 * Milliseconds calculateDragStart waits before reporting a long click.
	 */
	private static final int LONG_CLICK_DURATION = 700;
	
	/**
	 * Values passed as the last argument of onDragBackground to mark the start, progress and end
	 * of a background drag.
	 */
	static final int BACKGROUND_DRAG_DOWN = 1;
	static final int BACKGROUND_DRAG_MOVE = 2;
	static final int BACKGROUND_DRAG_UP = 3;
    
    private static final float cStrokeWidth = 2.0f;
    
	/**
	 * Static, so every instance shares these paints; each init call sets them up again with the
	 * same values.
	 */
	private static final Paint sFramePaint = new Paint();
	private static final Paint sFrameFillPaint = new Paint();
	/**
	 * Touch tolerance around the selection used by containsPoint, MARGIN scaled by
	 * ThemeManager.getScale().
	 */
	private float mMargin;
		
	private static final int MARGIN = 24;
	
	private int mDragType = DRAG_NONE;
	/**
	 * Last applied positions of the first and second pointer; dragTo overwrites them on every
	 * step, so each step only applies the motion since the previous one.
	 */
	private float mStartX, mStartY, mStartX2, mStartY2;
	InteractiveRectangle mSelection;
	
	/**
	 * Set when the fingers lie opposite to the orientation a pinch axis expects, so dragTo negates
	 * the pinch delta and spreading the fingers still enlarges the item.
	 */
	private boolean mSwapFingers;
	private boolean mHasMoved;
	
	/**
	 * Bumped on every down, up and second-pointer down; a pending long-click runnable fires only
	 * if the value is still the one it captured.
	 */
	private int mEventId;
	
	private final Handler mHandler = new Handler();
	
	/**
	 * Distance in pixels that either pointer must move on either axis before a drag is applied.
	 */
	private static final float MOVE_THRESHOLD = 8.0f;
	
	private static final float[] cDash = {8, 4};
	private Bitmap mMoveIcon, mRotateIcon, mScaleIcon, mStretchXIcon, mStretchYIcon;
	
	/**
	 * Upper bound on the item's width and height, enforced in dragTo and changed through
	 * setMaxItemDimension.
	 */
	private float mMaxItemSize = 1000;
	
	public RectangleOverlayView(Context context) {
		super(context);
		init(context);
	}
	
	public RectangleOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RectangleOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	private void init(Context c) {
    	sFramePaint.setColor(Color.GRAY);
    	sFramePaint.setStrokeWidth(cStrokeWidth);
    	sFramePaint.setStyle(Style.STROKE);
    	sFramePaint.setPathEffect(new DashPathEffect(cDash, 0));
    	sFrameFillPaint.setColor(0x88000000);
    	sFrameFillPaint.setStyle(Style.FILL);

		Resources r = c.getResources();

		mMoveIcon = BitmapFactory.decodeResource(r, R.drawable.move);
		mScaleIcon = BitmapFactory.decodeResource(r, R.drawable.scale);
		mStretchXIcon = BitmapFactory.decodeResource(r, R.drawable.stretch_x);
		mStretchYIcon = BitmapFactory.decodeResource(r, R.drawable.stretch_y);
		mRotateIcon = BitmapFactory.decodeResource(r, R.drawable.rotate);
		mMargin = MARGIN*ThemeManager.getScale();
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if(mSelection != null) {
			RectF rect = mSelection.getRect();
			float angle = mSelection.getAngle();
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			// The selection angle is in radians, while Canvas.rotate takes degrees; rotating about
			// the centre lets the frame and icon be drawn unrotated.
			canvas.rotate((float)( angle * 180.0 / Math.PI ), rect.centerX(), rect.centerY());
			canvas.drawRect(rect, sFrameFillPaint);
			canvas.drawRect(rect, sFramePaint);
			
			Bitmap bmp = null;
			switch(mDragType) {
			case DRAG_SINGLE:
				bmp = mMoveIcon;
				break;
			case DRAG_PINCH_L_DIAGONAL:
			case DRAG_PINCH_R_DIAGONAL:
				bmp = mScaleIcon;
				break;
			case DRAG_PINCH_HORIZONTAL:
				bmp = mStretchXIcon;
				break;
			case DRAG_PINCH_VERTICAL:
				bmp = mStretchYIcon;
				break;
			case DRAG_ROTATE:
				bmp = mRotateIcon;
				break;
			}
			if(bmp != null)
				canvas.drawBitmap(bmp, rect.centerX()-bmp.getWidth()/2.0f, rect.centerY()-bmp.getHeight()/2.0f, sFramePaint);
			
			canvas.restore();
		}
		
	}
	
	/**
	 * Returns true to consume every event, or false only if handling threw.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();
			float x2 = x;
			float y2 = y;
			// Index 1 is the second finger; with one finger, x2 and y2 simply repeat the first
			// finger's position.
			if(event.getPointerCount() > 1) {
				x2 = event.getX(1);
				y2 = event.getY(1);
			}
			
			// The raw action still contains the pointer index, so ACTION_POINTER_DOWN and
			// ACTION_POINTER_UP match only index 0, ACTION_POINTER_2_* only index 1, and pointers
			// at higher indexes match no case.
			int motion = event.getAction();
			switch(motion) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				    // Reset per touch so the threshold check and onItemFirstMove run again for the
				    // new gesture.
				    mHasMoved = false;
					mEventId++;
					calculateDragStart(x, y);
					if(mDragType == DRAG_BACKGROUND) {
						mStartX = x;
						mStartY = y;
						mCallback.onDragBackground(mStartX, mStartY, x, y, BACKGROUND_DRAG_DOWN);
					}
					break;
				case MotionEvent.ACTION_MOVE:
				    // Don't call dragTo until MOVE_THRESHOLD has been exceeded
				    if(!mHasMoved) {
				        // Below the threshold the event is dropped without updating the start
				        // points, so small jitter adds up until it crosses 8 pixels and is then
				        // applied in full.
				        if(Math.abs(x-mStartX) > MOVE_THRESHOLD || Math.abs(y-mStartY) > MOVE_THRESHOLD
				        || (event.getPointerCount() > 1 && (Math.abs(x2-mStartX2) > MOVE_THRESHOLD || Math.abs(y2-mStartY2) > MOVE_THRESHOLD)))
				        {
				            mHasMoved = true;
				            if(mCallback != null && mSelection != null)
				                mCallback.onItemFirstMove(mSelection);
				        }
				        else
				            break; // Don't continue, it will call dragTo and screw up calculations
				    }
					dragTo(x, y, x2, y2);
					if(mDragType == DRAG_BACKGROUND && mCallback != null)
						mCallback.onDragBackground(mStartX, mStartY, x, y, BACKGROUND_DRAG_MOVE);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_POINTER_2_UP:
					mEventId++;
					switch(mDragType) {
					case DRAG_BACKGROUND:
						if(mCallback != null)
							mCallback.onDragBackground(mStartX, mStartY, x, y, BACKGROUND_DRAG_UP);
						//$FALL-THROUGH$
					case DRAG_SINGLE:
						mDragType = DRAG_NONE;
						break;
					// A pinch ends when one finger lifts: the remaining finger becomes the
					// single-drag anchor, which is index 0 when index 1 lifted and index 1
					// otherwise.
					case DRAG_PINCH_L_DIAGONAL:
					case DRAG_PINCH_R_DIAGONAL:
					case DRAG_PINCH_HORIZONTAL:
					case DRAG_PINCH_VERTICAL:
						if(motion == MotionEvent.ACTION_POINTER_2_UP) {
							mStartX = x;
							mStartY = y;
						}
						else {
							mStartX = x2;
							mStartY = y2;
						}
						mDragType = DRAG_SINGLE;
						break;
					// Rotate mode stays active across touches and is cleared only when no item is
					// selected.
					case DRAG_ROTATE:
						if(mSelection == null) {
							mDragType = DRAG_NONE;
							invalidate();
						}
						break;
					default:
						mDragType = DRAG_NONE;
						break;
					}
					break;
				case MotionEvent.ACTION_POINTER_2_DOWN:
					mEventId++;
					calculateSecondaryDragStart(x, y, x2, y2);
					break;
			}
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Angle of the vector from point 1 to point 2, returned as -atan2(dx, dy). For example, point
	 * 2 directly below gives 0 and point 2 directly above gives -π. Near-coincident points
	 * (squared distance under 0.01) return 0.
	 */
	private float calculateAngle(float x1, float y1, float x2, float y2) {
		float x = x2-x1;
		float y = y2-y1;
		return x*x+y*y < 0.01f ? 0 : (float)-Math.atan2(x, y);
	}
	
	/**
	 * When a non-rotate mode is still active, a new first-finger down only resets it to DRAG_NONE.
	 * Otherwise the method schedules a long-click check and re-uses or replaces the selection. It
	 * then enters a background, single or (kept) rotate drag from this point.
	 */
	private void calculateDragStart(float x, float y) {
		if(mCallback != null) {
			if(mDragType != DRAG_NONE && mDragType != DRAG_ROTATE)
				mDragType = DRAG_NONE;
			else {
				final int eventId = mEventId;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if(mCallback != null && mEventId == eventId && !hasMoved())
							mCallback.onLongClick(mSelection);						
					}
				}, LONG_CLICK_DURATION);
				
				// A touch within mMargin of the current selection keeps it; otherwise the item
				// under the finger is selected, and with none the gesture becomes a background
				// drag.
				if(mSelection == null || !(mSelection.containsPoint(x, y, mMargin))) {
					select(mCallback.getObjectAt(x, y));
					if(mSelection == null) {
						mDragType = DRAG_BACKGROUND;
						return;
					}
				}
				if(mDragType == DRAG_ROTATE) {
					mStartX = x;
					mStartY = y;
				}
				else {
					mDragType = DRAG_SINGLE;
					mStartX = x;
					mStartY = y;
				}
			}
		}
	}
	
	/**
	 * Works only from a single drag, classifying the finger angle relative to the item. The angle
	 * is reduced to [0, 2π), then folded to [0, π) with mSwapFingers recording the fold, and
	 * mapped to four π/4-wide bins. For example, a relative angle of 3π/2 folds to π/2 with the
	 * swap flag set and becomes a horizontal stretch.
	 */
	private void calculateSecondaryDragStart(float x, float y, float x2, float y2) {
		if(mCallback != null && mDragType == DRAG_SINGLE) {
			float tfangle = calculateAngle(x, y, x2, y2) - mSelection.getAngle();
			tfangle -= Math.floor(tfangle/(2*Math.PI))*2*Math.PI;
			if(tfangle >= Math.PI) {
				mSwapFingers = true;
				tfangle -= Math.PI;
			} else {
				mSwapFingers = false;
			}
			// 0: mDragType = DRAG_PINCH_VERTICAL
			// PI/4: mDragType = DRAG_PINCH_L_DIAGONAL
			// PI/2: mDragType = DRAG_PINCH_HORIZONTAL
			// 3*PI/4: mDragType = DRAG_PINCH_R_DIAGONAL
			if(tfangle < Math.PI/8) {
				mDragType = DRAG_PINCH_VERTICAL;
				mSwapFingers = !mSwapFingers;
			} else if(tfangle < 3*Math.PI/8) {
				mDragType = DRAG_PINCH_L_DIAGONAL;
			} else if(tfangle < 5*Math.PI/8) {
				mDragType = DRAG_PINCH_HORIZONTAL;
			} else if(tfangle < 7*Math.PI/8){
				mDragType = DRAG_PINCH_R_DIAGONAL;
			} else {
				mDragType = DRAG_PINCH_VERTICAL;
			}					
				
			// The first finger's start stays as set by calculateDragStart or the last dragTo.
			mStartX2 = x2;
			mStartY2 = y2;
		}
	}
	
	/**
	 * Turns the motion since the last step into edge displacements in the item's own unrotated
	 * axes. It caps the resulting size and passes the displacements to displaceRect; rotate mode
	 * instead adds the change in finger angle around the item's centre.
	 */
	private void dragTo(float x, float y, float x2, float y2) {
		if(mSelection != null) {
			if(mDragType == DRAG_BACKGROUND)
				return;
			
			float angle = mSelection.getAngle();
			if(mDragType == DRAG_ROTATE) {
				float dAngle = calculateAngle(x, y) - calculateAngle(mStartX, mStartY);
				mStartX = x;
				mStartY = y;
				mSelection.setAngle(angle+dAngle);
				return;
			}
			
			float dX, dY;
			if(mDragType == DRAG_SINGLE) {
				dX = x - mStartX;
				dY = y - mStartY;				
			} else {
				// Pinch delta is the change of the separation vector. For example, horizontal
				// fingers at 100 and 200 moving to 90 and 210 give dX = -20. That layout is
				// swapped, so dX becomes +20, and on an unrotated item the width grows by 20.
				dX = x - mStartX - (x2 - mStartX2);
				dY = y - mStartY - (y2 - mStartY2);
				if(mSwapFingers) {
					dX = -dX;
					dY = -dY;
				}
			}
			// Rotates the screen delta by minus the item angle so it lines up with the item's own
			// width and height axes.
			float xrot = (float)(Math.cos(angle)*dX+Math.sin(angle)*dY);
			float yrot = (float)(Math.cos(angle)*dY-Math.sin(angle)*dX);
			mStartX = x;
			mStartY = y;
			mStartX2 = x2;
			mStartY2 = y2;
			
			float dLeft = 0, dTop = 0, dRight = 0, dBottom = 0;
			switch(mDragType) {
				case DRAG_SINGLE:
					dLeft = xrot;
					dTop = yrot;
					dRight = xrot;
					dBottom = yrot;
					break;
				// The left diagonal mirrors the vertical component and then shares the right
				// diagonal's uniform scaling.
				case DRAG_PINCH_L_DIAGONAL:
					yrot = -yrot;
					//$FALL-THROUGH$
				case DRAG_PINCH_R_DIAGONAL:
					RectF rect = mSelection.getRect();
					float w = rect.width();
					float h = rect.height();
					double diagonal2 = w*w+h*h;
					// Projects the delta onto the diagonal to get a uniform scale, keeping the
					// aspect ratio. For example, w=300, h=400, xrot=30, yrot=40 gives
					// 25000/250000/2 = 0.05. Each edge then moves 15 or 20, so the item becomes
					// 330 by 440.
					float scale = (float)((w*xrot+h*yrot)/diagonal2/2.);
					dLeft = -scale*w;
					dTop = -scale*h;
					dRight = scale*w;
					dBottom = scale*h;
					break;
				case DRAG_PINCH_HORIZONTAL:
					dLeft = -xrot/2.0f;
					dRight = xrot/2.0f;
					break;
				case DRAG_PINCH_VERTICAL:
					dTop = -yrot/2.0f;
					dBottom = yrot/2.0f;
					break;
				// No selection-changing mode is active, so nothing is applied.
				default:
					return;
			}
			RectF r = mSelection.getRect();
			float newHeight = r.height()+dBottom-dTop;
			float newWidth = r.width()+dRight-dLeft;
			// Any excess over the cap is taken equally from both edges. For example, a width of
			// 1040 with a cap of 1000 pulls dRight back by 20 and pushes dLeft in by 20.
			if(newHeight > mMaxItemSize) {
				dBottom -= (newHeight - mMaxItemSize)/2.0f;
				dTop += (newHeight - mMaxItemSize)/2.0f;
			}
			if(newWidth > mMaxItemSize) {
				dRight -= (newWidth - mMaxItemSize)/2.0f;
				dLeft += (newWidth - mMaxItemSize)/2.0f;
			}
			mSelection.displaceRect(dLeft, dTop, dRight, dBottom);
		}
	}
	
	/**
	 * Angle of a point around the selection centre, measured from straight up and growing
	 * clockwise on screen. For example, a point directly right of the centre gives π/2; with no
	 * selection it returns 0.
	 */
	private float calculateAngle(float x, float y) {
		if(mSelection != null) {
			RectF rect = mSelection.getRect();
			float cX = rect.centerX();
			float cY = rect.centerY();
			return (float)Math.atan2(x-cX, cY-y);
		}
		return 0.0f;
	}
	
	/**
	 * Only an actual change notifies the callback and redraws; any failure while doing so is
	 * logged instead of thrown.
	 */
	public void select(InteractiveRectangle selection) {
		try {
			if(mSelection != selection) {
				mSelection = selection;
				if(mCallback != null)
					mCallback.onSelectionChanged(selection);
				invalidate();
			}
		} catch (Exception e) {
			Log.e(EditorActivity.LOGTAG, "Error (de)selecting item.");
		}
	}
	
	public InteractiveRectangle getSelection() {
		return mSelection;
	}

	boolean hasMoved() {
		return mHasMoved;
	}
    
	boolean isActive() {
		return mSelection != null;
	}
	
	/**
	 * Switching off always lands in DRAG_NONE, whatever mode was active before rotate mode.
	 */
	public void toggleRotateMode() {
		mDragType = mDragType == DRAG_ROTATE ? DRAG_NONE : DRAG_ROTATE;
		invalidate();
	}
	
	public void setMaxItemDimension(float size) {
		mMaxItemSize = size;
	}
}
