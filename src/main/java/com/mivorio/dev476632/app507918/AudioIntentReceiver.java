/*
 * Receives broadcasts but takes no action on any intent it is given.
 */
package com.mivorio.dev476632.app507918;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
