/*
 * Shows the installed and not-installed external-app dialogs in a MainActivity, reads their
 * message text, presses their buttons and checks the intent the activity starts for each button.
 * Dialog fragments are committed and click listeners run only when the main looper is idled, so
 * each helper idles it before reading. The package manager shadow is given a launcher activity so
 * that the app counts as installed. One test recreates the activity to check that dialogs already
 * shown come back with their app.
 */
package com.mivazo.wechange.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.mivazo.wechange.R;
import com.mivazo.wechange.models.ExternalAppInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExternalAppDialogsTest {
    private static final String APP = "org.example.chat";
    private static final String URL = "https://chat.example.org/";

    /**
     * JUnit builds a new test instance for each test, so every test gets its own created, started
     * and resumed activity.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    private AlertDialog show(AppCompatDialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "external_app");
        shadowOf(Looper.getMainLooper()).idle();
        // Without the idle above, the fragment transaction would not have run and getDialog would
        // return null.
        return (AlertDialog) dialog.getDialog();
    }

    /** The dialog hands a click to its listener through the main looper. */
    private Intent click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns and consumes the next started intent, or null when the button started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Job 5: the message, then the app, the browser and cancel. */
    @Test
    public void offersAnInstalledApp() {
        ComponentName launcher = new ComponentName(APP, APP + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        // A MAIN/LAUNCHER filter on that component lets getLaunchIntentForPackage(APP) resolve, so
        // the positive button's intent targets launcher.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        ExternalAppInformation info = new ExternalAppInformation(APP, R.string.app_name, R.string.notification_channel_name, URL);
        AlertDialog dialog = show(new ExternalAppInstalledDialog(info));

        // The message joins three parts with blank lines: the installed text with the app name,
        // the description resource and the browser hint.
        assertEquals(activity.getString(R.string.dialog_external_app_installed, "Community")
                + "\n\nPlatform notifications\n\n" + activity.getString(R.string.dialog_external_app_browser_alternative),
                message(dialog));
        assertEquals(launcher, click(dialog, AlertDialog.BUTTON_POSITIVE).getComponent());
        // A new dialog is shown for each further button, because the first one has already been
        // clicked.
        Intent browser = click(show(new ExternalAppInstalledDialog(info)), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(URL, browser.getDataString());
        dialog = show(new ExternalAppInstalledDialog(info));
        assertNull(click(dialog, AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
    }

    /** Job 6: no instructions, the store page instead of the app, no browser without a URL. */
    @Test
    public void offersToInstallAMissingApp() {
        AlertDialog dialog = show(new ExternalAppNotInstalledDialog(
                new ExternalAppInformation(APP, R.string.app_name, R.string.notification_channel_name, null)));

        assertEquals(activity.getString(R.string.dialog_external_app_not_installed, "Community"), message(dialog));
        // With a null URL the browser button is hidden, not merely disabled.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        Intent store = click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + APP, store.getDataString());
    }

    /** A shown dialog comes back with its app after the activity is recreated, as on rotation. */
    @Test
    public void dialogsSurviveRecreation() {
        // Recreation needs a controller, so this test builds its own activity; the field's
        // activity only supplies strings.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ExternalAppInformation info = new ExternalAppInformation(APP, R.string.app_name, null, null);
        new ExternalAppInstalledDialog(info).show(controller.get().getSupportFragmentManager(), "installed");
        new ExternalAppNotInstalledDialog(info).show(controller.get().getSupportFragmentManager(), "missing");
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment manager restores both dialogs by tag in the new activity, and each must
        // rebuild its message from state it kept.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialog_external_app_installed, "Community"), message(dialog(controller, "installed")));
        assertEquals(activity.getString(R.string.dialog_external_app_not_installed, "Community"), message(dialog(controller, "missing")));
    }

    private AlertDialog dialog(ActivityController<MainActivity> controller, String tag) {
        return (AlertDialog) ((AppCompatDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
