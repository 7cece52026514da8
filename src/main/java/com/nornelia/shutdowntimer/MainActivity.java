/*
 * Lets the user pick a daily shutdown time and saves the hour, minute and day of month of its next
 * occurrence to the "ShutdownTimer" preferences that AutoShutdownTimer polls. It also starts that
 * service. On create it shows whether the shutdown package has a launcher activity and, if a time
 * is already saved, re-runs setupTime without closing. The button opens a 24-hour picker preset to
 * the saved time or the current time. A choice goes through setupTime, which closes the activity a
 * second later. The static checkApp is also called by the service before each launch.
 */
package com.nornelia.shutdowntimer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private TextView tvMessage;
    private Button btnTimer;
    private SharedPreferences sharedPreferences;
    private int hour;
    private int minute;
    /**
     * These preference keys are read by AutoShutdownTimer from the same "ShutdownTimer" file.
     */
    public static final String HOUR = "hour";
    public static final String PACKAGE_SHUTDOWN = "com.singmate.shutdown";
    public static final String MINUTE = "minute";
    public static final String DAY = "day";

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvMessage = findViewById(R.id.tvMessage);
        btnTimer = findViewById(R.id.btnShutdownTimer);

        if (checkApp(context)) {
            tvMessage.setText("");
            btnTimer.setText("Chọn giờ tắt");
        } else {
            tvMessage.setText("Vui lòng cài đặt ứng dụng shutdown của hệ thống!");
        }
        sharedPreferences = getSharedPreferences("ShutdownTimer", Context.MODE_PRIVATE);

        hour = sharedPreferences.getInt(HOUR, -1);
        minute = sharedPreferences.getInt(MINUTE, -1);
        // Restores a saved schedule on every launch, restarting the service and refreshing the
        // message but leaving the activity open.
        if (hour != -1 && minute != -1) {
            setupTime(hour, minute, false);
        }
        btnTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkApp(context)) {
                    final Calendar mCurrentTime = Calendar.getInstance();
                    // Re-read on each click, since setupTime may have changed the values after
                    // onCreate.
                    hour = sharedPreferences.getInt(HOUR, -1);
                    minute = sharedPreferences.getInt(MINUTE, -1);
                    TimePickerDialog mTimePicker;
                    // Values of -1 mean nothing is saved, so the picker starts at the current hour
                    // and minute instead.
                    mTimePicker = new TimePickerDialog(MainActivity.this, AlertDialog.THEME_HOLO_DARK, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            setupTime(selectedHour, selectedMinute, true);

                        }
                    }, hour == -1 ? mCurrentTime.get(Calendar.HOUR_OF_DAY) : hour, minute == -1 ? mCurrentTime.get(Calendar.MINUTE) : minute, true);//Yes 24 hour time
                    mTimePicker.setTitle("Chọn thời gian tắt máy");
                    mTimePicker.show();
                }else{
                    Toast.makeText(context,"Vui lòng cài đặt ứng dụng shutdown của hệ thống!",Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Computes the next occurrence as today at the given hour and minute, or tomorrow if that
     * moment has passed. For example, choosing 22:30 at 23:00 gives tomorrow 22:30. That day of
     * month is what DAY stores.
     */
    public void setupTime(int shutdownHour, int shutdownMinute, boolean finishApp) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(MainActivity.this, AutoShutdownTimer.class));
        } else {
            startService(new Intent(MainActivity.this, AutoShutdownTimer.class));
        }
        Calendar currentTime = Calendar.getInstance();
        currentTime.set(Calendar.HOUR_OF_DAY, shutdownHour);
        currentTime.set(Calendar.MINUTE, shutdownMinute);
        if (currentTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            currentTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        // hh with a shows a 12-hour clock with an AM/PM marker, even though the picker is 24-hour.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - hh:mm:a");
        String date = sdf.format(currentTime.getTime());
        tvMessage.setText("Thiết bị sẽ được tắt vào: " + date);
        SharedPreferences sharedPreferences = getSharedPreferences("ShutdownTimer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clearing drops every key in the file before the three values are written.
        editor.clear();
        editor.putInt(HOUR, shutdownHour);
        editor.putInt(MINUTE, shutdownMinute);
        editor.putInt(DAY, currentTime.get(Calendar.DAY_OF_MONTH));
        editor.apply();

        // Starts the service a second time only if no running service reports this class name.
        if (!isMyServiceRunning(MainActivity.this, AutoShutdownTimer.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(MainActivity.this, AutoShutdownTimer.class));
            } else {
                startService(new Intent(MainActivity.this, AutoShutdownTimer.class));
            }
        }
        if (finishApp) {
            // The 1000 ms delay leaves the message on screen before the activity closes.
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    MainActivity.this.finish();
                }
            }, 1000);


        }

    }


    /**
     * Matches by fully qualified class name against every entry getRunningServices returns, with
     * Integer.MAX_VALUE as the upper bound on the list size.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the package as installed only if it has an activity handling MAIN with the LAUNCHER
     * category. A package with no launcher activity returns false.
     */
    public static boolean checkApp(Context context) {
        final Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(main, 0);

        for(ResolveInfo app : launchables){
            // check whether the system shutdown app is installed
            if( app.activityInfo.packageName.equals(PACKAGE_SHUTDOWN) ) return true;

        }
        return false;
    }
}
