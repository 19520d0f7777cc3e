/*
 * Thin wrapper over android.util.Log with a default tag. The d methods print only while the system
 * property platform.factory.debug is true, and they write at error level. The i and e methods
 * always print.
 */
package com.android.facAppManager;

import android.os.SystemProperties;
import android.util.Log;

public class Logcat {

    /** Log tag. */
    public static final String  TAG = "FactoryTest";

    public static final String PROP_DEBUG = "platform.factory.debug";
    

    /**
     * The property is read on every call, so toggling it takes effect without restarting the
     * process.
     */
    private static boolean isDebug(){
        return  SystemProperties.getBoolean(PROP_DEBUG, false);
    }
    public static void d(String msg){
        if(isDebug()){
            Log.e(TAG, msg);
        }
    }
    public static void d(String tag, String msg){
        if(isDebug())
        Log.e(tag, msg);
    }

    public static void i(String msg){
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg){
        Log.i(tag, msg);
    }

    public static void e(String msg){
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg){
        Log.e(tag, msg);
    }

}
