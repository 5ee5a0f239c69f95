/*
 * Stand-in for the device's EGL, which is not to be had here: it takes the place of android-all's
 * EGLContext, whose getEGL() makes the native EGLImpl. One display; a few configs, each with its
 * colour, depth and stencil sizes; contexts and window surfaces, which it keeps while they live;
 * make-current and swap succeed and are counted. Its contexts' GL does nothing
 * (com.google.android.gles_jni.EGLContextImpl in stubs/).
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final StandIn EGL_INSTANCE = new StandIn();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    /** A config: its red, green, blue, alpha, depth and stencil sizes; each renders OpenGL ES 1 and 2. */
    public static class Config extends EGLConfig {
        public final int red, green, blue, alpha, depth, stencil;

        Config(int red, int green, int blue, int alpha, int depth, int stencil) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.depth = depth;
            this.stencil = stencil;
        }

        int attribute(int attribute) {
            switch (attribute) {
                case EGL10.EGL_RED_SIZE: return red;
                case EGL10.EGL_GREEN_SIZE: return green;
                case EGL10.EGL_BLUE_SIZE: return blue;
                case EGL10.EGL_ALPHA_SIZE: return alpha;
                case EGL10.EGL_DEPTH_SIZE: return depth;
                case EGL10.EGL_STENCIL_SIZE: return stencil;
                case EGL10.EGL_RENDERABLE_TYPE: return 0x0001 | 0x0004; // ES1 and ES2
                default: return -1;
            }
        }
    }

    public static class StandIn implements EGL10 {
        private final Config[] configs = {
            new Config(8, 8, 8, 8, 0, 0), new Config(8, 8, 8, 8, 16, 0),
            new Config(5, 6, 5, 0, 0, 0), new Config(5, 6, 5, 0, 16, 0),
        };
        private final EGLDisplay display = new EGLDisplayImpl(1);
        public boolean initialized;
        /** The contexts that live. */
        public final Set<EGLContext> contexts = new HashSet<>();
        /** The window surfaces that live, each with the config it was made with. */
        public final Map<EGLSurface, EGLConfig> surfaces = new HashMap<>();
        public int makeCurrents;
        public int swaps;
        private long handles = 1;

        public EGLDisplay eglGetDisplay(Object native_display) {
            return display;
        }

        public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
            major_minor[0] = 1;
            major_minor[1] = 4;
            initialized = true;
            return true;
        }

        /**
         * Leaves contexts and surfaces in their sets, whereas EGL marks every resource of the
         * display for deletion on terminate.
         */
        public boolean eglTerminate(EGLDisplay display) {
            initialized = false;
            return true;
        }

        /** The configs that meet each attribute of the list: at least each size, all the renderable bits. */
        public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
            int n = 0;
            for (Config config : this.configs) {
                boolean meets = true;
                // Matches come back in this array's order, not in the sort order EGL defines. An
                // attribute that attribute() does not know gives -1, which fails any want of 0 or
                // more instead of raising EGL_BAD_ATTRIBUTE.
                for (int i = 0; attrib_list[i] != EGL_NONE; i += 2) {
                    int have = config.attribute(attrib_list[i]), want = attrib_list[i + 1];
                    meets &= attrib_list[i] == EGL_RENDERABLE_TYPE ? (have & want) == want : have >= want;
                }
                if (meets) {
                    if (configs != null && n < config_size) configs[n] = config;
                    n++;
                }
            }
            num_config[0] = configs == null ? n : Math.min(n, config_size);
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            value[0] = ((Config) config).attribute(attribute);
            return value[0] >= 0;
        }

        /**
         * Ignores config, share_context and the client version in attrib_list, and never fails.
         */
        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
            EGLContext context = new EGLContextImpl(++handles);
            contexts.add(context);
            return context;
        }

        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return contexts.remove(context);
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
            EGLSurface surface = new EGLSurfaceImpl(++handles);
            surfaces.put(surface, config);
            return surface;
        }

        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return surfaces.remove(surface) != null;
        }

        /**
         * Succeeds and counts even with a destroyed surface or context, where EGL fails.
         */
        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            makeCurrents++;
            return true;
        }

        /**
         * Counts a swap even for a destroyed surface, where EGL returns false with
         * EGL_BAD_SURFACE.
         */
        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            swaps++;
            return true;
        }

        /**
         * Always EGL_SUCCESS, even after a destroy call here returned false.
         */
        public int eglGetError() {
            return EGL_SUCCESS;
        }

        /**
         * This and each method below throws instead of doing what EGL10 defines.
         */
        public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
            throw new UnsupportedOperationException();
        }

        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
            throw new UnsupportedOperationException();
        }

        public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
            throw new UnsupportedOperationException();
        }

        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
            throw new UnsupportedOperationException();
        }

        public EGLContext eglGetCurrentContext() {
            throw new UnsupportedOperationException();
        }

        public EGLDisplay eglGetCurrentDisplay() {
            throw new UnsupportedOperationException();
        }

        public EGLSurface eglGetCurrentSurface(int readdraw) {
            throw new UnsupportedOperationException();
        }

        public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
            throw new UnsupportedOperationException();
        }

        public String eglQueryString(EGLDisplay display, int name) {
            throw new UnsupportedOperationException();
        }

        public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
            throw new UnsupportedOperationException();
        }

        public boolean eglReleaseThread() {
            throw new UnsupportedOperationException();
        }

        public boolean eglWaitGL() {
            throw new UnsupportedOperationException();
        }

        public boolean eglWaitNative(int engine, Object bindTarget) {
            throw new UnsupportedOperationException();
        }
    }
}
