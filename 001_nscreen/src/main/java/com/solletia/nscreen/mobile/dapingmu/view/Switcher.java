/*
 * Draws an on/off slider whose drawable is shifted horizontally by mTotalAnimationDistance, where
 * 0 is the on end and -44 the off end, and clipped between the side margins. Touch events record a
 * start x, drag the drawable on each move, and on any other action settle the state, notify the
 * SwitcherListener when mIsOn changes, and start a slide. onDraw then adds mDirection times
 * mAnimationIntervel to the offset each frame and invalidates until an end is reached.
 * setSwitcherOn jumps straight to an end, and setDisable picks a disabled drawable that is drawn
 * without the offset.
 */
package com.solletia.nscreen.mobile.dapingmu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solletia.nscreen.mobile.dapingmu.R;

public class Switcher extends View {

    private static final String TAG = "switcher";

    private static final int ACTION_NONE = 0;
    /**
     * ACTION_SLIP keeps animating and invalidating until an end is reached; ACTION_MOV applies a
     * single drag step per move event and schedules no further frame.
     */
    private static final int ACTION_SLIP = ACTION_NONE + 1;
    private static final int ACTION_MOV = ACTION_SLIP + 1;

    private final Drawable mbackground;
    private final Drawable mSwitcherNormal;
    private final Drawable mSwitcherFocus;
    private final Drawable mSwitcherOnDisable;
    private final Drawable mSwitcherOffDisable;

    /**
     * While enabled, onDraw replaces this with the focus or normal drawable on every draw, so the
     * choice made by setDisable lasts only while disabled.
     */
    private Drawable mSwitcher;

    private static final int DIR_LEFT = -1;
    private static final int DIR_RIGHT = +1;

    /**
     * Pixels clipped off each side so the shifted drawable does not show outside the track.
     */
    private static final int SWITCHER_MARGIN_LEFT = 5;
    private static final int SWITCHER_MARGIN_RIGHT = 8;

    /**
     * -1, +1, or 0 before any touch; multiplied by mAnimationIntervel it gives the signed
     * per-frame step, so 0 means no movement.
     */
    private int mDirection = 0;
    private int mAction = ACTION_NONE;
    /**
     * Kept between -44 and 0 and starts at -44 to match mIsOn being false.
     */
    private int mTotalAnimationDistance = -44;
    /**
     * During a drag this holds the raw pixel delta of the last move; once the touch ends it is
     * reset to 4.
     */
    private int mAnimationIntervel = 2;
    /**
     * The x of the last press or move. The press keeps x only in the left half while off or the
     * right half while on, and stores 0 otherwise; a 0 here at release makes the release position
     * decide instead of the drag direction.
     */
    private int mPrePos = 0;
    private boolean mDisable = false;
    private boolean mIsOn = false;

    private SwitcherListener mListener;

    public interface SwitcherListener
    {
        public void OnSwithcerChange(boolean isOn);
    }

    public Switcher(Context context)
    {
        this(context, null);
    }

    public Switcher(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public Switcher(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mbackground = context.getResources().getDrawable(R.drawable.hid_switcher_bg);
        mSwitcherNormal = context.getResources().getDrawable(R.drawable.hid_switcher_normal);
        mSwitcherFocus = context.getResources().getDrawable(R.drawable.hid_switcher_focus);
        mSwitcherOnDisable = context.getResources().getDrawable(R.drawable.hid_switcher_on_disable);
        mSwitcherOffDisable = context.getResources().getDrawable(R.drawable.hid_switcher_off_disable);
        setBackgroundDrawable(mbackground);
    }

    /**
     * Moves the offset directly to the matching end without animating and without calling the
     * listener. It then re-applies setDisable so that a disabled switch shows the on or off
     * disabled drawable.
     */
    public void setSwitcherOn(boolean on)
    {
        mIsOn = on;
        Log.d(TAG, "XXXX------------setSwitcherOn = " + mIsOn);
        if (mIsOn)
        {
            mTotalAnimationDistance = 0;
        }
        else
        {
            mTotalAnimationDistance = -44;
        }
        setDisable(mDisable);
        invalidate();
    }

    public void setSwitcherListener(SwitcherListener listener)
    {
        mListener = listener;

    }

    /**
     * The disabled drawable reflects mIsOn at the time of this call; later setSwitcherOn calls
     * update it.
     */
    public void setDisable(boolean disable)
    {
        mDisable = disable;
        if (mDisable)
        {
            if (mIsOn)
            {
                mSwitcher = mSwitcherOnDisable;
            }
            else
            {
                mSwitcher = mSwitcherOffDisable;
            }
        }
        else
        {
            mSwitcher = mSwitcherNormal;
        }

    }

    public boolean getSwitcherOn()
    {
        return mIsOn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        Log.d(TAG, "XXXX------------onTouchEvent");

        int action = event.getAction();
        int x = (int)event.getX();
        int width = getWidth();
        // While disabled, every event is ignored but still consumed by the return below.
        if (!mDisable)
        {
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:

                    Log.d(TAG, "XX------------MotionEvent.ACTION_DOWN");

                    // A press exactly at width/2 falls through to the else branch and stores 0.
                    if (x < width / 2 && !mIsOn)
                    {
                        mPrePos = x;
                    }
                    else if (x > width / 2 && mIsOn)
                    {
                        mPrePos = x;
                    }
                    else
                    {
                        mPrePos = 0;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "XX------------MotionEvent.ACTION_MOVE");
                    // When mPrePos is 0, the first move yields distance x, which is positive
                    // inside the view, so the direction becomes right. Example: a previous x of
                    // 120 and a current x of 100 give -20, so the direction is left, the step is
                    // 20, and onDraw applies -20 once.
                    int distance = (x - mPrePos);
                    if (distance > 0)
                    {
                        mDirection = DIR_RIGHT;
                        mAnimationIntervel = distance;
                    }
                    else
                    {
                        mDirection = DIR_LEFT;
                        mAnimationIntervel = Math.abs(distance);
                    }
                    mPrePos = x;
                    mAction = ACTION_MOV;
                    invalidate();
                    break;
                // Reached for ACTION_UP, ACTION_CANCEL and any other action alike, so a cancelled
                // gesture also commits a state change.
                default:

                    // mPrePos normally stays 0 only for a press that stored 0 and then had no
                    // move, so the release half decides. Example: with width 100 and the switch
                    // off, a release at x 70 turns it on.
                    if (mPrePos == 0)
                    {
                        // the user slip to left to right,the switcher will turn
                        // on
                        if (x > width / 2 && !mIsOn)
                        {
                            mDirection = DIR_RIGHT;
                            if (!mIsOn)
                            {
                                mIsOn = true;
                                if (mListener != null)
                                    mListener.OnSwithcerChange(mIsOn);
                            }
                            mAction = ACTION_SLIP;
                        }
                        // the user slip to right to left,the switcher will turn
                        // off
                        else if (x < width / 2 && mIsOn)
                        {
                            mDirection = DIR_LEFT;
                            if (mIsOn)
                            {
                                mIsOn = false;
                                if (mListener != null)
                                    mListener.OnSwithcerChange(mIsOn);
                            }
                            mAction = ACTION_SLIP;
                        }
                        else
                        // let the switcher stay in the original status
                        {
                            mAction = ACTION_NONE;
                        }
                    }
                    else
                    {
                        // when the user stop move the switcher and
                        // the direction of slip is to left,then the switcher will change to the lefting status
                        if (mDirection == DIR_LEFT)
                        {
                            if (mIsOn)
                            {
                                mIsOn = false;
                                if (mListener != null)
                                    mListener.OnSwithcerChange(mIsOn);
                            }

                            mAction = ACTION_SLIP;
                        }// when the user stop move the switcher and
                         // the direction of slip is to right,then the switcher
                         // will change to the righting status
                        else if (mDirection == DIR_RIGHT)
                        {
                            if (!mIsOn)
                            {
                                mIsOn = true;
                                if (mListener != null)
                                    mListener.OnSwithcerChange(mIsOn);
                            }
                            mAction = ACTION_SLIP;
                        }
                    }
                    // Every slide runs at 4 px per frame. Example: from -44 moving right, the
                    // offset goes -40, -36 and on to 0 over 11 frames; on the next frame 0+4 is at
                    // least 1, so the offset is pinned to 0 and the slide ends.
                    mAnimationIntervel = 4;
                    invalidate();
                    break;
            }
        }

        return true;
    }

    /*
     * There are three status of the switcher,lefting ,righting and stop.
     * mTotalAnimationDistance and mAnimationIntervel are used to compute the
     * location of the switcher
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        int height = getHeight();
        int width = getWidth();
        // This signed step is shared by the slide and drag branches below.
        int intervel = mDirection * mAnimationIntervel;

        if (mDisable)
        {
            canvas.save();
            canvas.clipRect(SWITCHER_MARGIN_LEFT, 0, width - SWITCHER_MARGIN_RIGHT, height);
            // Disabled drawables fill the view and ignore the offset, so they show the state only
            // through which drawable setDisable chose.
            mSwitcher.setBounds(0, 0, width, height);
            mSwitcher.draw(canvas);
            canvas.restore();
        }
        else
        {

            if (hasFocus())
                mSwitcher = mSwitcherFocus;
            else
                mSwitcher = mSwitcherNormal;
            canvas.save();
            canvas.clipRect(SWITCHER_MARGIN_LEFT, 0, width - SWITCHER_MARGIN_RIGHT, height);
            // The drawable is 45 px wider than the view and shifted left by up to 44 px, so the
            // clip window shows a different part of it at each offset.
            mSwitcher.setBounds(mTotalAnimationDistance, 0, width + 45 + mTotalAnimationDistance, height);
            mSwitcher.draw(canvas);
            canvas.restore();
        }

        if (mAction == ACTION_SLIP)
        {
            // moving ,the distance it moved should less than total_distance(45
            // pixel)
            if ((mTotalAnimationDistance + intervel) > -45 && (mTotalAnimationDistance + intervel) < 1)
            {
                mTotalAnimationDistance += intervel;
                // keep moving
                invalidate();
            }
            else
            {
                // the distance that switcher move can not over the whole
                // distance it can move
                if (mTotalAnimationDistance + intervel <= -45)
                {
                    // fix the truly status of the switcher to offstatus
                    mTotalAnimationDistance = -44;
                    // invalidate only schedules a redraw, so that frame draws the pinned offset
                    // with mAction already set to ACTION_NONE.
                    invalidate();
                    mAction = ACTION_NONE;
                }// the distance that switcher move can not over the whole
                 // distance it can move
                else if (mTotalAnimationDistance + intervel >= 1)
                {
                    // fix the truly status of the switcher to onstatus
                    mTotalAnimationDistance = 0;
                    invalidate();
                    mAction = ACTION_NONE;
                }
            }
        }
        else if (mAction == ACTION_MOV)
        {
            // moving ,the distance it moved should less than total_distance(45
            // pixel)
            if ((mTotalAnimationDistance + intervel) > -45 && (mTotalAnimationDistance + intervel) < 1)
            {
                mTotalAnimationDistance += intervel;
            }
            else
            {
                mAction = ACTION_NONE;
            }
        }
    }

    /**
     * Returns the same value as getSwitcherOn.
     */
    public boolean ismIsOn()
    {
        return mIsOn;
    }
}
