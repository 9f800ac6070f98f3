/*
 * Robolectric tests drive NotificationService by handing onStart intents that carry a
 * NotificationMessage under a fixed extra key, then read back what the shadow NotificationManager
 * holds. Timed reminders are expected under notification id 1 and the daily reminder under id 0.
 * Each test starts from an empty static mMessageList and a fresh service, and posting happens
 * asynchronously, so checks go through a polling helper instead of reading the manager once.
 * Negative message ids act as control codes, and tearDown restores the default time zone because
 * setHour changes it for the whole JVM.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.PrintStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private static final String KEY = "com.ea.product.alpaca.message";

	private final TimeZone zone = TimeZone.getDefault();
	private NotificationService service;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		// The list is static, so entries from an earlier test would otherwise carry into this one.
		NotificationService.mMessageList.clear();
		service = Robolectric.setupService(NotificationService.class);
		notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		// The control-id test shows that -3 halts posting, so this keeps the test's service from
		// posting into the next test.
		send("", 0, -3);
		NotificationService.mMessageList.clear();
		TimeZone.setDefault(zone);
	}

	/**
	 * mark is set relative to now, so a negative delay gives a message already due; for example,
	 * -1000 fell due one second ago.
	 */
	private void send(String message, long delay, int id) {
		service.onStart(new Intent().putExtra(KEY, new NotificationMessage(message,
				System.currentTimeMillis() + delay, id)), 0);
	}

	// polls for up to 2.5 s until notification id shows the expected text
	private String posted(int id, String expected) throws InterruptedException {
		String text = null;
		// Stops after 25 tries of 100 ms or once the text matches, and returns the last text read.
		// That is null if nothing was posted, so posted(id, "") waits the full time and returns
		// null when nothing shows up.
		for (int i = 0; i < 25 && !expected.equals(text); i++) {
			Thread.sleep(100);
			Notification notification = shadowOf(notifications).getNotification(id);
			text = notification == null ? null
					: String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return text;
	}

	// local time of day becomes hh:30
	private void setHour(int hour) {
		// This is milliseconds since UTC midnight. The offset is the target time minus this, so
		// local time equals now plus the offset, which is hour:30. For example, hour 12 at 10:00
		// UTC gives 45000000 - 36000000 = 9000000 ms, a +2:30 zone, and every value stays within
		// int range.
		long now = System.currentTimeMillis() % 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + 30) * 60000L - now), "test"));
	}

	@Test
	public void appActivityStartsTheServiceWhoseTimerPostsReminders() throws Exception {
		send("", 0, -3);
		Intent started = shadowOf(Robolectric.setupActivity(AppActivity.class)).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals(-1, ((NotificationMessage) started.getSerializableExtra(KEY)).getId());
		// The service is built from the very intent the activity started, so the reminder comes
		// from a service started the way the activity starts it.
		service = Robolectric.buildService(NotificationService.class, started).create()
				.startCommand(0, 1).get();
		send("trained", -1000, 7);
		assertEquals("trained", posted(1, "trained"));
	}

	@Test
	public void dueTrainingReminderIsPostedAndOpensTheGame() throws Exception {
		send("A", -1000, 7);
		assertEquals("A", posted(1, "A"));
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("你的将可以出关了", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("你的将可以出关了", notification.tickerText);
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, open.getAction());
		assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));

		// B falls due after 0.3 s and C after 1.5 s, so each in turn replaces the text of
		// notification 1, B first.
		send("B", 300, 8);
		send("C", 1500, 9);
		assertEquals("B", posted(1, "B"));
		assertEquals("C", posted(1, "C"));
	}

	@Test
	public void sameIdReplacesAndEmptyTextCancels() throws Exception {
		send("first", 500, 5);
		send("second", 500, 5);
		// Both messages share id 5, so the second replaces the first instead of adding a second
		// entry.
		assertEquals(1, NotificationService.mMessageList.size());
		assertEquals("second", posted(1, "second"));

		send("third", 500, 6);
		// An empty text with a queued id removes that entry instead of queueing one.
		send("", 500, 6);
		assertTrue(NotificationService.mMessageList.isEmpty());
	}

	@Test
	public void messageQueuedWhileTheTimerRemovesADueOneIsKept() throws Exception {
		send("", 0, -3);
		send("due", -1000, 5);
		send("later", 3600000, 6);
		final Thread main = Thread.currentThread();
		// Calls the timer's check directly, so the test controls exactly when it runs.
		final Thread tick = new Thread(new Runnable() {
			public void run() {
				service.checkPushStatue();
			}
		});
		PrintStream out = System.out;
		// the timer ticks while onStart walks the list
		System.setOut(new PrintStream(out) {
			public void println(String line) {
				super.println(line);
				// Only the main thread's first traverse line starts the tick, so the check runs in
				// the middle of onStart's walk; join(500) bounds the wait if the tick blocks.
				if (Thread.currentThread() == main && line.startsWith("traverse mMessageList:")
						&& tick.getState() == Thread.State.NEW) {
					tick.start();
					try {
						tick.join(500);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		try {
			send("replaced", 3600000, 6);
		} finally {
			System.setOut(out);
		}
		tick.join();
		// The tick removes the due entry and "later" is replaced, leaving only "replaced".
		assertEquals(1, NotificationService.mMessageList.size());
		assertEquals("replaced", ((NotificationMessage) NotificationService.mMessageList.get(0)).getMessage());
	}

	@Test
	public void dueMessageBehindALaterOneIsPosted() throws Exception {
		send("later", 3600000, 51);
		send("now", -1000, 52);
		assertEquals("now", posted(1, "now"));
		assertEquals(1, NotificationService.mMessageList.size());
	}

	@Test
	public void dailyReminderPostsOncePerNoonAndEveningWindow() throws Exception {
		// 12:30 lies in the noon window and 18:30 in the evening one. After cancelAll, a second
		// poll in the same window must find nothing, and 3:30 posts nothing.
		setHour(12);
		assertEquals("免费吃桃子补充精力！", posted(0, "免费吃桃子补充精力！"));
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("上线吃桃子了", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("上线吃桃子了", notification.tickerText);
		notifications.cancelAll();
		assertNull(posted(0, ""));

		setHour(18);
		assertEquals("免费吃桃子补充精力！", posted(0, "免费吃桃子补充精力！"));
		notifications.cancelAll();
		setHour(3);
		assertNull(posted(0, ""));
	}

	@Test
	public void controlIdsStopAndRestartTheTimerAndQueueNothing() throws Exception {
		// Id -1 is a control code and is never queued.
		send("ignored", -1000, -1);
		assertTrue(NotificationService.mMessageList.isEmpty());
		send("", 0, -2);
		send("", 0, -3);
		// After -3 the due message waits, and posting resumes only after -2.
		send("due", -1000, 5);
		assertNull(posted(1, "due"));
		send("", 0, -2);
		assertEquals("due", posted(1, "due"));
	}

	@Test
	public void nullIntentIsIgnored() {
		service.onStart(null, 0);
		assertTrue(NotificationService.mMessageList.isEmpty());
	}

	@Test
	public void pushThreadPostsDueReminder() throws Exception {
		send("", 0, -3);
		send("pushed", -1000, 5);
		Thread thread = new Thread(service.new PushThread());
		// Marked as a daemon so that a loop that does not end cannot keep the test JVM alive.
		thread.setDaemon(true);
		thread.start();
		assertEquals("pushed", posted(1, "pushed"));
		// an entry that is no NotificationMessage ends the endless loop
		NotificationService.mMessageList.add("stop");
		// The wait is bounded so that a loop which ignores the stop entry cannot hang the test.
		thread.join(2000);
	}
}
