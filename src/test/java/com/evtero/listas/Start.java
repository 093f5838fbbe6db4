package com.evtero.listas;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host as Android does at launch and prints what the first screen shows.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog on top: " + (message == null ? "" : message.getText()));
        } else if (activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE) {
            System.out.println("No lists yet: the empty view is shown.");
        } else {
            System.out.println("Lists: " + activity.getListData().size());
        }
    }
}
