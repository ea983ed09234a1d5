/*
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not available here): the constant the
 * app passes by reflection.
 */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO
}
