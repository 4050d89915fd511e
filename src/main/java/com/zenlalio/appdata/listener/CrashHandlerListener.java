/*
 * Callback contract with one method that receives an Android Context when an app crash is
 * reported.
 */
package com.zenlalio.appdata.listener;

import android.content.Context;

public interface CrashHandlerListener {
    void onAppCrash(Context context);
}
