/*
 * Bridges the Android live-wallpaper lifecycle to a native rendering library, whose native methods
 * all take an int instance handle. During onCreate a subclass fills a Config in init(). Each
 * CascadesEngine then creates a native instance and, once a surface exists, builds a render engine
 * on either a software Canvas or EGL/OpenGL ES 2. It drives a Handler loop that calls nRender and
 * reschedules itself after the delay nRender returns. Touch, offset, tap and drop input is
 * forwarded to the native side as pointer events, 16.16 fixed-point properties and named events,
 * and each property or event triggers an immediate redraw while the engine is visible. The visible
 * engine registers itself in mEngine, so service-level postEvent and setProperty calls reach it.
 */
package com.ralrelio.cascadeswallpaper.android;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public abstract class CascadesWallpaperService extends WallpaperService {
    private static final String LOG_TAG = "CascadesWallpaperService";
    /**
     * Values for Config.renderType. The engine's onCreate accepts only SW (0) and GL2 (2) and
     * throws on any other value, GL1 included.
     */
    public static int SW = 0;
    public static int GL1 = 1;
    public static int GL2 = 2;
    
    
  
    /**
     * Returns the handle that every other native call receives as inst. The engine stores it in
     * mNative, and 0 there means no instance.
     */
    private native int nCreate(int inst, String directory, int activateSeafire);
    private native void nDestroy(int inst);

    private native void nCreateRenderEngine(int inst, int renderType);
    private native void nDestroyRenderEngine(int inst);
    /**
     * In software mode it receives the locked Canvas. In GL mode it receives null and runs with
     * the EGL context current. Its result is used as the delay in milliseconds before the next
     * frame, raised to at least Config.minDelay.
     */
    private native int nRender(int inst, Canvas surface, int widthPixels, int heightPixels);

    private native void nPostEvent(int inst, String eventOrigin, String eventType);
    /**
     * eventType is 1 for ACTION_DOWN and ACTION_MOVE and 0 for every other action.
     */
    private native void nPostPointerEvent(int inst, int eventType, int x, int y, long timeStamp);
    /**
     * value is always 16.16 fixed point here, because both Java setProperty overloads convert
     * before calling.
     */
    private native void nSetProperty(int inst, String key, int value);

    /**
     * Called only when Config.freezeClock is set. Unfreeze runs on becoming visible and freeze on
     * becoming hidden.
     */
    private native void nUnfreeze(int inst);
    private native void nFreeze(int inst);

    
    //Variable to activate seafire or not, passed to the native engine on creation.
    //If you don't want to use seafire, just set it to 0 in your Wallpaper Service init method.
    protected int bActivateSeafire = 0;
    
    
     /**
      * Created and filled once in onCreate, before any engine exists. Every engine reads it.
      */
     private Config mConfig; 
 
     /**
      * The engine that most recently became visible. It is null while none is visible, and
      * service-level postEvent/setProperty calls are then dropped with a debug log.
      */
     private CascadesEngine mEngine;
    
    public CascadesWallpaperService() {
        // Loading in the constructor binds the native methods before any lifecycle callback can
        // call them.
        System.loadLibrary("mnglw-0.8.2");
    }
    
    /**
     * Receives a default Config and must set renderType to SW or GL2. start() runs when an engine
     * becomes visible, and stop() runs when it is hidden.
     */
    public abstract void init(Config config);
    public abstract void start();
    public abstract void stop();
    
    /**
     * Implement this method to handle various touch events.
     */
    public  void touchEvent(MotionEvent event) {
        return;
    }

    /**
     * Implement this method to update various parameter based on the offsets of the surface.
     */
    public void offsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels){
        return;
    }
    
    /**
     * Implement this method to update various parameter based on an event occurring 
     * just before the next rendering is executed.
     */
    public void preRender(){
        return;
    }
    
    /**
     * Implement this method to update various parameter based on an event occurring 
     * just after the the next rendering is executed.
     */
    public void postRender(){
        return;
        
    }
    
    @Override
    public Engine onCreateEngine() {
        Log.d(LOG_TAG, this + ".onCreateEngine()");
        // Each call builds a separate engine with its own native instance. All engines share
        // mConfig and the single mEngine slot.
        return new CascadesEngine();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, this + ".onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, this + ".onCreate()");
        super.onCreate();

        mConfig = new Config();
        // Runs before anything reads the config, so the logging and directory handling below use
        // the values init() set.
        init(mConfig);

        // Frame rates are written with Log.i, so logFramerate forces the INFO bit even if init()
        // cleared it.
        if (mConfig.logFramerate) mConfig.verbosity |= Log.INFO;
        Log.setVerbosity(mConfig.verbosity);

        // Point the module directory into the assets of the installed APK
        String apkPath = "apk://assets/" + mConfig.directory;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            mConfig.directory = appInfo.sourceDir + ":" + apkPath.substring(6);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "PackageManager.NameNotFoundException, can't set the resource dir");
            // Without the package info no directory can be formed, so service creation fails with
            // an unchecked exception.
            throw new RuntimeException("Can't set resource directory");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, this + ".onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    public void postEvent(String eventOrigin, String eventType) {
        if (mEngine != null) {
            mEngine.postEvent(eventOrigin, eventType);
        }
        else {
            Log.d(LOG_TAG, this + ".postEvent() - mEngine is not available. Event discarded.");
        }
    }

    public void setProperty(String key, int value) {
        if (mEngine != null) {
            mEngine.setProperty(key, value);
        }
        else {
            Log.d(LOG_TAG, this + ".setProperty() - mEngine is not available. Property ignored.");
        }
    }

    /**
     * Routed the same way as the int overload; the engine converts the float into fixed point.
     */
    public void setProperty(String key, float value) {
        if (mEngine != null) {
            mEngine.setProperty(key, value);
        }
        else {
            Log.d(LOG_TAG, this + ".setProperty() - mEngine is not available. Property ignored.");
        }
    }

    class CascadesEngine extends Engine  
    {
        private static final String LOG_TAG = "CascadesEngine";

        /**
         * mRender is posted on this handler's looper. Every post in this class is preceded by
         * removeCallbacks, so at most one frame is pending at a time.
         */
        public final Handler mHandler = new Handler();
        public final Runnable mRender = new Runnable() {
            public void run() {
                renderFrame();
            }
        };

        /**
         * mVisible gates rescheduling and immediate redraws. mHasSurface decides whether becoming
         * visible builds and draws. mHasRenderEngine pairs nCreateRenderEngine with
         * nDestroyRenderEngine.
         */
        private boolean mVisible;
        private boolean mHasSurface;
        private boolean mHasRenderEngine;
        /**
         * Native handle; 0 makes setProperty and postEvent do nothing.
         */
        private int mNative;
        private int mWidth;
        private int mHeight;

        /**
         * time is the latest sample, btime is the start of the current one-second window, and
         * frames counts frames within it.
         */
        long time = 0;
        long btime = 0;
        long frames = 0;


        /*
         * GL-related fields
         */
        EGL10 mEgl;
        EGLDisplay mEglDisplay;
        EGLConfig mEglConfig;
        EGLSurface mEglSurface;
        EGLContext mEglContext;
        GL10 mGL;
        /**
         * EGL attribute key and renderable-type bit not declared on EGL10. They are used for the
         * ES2 config request and the ES2 context.
         */
        int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        int EGL_OPENGL_ES2_BIT = 0x0004;
        int[] mValue = new int[1];
        
        /**
         * Holds 0 (SW) or 2 (GL2) after onCreate. Any value above 0 selects the EGL path in
         * rendering and setup.
         */
        int mGlVersion = 1;
        /**
         * Target sizes for scoring EGL configs: RGB565 with no alpha and no stencil. Depth becomes
         * 16 when depthBuffer is set.
         */
        int mRedSize = 5;
        int mGreenSize = 6;
        int mBlueSize = 5;
        int mAlphaSize = 0;
        int mDepthSize = 0;
        int mStencilSize = 0;
        int mBpp = 0;
        boolean mHasGL = false;


        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log.d(LOG_TAG, this + ".onCreate()");
            super.onCreate(surfaceHolder);

            setTouchEventsEnabled(true);
            surfaceHolder.setSizeFromLayout();

            // Example: renderType 2 with depthBuffer true gives mGlVersion 2 and mDepthSize 16.
            // The default -1, or 1, falls to the default branch and throws.
            switch (mConfig.renderType) {
                case 0: // SW
                case 2: // GL2 
                    if (mConfig.depthBuffer) mDepthSize = 16;
                    mGlVersion = mConfig.renderType;
                    break;
                default:    // unrecognized render type
                    Log.e(LOG_TAG, "renderType is not valid. Must be set to 0 (SW) or 2 (GL2) in init()");
                    throw new RuntimeException("renderType is not initialized properly");
            }
            // The native instance exists before any surface, so the setProperty calls in
            // onSurfaceChanged find a nonzero handle.
            mNative = nCreate(mNative, mConfig.directory,CascadesWallpaperService.this.bActivateSeafire);
        }

        @Override
        public void onDestroy() {
            Log.d(LOG_TAG, this + ".onDestroy()");
            
            // Dropping the pending frame first keeps it from running against an instance that is
            // about to be destroyed.
            mHandler.removeCallbacks(mRender);
            
            // destroyRenderEngine draws a final frame through mNative, so it must come before
            // nDestroy.
            destroyRenderEngine();
            
            nDestroy(mNative);
            // Zeroing the handle turns later postEvent and setProperty calls on this engine into
            // logged no-ops.
            mNative = 0;
            
            super.onDestroy();
        }


        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.d(LOG_TAG, this + ".onVisibilityChanged(" + visible + ")");
            mVisible = visible;
            if (mVisible) {
                mEngine = this;
                
                start();
                // start() runs before the clock is unfrozen.
                if (mConfig.freezeClock) nUnfreeze(mNative);

                if (mHasSurface) {
                    // Reached when visibility returns while a surface still exists.
                    // createRenderEngine rebuilds whatever was torn down, and renderFrame restarts
                    // the loop.
                    createRenderEngine();
                    renderFrame();
                }
            }
            else {
                if (mConfig.freezeClock) nFreeze(mNative);
                
                stop();
                
                // Clears the slot only if this engine still owns it, so another engine that became
                // visible since keeps its registration.
                if (mEngine == this) {
                  mEngine = null;
                }
            }
        }


        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(LOG_TAG, this + ".onSurfaceChanged(" + holder + ", " + format + ", " + width + ", " + height + ")");
            super.onSurfaceChanged(holder, format, width, height);

            mWidth = width;
            mHeight = height;

            // Sizes reach the native side as 16.16, for example 1080 becomes 1080 << 16 =
            // 70778880. mWidth and mHeight are set first because createGL sizes its viewport from
            // them.
            setProperty("display.width", mWidth);
            setProperty("display.height", mHeight);
            
            createRenderEngine();
            
            // A destroyed surface cleared mVisible; the engine's reported visibility restores it.
            mVisible = isVisible();
            if (mVisible) {
                renderFrame();
            }
            // Set last. From then on, onVisibilityChanged builds the render engine and draws when
            // the wallpaper becomes visible.
            mHasSurface = true;
        }


        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log.d(LOG_TAG, this + ".onSurfaceCreated()");
            super.onSurfaceCreated(holder);

            // Blocks the calling thread, polling in 1 ms steps, until the holder exposes a
            // surface.
            while (holder.getSurface() == null) {
                SystemClock.sleep(1);
            }
        }


        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log.d(LOG_TAG, this + ".onSurfaceDestroyed()");
            super.onSurfaceDestroyed(holder);
            
            // Cleared first so the final frame drawn inside destroyRenderEngine() does not
            // schedule another one, and so no render engine is built until a new surface arrives.
            mVisible = false;
            mHasSurface = false;
            
            // Stop rendering
            mHandler.removeCallbacks(mRender);

            // Releases the native render engine and, in GL mode, the EGL surface, context and
            // display; onSurfaceChanged builds them again.
            destroyRenderEngine();
        }


        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, 
                                     int xPixelOffset, int yPixelOffset) {
            Log.d(LOG_TAG, this + ".onOffsetChanged(" + xOffset + " " + yOffset + " " + xOffsetStep + " " +
                  yOffsetStep + " " + xPixelOffset + " " + yPixelOffset + ")");

            // The subclass hook sees the raw values before they are converted for the native side.
            CascadesWallpaperService.this.offsetsChanged(xOffset, yOffset, xOffsetStep,  yOffsetStep, xPixelOffset, yPixelOffset );

            // Set a set of Wallpaper-specific fixed-point properties
            setProperty("offset.xOffset", xOffset);
            // Float offsets go through the float overload, so 0.5 becomes 32768. Pixel offsets go
            // through the int overload, so -540 becomes -540 << 16. Each call may re-post a frame,
            // but only one stays queued.
            setProperty("offset.yOffset", yOffset);
            setProperty("offset.xStep", xOffsetStep);
            setProperty("offset.yStep", yOffsetStep);
            setProperty("offset.xPixels", xPixelOffset);
            setProperty("offset.yPixels", yPixelOffset);
        }


        @Override
        public void onTouchEvent(MotionEvent event) {
            Log.d(LOG_TAG, this + ".onTouchEvent()");
            super.onTouchEvent(event);
            
            // The subclass hook runs before the native side receives the pointer event.
            CascadesWallpaperService.this.touchEvent(event);
            
            // Coordinates are truncated toward zero by the int casts. The timestamp is the event's
            // uptime-based time in milliseconds.
            if ( event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN )
                nPostPointerEvent(mNative, 1, (int)event.getX(), (int)event.getY(), event.getEventTime());
            else
                nPostPointerEvent(mNative, 0, (int)event.getX(), (int)event.getY(), event.getEventTime());
        }


        //-------------------------------------------------------------------------------
        // Rendering
        //-------------------------------------------------------------------------------

        void renderFrame() {
            // Example: 30 frames over 1200 ms logs 30 / 1.2 = 25.0. btime starts at 0, so the
            // first call logs 0 and opens the first window.
            if (mConfig.logFramerate) {
                time = SystemClock.uptimeMillis();
                if ((time - btime) > 1000) {
                    Log.i(LOG_TAG, "FPS - " + ((float)frames / ((float)(time - btime)/1000.0) ));
                    btime = time;
                    frames = 0;
                }
                frames += 1;
            }
            
            // Stays 0 if the canvas cannot be locked, and the clamp below then raises it to
            // minDelay.
            int delay = 0;
           

            preRender();
            if (mGlVersion == SW)
            {
                SurfaceHolder holder = getSurfaceHolder();
                Canvas c = null;
                try {
                    // lockCanvas can return null, in which case no frame is drawn. The finally
                    // block posts a locked canvas even if nRender throws.
                    c = holder.lockCanvas();
                    if (c != null) {
                        delay = nRender(mNative, c, mWidth, mHeight);
                    }
                } finally {
                    if (c != null) holder.unlockCanvasAndPost(c);
                }
            }
            else {
                // Made current before each render, and the swap presents the frame. With a depth
                // buffer, the depth is cleared after the swap so the next frame starts empty.
                mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
                delay = nRender(mNative, null, mWidth, mHeight);
                mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
                
                if (mDepthSize > 0) mGL.glClear(GL10.GL_DEPTH_BUFFER_BIT); 
            }
            
            // Example: with minDelay 25, a native request of 10 ms becomes 25, while a request of
            // 100 ms stays 100.
            if (delay < mConfig.minDelay) delay = mConfig.minDelay;
            
            postRender();
            
            // Reschedule the next redraw
            mHandler.removeCallbacks(mRender);

            // Don't reschedule during shutdown
            if (mVisible) {
                // A hidden engine posts nothing, so the loop stops until visibility or a new
                // surface calls renderFrame again.
                mHandler.postDelayed(mRender, delay);
            }
        }

        
        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            Log.d(LOG_TAG, this + ".onCommand(" + action + ", " + x + ", " +y + ", " + z + ", " + extras + ", " + resultRequested +")");

            Bundle result = null;

            // The coordinates are stored as properties before the event is posted. Tap and drop
            // return a null Bundle.
            if (action.contentEquals("android.wallpaper.tap")) {
                setProperty("tap.x", x);
                setProperty("tap.y", y);

                postEvent("WallpaperService", "TAP");
            }
            else if(action.contentEquals("android.home.drop")) {
                setProperty("drop.x", x);
                setProperty("drop.y", y);

                postEvent("WallpaperService", "DROP");
            }
            else {
                // Every other command goes to the platform, and its result is returned unchanged.
                result = super.onCommand(action, x, y, z, extras, resultRequested);
            }

            return result;
        }

        //-------------------------------------------------------------------------------
        // MNGLW events
        //-------------------------------------------------------------------------------

        public void postEvent(String eventOrigin, String eventType) {
            // Only the native handle is checked, so events reach the native side even while
            // hidden. The immediate redraw happens only while visible.
            if (mNative != 0) {
                nPostEvent(mNative, eventOrigin, eventType);

                if (mVisible) {
                    mHandler.removeCallbacks(mRender);
                    // Replaces any delayed frame with an immediate one, leaving a single pending
                    // frame.
                    mHandler.post(mRender);
                }
            }
            else {
                Log.d(LOG_TAG, this + ".postEvent() - mNative is null. Event discarded.");
            }
        }

        public void setProperty(String key, int value) {
            if (mNative != 0) {
                // Converts to 16.16 fixed point, for example 3 becomes 196608. Only values from
                // -32768 to 32767 keep their value through the shift.
                nSetProperty(mNative, key, value << 16);

                if (mVisible) {
                    mHandler.removeCallbacks(mRender);
                    mHandler.post(mRender);
                }
            }
            else {
                Log.d(LOG_TAG, this + ".setProperty() - mNative is null. Property ignored.");
            }
        }

        public void setProperty(String key, float value) {
            if (mNative != 0) {
                // Converts to 16.16 fixed point, for example 0.25 becomes 16384. The cast
                // truncates any fraction finer than 1/65536 toward zero.
                nSetProperty(mNative, key, (int)(value * 65536.0f));

                if (mVisible) {
                    mHandler.removeCallbacks(mRender);
                    mHandler.post(mRender);
                }
            }
            else {
                Log.d(LOG_TAG, this + ".setProperty() - mNative is null. Property ignored.");
            }
        }


        //-------------------------------------------------------------------------------
        // GL
        //-------------------------------------------------------------------------------

        private int getConfigAttrib(EGLConfig config, int attribute) {
            // mValue is a shared scratch slot. A failed query reads as 0, which passes the depth
            // and stencil filter only when that size is requested as 0.
            return mEgl.eglGetConfigAttrib(mEglDisplay, config, attribute, mValue) ?
                   mValue[0] : 0;
        }

        /**
         * Skips configs whose depth or stencil is below the request, then keeps the one whose RGBA
         * sizes have the smallest summed distance from the target. For example, RGB565A0 scores 0
         * and RGBA8888 scores 3+2+3+8 = 16. Ties keep the earlier config, and the result is null
         * if none passes the filter.
         */
        private EGLConfig getClosestEGLConfig(EGLConfig[] configs) {
            EGLConfig winner = null;
            int bestDifference = 1000;

            for (EGLConfig config: configs) {

                int depth   = getConfigAttrib(config, EGL10.EGL_DEPTH_SIZE);
                int stencil = getConfigAttrib(config, EGL10.EGL_STENCIL_SIZE);

                if (depth >= mDepthSize && stencil >= mStencilSize) {
                    int red = getConfigAttrib(config, EGL10.EGL_RED_SIZE);
                    int green = getConfigAttrib(config, EGL10.EGL_GREEN_SIZE);
                    int blue = getConfigAttrib(config, EGL10.EGL_BLUE_SIZE);
                    int alpha = getConfigAttrib(config, EGL10.EGL_ALPHA_SIZE);

                    int difference = (
                        Math.abs(red - mRedSize)
                            + Math.abs(green - mGreenSize)
                            + Math.abs(blue - mBlueSize)
                            + Math.abs(alpha - mAlphaSize)
                    );

                    if (difference < bestDifference) {
                        winner = config;
                        bestDifference = difference;

                        Log.d(LOG_TAG, "getClosestEGLConfig() - Using RGBA_" + red + green + blue + alpha + " D" + depth + " S" + stencil);
                    }
                }
            }

            return winner;
        }
        
        void createGL() {
            Log.d(LOG_TAG, this + ".createGL()");

            if (!mHasGL) {
                // By default the list asks for at least 4 bits per color channel. For GL2 it is
                // rewritten to request the ES2 renderable bit, with the terminator at index 2 and
                // the remaining slots as padding.
                int[] attList = { EGL10.EGL_RED_SIZE, 4, 
                                  EGL10.EGL_GREEN_SIZE, 4,
                                  EGL10.EGL_BLUE_SIZE, 4,
                                  EGL10.EGL_NONE };
                  
                  if (mGlVersion==GL2) {
                    attList[0] = EGL10.EGL_RENDERABLE_TYPE;
                    attList[1] = EGL_OPENGL_ES2_BIT;
                    attList[2] = EGL10.EGL_NONE;
                    attList[3] = EGL10.EGL_NONE;
                    attList[4] = EGL10.EGL_NONE;
                    attList[5] = EGL10.EGL_NONE;
                  }

                  mEgl = (EGL10)EGLContext.getEGL();

                  // An existing display is reused. destroyGL clears it, so after teardown a fresh
                  // display is obtained and initialized.
                  if (mEglDisplay == null) mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                  int[] version = new int[2];
                  mEgl.eglInitialize(mEglDisplay, version);

                  int[] num_config = new int[1];
                  // The first call passes no array and only counts matches. The second call fills
                  // an array of exactly that size.
                  mEgl.eglChooseConfig(mEglDisplay, attList, null, 0, num_config);

                  int numConfigs = num_config[0];

                  if (numConfigs < 1) {
                        Log.e(LOG_TAG, "No valid EGL-configurations returned by eglChooseConfig().");
                        throw new RuntimeException();
                  }

                  EGLConfig[] eglConfigs = new EGLConfig[numConfigs];
                  mEgl.eglChooseConfig(mEglDisplay, attList, eglConfigs, numConfigs, num_config);

                  mEglConfig = getClosestEGLConfig(eglConfigs);

                  if (mEglConfig == null) {
                      Log.e(LOG_TAG, "No matching EGL-configuration returned by eglChooseConfig().");
                      throw new RuntimeException();
                  }

                  // An existing context is reused. Creation errors are only logged, and setup
                  // continues.
                  if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
                        if (mGlVersion == GL2) {
                            int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
                            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
                        }
                        else { 
                            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
                        }

                        int error = mEgl.eglGetError();

                        if (mEglContext == null || error != EGL10.EGL_SUCCESS) {
                            Log.e(LOG_TAG, "eglCreateContext() failed: " + Integer.toHexString(error));
                        }
                  }

                  if (mEglSurface != null || mEglSurface == EGL10.EGL_NO_SURFACE) mEgl.eglDestroySurface(mEglDisplay, mEglSurface);

                  // The window surface is bound to this engine's SurfaceHolder, and errors are
                  // only logged.
                  mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, getSurfaceHolder(), null);

                  int error = mEgl.eglGetError();

                  if (mEglSurface == null || error != EGL10.EGL_SUCCESS) {
                      Log.e(LOG_TAG, "eglCreateWindowSurface() failed: " + Integer.toHexString(error));
                  }

                  if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                      Log.e(LOG_TAG, "eglMakeCurrent() failed: " + Integer.toHexString(mEgl.eglGetError()));
                  }

                  // mGL is kept so renderFrame can clear the depth buffer.
                  mGL = (GL10)mEglContext.getGL();

                  error = mEgl.eglGetError();

                  if (error != EGL10.EGL_SUCCESS) {
                        Log.e(LOG_TAG, "getGL() failed: " + Integer.toHexString(error));
                  }
                  // The viewport is taken from mWidth and mHeight, so it is correct only once
                  // onSurfaceChanged has stored them.
                  mGL.glViewport(0, 0, mWidth, mHeight);

                  // Later calls skip all setup until destroyGL resets this flag.
                  mHasGL = true;
            }
        }

        private void destroyGL() {
            Log.d(LOG_TAG, this + ".destroyGL()");

              if (mHasGL){
                    if (mEglSurface != null){
                        // Unbinds the context before the surface and context are destroyed.
                        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                                EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                        mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                        mEglSurface = null;
                    }

                    if (mEglContext != null){
                        mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                        mEglContext = null;
                    }
                    if (mEglDisplay != null){
                        mEgl.eglTerminate(mEglDisplay);
                        mEglDisplay = null;
                    }
                    mHasGL = false;
              }
          }

        
        
        /**
         * Create any required GL-resources and referenced them in 
         * the context of the new (or existing) RenderEngine
         */
        private void createRenderEngine() {
            Log.d(LOG_TAG, this + ".createRenderEngine()");

            // GL setup runs first, so the context is current when the native render engine is
            // created.
            if (mGlVersion > 0) createGL();

            // The native render engine is created once per create/destroy cycle. Repeated calls
            // only reach createGL, which does nothing while mHasGL is set.
            if (!mHasRenderEngine) {
                Log.d(LOG_TAG, this + ".createRenderEngine() - nCreateRenderEngine()");
                nCreateRenderEngine(mNative, mGlVersion);
                
                mHasRenderEngine = true;
            }
        }


        /**
         * Release all references to GL-resources and cleanup
         */
        private void destroyRenderEngine() {
            Log.d(LOG_TAG, this + ".destroyRenderEngine()");

            if (mHasRenderEngine) {
                // Render one final frame before the render engine is destroyed
                renderFrame();
                
                // The final frame can queue mRender if the engine is still visible, as in
                // onDestroy, so it is removed before native teardown.
                mHandler.removeCallbacks(mRender);

                nDestroyRenderEngine(mNative);
                
                mHasRenderEngine = false;
            }
            
            // Runs after native teardown, so the native release happens while the context still
            // exists. It also runs when no render engine was built.
            if (mGlVersion > 0) destroyGL();
        }

    }
    
    /**
     * A mutable settings holder passed to init(). Its renderType default of -1 makes engine
     * creation throw unless init() sets SW or GL2.
     */
    public static class Config {
        /**
         * Specifies which renderer to use.
         * 
         * Valid values are CascadesWallpaperService.SW (0) and CascadesWallpaperService.GL2 (2)
         */
        public int renderType = -1;
        
        /**
         * Enables the depth buffer (uses 16-bits). Only valid for GL-based rendering
         */
        public boolean depthBuffer = false;

        /**
         * The minimum sleep time between two consecutive updates. A longer
         * delay requested by the native renderer takes precedence.
         * 
         * The default value is 25 ms
         */
        public int minDelay = 25;

        /**
         * Enables internal debug logging of frames-per-second
         */
        public boolean logFramerate = false;

       /**
        * Controls internal debug logging
        * @see com.ralrelio.cascadeswallpaper.android.Log
        *
        * The default value is ERROR | WARNING | INFO
        */
        public int verbosity = Log.ERROR | Log.WARNING | Log.INFO;
        
        /**
         * The name of the directory from where to load mnglw modules.
         */
        public String directory = "";

        /**
         * Freeze the internal timer when the engine is not visible to the user.
         */
        public boolean freezeClock = true;
    }

}
