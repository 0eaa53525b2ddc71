/*
 * Single-method callback that receives integer event codes.
 */
package com.serenegiant.usb;

public interface IEventCallback {
    void onEvent(int type);
}
