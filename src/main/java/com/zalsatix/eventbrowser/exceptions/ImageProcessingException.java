package com.zalsatix.eventbrowser.exceptions;

/**
 * Thrown when a picked or taken photo cannot be read, decoded or encoded.
 */
public class ImageProcessingException extends Exception {

    public ImageProcessingException(String message) {
        super(message);
    }
}
