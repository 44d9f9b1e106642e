/*
 * Launches MaintenanceModeActivity with the main/launcher intent a home screen sends and lets
 * Robolectric run it through its setup lifecycle. It then prints the texts of the title, message,
 * backup and disclaimer views and the checkbox and button states, so the first screen can be
 * inspected without a device.
 */
package com.miui.maintenancemode;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miui.maintenancemode.ui.MaintenanceModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens MaintenanceModeActivity as the launcher would, under Robolectric, and prints
 * what the screen shows. Run it with: mvn -q test -Dtest=LaunchScreen
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {

    @Test
    public void show() {
        // FLAG_ACTIVITY_NEW_TASK matches a start from outside any activity, as from the launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MaintenanceModeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() drives create, start and resume, so the views below are bound and hold their
        // initial state.
        MaintenanceModeActivity activity = Robolectric.buildActivity(MaintenanceModeActivity.class, launch)
                .setup().get();

        Button button = activity.findViewById(R.id.maintenanceModeButton);
        CheckBox checkbox = activity.findViewById(R.id.disclaimer_button);
        System.out.println("title:      " + text(activity.findViewById(R.id.title)));
        System.out.println("message:    " + text(activity.findViewById(R.id.title_msg)));
        System.out.println("backup:     " + text(activity.findViewById(R.id.backup)));
        System.out.println("disclaimer: " + text(activity.findViewById(R.id.disclaimer)));
        System.out.println("checkbox:   " + (checkbox.isChecked() ? "checked" : "unchecked"));
        // The button's enabled state is printed next to the checkbox state because it follows the
        // checkbox.
        System.out.println("button:     " + button.getText() + (button.isEnabled() ? " (enabled)" : " (disabled)"));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
