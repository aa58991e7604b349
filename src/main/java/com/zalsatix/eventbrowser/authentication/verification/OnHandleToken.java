package com.zalsatix.eventbrowser.authentication.verification;

/**
 * Steps of a request made for the token of one field, reported with that field's id.
 */
abstract class OnHandleToken {

    /**
     * preExecute and postExecute bracket one request. handleException gets the error as text, not
     * the exception.
     */
    abstract void preExecute(String fieldId);

    abstract void postExecute(String fieldId);

    abstract void handleException(String ex, String fieldId);
}
