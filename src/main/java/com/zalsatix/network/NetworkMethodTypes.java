/*
 * name() is the HTTP method sent; GET requests carry no body.
 */
package com.zalsatix.network;

public enum NetworkMethodTypes {
    GET, POST
}
