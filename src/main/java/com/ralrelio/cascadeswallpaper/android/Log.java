/*
 * A logger that stands in for android.util.Log within this package. Each method forwards only when
 * its bit is set in a global mask. VERBOSE and DEBUG are off by default, so the service's Log.d
 * calls stay silent unless init() adds DEBUG.
 */
package com.ralrelio.cascadeswallpaper.android;

public final class Log {
    public static final int NONE = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 4;
    public static final int VERBOSE = 8;
    public static final int DEBUG = 16;
    
    /**
     * One static mask shared by all callers; setVerbosity replaces it entirely.
     */
    static int mVerbosity = ERROR | WARNING | INFO;
    
    public static void setVerbosity( int verbosity ){
    	Log.mVerbosity = verbosity;
    }
    
    public static void e(String tag, String msg ){
    	if( (mVerbosity & ERROR) == ERROR )
    		android.util.Log.e(tag, msg);
    }
    
    public static void w(String tag, String msg ){
    	if( (mVerbosity & WARNING) == WARNING )
    		android.util.Log.w(tag, msg);
    }
    
    public static void i(String tag, String msg ){
    	if( (mVerbosity & INFO) == INFO )
    		android.util.Log.i(tag, msg);
    }
    
    public static void v(String tag, String msg ){
    	if( (mVerbosity & VERBOSE) == VERBOSE )
    		android.util.Log.v(tag, msg);
    }
    
    public static void d(String tag, String msg ){
    	if( (mVerbosity & DEBUG) == DEBUG )
    		android.util.Log.d(tag, msg);
    }
}
