/*
 * A touch slider view draws one image pinned to a corner and stretches it along one of four
 * directions as the user drags, calling a listener once the stretch passes a share of the view's
 * size. Touches go from onTouchEvent to the gesture detector, whose onScroll callback grows
 * sliderX or sliderY and sets slidingHandle; onDraw then clamps those offsets, sizes the image and
 * tests the trigger threshold. Lifting the finger clears the offsets and the flag, so the image
 * returns to its intrinsic size.
 */
package it.norbero.callforwarding_app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import it.norbero.callforwarding_app.R;

public class Slider extends View implements GestureDetector.OnGestureListener {

    private final static int RIGHT_TO_LEFT = 0;
    private final static int LEFT_TO_RIGHT = 1;
    private final static int TOP_TO_BOTTOM = 2;
    private final static int BOTTOM_TO_TOP = 3;

    /**
     * Fraction of the view's width or height that the stretched image must reach before the
     * listener fires.
     */
    private final static double mCoeff = .6;

    /**
     * Built in a field initializer, which runs after the super constructor, so getContext()
     * already returns the view's context here.
     */
    private final GestureDetector mGestures = new GestureDetector(getContext(),
            this);
    /**
     * One of the four direction constants; it picks the image, the anchor corner in onDraw and
     * which offset onScroll changes.
     */
    private final int side;
    private final Drawable sliderImg;
    private final int slidersHeight;
    private final int slidersWidth;
    /**
     * Drag offsets in pixels added to the image's intrinsic size; onScroll and finger lifts change
     * them and onDraw clamps them to zero or above.
     */
    private int sliderY;
    private int sliderX;
    /**
     * Set once a drag has moved the handle since the last finger lift; onDraw fires the listener
     * only while it is true.
     */
    private boolean slidingHandle;

    private SliderTriggered mTriggerListener;

    public Slider(Context context) {
        super(context);

        side = LEFT_TO_RIGHT;
        sliderImg = getResources().getDrawable(R.drawable.box_accept);
        slidersHeight = sliderImg.getIntrinsicHeight();
        slidersWidth = sliderImg.getIntrinsicWidth();
        sliderY = 0;
        sliderX = 0;
        slidingHandle = false;
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Slider);

        // A missing attribute yields -1, which falls to the else branch below and loads the reject
        // image.
        side = a.getInt(R.styleable.Slider_slidingdirection, -1);
        a.recycle();

        if ((side == LEFT_TO_RIGHT) || (side == TOP_TO_BOTTOM)) {
            sliderImg = getResources().getDrawable(R.drawable.box_accept);
        } else {
            sliderImg = getResources().getDrawable(R.drawable.box_reject);
        }

        slidersHeight = sliderImg.getIntrinsicHeight();
        slidersWidth = sliderImg.getIntrinsicWidth();
        sliderY = 0;
        sliderX = 0;
        slidingHandle = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY keeps the parent's size; AT_MOST caps it at the intrinsic size, so a 120 px wide
        // image under a 300 px limit measures 120; UNSPECIFIED uses the intrinsic size.
        if (widthMode == MeasureSpec.EXACTLY) {

        } else {

            if (widthMode == MeasureSpec.AT_MOST) {
                widthSize = Math.min(slidersWidth, widthSize);

            } else {
                widthSize = slidersWidth;
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {

        } else {

            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(slidersHeight, heightSize);

            } else {
                heightSize = slidersHeight;
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clamping writes back to the fields, so after a drag back past the start, later scrolls
        // build on zero rather than on a negative offset.
        if (sliderX < 0)
            sliderX = 0;

        if (sliderY < 0)
            sliderY = 0;

        // Each branch pins the image to one corner and moves only the edge facing the drag
        // direction by the offset, so the image stretches rather than moves.
        if (side == RIGHT_TO_LEFT) {
            sliderImg.setBounds(getWidth() - slidersWidth - sliderX, getHeight()
                    - slidersHeight, getWidth(), getHeight());
            sliderImg.draw(canvas);

        } else if (side == LEFT_TO_RIGHT) {
            sliderImg
                    .setBounds(0, getHeight() - slidersHeight, slidersWidth
                            + sliderX, getHeight());
            sliderImg.draw(canvas);

        } else if (side == TOP_TO_BOTTOM) {
            sliderImg.setBounds(0, 0, slidersWidth, slidersHeight + sliderY);
            sliderImg.draw(canvas);

        } else if (side == BOTTOM_TO_TOP) {
            sliderImg.setBounds(getWidth() - slidersWidth, getHeight()
                    - slidersHeight - sliderY, getWidth(), getHeight());
            sliderImg.draw(canvas);

        }

        // && binds tighter than ||, so each direction is tested as its own triple. The threshold
        // is view size times mCoeff minus image size: a 500 px wide view with a 100 px image gives
        // 200, putting the free edge at 300 px. After the clamping above, Math.abs changes
        // nothing. The listener runs on every redraw while the condition holds.
        if ((side == LEFT_TO_RIGHT) && (slidingHandle)
                && (Math.abs(sliderX) >= (getWidth() * mCoeff) - slidersWidth)
                || (side == TOP_TO_BOTTOM) && (slidingHandle)
                && (Math.abs(sliderY) >= (getHeight() * mCoeff) - slidersHeight)) {

            if (mTriggerListener != null) {
                mTriggerListener.onHandleTriggered();
            }

        } else if ((side == RIGHT_TO_LEFT) && (slidingHandle)
                && (sliderX >= (getWidth() * mCoeff) - slidersWidth)
                || (side == BOTTOM_TO_TOP) && (slidingHandle)
                && (sliderY >= (getHeight() * mCoeff) - slidersHeight)) {

            if (mTriggerListener != null) {
                mTriggerListener.onHandleTriggered();
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting the finger snaps the handle back to its start position
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Clearing slidingHandle before invalidate keeps this redraw from firing the listener.
            sliderX = 0;
            sliderY = 0;
            slidingHandle = false;

            invalidate();
        }
        return mGestures.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for the down event makes onTouchEvent return true, so the view keeps
        // receiving the move events that drive onScroll.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        if ((side == BOTTOM_TO_TOP) || (side == TOP_TO_BOTTOM)) {
            // Only a drag that starts in the column where the handle is drawn (left for top to
            // bottom, right for bottom to top) moves it.
            if ((side == TOP_TO_BOTTOM) ? e1.getX() > slidersWidth : e1.getX() < getWidth() - slidersWidth) {
                return false;
            }

            // distanceY is the previous minus the current position, so it is negative when the
            // finger moves down; a drag starting in the top half subtracts it, growing sliderY
            // downward, and one in the bottom half adds it, growing it upward.
            if (e1.getY() < (getHeight() / 2)) {
                sliderY -= distanceY;
            } else {
                sliderY += distanceY;
            }

            slidingHandle = true;

        } else if ((side == LEFT_TO_RIGHT) || (side == RIGHT_TO_LEFT)) {
            // Horizontal drags count only when they start in the bottom strip, as tall as the
            // image, where the handle is drawn.
            if (e1.getY() < getHeight() - slidersHeight) {
                return false;
            }

            // A finger moving from x=50 to x=80 in the left half gives distanceX of -30, so
            // sliderX grows by 30; in the right half, a leftward move grows it.
            if (e1.getX() < getWidth() / 2) {
                sliderX -= distanceX;
            } else {
                sliderX += distanceX;
            }

            slidingHandle = true;
        }

        // Each accepted scroll redraws, and the redraw is where the trigger threshold is checked.
        invalidate();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Holds a single listener; a new call replaces the previous one and null stops notifications.
     */
    public void setOnTriggerListener(SliderTriggered onTriggerListener) {
        this.mTriggerListener = onTriggerListener;
    }
}
