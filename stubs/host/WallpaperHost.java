/*
 * The start: it plays the system's part, which Robolectric does not play for wallpapers, on the
 * real classes. It finds the wallpaper through the package manager as the picker does, builds that
 * service, creates an engine, gives it a 480x800 surface and shows it, with wifi on, a new missed
 * call and a battery broadcast as the device gives them; it sends a tap, a drop, a touch and a
 * home-screen scroll, hides and shows the engine, tears it down, and prints what the renderer
 * stand-in was told. Run it with: mvn -q test -Dtest=WallpaperHost
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.service.wallpaper.WallpaperService;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import mnglw.ShadowCascadesWallpaperService;
import mnglw.ShadowCascadesWallpaperService.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
    /** Finds the wallpaper as the picker does: the services for the wallpaper action, with their meta-data. */
    public static WallpaperInfo find(Context context) throws Exception {
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);
        // Takes only the first service found, whereas the picker lists every one.
        return new WallpaperInfo(context, context.getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0));
    }

    /** Creates an engine of the created service and gives it a surface that the system has laid out. */
    public static Engine attach(WallpaperService service, int width, int height) {
        // The system reaches onCreate, onSurfaceCreated and onSurfaceChanged through the engine's
        // attach and relayout; here they are called directly, in this order.
        Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        // No relayout runs here, so mDrawingAllowed is set by reflection, not by the engine's own
        // surface update.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
        return engine;
    }

    /** The device's data: wifi on at three quarters of its signal, a new missed call, the battery at 45 of 50. */
    public static void device() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSystemService(WifiManager.class).setWifiEnabled(true);
        ShadowWifiManager.setSignalLevelInPercent(0.75f);
        callLog(CallLog.Calls.MISSED_TYPE, 1);
        // Carries only level and scale; the system's battery broadcast also has status, plugged
        // and other extras.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 45).putExtra("scale", 50));
    }

    /** A call log that holds just calls of these types, each with its new flag: type, new, type, new... */
    public static void callLog(int... typesAndNew) {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        RuntimeEnvironment.getApplication().getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        for (int i = 0; i < typesAndNew.length; i += 2) {
            ContentValues call = new ContentValues();
            // Rows hold only date, type and new; the device's rows also carry number, duration and
            // more.
            call.put(CallLog.Calls.DATE, System.currentTimeMillis());
            call.put(CallLog.Calls.TYPE, typesAndNew[i]);
            call.put(CallLog.Calls.NEW, typesAndNew[i + 1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WallpaperInfo info = find(context);
        PackageManager pm = context.getPackageManager();
        System.out.println("picker: " + info.loadLabel(pm) + " - " + info.loadDescription(pm) + " (" + info.getServiceName() + ")");

        device();
        Class<? extends WallpaperService> service = Class.forName(info.getServiceName()).asSubclass(WallpaperService.class);
        Engine engine = attach(Robolectric.buildService(service).create().get(), 480, 800);
        Instance renderer = ShadowCascadesWallpaperService.latest();
        System.out.println("created: directory " + renderer.directory + ", seafire " + renderer.activateSeafire);
        engine.onVisibilityChanged(true);
        idle(3000);

        engine.onCommand("android.wallpaper.tap", 120, 340, 0, null, false);
        engine.onCommand("android.home.drop", 200, 500, 0, null, false);
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 250, 410, 0));
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -240, 0);
        idle(1000);

        engine.onVisibilityChanged(false);
        System.out.println("hidden: frozen " + renderer.frozen);
        idle(1000);
        engine.onVisibilityChanged(true);
        System.out.println("shown again: frozen " + renderer.frozen);
        idle(1000);
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        System.out.println("surface destroyed: render engine " + renderer.hasRenderEngine);
        engine.onDestroy();
        System.out.println("engine destroyed: instance destroyed " + renderer.destroyed);

        System.out.println("render type " + renderer.renderType + ", frames " + renderer.frames.size()
                + ", with a Canvas " + renderer.frames.stream().filter(c -> c).count());
        for (Map.Entry<String, Integer> property : renderer.properties.entrySet()) {
            System.out.println("property " + property.getKey() + " = " + property.getValue() + " (" + property.getValue() / 65536f + ")");
        }
        renderer.events.forEach(event -> System.out.println("event " + event));
        renderer.pointerEvents.forEach(pointer -> System.out.println("pointer " + pointer));
    }
}
