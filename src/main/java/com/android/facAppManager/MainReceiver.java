/*
 * Decides on each broadcast whether the factory test app should be launched, installed or removed,
 * and every path first needs a complete config from ReadAPPPreConfig. On boot, an installed app is
 * brought to the front unless it is already there; if the app is absent, it is installed from the
 * system copy only when the native device check fails. On media mount, marker files on the mounted
 * volume choose between a forced USB install, a forced system install and a plain USB install.
 * Installs copy files to shared storage and hand the resulting path to InstallingActivity. The
 * reset action opens ResetActivity, which uninstalls the app.
 */
package com.android.facAppManager;

import android.auth.jni.AuthNative;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class MainReceiver extends BroadcastReceiver {

    private static final String MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";

    private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    public static final String FAC_PERSIST_TAG = "persist.sys.factorymode";

    public static final String INTENT_PATH = "path";
    
    private static final String FAC_RESET_ACTION = "com.android.factorytest.reset";
    
    private static final int INSTALL_FROM_USB = 0x03;

    private static final int INSTALL_FORCE_FROM_USB = 0x01;

    private static final int INSTALL_FORCE_FROM_SYSTEM = 0x02;
    
    private Context mContext;

    private packageHelper mPackageHelper;

    private Uri mIntentUri;

    private ReadAPPPreConfig mReadConfig;

    /**
     * True when AuthNative.checkDevice() returns 0; recomputed on every broadcast.
     */
    private boolean mIsAuthedDevice; // security flag

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        mReadConfig = ReadAPPPreConfig.getInstance();

        // A missing or incomplete /system/etc/factory_config makes the receiver ignore every
        // action, including reset.
        if (!mReadConfig.isFacConfigAvail()) {
            Logcat.e("fac config no found! ");
            return;
        }

        mPackageHelper = new packageHelper(mContext);

        mIsAuthedDevice = (AuthNative.checkDevice() == 0);

        Logcat.e("BOOT_COMPLETED is auth pass : " + mIsAuthedDevice);
        
        Logcat.d("on receive action : " + intent.getAction() + " data : " + intent.getData());

        if (intent.getAction().equals(BOOT_COMPLETED)) {
            if (isFacInstalled()) {
                if (!isAPPOntop()) {
                    startFacApp();
                }
            } else if (!mIsAuthedDevice) { // device did not pass the auth check
                // Only devices that fail the check get the automatic install at boot; a device
                // that passes and lacks the app does nothing here.
                installFac(INSTALL_FORCE_FROM_SYSTEM);
            }
        } else if (intent.getAction().equals(MEDIA_MOUNTED)) {
            mIntentUri = intent.getData();
            // A from_usb marker wins over everything, even an already installed app. The files are
            // then copied again and the install replaces the existing package.
            if (TestResourceFile.isForceFromUSB(getUSBPath())) {
                installFac(INSTALL_FORCE_FROM_USB);
            } else { // no force udisk install
                if (isFacInstalled()) {
                    if (!isAPPOntop()) {
                        startFacApp();
                    }
                } else {
                    // Returns -1 when no marker exists and the volume's FAC directory is empty or
                    // missing, and in that case nothing is installed.
                    int checkFrom = checkUSBFile();
                    if (checkFrom > 0)
                        installFac(checkFrom);
                }
            }
        } else if(intent.getAction().equals(FAC_RESET_ACTION)){
            startResetActivity();
        }
    }
    
    private void startResetActivity(){
        Intent mIntent = new Intent(mContext, ResetActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(mIntent);
    }

    private void startFacApp() {
        boolean suc = mPackageHelper.startFacApp(mReadConfig.getPkgName(),
                mReadConfig.getClassName());
        if (!suc) {
            Toast.makeText(mContext, R.string.app_no_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Priority order: a from_system marker gives 0x02, otherwise a from_usb marker gives 0x01,
     * otherwise a non-empty FAC directory gives 0x03, otherwise -1.
     */
    private int checkUSBFile() {
        Logcat.d("check usb file : " + getUSBPath());

        boolean isForceSystem = TestResourceFile.isForceFromSystem(getUSBPath());
        boolean isForceFromUsb = TestResourceFile.isForceFromUSB(getUSBPath());

        return (isForceSystem) ? INSTALL_FORCE_FROM_SYSTEM : isForceFromUsb ? INSTALL_FORCE_FROM_USB
                : TestResourceFile.isFacTestFileExist(getUSBPath()) ? INSTALL_FROM_USB : -1;
    }

    private String getUSBPath() {
        return mIntentUri.toString().substring("file://".length());
    }

    /**
     * Blocks the caller for one to ten seconds while packageHelper polls for a running task.
     */
    private boolean isAPPOntop() {
        return mPackageHelper.appOnTop(mReadConfig.getPkgName(),
                mReadConfig.getClassName());
    }

    /**
     * 0x02 copies from the system image, while 0x01 and 0x03 both copy from the mounted volume.
     * Any other value copies nothing and only checks whether an earlier copy exists.
     */
    private void installFac(int from) {
        boolean copyFromSys = (from == INSTALL_FORCE_FROM_SYSTEM);
        boolean copyFromUSB = (from == INSTALL_FORCE_FROM_USB) || (from == INSTALL_FROM_USB);
        if (copyFromSys) {
            TestResourceFile.addSystemToStorage();
        } else if (copyFromUSB) {
            TestResourceFile.addUSBToStorage(getUSBPath());
        }
        // Success depends only on the APK named in the config existing under /mnt/sdcard/FAC, not
        // on whether every file copied.
        if (TestResourceFile.isReady()) {
            Intent mIntent = new Intent(mContext, InstallingActivity.class);
            mIntent.putExtra(INTENT_PATH, TestResourceFile.getInstallPath());
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is needed because a receiver context has no activity task to start into.
            mContext.startActivity(mIntent);
        } else {
            Toast.makeText(mContext, R.string.app_no_found, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private boolean isFacInstalled() {
        // The class name is passed but only logged; presence is decided by package name alone.
        return mPackageHelper.appInstalled(mReadConfig.getPkgName(),
                mReadConfig.getClassName());
    }
}
