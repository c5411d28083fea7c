/*
 * Stand-in for the Facebook SDK (not the real one): the HTTP method of a GraphRequest.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
