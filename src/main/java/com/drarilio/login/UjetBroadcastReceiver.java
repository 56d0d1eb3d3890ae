/*
 * Takes the extras of each received broadcast and reads the string stored under
 * CONST.EXTRA_MESSAGE into a local variable.
 */
package com.drarilio.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UjetBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
        String msg = bundle.getString(CONST.EXTRA_MESSAGE);
	}	

}
