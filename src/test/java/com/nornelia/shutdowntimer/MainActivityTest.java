package com.nornelia.shutdowntimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String INSTALL_MESSAGE = "Vui lòng cài đặt ứng dụng shutdown của hệ thống!";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ShutdownTimer", Context.MODE_PRIVATE);

    private MainActivity open() {
        // setup() takes the activity through create, start and resume, so anything it does on
        // opening is done by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithAndWithoutShutdownApp() throws Exception {
        assertEquals(INSTALL_MESSAGE, text(open(), R.id.tvMessage));

        ShutdownTimerHost.installShutdownApp();
        MainActivity activity = open();
        assertEquals("", text(activity, R.id.tvMessage));
        assertEquals("Chọn giờ tắt", text(activity, R.id.btnShutdownTimer));
    }

    @Test
    public void tapOpensPickerAtSavedTimeOnlyWithShutdownApp() throws Exception {
        // No shutdown app is registered yet, so the tap must not open a dialog.
        open().findViewById(R.id.btnShutdownTimer).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(INSTALL_MESSAGE, ShadowToast.getTextOfLatestToast());

        ShutdownTimerHost.installShutdownApp();
        prefs.edit().putInt(MainActivity.HOUR, 7).putInt(MainActivity.MINUTE, 45).commit();
        open().findViewById(R.id.btnShutdownTimer).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("Chọn thời gian tắt máy", shadowOf(picker).getTitle());
        assertEquals(7, shadowOf(picker).getHourOfDay());
        assertEquals(45, shadowOf(picker).getMinute());
    }

    @Test
    public void pickingTimeSavesItStartsServiceAndClosesAfterOneSecond() throws Exception {
        ShutdownTimerHost.installShutdownApp();
        MainActivity activity = open();
        activity.findViewById(R.id.btnShutdownTimer).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the confirm click posted before the result is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertScheduledForTomorrowMidnight(activity);
        // The activity is still open right after confirming and only finishes once one second has
        // passed.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reopeningWithSavedTimeShowsItStartsServiceAndStaysOpen() {
        // Only hour and minute are saved here, so the activity itself works out tomorrow's day.
        prefs.edit().putInt(MainActivity.HOUR, 0).putInt(MainActivity.MINUTE, 0).commit();
        MainActivity activity = open();

        assertScheduledForTomorrowMidnight(activity);
        // After two seconds the activity is still not finishing, which shows that only picking a
        // time closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.isFinishing());
    }

    /** 00:00 is always earlier than now, so it is saved for tomorrow. */
    private void assertScheduledForTomorrowMidnight(MainActivity activity) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // %1$td/%1$tm/%1$tY formats tomorrow's date as day/month/year, and 00:00 appears in
        // 12-hour form as 12:00:AM.
        assertEquals(String.format("Thiết bị sẽ được tắt vào: %1$td/%1$tm/%1$tY - 12:00:AM", tomorrow),
                text(activity, R.id.tvMessage));
        assertEquals(0, prefs.getInt(MainActivity.HOUR, -1));
        assertEquals(0, prefs.getInt(MainActivity.MINUTE, -1));
        // The day of month stored is tomorrow's, so at month end it becomes 1.
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), prefs.getInt(MainActivity.DAY, -1));
        assertEquals(AutoShutdownTimer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
