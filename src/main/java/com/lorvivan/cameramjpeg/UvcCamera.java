/*
 * Bridges Java to native UVC camera code. A native library must be loaded through load before
 * getInstance will hand out the single shared instance. Incoming frames pass through the static
 * onFrameData, which forwards each non-null frame to the callback most recently stored by
 * setFrameCallback. That same callback is also handed to native code. Every other method is a
 * native entry point implemented in the loaded library.
 */
package com.lorvivan.cameramjpeg;

import com.serenegiant.usb.IEventCallback;
import com.serenegiant.usb.IFrameCallback;

public final class UvcCamera {
    /**
     * Name passed to the first successful load; null until then, and not changed afterwards by
     * this class.
     */
    private static volatile String loadedLibrary;
    private static volatile UvcCamera instance;
    private static volatile IFrameCallback frameCallback;

    /**
     * At most one library per process: a repeat call with the same name returns true without
     * reloading, and a different name returns false. If System.loadLibrary throws, loadedLibrary
     * stays null, so a later call can try again.
     */
    public static synchronized boolean load(String libName) {
        if (loadedLibrary != null) {
            return loadedLibrary.equals(libName);
        }
        System.loadLibrary(libName);
        loadedLibrary = libName;
        return true;
    }

    public static String getLoadedLibrary() { return loadedLibrary; }
    public static boolean isLoaded() { return loadedLibrary != null; }

    /**
     * Double-checked lazy creation; the volatile instance field makes the constructed object
     * visible to other threads.
     */
    public static UvcCamera getInstance() {
        if (loadedLibrary == null) {
            throw new IllegalStateException(
                    "Библиотека регистратора не загружена");
        }
        if (instance == null) {
            synchronized (UvcCamera.class) {
                if (instance == null) instance = new UvcCamera();
            }
        }
        return instance;
    }

    private UvcCamera() {}

    public static void onFrameData(byte[] frame) {
        // Reads the volatile field once so a concurrent setFrameCallback(null) cannot clear it
        // between the null check and the call.
        IFrameCallback cb = frameCallback;
        if (frame != null && cb != null) {
            cb.onFrame(frame);
        }
    }

    /**
     * Passing null stops onFrameData from forwarding, and the null is still handed on to
     * nativeFrameCallback.
     */
    public void setFrameCallback(IFrameCallback callback) {
        frameCallback = callback;
        nativeFrameCallback(callback);
    }

    public void setAdasFrameCallback(IFrameCallback callback) {
        // Unlike setFrameCallback, a null callback is ignored here rather than passed to native
        // code.
        if (callback != null) nativeAdasFrameCallback(callback);
    }

    public native String initUvcCamera(String format);
    public native String initUvcCmd(String cmd);
    public native int releaseUvcCamera(int fd);
    public native void changeESLayout(int width, int height);
    public native int drawESFrame();
    public native void initGles(int width, int height);
    public native int startPreview(int fd);
    public native int stopPreview(int fd);
    public native void nativeEventCallback(IEventCallback cb);
    public native int nativeSendCmd(int fd, int requestType, int request, int value, int index, int length,
                                    byte[] data);
    public native boolean nativeSnapshot(String path);
    public native boolean nativeTakesnoshot(String path);
    public native int GetStatus();
    public native boolean GetUploadAdasDataStatus();
    public native void SetUploadAdasDataStatus(boolean on);
    public native int getYuvFormart();
    public native int setPx3(boolean on);
    public native int initUvcFile(String path);
    public native int nativeGetFile(int fd, byte[] buf, int len);
    public native void nativeSetMainRuning(boolean running);
    public native void nativeStateFrameCallback(IFrameCallback cb);
    public native void nativeFrameCallback(IFrameCallback cb);
    public native void nativeAdasFrameCallback(IFrameCallback cb);
    public native long nativeInitEndPointCamera(int fd);
    public native int nativeReset(long deviceHandle);
    public native void nativeClose(long deviceHandle, int fd);
    public native int setLibVal(int type, int width, int height);
}
