package com.zalsatix.model.jsonobjects;

/**
 * Answer of the in-app live streaming call.
 */
public class InAppStreamDetails {
}
