/*
 * Holds the factory test app's file name, package, activity class and resource directory. These
 * are parsed once from /system/etc/factory_config when the singleton is first requested. Every
 * other class reads them through getInstance, so the file is not re-read for the life of the
 * process. A missing or incomplete file leaves fields null and isFacConfigAvail false.
 */
package com.android.facAppManager;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ReadAPPPreConfig {

    private String mAPPName;

    private String mAPPPkg;

    private String mAPPClass;

    private String mResDir;

    private static final String TAG_APP_NAME = "ro.factorytest.app";

    private static final String TAG_APP_PKG = "ro.factorytest.package";

    private static final String TAG_APP_CLASS = "ro.factorytest.class";

    private static final String TAG_RES_DIR = "ro.factorytest.resourcedir";

    private static final String CONFIG_PATH = "/system/etc/factory_config";

    private static ReadAPPPreConfig mInstance;

    /**
     * Created lazily without locking; the constructor does all the file reading.
     */
    public static ReadAPPPreConfig getInstance() {
        if (mInstance == null)
            mInstance = new ReadAPPPreConfig();

        return mInstance;
    }

    private ReadAPPPreConfig() {
        readStringFromFile(CONFIG_PATH);
    }

    public boolean isFacConfigAvail() {
        // The resource directory is not required for the config to count as available.
        return !TextUtils.isEmpty(mAPPClass) && !TextUtils.isEmpty(mAPPPkg)
                && !TextUtils.isEmpty(mAPPName);

    }

    public String getAPPName() {
        return mAPPName;
    }

    public String getPkgName() {
        return mAPPPkg;
    }

    public String getClassName() {
        return mAPPClass;
    }

    public String getResDir() {
        return mResDir;
    }

    private String readStringFromFile(String filePath) {
        File file = new File(filePath);
        // If the file is absent, creating an empty one is attempted so the read below finds no
        // lines. If that create fails, the read falls into the FileNotFoundException branch and
        // all fields stay null.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        try (FileReader freader = new FileReader(file);
                BufferedReader reader = new BufferedReader(freader)) {
            String str = reader.readLine();
            while (str != null) {
                // Limit -1 keeps trailing empty fields, so "ro.factorytest.package=" yields an
                // empty value. Only the text between the first and second '=' is kept:
                // "ro.factorytest.app=Test.apk=x" stores Test.apk.
                String[] s = str.split("=", -1);
                // A later line with the same key overwrites an earlier one, and unknown keys are
                // ignored.
                if (s[0].equals(TAG_APP_NAME)) {
                    mAPPName = s[1];
                } else if (s[0].equals(TAG_APP_PKG)) {
                    mAPPPkg = s[1];
                } else if (s[0].equals(TAG_APP_CLASS)) {
                    mAPPClass = s[1];
                } else if (s[0].equals(TAG_RES_DIR)) {
                    mResDir = s[1];
                }
                str = reader.readLine();
            }
            return reader.readLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
