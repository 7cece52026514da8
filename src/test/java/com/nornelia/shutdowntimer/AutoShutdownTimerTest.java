/*
 * Tests the shutdown timer service by saving an hour, minute and day of month to shared
 * preferences, starting the service and polling until its timer thread launches an activity or the
 * wait runs out. Each test checks that the shutdown app's package is launched only when that app
 * is installed, the saved day is today and the saved time has passed, and that a launch moves the
 * saved day forward by one. The time-zone test changes the default zone between start and check so
 * that the check falls on the next date.
 */
package com.nornelia.shutdowntimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AutoShutdownTimerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same store the service reads and writes, which is why the tests can check its
     * DAY value after a run.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ShutdownTimer", Context.MODE_PRIVATE);

    private void save(Calendar time) {
        // commit() writes synchronously, so the values are in place before the service is started.
        prefs.edit().putInt(MainActivity.HOUR, time.get(Calendar.HOUR_OF_DAY))
                .putInt(MainActivity.MINUTE, time.get(Calendar.MINUTE))
                .putInt(MainActivity.DAY, time.get(Calendar.DAY_OF_MONTH)).commit();
    }

    /** Today at 00:00, a time that has always passed. */
    private static Calendar todayAtMidnight() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        return time;
    }

    /**
     * Starts the service, moves the default time zone to the given one before its first check (the
     * timer's 100 ms delay) and waits up to the given time for its timer thread to launch an activity.
     */
    private Intent startAndAwaitLaunch(long millis, TimeZone zoneOfChecks) throws InterruptedException {
        // The service is started before the zone changes, so creation and the first check run
        // under different default zones.
        ServiceController<AutoShutdownTimer> service = Robolectric.buildService(AutoShutdownTimer.class).create().startCommand(0, 1);
        TimeZone.setDefault(zoneOfChecks);
        assertEquals("NotificationShutdownTimer", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        Intent launched = null;
        // Polls every 20 ms and stops at the first started activity, so a launch ends the wait
        // early, while a null result always costs the full wait.
        for (long end = System.currentTimeMillis() + millis; launched == null && System.currentTimeMillis() < end; Thread.sleep(20))
            launched = shadowOf(app).getNextStartedActivity();
        // Destroying the service stops its timer, so it cannot launch anything during the next
        // start in the same test.
        service.destroy();
        return launched;
    }

    @Test
    public void launchesShutdownAppOnceTimePassedOnSavedDay() throws Exception {
        ShutdownTimerHost.installShutdownApp();
        Calendar midnight = todayAtMidnight();
        save(midnight);

        assertEquals(MainActivity.PACKAGE_SHUTDOWN, startAndAwaitLaunch(5000, TimeZone.getDefault()).getComponent().getPackageName());
        // add() also rolls the month, so on the 31st the expected day is 1.
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(midnight.get(Calendar.DAY_OF_MONTH), prefs.getInt(MainActivity.DAY, -1));
    }

    @Test
    public void launchesNothingWithoutShutdownAppOrBeforeSavedTimeAndDay() throws Exception {
        Calendar passed = todayAtMidnight();
        save(passed);
        assertNull(startAndAwaitLaunch(500, TimeZone.getDefault()));
        // Without the shutdown app nothing is launched and the saved day stays unchanged.
        assertEquals(passed.get(Calendar.DAY_OF_MONTH), prefs.getInt(MainActivity.DAY, -1));

        ShutdownTimerHost.installShutdownApp();

        Calendar later = Calendar.getInstance();
        // Two minutes ahead has not passed within the 500 ms wait, and the day saved with it moves
        // too if this crosses midnight.
        later.add(Calendar.MINUTE, 2);
        save(later);
        assertNull(startAndAwaitLaunch(500, TimeZone.getDefault()));

        passed.add(Calendar.DAY_OF_MONTH, 1);
        save(passed);
        // 00:00 on tomorrow's date is not today, so nothing launches and the day is left as saved.
        assertNull(startAndAwaitLaunch(500, TimeZone.getDefault()));
        assertEquals(passed.get(Calendar.DAY_OF_MONTH), prefs.getInt(MainActivity.DAY, -1));
    }

    @Test
    public void checksSavedTimeOnTheDayOfTheCheckNotOfTheStart() throws Exception {
        ShutdownTimerHost.installShutdownApp();
        TimeZone zone = TimeZone.getDefault();
        // Whole-hour zones where it is now 22:xx at the start and 01:xx of the next day at the check,
        // as when midnight passes between the two.
        int offset = Math.floorMod(22 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        // %+03d writes a sign and two digits, so -9 becomes GMT-09:00.
        TimeZone atCheck = TimeZone.getTimeZone(String.format("GMT%+03d:00", offset + 3));
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
            // Today's date at the check, 12:00: passed on the start's date, still ahead on the check's.
            Calendar checkDayNoon = Calendar.getInstance(atCheck);
            checkDayNoon.set(Calendar.HOUR_OF_DAY, 12);
            checkDayNoon.set(Calendar.MINUTE, 0);
            save(checkDayNoon);
            // A check using the start's date would find 12:00 passed and launch, so a null result
            // shows the check's own date was used.
            assertNull(startAndAwaitLaunch(500, atCheck));
        } finally {
            // startAndAwaitLaunch leaves the check zone as the default, so the zone must be put
            // back here for the other tests.
            TimeZone.setDefault(zone);
        }
    }
}
