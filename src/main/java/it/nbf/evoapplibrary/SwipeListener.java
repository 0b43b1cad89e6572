/*
 * Keeps state across events. ACTION_DOWN records x and clears the result; ACTION_UP sets the
 * result. The flags stay as set until the next ACTION_DOWN, so a click handler that runs after the
 * finger lifts can still read them.
 */
package it.nbf.evoapplibrary;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that tells a horizontal swipe from a tap: it remembers where the finger went
 * down and, when it goes up, whether it moved far enough sideways and in which direction. It
 * never consumes the event, so the list still delivers its item click, where the flags are read.
 */
public class SwipeListener implements View.OnTouchListener {

    /** Direction of the last swipe: LR left to right, RL right to left. */
    public enum Direction {
        LR, RL, NONE
    }

    /** Least horizontal distance, in pixels, that counts as a swipe. */
    private static final int MIN_DISTANCE = 100;

    private float downX;
    private boolean swipeDetected = false;
    private Direction swipeDirection = Direction.NONE;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                swipeDetected = false;
                swipeDirection = Direction.NONE;
                break;
            case MotionEvent.ACTION_UP:
                // Only horizontal travel counts. A down at x 300 and an up at x 150 gives -150,
                // which is a right-to-left swipe. Other actions, such as ACTION_MOVE, are ignored.
                float deltaX = event.getX() - downX;
                // The comparison is strict, so exactly 100 pixels is not a swipe.
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    swipeDetected = true;
                    swipeDirection = deltaX < 0 ? Direction.RL : Direction.LR;
                }
                break;
        }
        return false;
    }

    public boolean isSwipeDetected() {
        return swipeDetected;
    }

    public Direction getSwipeDirection() {
        return swipeDirection;
    }
}
