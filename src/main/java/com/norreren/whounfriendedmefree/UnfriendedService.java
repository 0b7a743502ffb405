/*
 * Runs the background friend check. Each start launches a FriendsFetchTask in service mode when
 * the "notifications" preference is "1", and stops itself otherwise. It also schedules the next
 * start through AlarmManager, at most once per clock hour. showNotification posts the "friends
 * list changed" notification, whose tap opens Login on top of its parent stack, and stops the
 * service.
 */
package com.norreren.whounfriendedmefree;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UnfriendedService extends Service {
    SharedPreferences prefs;

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    String today;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Date date= new Date();
        today = dateFormat.format(date);

        // A missing "notifications" preference counts as on, since the default is "1".
        if (prefs.getString("notifications", "1").matches("1")) {
                        // The task runs on its own and the method returns at once; the task stops
                        // the service when it finishes.
                        new FriendsFetchTask(this, "service").execute();
                        // reschedule at most once per hour
                        if (!prefs.getString("restart", "").matches(new SimpleDateFormat("dd/MM/yyyy HH", Locale.US).format(new Date()))) {
                            scheduleAlarm();
                            // Stores the date and hour, e.g. "15/12/2026 14", so any later start
                            // within that clock hour of that day skips scheduling and leaves the
                            // pending alarm as it is.
                            prefs.edit().putString("restart", new SimpleDateFormat("dd/MM/yyyy HH", Locale.US).format(new Date())).apply();
                        }

        } else {
            stopSelf();
        }
        // The system does not recreate the service after killing it; the alarm is what starts it
        // again.
        return START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lollipop and later get the silhouette icon, older versions the full app icon.
     */
    private int notificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_silhouette : R.drawable.icon;
    }

    /**
     * Targets five minutes and one second past the next hour. Example: at 14:40 the alarm is set
     * for 15:05:01, and at 23:30 the added hour rolls over to 00:05:01 on the next day.
     */
    private void scheduleAlarm() {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 5);
        calendar.set(Calendar.SECOND, 1);

        Intent intent = new Intent(this, UnfriendedService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so a new
        // alarm replaces a pending one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }


    /**
     * Works on an instance that was never started, as FriendsFetchTask uses it, since it relies
     * only on the given context and the icon choice.
     */
    public void showNotification(Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setAutoCancel(true)
                .setContentTitle("Your friends list changed")
                .setContentText("Check out what's different")
                .setSmallIcon(notificationIcon())
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        Intent resultIntent = new Intent(context, Login.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Login.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(34757, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Notification id 0, so each new post replaces the previous one.
            notificationManager.notify(0, notification);
            context.stopService(new Intent(context, UnfriendedService.class));
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
