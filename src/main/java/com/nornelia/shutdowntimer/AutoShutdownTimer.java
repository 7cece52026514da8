/*
 * Runs as a started service that, once a minute, reads the saved hour, minute and day of month
 * from the "ShutdownTimer" preferences. When today's day matches and the saved time has passed, it
 * launches the shutdown package's launcher activity. Before that launch it stores tomorrow's day
 * of month, so the same day cannot match again. On Android O and later it runs in the foreground
 * with the notification from buildNotificationService, and its single Timer lives until onDestroy
 * cancels it.
 */
package com.nornelia.shutdowntimer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AutoShutdownTimer extends Service {
    private Timer shutdownTimer;
    private Calendar mTimeShutdown;
    private Context context = this;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started with startForegroundService must call startForeground soon after,
            // so on O and later it does so here before scheduling.
            startForeground(1247, buildNotificationService(this));
        }

        final SharedPreferences sharedPreferences = getSharedPreferences("ShutdownTimer", Context.MODE_PRIVATE);
        // A Timer created on an earlier start command of this instance is reused.
        if (shutdownTimer == null)
            shutdownTimer = new Timer();

        // The first tick runs after 100 ms, then every 60000 ms, and each tick re-reads the
        // preferences so changes from MainActivity apply on the next minute.
        shutdownTimer.schedule(new TimerTask() {
            public void run() {

                int hour = sharedPreferences.getInt(MainActivity.HOUR, -1);
                int minute = sharedPreferences.getInt(MainActivity.MINUTE, -1);
                int day = sharedPreferences.getInt(MainActivity.DAY, -1);
                // -1 is the getInt default, so a missing key means nothing is scheduled and the
                // tick does nothing.
                if (day == -1 || hour == -1 || minute == -1)
                    return;

                // Today's date with the saved hour and minute, so the time is compared on the day
                // of the check.
                mTimeShutdown = Calendar.getInstance();
                mTimeShutdown.set(Calendar.HOUR_OF_DAY, hour);
                mTimeShutdown.set(Calendar.MINUTE, minute);

                // Example: with 22:30 saved on day 14, a tick at 22:31 on the 14th matches and one
                // at 22:29 does not. Only the day of month is compared, not month or year.
                if (mTimeShutdown.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == day) {
                    if (MainActivity.checkApp(context)) {

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Moves the target to tomorrow so the same day no longer matches.
                        mTimeShutdown.add(Calendar.DAY_OF_MONTH, 1);
                        editor.remove(MainActivity.DAY);
                        // Calendar rolls the month over, so after the add day 31 becomes 1 in a
                        // 31-day month.
                        editor.putInt(MainActivity.DAY, mTimeShutdown.get(Calendar.DAY_OF_MONTH));
                        editor.apply();

                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MainActivity.PACKAGE_SHUTDOWN);
                        startActivity(launchIntent);


                    }


                }
            }
        }, 100, 1 * 60000);
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts the polling.
        return START_STICKY;


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks, since the timer's thread otherwise outlives the service.
        if (shutdownTimer != null)
            shutdownTimer.cancel();
    }

    /**
     * Returns null below O, where onStartCommand does not call startForeground.
     */
    public Notification buildNotificationService(Context context) {
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "NotificationShutdownTimer";
            String CHANNEL_NAME = "NotificationShutdownTimer";
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);


            notification = notificationBuilder.build();
        }
        return notification;
    }
}
