/*
 * Stand-in for the device's EGL context (see javax.microedition.khronos.egl.EGLContext in stubs/):
 * android-all's class makes a native GLImpl. Its GL takes every call and does nothing.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Uses Object identity for equals; Android's EGLContextImpl compares mEGLContext.
 */
public class EGLContextImpl extends EGLContext {
    private static final GL GL_NOTHING = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return GL_NOTHING;
    }
}
