/*
 * Turns the system's dream start and stop broadcasts into DAYDREAM_ON and DAYDREAM_OFF actions on
 * the shared DaydreamState singleton, logging each one; any other action changes no state.
 */
package com.draratro.sid.notifybravia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draratro.sid.notifybravia.state.DaydreamState;
import com.draratro.sid.notifybravia.state.DaydreamState.DaydreamAction;
import com.draratro.sid.notifybravia.util.Logger;

public class DayDreamReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Both must be present before the action is read; a missing one is logged as a warning and
		// the broadcast is dropped.
		if (context == null || intent == null) {
			Logger.warn("DayDreamReceiver", "Day dream mode context or intent is null");
			return;
		}

		if (intent.getAction().equals(Intent.ACTION_DREAMING_STARTED)) {
			Logger.debug("DayDreamReceiver", "DayDreamReceiver " + "ACTION_DREAMING_STARTED");
			DaydreamState.getInstance().onAction(DaydreamAction.DAYDREAM_ON);
		} else if (intent.getAction().equals(Intent.ACTION_DREAMING_STOPPED)) {
			Logger.debug("DayDreamReceiver", "DayDreamReceiver " + "ACTION_DREAMING_STOPPED");
			DaydreamState.getInstance().onAction(DaydreamAction.DAYDREAM_OFF);
		}
	}
}
