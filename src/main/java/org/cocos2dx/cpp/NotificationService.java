/*
 * Keeps a list of timed messages and shows each one as a status-bar notification once its due time
 * has passed, and also shows a fixed reminder once per day at noon and again in the evening. Other
 * components send NotificationMessage objects through onStart. An id of -2 restarts the polling
 * timer, -3 stops it, and -1 is ignored. Any other id replaces the queued message with the same
 * id, or just removes it when the text is empty. A daemon Timer polls every second on its own
 * thread, so the shared static list is locked whenever it is read or changed.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.melnofen.mengxianzhuan.uc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {
	private static final int NOTIFYCATION_ID_COMPELETE_TRAIN = 1;
	private static final int NOTIFYCATION_ID_EVERYDAY = 0;

	/**
	 * Static, so the running timer belongs to the process, not to one service instance; onCreate,
	 * onStart and onDestroy all replace or cancel this same object.
	 */
	private static Timer timer;

	/**
	 * Static and raw-typed; it holds NotificationMessage objects and outlives any single service
	 * instance in the process.
	 */
	static List mMessageList = new ArrayList();

	/**
	 * Written by checkPushStatue and then read by showNotification, both on the timer thread in
	 * the same tick.
	 */
	String mmessage = "";
	/**
	 * These flags make each daily window fire once; they are instance fields, so a newly created
	 * service starts with both false.
	 */
	boolean noon_push = false;// flag of noon to push
	boolean evening_push = false;// flag of evening to push

	public NotificationService(Context context) {

	}

	public NotificationService() {
		System.out.println("NotificationService.NotificationService()");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		System.out.println("onCreate()" + mMessageList.size());
		super.onCreate();
		// notification timer
		timer = new Timer(true);
		// Starts with no delay and then runs every 1000 ms. A tick checks both kinds of push, so
		// both kinds of notification can appear in the same second.
		timer.schedule(new TimerTask() {
			public void run() {
				if (checkPushStatue()) {
					showNotification();
				}
				if (checkEverydayPushStatue()) {
					showEverydayNotification();
				}
			}
		}, 0, 1000);

	}

	@Override
	public void onStart(Intent intent, int starId) {
		System.out.println("onStart()");
		if (intent == null) {
			return;
		}
		System.out.println("Service OnStart");
		NotificationMessage message = (NotificationMessage) intent
				.getSerializableExtra("com.ea.product.alpaca.message");

		System.out.println("OnStart message:" + message.getMessage()
				+ "remain_seconds:" + message.getMark());

		// Ids -1, -2 and -3 are control codes; any other id is treated as a message to queue.
		if (message.getId() != -1) {
			if (message.getId() == -2) {
				// restart the notification timer, cancelling the current one
				timer.cancel();
				timer = new Timer(true);
				timer.schedule(new TimerTask() {
					public void run() {
						if (checkPushStatue()) {
							showNotification();
						}
						if (checkEverydayPushStatue()) {
							showEverydayNotification();
						}
					}
				}, 0, 1000);
			} else if (message.getId() == -3) {
				// stop the notification timer
				timer.cancel();
			} else {
				// the timer thread removes due messages from the same list
				synchronized (mMessageList) {
					// current message
					System.out.println("traverse:" + this.mMessageList);
					// The loop breaks right after the remove, so the shifted indexes and stale
					// listSize never matter, and at most one entry is dropped per call.
					for (int i = 0, listSize = this.mMessageList.size(); i < listSize; i++) {
						NotificationMessage nmObj = (NotificationMessage) this.mMessageList
								.get(i);
						System.out.println("traverse mMessageList:" + nmObj.getId());
						if (nmObj.getId() == message.getId()) {
							System.out.println("remove message:" + nmObj.getId());
							this.mMessageList.remove(i); // remove duplicate id
															// message
							break;
						}
					}
					// An empty text only cancels the queued message with this id, for example a
					// message whose time no longer applies.
					if (!"".equals(message.getMessage())) {
						this.mMessageList.add(message); // new message setting
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * push message when current train complete
	 * 
	 * @return false or true
	 */
	public boolean checkPushStatue() {
		System.out.println("checkPushStatue" + mMessageList.size());
		boolean flag = false;
		long currentTime = System.currentTimeMillis();
		synchronized (mMessageList) {
			// At most one message is taken per call. With due marks 100 and 200 and the time at
			// 300, the first tick takes mark 100 and the next tick takes mark 200.
			for (int i = 0; i < mMessageList.size() && !flag; i++) {
				// complete time check, only the first due message per tick
				NotificationMessage nmObj = (NotificationMessage) this.mMessageList
						.get(i);
				System.out.println("time:" + nmObj.getMark() + "   "
						+ currentTime);
				// getMark is compared with System.currentTimeMillis, so it must be an absolute epoch
				// time in milliseconds.
				if (nmObj.getMark() < currentTime) {
					System.out.println("message:" + nmObj.getMessage());
					mmessage = nmObj.getMessage();
					this.mMessageList.remove(i); // remove completed message
					flag = true;
				}
			}
		}
		return flag;
	}

	public void showNotification() {
		Notification notification = new Notification(R.drawable.icon, mmessage,
				System.currentTimeMillis());
		// Every due message uses the same notification id, so each one replaces the last one still
		// shown.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// ring
		notification.defaults = Notification.DEFAULT_SOUND;
		// 跳转
		Intent it = new Intent("android.intent.action.MAIN");
		// 当前启动的Activity类名
		it.setClassName(this, "org.cocos2dx.cpp.AppActivity");
		it.addCategory("android.intent.category.LAUNCHER");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 0 and no flags, so both notification kinds share one PendingIntent for this
		// launcher intent.
		PendingIntent pintent = PendingIntent.getActivity(this, 0, it, 0);
		/* 设置广播信息 */
		notification.setLatestEventInfo(this, "你的将可以出关了", mmessage, pintent);
		notification.tickerText = "你的将可以出关了";
		/* 设置通知管理器 */
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFYCATION_ID_COMPELETE_TRAIN,
				notification);
	}

	public boolean checkEverydayPushStatue() {
		int curTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);// 返回指定日历字段的值.
		System.out.println("curTime:" + curTime);
		// noon notification
		if (curTime >= 12 && curTime < 13) {
			// At 12:30 the first tick returns true and sets noon_push; later ticks before 13:00
			// return false. The flag clears at 13:00, so the next day fires again.
			if (!noon_push) {
				noon_push = true;
				return true;
			}
		} else {
			noon_push = false;
		}

		// evening notification
		if (curTime >= 18 && curTime < 19) {
			if (!evening_push) {
				evening_push = true;
				return true;
			}
		} else {
			evening_push = false;
		}

		return false;
	}

	public void showEverydayNotification() {
		Notification notification = new Notification(R.drawable.icon, "上线吃桃子了",
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// ring
		notification.defaults = Notification.DEFAULT_SOUND;
		// 跳转
		Intent it = new Intent("android.intent.action.MAIN");
		// 当前启动的Activity类名
		it.setClassName(this, "org.cocos2dx.cpp.AppActivity");
		it.addCategory("android.intent.category.LAUNCHER");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pintent = PendingIntent.getActivity(this, 0, it, 0);
		/* 设置广播信息 */
		notification.setLatestEventInfo(this, "上线吃桃子了", "免费吃桃子补充精力！", pintent);
		notification.tickerText = "上线吃桃子了";
		/* 设置通知管理器 */
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is kept apart from id 1, so the daily reminder does not replace a message
		// notification.
		mNotificationManager.notify(NOTIFYCATION_ID_EVERYDAY, notification);
	}

	/**
	 * Loops forever, calling checkPushStatue about every millisecond; it checks only queued
	 * messages and never the daily reminder.
	 */
	public class PushThread implements Runnable {
		public void run() {
			System.out.println("NotificationService.PushThread.run()"
					+ mMessageList.size());
			while (true) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (checkPushStatue()) {
					showNotification();
				}

			}

		}
	}
}
