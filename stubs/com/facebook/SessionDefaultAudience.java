/*
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not available here): the constant the
 * app passes by reflection.
 */
package com.facebook;

public enum SessionDefaultAudience {
    NONE, ONLY_ME, FRIENDS, EVERYONE
}
