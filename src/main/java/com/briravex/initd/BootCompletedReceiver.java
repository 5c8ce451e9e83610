/*
 * Broadcast receiver that logs every action it receives and calls MainService.onBootCompleted with
 * its context only for the boot-completed broadcast.
 */
package com.briravex.initd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        LogUtilities.show(this,String.format("Received event: %s",action));
        // Calling equals on the constant keeps a null action from throwing.
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
            MainService.onBootCompleted(context);
        }
    }
}
