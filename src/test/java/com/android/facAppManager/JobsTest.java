/*
 * Robolectric tests that drive the app's boot, media-mounted and reset broadcasts and its
 * installer and reset activities against real files on the host. A /system tree with the config
 * and the APK is built once for the class, and an empty /mnt/sdcard is made before each test and
 * deleted after it. Each test sends an intent, drains the main looper with idle(), then checks the
 * next started activity, the files, the persist property or the toast. The host must let the tests
 * create /system and /mnt.
 */
package com.android.facAppManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The jobs on a device whose /system holds the factory config and the factory app's APK. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private static final String PKG = "com.example.factorytest";
    private static final String CLS = PKG + ".MainActivity";
    private static final String APK_NAME = "factorytest.apk";
    /**
     * Relative to the working directory, so target/factorytest.apk must exist before the class
     * runs, or Files.copy in makeSystem throws.
     */
    private static final Path APK = Paths.get("target", APK_NAME);
    /**
     * These are absolute paths on the host file system, not inside Robolectric, so the tests read
     * and write real directories.
     */
    private static final File SYSTEM_FAC = new File("/system/FAC");
    private static final File CONFIG = new File("/system/etc/factory_config");
    private static final File SDCARD = new File("/mnt/sdcard");
    private static final File SDCARD_FAC = new File(SDCARD, "FAC");
    private static final File SDCARD_APK = new File(SDCARD_FAC, APK_NAME);
    /**
     * Marker file that the boot copy is expected to create and the reset to remove.
     */
    private static final File TAG = new File(SDCARD, "factory_test_config.xml");

    /**
     * JUnit creates this folder before each test and deletes it after; it is the volume root that
     * mount() reports, and a place to park the APK.
     */
    @Rule
    public TemporaryFolder stick = new TemporaryFolder();

    private Application app;

    /**
     * Files.copy here has no REPLACE option, so an APK left over from a run that skipped
     * removeSystem makes it throw FileAlreadyExistsException.
     */
    @BeforeClass
    public static void makeSystem() throws IOException {
        CONFIG.getParentFile().mkdirs();
        Files.write(CONFIG.toPath(), ("ro.factorytest.app=" + APK_NAME + "\nro.factorytest.package=" + PKG
                + "\nro.factorytest.class=" + CLS + "\nro.factorytest.resourcedir=\n").getBytes()); // an empty value too
        SYSTEM_FAC.mkdirs();
        Files.copy(APK, SYSTEM_FAC.toPath().resolve(APK_NAME));
    }

    @AfterClass
    public static void removeSystem() {
        delete(CONFIG);
        delete(SYSTEM_FAC);
        // File.delete only removes an empty directory and returns false otherwise, so /system/etc
        // and /system stay if they hold anything else.
        CONFIG.getParentFile().delete();
        new File("/system").delete();
    }

    @Before
    public void makeSdcard() {
        app = RuntimeEnvironment.getApplication();
        SDCARD.mkdirs();
    }

    @After
    public void removeSdcard() {
        delete(SDCARD);
    }

    @Test
    public void bootStartsInstalledFactoryApp() {
        // With the package already installed, boot is expected to launch its activity directly
        // rather than copy or install.
        installFactoryApp();
        boot();
        assertEquals(new ComponentName(PKG, CLS), nextStarted().getComponent());
    }

    @Test
    public void bootCopiesSystemFacAndOpensInstaller() {
        // Nothing is installed here, so boot must copy /system/FAC to the sdcard and hand the
        // copy's path to the installer.
        boot();
        Intent started = nextStarted();
        assertEquals(InstallingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SDCARD_APK.getPath(), started.getStringExtra(MainReceiver.INTENT_PATH));
        assertTrue(SDCARD_APK.isFile());
        assertTrue(TAG.exists());
    }

    @Test
    public void bootWithoutApkToastsAppNoFound() throws IOException {
        Path apk = SYSTEM_FAC.toPath().resolve(APK_NAME);
        Path away = stick.getRoot().toPath().resolve(APK_NAME);
        Files.move(apk, away);
        // The finally block puts the APK back even if boot throws, since the later tests still
        // need it in /system/FAC.
        try {
            boot();
        } finally {
            Files.move(away, apk);
        }
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.app_no_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyToFullStorageReportsFailure() throws IOException {
        SDCARD_FAC.mkdirs();
        // Writing through this link to /dev/full fails with "no space left on device", so the copy
        // is expected to return false.
        Files.createSymbolicLink(SDCARD_APK.toPath(), Paths.get("/dev/full"));
        assertFalse(TestResourceFile.addSystemToStorage());
    }

    @Test
    public void usbFromUsbInstallsFromStickEvenWhenInstalled() throws IOException {
        installFactoryApp();
        File fac = stick.newFolder("FAC");
        // The from_usb marker selects the stick's APK over the /system one, even though the app is
        // installed.
        new File(fac, "from_usb").createNewFile();
        Files.write(fac.toPath().resolve(APK_NAME), "from the stick".getBytes());
        mount();
        assertEquals(SDCARD_APK.getPath(), nextStarted().getStringExtra(MainReceiver.INTENT_PATH));
        // Comparing the content shows the copy came from the stick, because the /system APK holds
        // other bytes.
        assertEquals("from the stick", new String(Files.readAllBytes(SDCARD_APK.toPath())));
    }

    @Test
    public void usbFromSystemOrWithNothingInstallsAccordingly() throws IOException {
        // The stick is still empty, so nothing starts and no FAC folder is made; the from_system
        // marker then selects the /system APK.
        mount();
        assertNull(nextStarted());
        assertFalse(SDCARD_FAC.exists());

        File fac = stick.newFolder("FAC");
        new File(fac, "from_system").createNewFile();
        mount();
        assertEquals(InstallingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(SDCARD_APK.isFile());
    }

    @Test
    public void resetUninstallsClearsDataAndReboots() throws IOException {
        installFactoryApp();
        SDCARD_FAC.mkdirs();
        Files.copy(APK, SDCARD_APK.toPath());
        TAG.createNewFile();
        // Set to "true" so that the later "false" shows the reset changed it.
        SystemProperties.set(MainReceiver.FAC_PERSIST_TAG, "true");

        app.sendBroadcast(new Intent("com.android.factorytest.reset"));
        idle();
        Intent started = nextStarted();
        assertEquals(ResetActivity.class.getName(), started.getComponent().getClassName());
        ResetActivity activity = Robolectric.buildActivity(ResetActivity.class, started).setup().get();
        TextView notice = activity.findViewById(R.id.reset_notice);
        assertEquals(app.getString(R.string.uninstalling), notice.getText().toString());

        // The shadow package manager keeps uninstall callbacks pending until this call, so the
        // steps after the uninstall run only now.
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        idle();
        assertEquals("false", SystemProperties.get(MainReceiver.FAC_PERSIST_TAG));
        // list() returns null for a missing folder, so this also requires that the reset keeps
        // SDCARD_FAC itself and only empties it.
        assertEquals(0, SDCARD_FAC.list().length);
        assertFalse(TAG.exists());
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    @Test
    public void installerInstallsApkAndStartsFactoryActivity() {
        boot();
        Robolectric.buildActivity(InstallingActivity.class, nextStarted()).setup();
        idle();
        assertEquals("true", SystemProperties.get(MainReceiver.FAC_PERSIST_TAG));
        assertEquals(new ComponentName(PKG, CLS), nextStarted().getComponent());
    }

    @Test
    public void installerOfMissingOrNonApkFileStartsNothing() throws IOException {
        // Robolectric keeps an APK it parsed by its path: the file that is no APK gets a path of its own
        File notApk = stick.newFile("not.apk");
        Files.write(notApk.toPath(), "no apk".getBytes());
        boot();
        Intent opened = nextStarted();
        for (String path : new String[] {notApk.getPath(), SDCARD_FAC + "/none.apk"}) {
            Robolectric.buildActivity(InstallingActivity.class,
                    new Intent(opened).putExtra(MainReceiver.INTENT_PATH, path)).setup();
            idle();
            assertNull(nextStarted());
        }
    }

    private void installFactoryApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void boot() {
        // The broadcast is only queued; idle() runs its delivery and whatever the receiver posts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    /** Robolectric drops a manifest receiver's data scheme: hand MEDIA_MOUNTED to it as the platform does. */
    private void mount() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick.getRoot()));
        // Receivers are called directly and synchronously, so callers need no idle() afterwards.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(Intent.ACTION_MEDIA_MOUNTED)) {
                wrapper.getBroadcastReceiver().onReceive(app, intent);
            }
        }
    }

    private Intent nextStarted() {
        // Each call removes one intent from the shadow's queue and returns null once it is empty,
        // so tests call it once for each start they expect.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, a missing path or a link to a non-directory
        // such as /dev/full, so those are deleted as they are.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
