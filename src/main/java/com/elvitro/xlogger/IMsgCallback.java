/*
 * A callback handed a message text, an int level and detail text.
 */
package com.elvitro.xlogger;

public interface IMsgCallback {
    void onCallback(String msg, int level, String detail);
}
