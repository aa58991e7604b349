package com.zalsatix.eventbrowser.splash;

/**
 * A screen that can show or hide the "no connection" snackbar with its retry action.
 */
public interface SnackBarHandler {

    /**
     * True shows the snackbar, false hides it.
     */
    void showSnackBar(boolean show);
}
