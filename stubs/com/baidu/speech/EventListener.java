/*
 * Stand-in for the Baidu speech SDK's event callback (a recognition service, not available here).
 */
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
