/*
 * Checks the Log wrapper's level mask: setVerbosity takes Log's level bits OR-ed together, and
 * each of e, w, i, v and d reaches android.util.Log only when its bit is set.
 */
package com.ralrelio.cascadeswallpaper.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * A fresh tag per call keeps other cases' lines out. Returns the android levels that ShadowLog
     * recorded, in the order sent.
     */
    private static List<Integer> passed(String tag) {
        Log.e(tag, "e");
        Log.w(tag, "w");
        Log.i(tag, "i");
        Log.v(tag, "v");
        Log.d(tag, "d");
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.type).collect(Collectors.toList());
    }

    @Test
    public void eachLevelPassesOnlyWhereItsBitIsSet() {
        // A new Config's verbosity lets through error, warning and info only.
        Log.setVerbosity(new CascadesWallpaperService.Config().verbosity);
        assertEquals(List.of(android.util.Log.ERROR, android.util.Log.WARN, android.util.Log.INFO), passed("default"));
        // Bits need not be adjacent: error and debug pass while warning, info and verbose do not.
        Log.setVerbosity(Log.ERROR | Log.DEBUG);
        assertEquals(List.of(android.util.Log.ERROR, android.util.Log.DEBUG), passed("mixed"));
    }
}
