/*
 * A broadcast receiver whose onReceive takes no action on the delivered intent.
 */
package com.mivorio.dev476632.app507918;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
