/*
 * Stand-in for the Facebook SDK 3.x cancel signal (a sign-in service, not available here).
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
