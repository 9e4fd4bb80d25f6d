/*
 * Checks the apps channel's listApps reply against packages registered on the package manager.
 * Five entries go in, one of them repeated and one with a blank label, and three come out, each
 * with a blue icon. reply is used because the answer arrives through the main looper.
 */
package com.allenia.vektorvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class AppsChannelTest extends AppTest {
    @Test
    public void listAppsReturnsLauncherAppsSortedByNameWithPngIcons() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // a package with two launcher activities is listed once; one without a name is left out
        for (String installed : List.of("org.zulu zulu", "org.alpha Alpha", "org.mike mike", "org.mike mike", "org.blank  ")) {
            // Splits on the first space only, so "org.blank  " gives the label " ", a single
            // space.
            String[] parts = installed.split(" ", 2);
            PackageInfo info = new PackageInfo();
            info.packageName = parts[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = parts[0];
            info.applicationInfo.nonLocalizedLabel = parts[1];
            packages.installPackage(info);
            packages.setApplicationIcon(parts[0], new ColorDrawable(Color.BLUE));
            ResolveInfo launcherActivity = new ResolveInfo();
            launcherActivity.activityInfo = new ActivityInfo();
            launcherActivity.activityInfo.packageName = parts[0];
            launcherActivity.activityInfo.name = parts[0] + ".Main";
            // Every entry, the repeated org.mike included, adds one more launcher activity for the
            // same MAIN/LAUNCHER intent.
            packages.addResolveInfoForIntent(launcher, launcherActivity);
        }
        List<Map<?, ?>> apps = (List<Map<?, ?>>) reply(APPS, "listApps", null).value;
        // Alpha, mike, zulu is the alphabetical order of the names, and each listed package
        // appears once.
        assertEquals("[org.alpha Alpha, org.mike mike, org.zulu zulu]",
                apps.stream().map(entry -> entry.get("packageName") + " " + entry.get("name")).collect(Collectors.toList()).toString());
        for (Map<?, ?> entry : apps) {
            // Each entry has exactly these three keys, in this order.
            assertEquals(List.of("packageName", "name", "icon"), List.copyOf(entry.keySet()));
            // Only the first four bytes are compared, the start of the PNG signature.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf((byte[]) entry.get("icon"), 4));
        }
    }
}
