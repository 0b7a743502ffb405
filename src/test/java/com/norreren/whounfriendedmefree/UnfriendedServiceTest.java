/*
 * Robolectric tests of the background check that the summary screen schedules as an alarm. setUp
 * stores a two-friend baseline and the first-use flag. Each test writes the server's friends list,
 * launches FriendsSummary to schedule the alarm, and starts the service from the alarm's saved
 * intent as the host would. The assertions then read the notifications, the stopped-service
 * record, the preference counters, and the type of the next scheduled alarm.
 */
package com.norreren.whounfriendedmefree;

import static com.norreren.whounfriendedmefree.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UnfriendedServiceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The session cookie lets the service's fetch succeed.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=100000");
        // the baseline a first fetch stored
        FriendsData baseline = new FriendsData();
        baseline.setFriendIds(new ArrayList<>(Arrays.asList("100001", "bob.jones")));
        baseline.setNames(new ArrayList<>(Arrays.asList("Alice Smith", "Bob Jones")));
        new FriendsDatabase(app, null, null, 1).saveFriends(baseline);
        // With this flag, launching FriendsSummary in startFromTheAlarm starts no refresh of its
        // own.
        prefs.edit().putString("NotFirstUse3", "1").apply();
    }

    @After
    public void restoreFriends() throws Exception {
        StandIns.restoreFriends();
    }

    /** Starts the service that the alarm FriendsSummary set names, as the host would. */
    private Intent startFromTheAlarm() {
        // Launching the summary is what schedules the alarm read below.
        Robolectric.buildActivity(FriendsSummary.class).setup();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peek leaves the alarm scheduled, so later tests can still read the next alarm's type.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UnfriendedService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) means no flags and start id 1.
        Robolectric.buildService(UnfriendedService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aChangePostsTheNotificationThatOpensLogin() throws Exception {
        // today's counts so far: two lost
        prefs.edit().putInt("lastTimeDayOfYear", Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                .putString("recently_deleted", "2").apply();
        // The server now lists one of the two baseline friends, so the service finds one lost
        // friend and adds it to today's count: 2 becomes 3.
        StandIns.friends("100001,Alice Smith");
        startFromTheAlarm();
        waitFor(() -> shadowOf(notifications()).size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Login.class.getName(), opens.getComponent().getClassName());
        assertEquals("3", prefs.getString("recently_deleted", "0"));
        // After posting, the service stops itself.
        assertEquals(UnfriendedService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void noChangeStopsTheServiceWithoutANotification() throws Exception {
        // The same two friends as the baseline, so there is no change to report.
        StandIns.friends("100001,Alice Smith", "bob.jones,Bob Jones");
        startFromTheAlarm();
        waitFor(() -> shadowOf(app).getNextStoppedService() != null);
        assertEquals(0, shadowOf(notifications()).size());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm type tells the two apart: RTC_WAKEUP is the service's alarm, RTC the
        // summary's.
        assertEquals("the service's own alarm replaced the summary's", AlarmManager.RTC_WAKEUP, shadowOf(alarms).getNextScheduledAlarm().type);
    }

    @Test
    public void withNotificationsOffNoFetchRuns() throws Exception {
        // With notifications "0", the service records no restart time, so restart stays null.
        prefs.edit().putString("notifications", "0").apply();
        StandIns.friends("100001,Alice Smith");
        startFromTheAlarm();
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(prefs.getString("restart", null));
    }

    @Test
    public void aSecondStartInTheSameHourLeavesTheAlarmAsItIs() throws Exception {
        // restart holds the last start's day and hour as dd/MM/yyyy HH; matching the current hour
        // makes this start leave the alarm alone.
        prefs.edit().putString("restart", new SimpleDateFormat("dd/MM/yyyy HH", Locale.US).format(new Date())).apply();
        StandIns.friends("100001,Alice Smith", "bob.jones,Bob Jones");
        startFromTheAlarm();
        waitFor(() -> shadowOf(app).getNextStoppedService() != null);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals("the summary's alarm", AlarmManager.RTC, shadowOf(alarms).getNextScheduledAlarm().type);
    }

    @Test
    public void aStartInTheSameHourOnALaterDaySchedulesTheNextCheck() throws Exception {
        StandIns.friends("100001,Alice Smith", "bob.jones,Bob Jones");
        startFromTheAlarm();
        waitFor(() -> shadowOf(app).getNextStoppedService() != null);
        // the same start, as if it had run yesterday in this hour
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Replaces only the day part of the stored restart value with yesterday's, keeping the
        // hour.
        prefs.edit().putString("restart", prefs.getString("restart", "").replace(day.format(new Date()), day.format(yesterday.getTime()))).apply();
        startFromTheAlarm();
        waitFor(() -> shadowOf(app).getNextStoppedService() != null);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A different day in the same hour counts as a new start, so the service schedules its own
        // alarm.
        assertEquals("the service's own alarm", AlarmManager.RTC_WAKEUP, shadowOf(alarms).getNextScheduledAlarm().type);
    }
}
