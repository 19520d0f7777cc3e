/*
 * Shows a progress screen while the factory test package whose file path arrives in the "path"
 * extra is installed, then acts on the result. It registers itself as SilentInstaller's only
 * listener before starting the install, so the asynchronous session result lands in
 * onFinishInstall. A package that cannot be read is reported through the same method at once. On
 * success it sets the persistent factory-mode property and launches the configured test activity;
 * otherwise it shows a failure toast.
 */
package com.android.facAppManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.Window;
import android.widget.Toast;

public class InstallingActivity extends Activity
        implements SilentInstaller.OnFinishInstallListener {

    private String mInstallPath;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.install_progress);
        mContext = this;
        Intent intent = getIntent();
        mInstallPath = intent.getStringExtra(MainReceiver.INTENT_PATH);

        // Must come before install because the session callback reads the listener slot when it
        // finishes. This call replaces any listener registered earlier, such as ResetActivity.
        SilentInstaller.registerOnFinishInstallListener(this);
        try {
            SilentInstaller.install(mContext, mInstallPath);
        } catch (SilentInstaller.InvalidPackageException e) {
            e.printStackTrace();
            // Covers missing files, unparsable archives and I/O errors during the session write,
            // which install wraps in the same exception type.
            onFinishInstall(SilentInstaller.INSTALL_FAILED);
        }
        
        super.onCreate(savedInstanceState);
    }

    /**
     * Return install status code:
     * {@link SilentInstaller#INSTALL_SUCCEEDED} install succeeded else fail
     */
    @Override
    public void onFinishInstall(int code) {
        Logcat.d("Install finished\n");
        if (code == SilentInstaller.INSTALL_SUCCEEDED) {
            SystemProperties.set(MainReceiver.FAC_PERSIST_TAG, "true");

            packageHelper pkgHelper = new packageHelper(mContext);
            // Package and class come from the same config singleton that MainReceiver uses, so
            // both launch the same component.
            pkgHelper.startFacApp(ReadAPPPreConfig.getInstance().getPkgName(),
                    ReadAPPPreConfig.getInstance().getClassName());
        } else {
            Toast.makeText(mContext, R.string.install_fail, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onFinishUninstall(int paramInt) {
    }
}
