/*
 * Drives Dandelion's engine through the calls the system makes and checks what reaches the
 * renderer Instance and the EGL stub. show() sets the device data, builds the service, attaches a
 * 480x800 surface, shows the engine and idles 100 ms, so every case starts visible and rendering.
 * The cases then send commands and input, hide and show the engine, replace or destroy its
 * surface, and destroy it. Live contexts, surfaces and swap counts come from the process-wide EGL
 * object; the engine's own EGL fields are read by reflection.
 */
package com.ralrelio.livewallpaper.dandelion;

import static host.WallpaperHost.attach;
import static host.WallpaperHost.device;
import static host.WallpaperHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ralrelio.cascadeswallpaper.android.CascadesWallpaperService;

import mnglw.ShadowCascadesWallpaperService;
import mnglw.ShadowCascadesWallpaperService.Instance;
import mnglw.ShadowCascadesWallpaperService.Pointer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLContext;

/** Dandelion's engine as the system drives it (host.WallpaperHost): shown, given input, hidden and torn down. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
    /**
     * The cast holds only because the stubbed EGLContext.getEGL() returns its StandIn. That object
     * lives for the whole process, so counts carry over between cases and are compared as
     * differences.
     */
    private final EGLContext.StandIn egl = (EGLContext.StandIn) EGLContext.getEGL();
    private Dandelion service;
    private Engine engine;
    private Instance renderer;

    @Before
    public void show() {
        device();
        service = Robolectric.buildService(Dandelion.class).create().get();
        engine = attach(service, 480, 800);
        renderer = ShadowCascadesWallpaperService.latest();
        engine.onVisibilityChanged(true);
        idle(100);
    }

    @Test
    public void shownItIsCreatedInTheApkAndAnimatedThroughEgl() throws Exception {
        String apk = service.getPackageManager().getApplicationInfo(service.getPackageName(), 0).sourceDir;
        // The renderer is pointed at the APK's assets: its sourceDir followed by ":assets/".
        assertEquals(apk + ":assets/", renderer.directory);
        assertEquals(0, renderer.activateSeafire);
        // The display size arrives in 16.16 like every property: 480 << 16 = 31457280.
        assertEquals(480 << 16, (int) renderer.properties.get("display.width"));
        assertEquals(800 << 16, (int) renderer.properties.get("display.height"));
        assertEquals(CascadesWallpaperService.GL2, renderer.renderType);
        assertTrue(renderer.hasRenderEngine);

        EGLContext.Config config = getField(engine, "mEglConfig");
        // With no depth asked for, the 5,6,5 config with no alpha is chosen over the 8888 configs.
        assertEquals(List.of(5, 6, 5, 0), List.of(config.red, config.green, config.blue, config.alpha));
        assertTrue(egl.contexts.contains(getField(engine, "mEglContext")));
        // The window surface must be the one made with the chosen config.
        assertSame(config, egl.surfaces.get(getField(engine, "mEglSurface")));

        // The native renderer asks for more than Dandelion's minDelay of 25 ms.
        int frames = renderer.frames.size(), swaps = egl.swaps;
        idle(500);
        // DELAY is longer than minDelay here, so 500 ms gives 500 / DELAY frames.
        assertEquals(frames + 500 / ShadowCascadesWallpaperService.DELAY, renderer.frames.size());
        // Each frame swaps once.
        assertEquals(swaps + 500 / ShadowCascadesWallpaperService.DELAY, egl.swaps);
        // GL frames never get a Canvas.
        assertFalse(renderer.frames.contains(true));
    }

    @Test
    public void commandsTouchesAndScrollingReachTheRenderer() {
        // Tap and drop return null and each posts one event, while secondaryTap posts nothing.
        assertNull(engine.onCommand("android.wallpaper.tap", 120, 340, 0, null, false));
        assertNull(engine.onCommand("android.home.drop", 200, 500, 0, null, false));
        engine.onCommand("android.wallpaper.secondaryTap", 1, 2, 0, null, false);
        assertEquals(List.of("WallpaperService.TAP", "WallpaperService.DROP"), renderer.events);

        long now = SystemClock.uptimeMillis();
        // An x of 240.7 reaches the renderer as 240.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240.7f, 400, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 245, 405, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 250, 410, 0));
        // Each Pointer holds a state, x, y and the event time: down and move give state 1 and up
        // gives state 0.
        assertEquals(List.of(new Pointer(1, 240, 400, now), new Pointer(1, 245, 405, now + 10),
                new Pointer(0, 250, 410, now + 20)), renderer.pointerEvents);

        // Fractions go to 16.16: 0.5 -> 32768 and 0.25 -> 16384, while -240 pixels become -240 <<
        // 16.
        engine.onOffsetsChanged(0.5f, 0.25f, 0.25f, 0.5f, -240, -10);
        // The tap and drop coordinates from the commands above are kept as properties too.
        Map.of("tap.x", 120 << 16, "tap.y", 340 << 16, "drop.x", 200 << 16, "drop.y", 500 << 16,
                "offset.xOffset", 32768, "offset.yOffset", 16384, "offset.xStep", 16384, "offset.yStep", 32768,
                "offset.xPixels", -240 << 16, "offset.yPixels", -10 << 16)
                .forEach((key, value) -> assertEquals(key, value, renderer.properties.get(key)));
    }

    @Test
    public void hiddenItFreezesAndStopsShownAgainItResumesTornDownItReleasesAll() {
        engine.onVisibilityChanged(false);
        assertTrue(renderer.frozen);
        idle(100);
        int frames = renderer.frames.size();
        service.setProperty("dropped", 1);
        service.postEvent("Test", "DROPPED");
        // Hidden for a second: no frames come, and the property and event set while hidden are
        // dropped, not queued for later.
        idle(1000);
        assertEquals(frames, renderer.frames.size());
        assertFalse(renderer.properties.containsKey("dropped"));
        assertEquals(List.of(), renderer.events);

        engine.onVisibilityChanged(true);
        assertFalse(renderer.frozen);
        idle(500);
        // Uses >= because showing again may add frames beyond the paced ones.
        assertTrue(renderer.frames.size() >= frames + 500 / ShadowCascadesWallpaperService.DELAY);

        engine.onVisibilityChanged(false);
        Object context = getField(engine, "mEglContext"), surface = getField(engine, "mEglSurface");
        frames = renderer.frames.size();
        // Destroying the surface draws one last frame, then releases the render engine, the EGL
        // context and surface, and terminates the display.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals("a last frame", frames + 1, renderer.frames.size());
        assertFalse(renderer.hasRenderEngine);
        assertFalse(egl.contexts.contains(context));
        assertFalse(egl.surfaces.containsKey(surface));
        assertFalse(egl.initialized);
        idle(1000);
        // No frame comes after that, even with time passing.
        assertEquals(frames + 1, renderer.frames.size());

        engine.onDestroy();
        assertTrue(renderer.destroyed);
        // Once onDestroy has run, a tap no longer sets tap.x.
        engine.onCommand("android.wallpaper.tap", 1, 2, 0, null, false);
        assertFalse(renderer.properties.containsKey("tap.x"));
    }

    @Test
    public void aSurfaceReplacedWhileShownIsDrawnOnAndNoneIsBuiltWithoutOne() {
        // The system reports the engine visible, as it does before calling onVisibilityChanged.
        ReflectionHelpers.setField(engine, "mReportedVisible", true);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // A surface replaced while visible: destroyed, created again and sized.
        engine.onSurfaceDestroyed(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        int frames = renderer.frames.size();
        idle(500);
        // The new surface gets frames at the full pace.
        assertEquals(frames + 500 / ShadowCascadesWallpaperService.DELAY, renderer.frames.size());

        engine.onSurfaceDestroyed(holder);
        // Showing again with no surface must not build a render engine or an EGL surface.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertFalse(renderer.hasRenderEngine);
        assertNull(getField(engine, "mEglSurface"));
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        // The next onSurfaceChanged is what builds them.
        assertTrue(renderer.hasRenderEngine);
    }
}
