/*
 * Reacts to a broadcast by checking three kinds of forum activity (mentions, replies to the user's
 * posts and new mail) and posting a status-bar notification for each one that has something new.
 * onReceive saves the incoming context in a field and starts the three requests one after another
 * without waiting. Each ByrClient call answers later in its own handler, which reads that field to
 * build the notification. Every check sets green lights and auto-cancel and uses its own
 * notification id (11, 12 or 13), so a new result replaces only the earlier notification of the
 * same kind.
 */
package com.beldetra.guiyou;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.byr.MailBoxActivity;
import com.beldetra.guiyou.byr.ReferListActivity;
import com.beldetra.guiyou.utils.ByrClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckNotificationReceiver extends BroadcastReceiver {
	/**
	 * Set at the start of onReceive; the check methods and their later callbacks all read it, so
	 * they must not run before it is set.
	 */
	private Context context;
	@Override
	public void onReceive(Context receivedContext, Intent intent) {
		context = receivedContext;
		CheckAtNotification();
		CheckReplyNotification();
		CheckMailNotification();
	}
	
	public void CheckAtNotification() {
		ByrClient client = new ByrClient(context);
		client.getReferInfo("at", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				int refer_new_count;
				try {
					refer_new_count = results.getInt("new_count");
					// Example: new_count 3 gives a title reporting 3 mentions; 0 or a negative
					// count posts nothing, and a missing key only prints the exception.
					if (refer_new_count > 0) {
						NotificationCompat.Builder mBuilder =
							    new NotificationCompat.Builder(context)
							    .setSmallIcon(R.drawable.ic_launcher)
							    .setContentTitle(String.format("有%d篇文章提及了您", refer_new_count));
						Intent intent = new Intent(context, ReferListActivity.class);
						intent.putExtra("TYPE", "at");
						PendingIntent contentIntent = PendingIntent.getActivity(
								context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(contentIntent);
						// Green light, 1000 ms on and 600 ms off.
						mBuilder.setLights(Color.GREEN, 1000, 600);
						NotificationManager mNotificationManager =
						    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification mNotification = mBuilder.build();
						// Plain assignment replaces any flags that build() set, leaving only
						// lights plus auto-cancel, which removes the notification once it is
						// tapped.
						mNotification.flags = Notification.FLAG_SHOW_LIGHTS;
						mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						// Id 11 is used only for mentions; posting again with it updates the
						// existing mention notification.
						mNotificationManager.notify(11, mNotification);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void CheckReplyNotification() {
		ByrClient client = new ByrClient(context);
		client.getReferInfo("reply", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				int refer_new_count;
				try {
					refer_new_count = results.getInt("new_count");
					// Same flow as the mention check, but with TYPE "reply", request code 1 and
					// notification id 12.
					if (refer_new_count > 0) {
						NotificationCompat.Builder mBuilder =
							    new NotificationCompat.Builder(context)
							    .setSmallIcon(R.drawable.ic_launcher)
							    .setContentTitle(String.format("您的文章有%d条回复", refer_new_count));
						Intent intent = new Intent(context, ReferListActivity.class);
						intent.putExtra("TYPE", "reply");
						PendingIntent contentIntent = PendingIntent.getActivity(
								context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(contentIntent);
						mBuilder.setLights(Color.GREEN, 1000, 600);
						NotificationManager mNotificationManager =
						    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification mNotification = mBuilder.build();
						mNotification.flags = Notification.FLAG_SHOW_LIGHTS;
						mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						mNotificationManager.notify(12, mNotification);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void CheckMailNotification() {
		ByrClient client = new ByrClient(context);
		client.getMailBoxInfo(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				boolean new_mail;
				try {
					// Mail reports only a boolean, so the title carries no count; tapping opens
					// the mailbox with no extras.
					new_mail = results.getBoolean("new_mail");
					if (new_mail) {
						NotificationCompat.Builder mBuilder =
							    new NotificationCompat.Builder(context)
							    .setSmallIcon(R.drawable.ic_launcher)
							    .setContentTitle("您收到了新的站内信");
						Intent intent = new Intent(context, MailBoxActivity.class);
						PendingIntent contentIntent = PendingIntent.getActivity(
								context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(contentIntent);
						mBuilder.setLights(Color.GREEN, 1000, 600);
						NotificationManager mNotificationManager =
						    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification mNotification = mBuilder.build();
						mNotification.flags = Notification.FLAG_SHOW_LIGHTS;
						mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						mNotificationManager.notify(13, mNotification);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
