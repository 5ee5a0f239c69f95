/*
 * Exercises CascadesWallpaperService's Config settings and its subclass hooks through Wallpaper, a
 * subclass whose hooks only record their names. attachWith stores a Config lambda in the static
 * settings before it builds the service. Wallpaper.init hands the base class's Config to that
 * lambda, so each case sets its options without its own subclass. The engine then gets a 480x800
 * surface, and showWith also makes it visible. Each case reads what the native side was told from
 * ShadowCascadesWallpaperService.latest(), and reads the engine's EGL choices from its private
 * fields through ReflectionHelpers.
 */
package com.ralrelio.cascadeswallpaper.android;

import static host.WallpaperHost.attach;
import static host.WallpaperHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.os.SystemClock;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;

import mnglw.ShadowCascadesWallpaperService;
import mnglw.ShadowCascadesWallpaperService.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGLContext;

/** The base class's settings and hooks, through a minimal wallpaper as another app would write it. */
@RunWith(RobolectricTestRunner.class)
public class CascadesWallpaperServiceTest {
    /**
     * Static because Robolectric builds Wallpaper through its no-argument constructor, so a
     * per-case lambda can reach init only through a static; each attachWith call overwrites it.
     */
    private static Consumer<CascadesWallpaperService.Config> settings;

    /**
     * start and stop do nothing; the four hooks append their names to hooks so a case can check
     * which of them the base class called.
     */
    public static class Wallpaper extends CascadesWallpaperService {
        final List<String> hooks = new ArrayList<>();

        @Override
        public void init(Config config) {
            // The lambda edits the Config that the base class passes in; if settings were still
            // null this would throw a NullPointerException.
            settings.accept(config);
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void touchEvent(MotionEvent event) {
            hooks.add("touchEvent");
        }

        @Override
        public void offsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
            hooks.add("offsetsChanged");
        }

        @Override
        public void preRender() {
            hooks.add("preRender");
        }

        @Override
        public void postRender() {
            hooks.add("postRender");
        }
    }

    private Wallpaper service;

    /**
     * Leaves the engine attached but not shown. A refused renderType surfaces as an exception from
     * this call, which onlySwAndGl2AreAccepted depends on.
     */
    private Engine attachWith(Consumer<CascadesWallpaperService.Config> settings) {
        CascadesWallpaperServiceTest.settings = settings;
        service = Robolectric.buildService(Wallpaper.class).create().get();
        return attach(service, 480, 800);
    }

    /**
     * Showing is what lets frames come; the cases that count frames or hooks go through here.
     */
    private Engine showWith(Consumer<CascadesWallpaperService.Config> settings) {
        Engine engine = attachWith(settings);
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void swRendersIntoTheSurfacesCanvas() {
        Engine engine = showWith(config -> config.renderType = CascadesWallpaperService.SW);
        // Advances the main looper's clock by 100 ms, which the next assertion needs to cover more
        // than one frame.
        idle(100);
        Instance renderer = ShadowCascadesWallpaperService.latest();
        assertEquals(CascadesWallpaperService.SW, renderer.renderType);
        assertTrue(renderer.frames.size() > 1);
        // In this Instance, true marks a frame drawn with a Canvas, so every SW frame got the
        // surface's Canvas.
        assertFalse(renderer.frames.contains(false));
        // SW sets up no EGL, so the engine's mEgl stays null.
        assertNull(getField(engine, "mEgl"));
    }

    @Test
    public void onlySwAndGl2AreAccepted() {
        // Both GL1 and a fresh Config's own default renderType must be refused; the default is
        // read from a new Config rather than written out here.
        for (int renderType : new int[] { CascadesWallpaperService.GL1, new CascadesWallpaperService.Config().renderType }) {
            // The message must match exactly, and the exception comes out of attaching, before the
            // engine is ever shown.
            RuntimeException refused = assertThrows(RuntimeException.class, () -> attachWith(config -> config.renderType = renderType));
            assertEquals("renderType is not initialized properly", refused.getMessage());
        }
    }

    @Test
    public void depthBufferTakesA16BitDepthConfigWithTheClosestColours() {
        Engine engine = showWith(config -> {
            config.renderType = CascadesWallpaperService.GL2;
            config.depthBuffer = true;
        });
        // Of the EGL stub's four configs, two have depth 16: 8,8,8,8 and 5,6,5,0. The engine must
        // pick 5,6,5,0, not the 8888 config listed first.
        EGLContext.Config config = getField(engine, "mEglConfig");
        assertEquals(List.of(5, 6, 5, 0, 16), List.of(config.red, config.green, config.blue, config.alpha, config.depth));
    }

    @Test
    public void minDelayIsTheFloorOfTheNativeDelay() {
        showWith(config -> {
            config.renderType = CascadesWallpaperService.GL2;
            // Sets minDelay above the native delay, so minDelay should set the pace.
            config.minDelay = 2 * ShadowCascadesWallpaperService.DELAY;
        });
        idle(100);
        int frames = ShadowCascadesWallpaperService.latest().frames.size();
        idle(1000);
        // After a 100 ms warm-up, 1000 ms must add exactly 1000 / (2 * DELAY) frames; if DELAY
        // were 20, minDelay would be 40 and this would be 25. The longer of minDelay and the
        // native delay sets the frame interval.
        assertEquals(frames + 1000 / (2 * ShadowCascadesWallpaperService.DELAY), ShadowCascadesWallpaperService.latest().frames.size());
    }

    @Test
    public void logFramerateLogsFpsEvenAtVerbosityZero() {
        showWith(config -> {
            config.renderType = CascadesWallpaperService.GL2;
            config.logFramerate = true;
            // Log.NONE turns every bit off, yet an INFO line starting "FPS - " under
            // CascadesEngine must still appear within 2500 ms.
            config.verbosity = Log.NONE;
        });
        idle(2500);
        assertTrue(ShadowLog.getLogsForTag("CascadesEngine").stream()
                .anyMatch(item -> item.type == android.util.Log.INFO && item.msg.startsWith("FPS - ")));
    }

    @Test
    public void withoutFreezeClockTheClockIsNeverFrozen() {
        Engine engine = showWith(config -> {
            config.renderType = CascadesWallpaperService.GL2;
            config.freezeClock = false;
        });
        // Hiding freezes the clock by default (see WallpaperEngineTest), so only freezeClock false
        // keeps frozen false here.
        engine.onVisibilityChanged(false);
        assertFalse(ShadowCascadesWallpaperService.latest().frozen);
    }

    @Test
    public void propertiesArriveAs16Dot16FixedPoint() {
        showWith(config -> config.renderType = CascadesWallpaperService.GL2);
        service.setProperty("int", -3);
        service.setProperty("float", 0.5f);
        // setProperty sends 16.16 fixed point: -3 becomes -3 * 65536 = -196608, and 0.5f becomes
        // 0.5 * 65536 = 32768.
        assertEquals(-3 * 65536, (int) ShadowCascadesWallpaperService.latest().properties.get("int"));
        assertEquals(32768, (int) ShadowCascadesWallpaperService.latest().properties.get("float"));
    }

    @Test
    public void theSubclassHooksAreCalled() {
        Engine engine = showWith(config -> config.renderType = CascadesWallpaperService.GL2);
        long now = SystemClock.uptimeMillis();
        // A down event at x 1, y 2 with no meta state; a single touch and a single offsets change
        // are enough.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 2, 0));
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
        // No idle runs here, so preRender and postRender must already have run within showWith or
        // these calls.
        assertTrue(service.hooks.containsAll(List.of("touchEvent", "offsetsChanged", "preRender", "postRender")));
    }
}
