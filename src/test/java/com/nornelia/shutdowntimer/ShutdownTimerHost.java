package com.nornelia.shutdowntimer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The app's start here: Robolectric plays the Android host, launches MainActivity as the home
 * screen would and prints what its screen shows. With -DshutdownApp=true the shutdown app is
 * stood in by a launcher activity in Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutdownTimerHost {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property, which counts only when it equals "true",
        // ignoring case.
        if (Boolean.getBoolean("shutdownApp"))
            installShutdownApp();
        Context context = RuntimeEnvironment.getApplication();
        // This is the intent the home screen would send: the package's own launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Message: " + ((TextView) activity.findViewById(R.id.tvMessage)).getText());
        System.out.println("Button: " + ((Button) activity.findViewById(R.id.btnShutdownTimer)).getText());
    }

    /** Stands in the shutdown app: a launcher activity of its package in Robolectric's package manager. */
    static void installShutdownApp() throws Exception {
        ComponentName component = new ComponentName(MainActivity.PACKAGE_SHUTDOWN, MainActivity.PACKAGE_SHUTDOWN + ".MainActivity");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A second call leaves a single activity entry.
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // getLaunchIntentForPackage finds only activities with MAIN and LAUNCHER, so without this
        // filter the package has no launch intent.
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
