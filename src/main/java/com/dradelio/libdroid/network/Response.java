package com.dradelio.libdroid.network;

/**
 * Marks a parsed server reply.
 */
public interface Response {
}
