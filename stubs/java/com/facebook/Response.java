/*
 * Stand-in for the Facebook SDK 3 (its published AAR needs support-v4 builds no registry serves; sign-in is a service not rebuilt): the answer to a Graph request.
 */
package com.facebook;

/** The answer that comes with a request's result. */
public class Response {

    Response() {
    }
}
