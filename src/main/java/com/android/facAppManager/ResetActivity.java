/*
 * Removes the factory test app and its traces, then reboots. onCreate shows an uninstalling notice
 * and asks SilentInstaller to delete the configured package. The delete result comes back through
 * onFinishUninstall on whatever thread the package manager calls and is forwarded as a message to
 * the handler. Only a result of 1 goes further: it clears the factory-mode property, deletes the
 * copied files and marker, and reboots.
 */
package com.android.facAppManager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.Window;
import android.widget.TextView;

public class ResetActivity extends Activity implements SilentInstaller.OnFinishInstallListener{

    private Context mContext;
    
    private TextView mNotice;
    
    private ReadAPPPreConfig mReadAPPPreConfig;
    
    /**
     * Created with the activity on the main thread, so handleMessage may update mNotice.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            
            // Any other return code leaves the screen on the uninstalling notice with no further
            // action.
            if(msg.what == SilentInstaller.UNINSTALL_SUCCEEDED){
                SystemProperties.set(MainReceiver.FAC_PERSIST_TAG, "false");
                mNotice.setText(R.string.clear_data);
                Logcat.d("go to delete");
                TestResourceFile.delete();
                Logcat.d("go to reboot");
                mNotice.setText(R.string.reboot);
                ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).reboot(null);
            }
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_layout);
        
        mNotice = findViewById(R.id.reset_notice);
        mContext = this;
        mReadAPPPreConfig = ReadAPPPreConfig.getInstance();
        
        mNotice.setText(R.string.uninstalling);
        
        SilentInstaller.registerOnFinishInstallListener(this);
        SilentInstaller.uninstall(mContext, mReadAPPPreConfig.getPkgName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFinishInstall(int paramInt) {
    }

    @Override
    public void onFinishUninstall(int result) {
        Logcat.d("On finish uninstall factory app result : " + result);
        // The message's what field carries the raw return code, and posting through the handler
        // moves view updates onto the main thread.
        mHandler.sendEmptyMessage(result);
    }

    

}
