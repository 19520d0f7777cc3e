/*
 * Manages the factory test files on shared storage. It copies the top-level files of a FAC
 * directory, from the system image or a mounted volume, into /mnt/sdcard/FAC alongside an empty
 * marker /mnt/sdcard/factory_test_config.xml, and removes both on reset. It also checks the marker
 * files on a mounted volume (FAC/from_system, FAC/from_usb, or a non-empty FAC directory) that
 * MainReceiver uses to pick an install source. It builds the install path from the configured app
 * name.
 */
package com.android.facAppManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TestResourceFile {

    /**
     * All path constants here are compile-time constant strings, so forward references to later
     * fields resolve to their values. Making any of them computed at runtime would leave these
     * concatenations holding null.
     */
    private static final String FACTORYTEST_TAG = "/mnt/sdcard/" + TestResourceFile.TAG_HAS_FACTORY_TEST;

    private static final String TAG_HAS_FACTORY_TEST = "factory_test_config.xml";

    private static final String FAC_SYSTEM_PATH = "/system" + TestResourceFile.FAC_DIR_PATH;
    
    private static final String TAG_SYSTEM_INSTALL = TestResourceFile.FAC_DIR_PATH + "/from_system";
    
    private static final String TAG_USB_INSTALL = TestResourceFile.FAC_DIR_PATH + "/from_usb";
    
    private static final String FAC_DIR_PATH = "/FAC";

    private static final String FINAL_TEST_PATH = "/mnt/sdcard"
            + FAC_DIR_PATH;

    public static boolean addSystemToStorage() {
        addFactoryTestTag();
        // The marker is written before copying and stays even if the copy fails.
        return copyToSdcard(FAC_SYSTEM_PATH);
    }

    public static boolean addUSBToStorage(String usbPath) {
        addFactoryTestTag();
        // For example, usbPath /mnt/usb copies from /mnt/usb/FAC.
        return copyToSdcard(usbPath + FAC_DIR_PATH);
    }

    /**
     * Returns true only when the marker was newly created; an existing marker or a failed create
     * returns false.
     */
    private static boolean addFactoryTestTag() {
        File newFile = new File(FACTORYTEST_TAG);
        if (!newFile.exists()) {
            try {
                newFile.createNewFile();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static boolean delFactoryTestTag() {
        File newFile = new File(FACTORYTEST_TAG);
        boolean delete = true;
        if (newFile.exists()) {
            newFile.delete();
        } else {
            delete = false;
        }

        return delete;
    }

    private static boolean copyToSdcard(String fromPath) {
        File sdfile = new File(fromPath);
        boolean copied = true;
        try {
            // A missing source or a plain file copies nothing yet returns true; isReady later
            // catches the absent APK.
            boolean isDir = sdfile.exists() && sdfile.isDirectory();
            if (isDir) {
                // Only direct entries are copied; a subdirectory makes copyFile fail and turns the
                // result false.
                File[] files = sdfile.listFiles();

                for (File f : files) {
                    Logcat.d(" copy files f : " + f.getName());
                    File perPath = new File(FINAL_TEST_PATH);
                    if (!perPath.exists()) {
                        perPath.mkdirs();
                    }
                    File targetFile = new File(FINAL_TEST_PATH
                            + "/" + f.getName());
                    // &= keeps the loop going after a failed file so the rest still copy, but one
                    // failure makes the whole result false.
                    copied &= copyFile(f, targetFile);
                }
            }
            return copied;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the marker and the top-level entries of /mnt/sdcard/FAC but leaves the directory
     * itself. Returns true unless an exception interrupts it, even when individual deletes fail.
     */
    public static boolean delete() {
        delFactoryTestTag();
        boolean delete = false;

        File sdfile = new File(FINAL_TEST_PATH);
        try {
            if (sdfile.exists()) {
                File[] files = sdfile.listFiles();
                for (File f : files) {
                    Logcat.d(" delete files f : " + f.getName());
                    File targetFile = new File(FINAL_TEST_PATH
                            + "/" + f.getName());
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                }
            }
            delete = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delete;
    }

    public static boolean isReady() {
        // For example, app name Test.apk checks /mnt/sdcard/FAC/Test.apk.
        File testApp = new File(getInstallPath());
        return testApp.exists();
    }

    public static String getInstallPath() {
        return FINAL_TEST_PATH + "/"
                + ReadAPPPreConfig.getInstance().getAPPName();
    }

    public static boolean isForceFromSystem(String usbPath) {
        // For example, usbPath /mnt/usb checks /mnt/usb/FAC/from_system.
        String tag = usbPath + TAG_SYSTEM_INSTALL;
        Logcat.d("isForceFromSystem : " + tag);
        File f = new File(tag);
        return f.exists();
    }

    public static boolean isForceFromUSB(String usbPath) {
        String tag = usbPath + TAG_USB_INSTALL;
        Logcat.d("isForceFromUSB : " + tag);
        File f = new File(tag);
        return f.exists();
    }

    public static boolean isFacTestFileExist(String usbPath) {
        String usbFacPath = usbPath + FAC_DIR_PATH;
        Logcat.d("isFacTestFileExist : " + usbFacPath);

        File sdfile = new File(usbFacPath);
        Logcat.d("isFacTestFileExist : " + sdfile.exists());
        Logcat.d("isnulllist : " + sdfile.list());
        // list() is null when the directory is missing
        if (sdfile.list() != null) {
            Logcat.d("isnulllist len: " + sdfile.list().length);
        }
        // True only when the FAC directory exists and lists at least one entry.
        boolean isNull = (!(sdfile.exists()) || sdfile.list() == null || sdfile
                .list().length == 0);
        return !isNull;
    }

    private static boolean copyFile(File oriFile, File targetFile) {
        try (InputStream inputStream = new FileInputStream(oriFile);
                FileOutputStream targetOutputStream = new FileOutputStream(
                        targetFile)) {

            byte[] buffer = new byte[8192];
            int count = 0;
            // read returns -1 at end of stream, which ends the loop; the buffer holds 8 KiB.
            while ((count = inputStream.read(buffer)) > 0) {
                targetOutputStream.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
