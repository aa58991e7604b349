package com.zalsatix.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * On Detect a swipe gesture it will call:
 * public boolean onSwipe(Direction direction) {
 *      switch (direction){
 *          case up:
 *              return true;
 *          case down:
 *              return false;
 *          case left:
 *              return false;
 *          case right:
 *              return false;
 *      }
 *      return false;
 * }
 */

public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 can be null for some fling events; with no start there is no direction.
        if (e1 == null) {
            return false;
        }
        return onSwipe(getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
    }

    public Direction getDirection(float startX, float startY, float endX, float endY) {
        return Direction.get(getAngle(startX, startY, endX, endY));
    }

    public double getAngle(float startX, float startY, float endX, float endY) {
        float x = endX - startX;
        // The y-axis is flipped because screen y grows downward, so positive y means upward.
        float y = startY - endY;
        // Adding π and then 180° gives a full 360° turn, so the result matches atan2 converted to
        // 0-360. For example, a swipe straight up gives 90.
        return ((Math.atan2(y, x) + Math.PI) * 180 / Math.PI + 180) % 360;
    }


    public enum Direction {
        up,
        down,
        left,
        right;

        /**
         * Returns a direction given an angle in degrees.
         *
         * @param angle the angle, 0 being right
         * @return the matching direction
         */
        public static Direction get(double angle) {
            // Each range includes its lower bound and excludes its upper bound, so exactly 45
            // counts as up and 135 falls through to left.
            if (inRange(angle, 45, 135)) {
                return Direction.up;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return Direction.right;
            } else if (inRange(angle, 225, 315)) {
                return Direction.down;
            } else {
                return Direction.left;
            }

        }

        /**
         * @param angle  an angle
         * @param init   the initial bound
         * @param end    the final bound
         * @return returns true if the given angle is in the interval, false otherwise.
         */
        private static boolean inRange(double angle, float init, float end) {
            return angle >= init && angle < end;
        }
    }

    /**
     * Called with the direction of a detected swipe, where:
     * Angle of 0 is Right, and increases counterclockwise.
     *
     * @param direction the direction.
     * @return whether the swipe was consumed; false by default
     */
    public boolean onSwipe(Direction direction) {
        // Subclasses override this; returning false leaves the fling unconsumed.
        return false;
    }

}
