/*
 * Runs ExtractorActivity once as a single Robolectric test and prints what a user would see: the
 * screen texts, the dialog left showing, the intents started and the extracted files with their
 * sizes. The system properties choose whether Fora counts as installed and which buttons to press,
 * in order. After each press it waits for extraction through
 * ExtractorActivityTest.awaitExtraction, so later presses and the final report see the finished
 * state.
 */
package com.miroro.fora.dict.lexdb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part for ExtractorActivity under Robolectric, which stands in for the
 * Android device. -Dfora=installed marks the Fora app installed; -Dpress="A,B" presses the
 * buttons with those texts, on the screen or in the dialog then showing. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractorStart {

    /**
     * Positive comes first, so when two dialog buttons share a text, the positive one is pressed.
     */
    private static final int[] DIALOG_BUTTONS = {DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

    @Test
    public void run() throws InterruptedException {
        ExtractorActivity activity =
                Robolectric.buildActivity(ExtractorActivity.class).setup().get();
        if ("installed".equals(System.getProperty("fora"))) {
            ExtractorActivityTest.installFora(activity);
        }
        for (int id : new int[] {R.id.title, R.id.for_use_with, R.id.message, R.id.install,
                R.id.manual}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        // Splitting the empty default gives a single empty string, which the isEmpty check skips,
        // so no property means no presses.
        for (String text : System.getProperty("press", "").split(",")) {
            if (!text.isEmpty()) {
                // Holding the assets keeps an extraction at its first file until the press ends.
                synchronized (activity.getAssets()) {
                    press(activity, text.trim());
                }
                ExtractorActivityTest.awaitExtraction();
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AlertDialog that is still showing is reported, since title and message come from
        // its shadow.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + "\n"
                    + shadowOf((AlertDialog) dialog).getMessage());
        }
        // Started intents are drained one by one until the queue returns null.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + intent.getAction() + " DICTID="
                    + intent.getStringExtra("DICTID"));
        }
        // listFiles gives null when the target directory was never created, as after an abort or
        // when nothing was pressed.
        File[] files = new File(ExtractorActivity.foraDir, DictInfo.TARGET_DIR).listFiles();
        for (File file : files == null ? new File[0] : files) {
            System.out.println(file + " " + file.length() + " bytes");
        }
    }

    /**
     * The Install button is matched first, then the buttons of the latest alert dialog. A text
     * that matches nothing showing throws, which fails the run.
     */
    private static void press(ExtractorActivity activity, String text) {
        Button install = activity.findViewById(R.id.install);
        if (install.getText().toString().equals(text)) {
            install.performClick();
            return;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : DIALOG_BUTTONS) {
            Button button = dialog == null ? null : dialog.getButton(which);
            if (button != null && button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("No button \"" + text + "\" is showing");
    }
}
