package org.ru.armax_tps570s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowApplication app;
    /**
     * PM_RECORD must be set: without it the File constructor gets null and throws, failing every
     * test.
     */
    private final File pmRecord = new File(System.getenv("PM_RECORD"));

    @Before
    public void setUp() {
        activity = DeviceHost.start();
        app = shadowOf(activity.getApplication());
        // The record file is on disk and outlives each test, so it is removed here and uninstall
        // tests read only what their own calls wrote.
        pmRecord.delete();
    }

    /**
     * Pairs the varargs as key, value, key, value; an odd count throws on the missing value, and a
     * repeated key keeps its last value.
     */
    private DeviceHost.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return DeviceHost.call(activity, method, arguments);
    }

    private String apk(String name, String content) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.writeString(file.toPath(), content);
        return file.getPath();
    }

    @Test
    public void repliesApiLevelAndNotImplemented() {
        assertEquals(35, call("getAndroidVersionCode").value);
        assertEquals("not implemented", call("noSuchMethod").text);
    }

    @Test
    public void repliesDeviceSerials() {
        // DeviceHost.start copies DEVICE_SERIAL into Build.SERIAL, so these asserts need that
        // variable set to CS10-4711.
        assertEquals("CS10-4711", call("getDeviceDSN").value);
        assertEquals("CS10-4711", call("getDeviceDSN_CS10").value);
    }

    @Test
    public void runAppStartsLaunchIntentOrRepliesFalse() {
        assertEquals(true, call("runApp", "apkName", "org.ru.armax_tps570s").value);
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes what it returns, so the null below means the unknown
        // package started nothing new.
        assertEquals(false, call("runApp", "apkName", "no.such.app").value);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void opensSettingsScreens() {
        assertEquals(true, call("showMobileSettings").value);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, app.getNextStartedActivity().getAction());
        assertEquals(true, call("showAppsSettings").value);
        assertEquals(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, app.getNextStartedActivity().getAction());
    }

    @Test
    public void resetDefaultLauncherOpensHomeChooserAndRestoresFakeLauncher() {
        assertEquals(true, call("resetDefaultLauncher").value);
        Intent home = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // An equality check, not a bit test: the home intent must carry NEW_TASK and no other
        // flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, FakeLauncherActivity.class)));
    }

    @Test
    public void installsThroughSystemInstaller() throws Exception {
        String path = apk("shop.apk", "PK-data");
        assertEquals(true, call("installAPK", "apkPath", path, "devModel", "TPS570", "firstInstall", true).value);
        Intent install = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://org.ru.armax_tps570s.fileProvider/data/files/shop.apk", install.getDataString());
        // A LIMON with firstInstall false also gets the installer screen, unlike the TPS570 with
        // false in the privileged test below.
        assertEquals(true, call("installAPK", "apkPath", path, "devModel", "LIMON", "firstInstall", false).value);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, app.getNextStartedActivity().getAction());
    }

    @Test
    public void installRejectsMissingEmptyFilesAndEmptyPath() throws Exception {
        String missing = new File(activity.getFilesDir(), "missing.apk").getPath();
        assertEquals(false, call("installAPK", "apkPath", missing, "devModel", "PBF", "firstInstall", false).value);
        assertEquals(false, call("installAPK", "apkPath", apk("empty.apk", ""), "devModel", "CS10", "firstInstall", false).value);
        // An empty path is an error reply with code installApk, while the missing and empty files
        // above get a plain false.
        assertEquals("installApk", call("installAPK", "apkPath", "", "devModel", "CS10", "firstInstall", true).errorCode);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void installsThroughPrivilegedServiceAndBroadcastsResult() throws Exception {
        assertEquals(true, call("installAPK", "apkPath", apk("com.example.shop.apk", "PK-data"), "devModel", "TPS570", "firstInstall", false).value);
        Intent result = app.getBroadcastIntents().get(0);
        assertEquals("org.ru.armax.ARMAX_PACKAGE_INSTALL_RESULT", result.getAction());
        assertEquals("com.example.shop", result.getStringExtra("packName"));
        assertEquals(1, result.getIntExtra("code", 0));
        assertTrue(app.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void privilegedPathRepliesFalseWhenServiceCannotBeBound() throws Exception {
        // Makes binding the privileged service fail, so A930 installs and uninstalls, which go
        // through it, reply false.
        app.declareActionUnbindable("org.fdroid.fdroid.privileged.IPrivilegedService");
        assertEquals(false, call("installAPK", "apkPath", apk("shop.apk", "PK-data"), "devModel", "A930", "firstInstall", false).value);
        assertEquals(false, call("uninstallAPK", "apkName", "com.example.shop", "devModel", "A930").value);
    }

    @Test
    public void uninstallsThroughScreenRootShellOrService() throws Exception {
        assertEquals(true, call("uninstallAPK", "apkName", "com.example.shop", "devModel", "CS10").value);
        Intent delete = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.shop", delete.getDataString());
        assertEquals(true, call("uninstallAPK", "apkName", "com.example.shop", "devModel", "TPS570").value);
        // For TPS570 the uninstall goes to a root shell, and this file holds the command it ran.
        assertEquals("pm uninstall -k --user 0 com.example.shop\n", Files.readString(pmRecord.toPath()));
        assertEquals(true, call("uninstallAPK", "apkName", "com.example.shop", "devModel", "A930").value);
        assertTrue(app.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void uninstallRejectsEmptyAndUnsafeNames() {
        assertEquals("uninstallAPK", call("uninstallAPK", "apkName", "", "devModel", "CS10").errorCode);
        // A name with a shell separator is answered false, and the absent record file shows no
        // command ran.
        assertEquals(false, call("uninstallAPK", "apkName", "shop; reboot", "devModel", "TPS570").value);
        assertFalse(pmRecord.exists());
    }
}
