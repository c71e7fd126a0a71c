/*
 * Drives ExtractorActivity under Robolectric and checks each install path: the info screen,
 * missing SD card, missing Fora app, a blocked directory, reinstall, cancel, I/O failure and the
 * hand-off intent. setUp wipes foraDir, so every test starts with no extracted data. The helpers
 * share one rule: extraction runs on its own thread and reports back through the main looper, so a
 * test must join that thread and then idle the looper before it checks dialogs or files. Holding
 * the lock on the activity's assets during a click stops the extractor at its first asset, which
 * gives the test time to see or cancel the progress dialog.
 */
package com.miroro.fora.dict.lexdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExtractorActivityTest {

    private ExtractorActivity activity;

    /**
     * Target directory for the extracted files, under foraDir; assertExtracted and the abort tests
     * check it.
     */
    private File lexDb;

    @Before
    public void setUp() {
        // Deleting the whole Fora tree keeps data from an earlier test from passing as a reinstall
        // or as extracted output.
        ExtractorActivity.delete(ExtractorActivity.foraDir);
        lexDb = new File(ExtractorActivity.foraDir, DictInfo.TARGET_DIR);
    }

    /** Marks the Fora app installed, as the device would have it. */
    static void installFora(Activity activity) {
        PackageInfo fora = new PackageInfo();
        fora.packageName = "com.miroro.fora";
        shadowOf(activity.getPackageManager()).installPackage(fora);
    }

    /** Waits until any extraction thread has ended, then runs what it posted to the UI. */
    static void awaitExtraction() throws InterruptedException {
        // The extractor thread is found by name, not by reference; if none is running, the loop
        // joins nothing and only the looper is idled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(DictInfo.NAME + " data extractor")) {
                thread.join();
            }
        }
        // Idling runs the dialogs and intents that the thread posted to the UI, which the
        // assertions then read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(boolean foraInstalled) {
        activity = Robolectric.buildActivity(ExtractorActivity.class).setup().get();
        if (foraInstalled) {
            installFora(activity);
        }
    }

    /** Presses Install while the extractor waits at its first asset, so the progress shows first. */
    private void pressInstall() throws InterruptedException {
        // The click happens inside the lock, so the extraction thread blocks on the assets until
        // the block ends and the progress dialog comes first.
        synchronized (activity.getAssets()) {
            activity.findViewById(R.id.install).performClick();
        }
        awaitExtraction();
    }

    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling runs whatever the button's listener posts, such as the next dialog or the start
        // of extraction.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // The message is checked by substring and passed as the failure text, so a mismatch prints
        // the full message.
        assertTrue(shadowOf(dialog).getMessage().toString(),
                shadowOf(dialog).getMessage().toString().contains(message));
    }

    private void assertExtracted() throws IOException {
        // Comparing the count first makes any leftover file, such as the stray file from a
        // reinstall test, fail the check.
        assertEquals(ExtractorActivity.FILES.length, lexDb.list().length);
        for (String file : ExtractorActivity.FILES) {
            // Each target file must equal its asset named file + ".gzip" after gunzip, byte for
            // byte.
            try (InputStream in = new GZIPInputStream(activity.getAssets().open(file + ".gzip"))) {
                ByteArrayOutputStream expected = new ByteArrayOutputStream();
                in.transferTo(expected);
                assertArrayEquals(file, expected.toByteArray(),
                        Files.readAllBytes(new File(lexDb, file).toPath()));
            }
        }
    }

    @Test
    public void infoScreenShowsTheDictionary() {
        start(false);
        TextView title = activity.findViewById(R.id.title);
        assertEquals(DictInfo.NAME, title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(18f, title.getTextSize(), 0f);
        assertEquals("for using in Fora Dictionary",
                ((TextView) activity.findViewById(R.id.for_use_with)).getText().toString());
        assertEquals("Articles: 147306\nSpace used on SD-card: ~ 40 MB\n"
                + "Estimated time to install: ~ 5 minute(s)\n",
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertEquals("Install dictionary",
                ((Button) activity.findViewById(R.id.install)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.manual)).getText().toString()
                .contains("you can safely uninstall this application."));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storageFailureClosesTheScreen() {
        // Removing the external storage directory is how the test makes the SD card unavailable.
        ExtractorActivity.delete(Environment.getExternalStorageDirectory());
        start(false);
        assertDialog("Storage failure", "SD-card not available");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installWithoutForaWritesNothing() {
        start(false);
        activity.findViewById(R.id.install).performClick();
        assertDialog("Package for Fora Dictionary", "Fora Dictionary is not installed");
        // The Fora check runs before anything is written, so not even foraDir is created.
        assertFalse(ExtractorActivity.foraDir.exists());
    }

    @Test
    public void installExtractsAndHandsTheDictionaryToFora() throws Exception {
        start(true);
        pressInstall();
        assertExtracted();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.miroro.fora.action.ADDPACKAGE", intent.getAction());
        // The extra must match the dictionary id exactly, and the flags must be exactly
        // FLAG_ACTIVITY_NEW_TASK and nothing more.
        assertEquals("674247587", intent.getStringExtra("DICTID"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        // The progress dialog is the latest dialog, and it must be dismissed once the hand-off is
        // done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void installWithoutForaActivityTellsHowToRescan() throws Exception {
        start(true);
        // With activity checking on, Robolectric makes startActivity fail when nothing resolves
        // the intent, which sends the activity into its rescan advice.
        shadowOf(activity.getApplication()).checkActivities(true);
        pressInstall();
        assertExtracted();
        assertDialog("Success", "select \"Rescan storage\"");
    }

    @Test
    public void installReportsADirectoryThatCannotBeCreated() throws Exception {
        start(true);
        ExtractorActivity.foraDir.getParentFile().mkdirs();
        // A plain file at foraDir's path makes creating the directory fail, and the test checks
        // that the file is left as it was.
        assertTrue(ExtractorActivity.foraDir.createNewFile());
        activity.findViewById(R.id.install).performClick();
        assertDialog("Error", "Can't create dictionary directory");
        assertTrue(ExtractorActivity.foraDir.isFile());
    }

    @Test
    public void reinstallWipesAndExtractsAgain() throws Exception {
        start(true);
        File stray = new File(lexDb, "stray");
        // A stray file makes lexDb look like an earlier install, which sets off the Reinstall
        // dialog.
        assertTrue(stray.getParentFile().mkdirs() && stray.createNewFile());
        activity.findViewById(R.id.install).performClick();
        assertDialog("Reinstall", "installed already");
        press(DialogInterface.BUTTON_POSITIVE);
        assertDialog("Confirm", "Continue?");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitExtraction();
        assertFalse(stray.exists());
        assertExtracted();
    }

    @Test
    public void reinstallCancelOrNoLeavesTheOldData() throws Exception {
        start(true);
        File stray = new File(lexDb, "stray");
        assertTrue(stray.getParentFile().mkdirs() && stray.createNewFile());
        activity.findViewById(R.id.install).performClick();
        // First round: No on the Reinstall dialog. Second round: Yes on Reinstall, then No on
        // Confirm.
        press(DialogInterface.BUTTON_NEGATIVE);
        activity.findViewById(R.id.install).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        awaitExtraction();
        // One entry means only the stray file is left, so neither refusal wiped or extracted
        // anything.
        assertEquals(1, lexDb.list().length);
        assertTrue(stray.exists());
    }

    @Test
    public void cancelDuringExtractionAborts() throws Exception {
        start(true);
        synchronized (activity.getAssets()) {
            activity.findViewById(R.id.install).performClick();
            // Idling inside the lock shows the progress dialog while the extractor is still
            // blocked, so the cancel arrives before any file is written.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        awaitExtraction();
        assertDialog("Abort", "Aborted by User");
        // An abort removes the partial target directory and sends no intent to Fora.
        assertFalse(lexDb.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ioErrorDuringExtractionReportsFailure() throws Exception {
        start(true);
        synchronized (activity.getAssets()) {
            activity.findViewById(R.id.install).performClick();
            // A directory at the first target file's path makes opening that file for writing fail
            // with FileNotFoundException once the lock is released.
            assertTrue(new File(lexDb, ExtractorActivity.FILES[0]).mkdir());
        }
        awaitExtraction();
        assertDialog("Failure", "java.io.FileNotFoundException");
        assertFalse(lexDb.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
