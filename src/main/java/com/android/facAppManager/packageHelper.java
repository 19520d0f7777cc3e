/*
 * Wraps the package and activity managers for the factory test app. It reports whether the app's
 * package is installed and whether that package owns the top activity of the foreground task, and
 * it launches the app's activity in a new task. Every call works from the Context given at
 * construction. appOnTop blocks the calling thread while it waits for task information.
 */
package com.android.facAppManager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

public class packageHelper {
    private Context mContext;
    private PackageInfo packageInfo;
    private ActivityManager mActivityManager;
    packageHelper(Context c)
    {
        this.mContext = c;
    }
    /**
     * Uses flags 0, so a package known only as uninstalled-but-retained counts as absent; clsName
     * is only logged.
     */
    public boolean appInstalled(String pkgName, String clsName) {
        try {

            Logcat.d("pkgName = " + pkgName + "clsName = " + clsName);

            PackageManager packageManager = mContext.getPackageManager();
            packageInfo = packageManager.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }

        if (packageInfo != null) {
            Logcat.d("is installed");
        } else {
            Logcat.d("not installed");
        }
        return packageInfo != null;
    }

    public boolean appOnTop(String pkgName, String clsName) {
        boolean isonTop = false;

        int times = 0;

        do {
            // Spins without sleeping until the system service lookup returns a manager.
            Logcat.d("... mActivityManager is null,waiting for instance ...");
            mActivityManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
        } while (mActivityManager == null);
        // always waits at least once, then retries up to 10 times while no task is running
        do {
            Logcat.d("... wait for get runningtask ..." + "times = " + times);
            SystemClock.sleep(1000);
            times = times + 1;
        } while (mActivityManager.getRunningTasks(1).size() == 0 && times < 10);

        String pkg;
        String cls;
        ComponentName cn = null;

        // Queries the task list again rather than reusing the loop's last result.
        if (mActivityManager.getRunningTasks(1).size() > 0) {
            cn = mActivityManager.getRunningTasks(1).get(0).topActivity;

            pkg = cn.getPackageName();
            cls = cn.getClassName();

            Logcat.d("pkg:" + pkg);
            Logcat.d("cls:" + cls);
            // Only the package is compared, so any activity of the app on top counts.
            if (pkg.equals(pkgName)) {
                isonTop = true;
                Logcat.d("On top");
            } else {
                isonTop = false;
                Logcat.d("Not on top");
            }
        } else {
            isonTop = false;
            Logcat.d("No running task");
        }
        return isonTop;

    }

    public boolean startFacApp(String pkgName, String className) {
        try {

            Intent intent = new Intent();
            intent.setClassName(pkgName, className);
            // Required when mContext is a receiver or other non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
