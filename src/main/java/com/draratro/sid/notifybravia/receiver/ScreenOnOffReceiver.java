/*
 * Forwards screen-off and screen-on broadcasts to the shared ScreenState singleton as SCREEN_OFF
 * and SCREEN_ON actions, logging each; other actions fall through with no state change.
 */
package com.draratro.sid.notifybravia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draratro.sid.notifybravia.state.ScreenState;
import com.draratro.sid.notifybravia.state.ScreenState.ScreenAction;
import com.draratro.sid.notifybravia.util.Logger;

public class ScreenOnOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null context or intent is logged and ignored, so ScreenState only sees the two
		// recognised actions.
		if (context == null || intent == null) {
			Logger.warn("ScreenOnOffReceiver", "Screen on off context or intent is null");
			return;
		}
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Logger.debug("ScreenOnOffReceiver", "ScreenReceiver " + "ACTION_SCREEN_OFF");
			ScreenState.getInstance().onAction(ScreenAction.SCREEN_OFF);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Logger.debug("ScreenOnOffReceiver", "ScreenReceiver " + "ACTION_SCREEN_ON");
			ScreenState.getInstance().onAction(ScreenAction.SCREEN_ON);
		}
	}
}
