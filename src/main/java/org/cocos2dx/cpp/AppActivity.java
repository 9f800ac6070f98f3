/*
 * Stand-in for the game's launcher activity. The cocos2d-x engine that runs the game inside it
 * is not part of this project; this activity only starts NotificationService, as the app does.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// id -1 does nothing, onStart only needs a message attached
		Intent intent = new Intent(this, NotificationService.class);
		intent.putExtra("com.ea.product.alpaca.message", new NotificationMessage("", 0, -1));
		// The intent carries id -1, which the service queues nothing for, so launching the game
		// never adds a reminder.
		startService(intent);
	}
}
