/*
 * Writes a log entry through the SDK Logger for every broadcast this receiver gets, tagged with
 * its class name, and then compares the action with boot completion.
 */
package com.zalteza.zapr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalteza.zaprSdkBase.utils.Logger;

public class BootUpReceiverZapr extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        write_log("Bootup Receiver zapr", context);
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

        }
    }
    private void write_log(String data, Context ctx){
        new Logger(ctx).write_log(data, "BootUpReceiverZapr");
    }
}
