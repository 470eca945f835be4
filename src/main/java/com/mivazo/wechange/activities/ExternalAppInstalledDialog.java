/*
 * Builds the alert for an external app that is already installed. The message names the app and
 * adds the optional instructions and a browser hint when a browser URL exists. The one-argument
 * constructor stores the app info in the fragment's arguments, and onCreateDialog reads it back
 * from there. The positive button passes the package to BaseApplication.openApp, the neutral
 * button opens browserURL, and the negative button only dismisses.
 */
package com.mivazo.wechange.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.mivazo.wechange.BaseApplication;
import com.mivazo.wechange.R;
import com.mivazo.wechange.models.ExternalAppInformation;

public class ExternalAppInstalledDialog extends AppCompatDialogFragment {
    private static final String ARG_APP_INFO = "appInfo";
    private ExternalAppInformation appInfo;


    public ExternalAppInstalledDialog() {
    }

    /**
     * The info goes into the arguments as well as the field, because only the arguments survive
     * when the framework recreates the fragment.
     */
    public ExternalAppInstalledDialog(ExternalAppInformation appInfo) {
        this.appInfo = appInfo;
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_APP_INFO, appInfo);
        setArguments(arguments);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // After a rotation or a restore the framework uses the no-arg constructor, so appInfo comes
        // back from the arguments.
        appInfo = (ExternalAppInformation) requireArguments().getSerializable(ARG_APP_INFO);

        // appTitleResourceKey is unboxed to an int here, so it must not be null; the title also
        // fills the positive button label.
        String appTitle = this.getString(appInfo.appTitleResourceKey);
        String text = this.getString(R.string.dialog_external_app_installed, appTitle);

        // Each optional part is appended after a blank line, so with both present the order is
        // message, instructions, browser hint.
        if (appInfo.instructionsResourceKey != null) {
            text += "\n\n"+this.getString(appInfo.instructionsResourceKey);
        }

        if (appInfo.canRunInBrowser()) {
            text += "\n\n"+this.getString(R.string.dialog_external_app_browser_alternative);
        }

        // A null listener on the negative button means tapping it only closes the dialog.
        builder.setTitle(R.string.dialog_external_app_title)
                .setMessage(text)
                .setPositiveButton(getString(R.string.dialog_external_app_open_app, appTitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseApplication.openApp(getContext(), appInfo.appPackage);
                    }
                })
                .setNegativeButton(R.string.dialog_external_app_cancel, null);

        // Only offer the browser when there is a URL to open
        if (appInfo.canRunInBrowser()) {
            builder.setNeutralButton(R.string.dialog_external_app_open_in_browser, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A plain ACTION_VIEW intent lets the system pick the app that handles the
                    // URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appInfo.browserURL));
                    getContext().startActivity(intent);
                }
            });
        }

        return builder.create();
    }
}
