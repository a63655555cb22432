/*
 * Checks the notification check end to end, starting it by sending the same broadcast its alarm
 * sends. With a forum login stored, the check must post mention, reply and mail notifications
 * under ids 11, 12 and 13. Tapping each one must then open the matching list screen. Because the
 * check runs in the background, the test polls for the notifications before reading them.
 */
package com.beldetra.guiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.beldetra.guiyou.byr.MailBoxActivity;
import com.beldetra.guiyou.byr.ReferListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class ForumNotificationTest extends GuiyouTestBase {

    /** The intent that tapping the notification starts. */
    private static Intent tap(Notification notification) throws Exception {
        // Sending the content intent records the started activity on the application's shadow, and
        // getNextStartedActivity then takes it off that queue.
        notification.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void alarmPostsMentionReplyAndMailNotificationsEachOpeningItsList() throws Exception {
        setPrefs("byr_username", "alice", "byr_password", "alice123");
        Application app = RuntimeEnvironment.getApplication();
        // What the alarm that the application and the settings set up sends.
        PendingIntent.getBroadcast(app, 0, new Intent(app, CheckNotificationReceiver.class), 0).send();
        // The shadow manager keeps posted notifications by id, so the lookups below go by id
        // rather than by order.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The check's requests end off the main thread, so the test polls until all three
        // notifications are posted.
        waitFor("three notifications", () -> notifications.size() == 3);

        Notification mention = notifications.getNotification(11);
        assertEquals("有1篇文章提及了您", shadowOf(mention).getContentTitle().toString());
        Notification reply = notifications.getNotification(12);
        assertEquals("您的文章有1条回复", shadowOf(reply).getContentTitle().toString());
        Notification mail = notifications.getNotification(13);
        assertEquals("您收到了新的站内信", shadowOf(mail).getContentTitle().toString());

        Intent opened = tap(mention);
        assertEquals(ReferListActivity.class.getName(), opened.getComponent().getClassName());
        // The mention and reply notifications open the same list screen, and only the TYPE extra,
        // "at" or "reply", tells them apart.
        assertEquals("the mention notification opens", "at", opened.getStringExtra("TYPE"));
        opened = tap(reply);
        assertEquals(ReferListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("the reply notification opens", "reply", opened.getStringExtra("TYPE"));
        assertEquals(MailBoxActivity.class.getName(), tap(mail).getComponent().getClassName());
    }
}
