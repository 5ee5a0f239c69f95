/*
 * Stand-in for the native renderer, library mnglw-0.8.2, which is not to be had here: a
 * Robolectric shadow that supplies CascadesWallpaperService's native methods. It draws nothing;
 * for each instance it keeps what it was told, and nRender asks for one fixed delay.
 */
package mnglw;

import android.graphics.Canvas;

import com.ralrelio.cascadeswallpaper.android.CascadesWallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each nCreate call appends a new Instance record and returns its one-based position as the
 * handle, which every other native method takes as inst to find the record it updates; a handle
 * that nCreate never returned throws IndexOutOfBoundsException from the list lookup.
 */
@Implements(value = CascadesWallpaperService.class, isInAndroidSdk = false)
public class ShadowCascadesWallpaperService {
    /** The delay in ms that nRender asks for before the next frame. */
    public static final int DELAY = 50;

    /** Every instance handed out; instance n is at index n - 1. */
    public static final List<Instance> instances = new ArrayList<>();

    public static class Instance {
        public String directory;
        public int activateSeafire;
        public int renderType = -1;
        public boolean hasRenderEngine;
        public boolean destroyed;
        public boolean frozen;
        /** Each property's latest raw 16.16 value. */
        public final Map<String, Integer> properties = new LinkedHashMap<>();
        public final List<String> events = new ArrayList<>();
        public final List<Pointer> pointerEvents = new ArrayList<>();
        /** The frames rendered, each true when it got a Canvas. */
        public final List<Boolean> frames = new ArrayList<>();
    }

    public record Pointer(int eventType, int x, int y, long timeStamp) {}

    /** The instance that nCreate handed out last. */
    public static Instance latest() {
        return instances.get(instances.size() - 1);
    }

    private static Instance instance(int inst) {
        return instances.get(inst - 1);
    }

    @Implementation
    protected int nCreate(int inst, String directory, int activateSeafire) {
        Instance instance = new Instance();
        instance.directory = directory;
        instance.activateSeafire = activateSeafire;
        instances.add(instance);
        return instances.size();
    }

    @Implementation
    protected void nDestroy(int inst) {
        instance(inst).destroyed = true;
    }

    @Implementation
    protected void nCreateRenderEngine(int inst, int renderType) {
        instance(inst).renderType = renderType;
        instance(inst).hasRenderEngine = true;
    }

    @Implementation
    protected void nDestroyRenderEngine(int inst) {
        instance(inst).hasRenderEngine = false;
    }

    @Implementation
    protected int nRender(int inst, Canvas surface, int widthPixels, int heightPixels) {
        instance(inst).frames.add(surface != null);
        return DELAY;
    }

    @Implementation
    protected void nPostEvent(int inst, String eventOrigin, String eventType) {
        instance(inst).events.add(eventOrigin + "." + eventType);
    }

    @Implementation
    protected void nPostPointerEvent(int inst, int eventType, int x, int y, long timeStamp) {
        instance(inst).pointerEvents.add(new Pointer(eventType, x, y, timeStamp));
    }

    @Implementation
    protected void nSetProperty(int inst, String key, int value) {
        instance(inst).properties.put(key, value);
    }

    @Implementation
    protected void nUnfreeze(int inst) {
        instance(inst).frozen = false;
    }

    @Implementation
    protected void nFreeze(int inst) {
        instance(inst).frozen = true;
    }
}
