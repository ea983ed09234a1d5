/*
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not available here): the constant the
 * app passes by reflection.
 */
package com.facebook;

public enum AccessTokenSource {
    NONE, FACEBOOK_APPLICATION_WEB, WEB_VIEW, TEST_USER, CLIENT_TOKEN
}
