/*
 * Calls WqScheduler.rearmAll on any broadcast it receives, without checking the action.
 */
package com.velvevik.waqqitha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) { WqScheduler.rearmAll(ctx); }
}
