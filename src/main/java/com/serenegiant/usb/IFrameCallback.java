package com.serenegiant.usb;

/** Native code passes each frame as a byte array. */
public interface IFrameCallback {
    /**
     * Called once for each frame, with the whole frame in one array.
     */
    void onFrame(byte[] frame);
}
