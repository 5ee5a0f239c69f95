/*
 * Checks Dandelion's manifest entry as the system reads it: one service answers the wallpaper
 * action, it is Dandelion, it requires BIND_WALLPAPER, and its wallpaper meta-data names
 * R.xml.native_wall. WallpaperInfo then parses that XML, so its label, description and thumbnail
 * must resolve.
 */
package com.ralrelio.livewallpaper.dandelion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperListingTest {
    @Test
    public void theSystemListsDandelionAsALiveWallpaper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // Without GET_META_DATA, serviceInfo.metaData would be null.
        List<ResolveInfo> services = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);

        assertEquals(1, services.size());
        ResolveInfo service = services.get(0);
        assertEquals(Dandelion.class.getName(), service.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.serviceInfo.permission);
        assertEquals(R.xml.native_wall, service.serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));

        // The constructor parses the wallpaper XML and throws if it is missing or malformed.
        WallpaperInfo wallpaper = new WallpaperInfo(context, service);
        assertEquals(context.getString(R.string.app_name), wallpaper.loadLabel(pm).toString());
        assertEquals(context.getString(R.string.description), wallpaper.loadDescription(pm).toString());
        assertNotNull(wallpaper.loadThumbnail(pm));
    }
}
