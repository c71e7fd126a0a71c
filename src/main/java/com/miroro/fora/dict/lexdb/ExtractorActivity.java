/*
 * Android screen that unpacks gzip-compressed dictionary assets into a folder under external
 * storage, for use by a separate dictionary app. The install button checks that the app's package
 * exists and makes sure the base folder is there. If the target folder already exists it asks
 * about reinstalling, then wipes and recreates the folder. A background thread decompresses each
 * listed asset and posts progress to the main thread through a shared Handler, and cancelling the
 * progress dialog sets a shared flag that the thread polls. When the thread ends it calls success,
 * canceled or failure; each one dismisses the progress dialog and then shows a result on the main
 * thread.
 */
package com.miroro.fora.dict.lexdb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class ExtractorActivity extends Activity {
    
    /**
     * Base names of the files written to the target folder, extracted in this order. Each is read
     * from the asset named with ".gzip" appended, so "dict.index" comes from "dict.index.gzip".
     */
    public final static String[] FILES = {
        "dict.index", "dict.data.dz", 
        "ext.index", "ext.data.dz",
        "text.index", "text.data.dz",
        "fdblite.properties"
    };
    
    public static final String FORA_DIRECTORY = ".fora";

    /**
     * Resolved once, when the class loads, from the external storage root at that moment; the
     * install button creates it on demand.
     */
    public static final File foraDir;

    static {
        foraDir = new File(Environment.getExternalStorageDirectory(),
                FORA_DIRECTORY);
    }

    private Handler handler;

    private TextView titleTextView;

    private TextView forUseTextView;

    private TextView messageTextView;

    private Button installButton;

    private TextView manualTextView;

    /**
     * Set by the canceler on the main thread and checked by the extractor thread after each chunk.
     * After an exception, it decides whether the outcome is reported as an abort or as an error.
     */
    private boolean cancel;

    /**
     * Action run by the progress dialog's cancel and dismiss listeners; when it is null, those
     * listeners do nothing.
     */
    private Runnable progressCanceler;

    /**
     * Assigned when progress starts; the update and complete calls skip their work while it is
     * null.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the main thread in onCreate, so every Runnable posted through it runs on the
        // main thread, where views and dialogs may be touched, including Runnables posted by the
        // extractor thread.
        handler = new Handler();
        setContentView(R.layout.main);

        titleTextView = findViewById(R.id.title);
        titleTextView.setTextSize(18);
        titleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleTextView.setText(DictInfo.NAME);

        forUseTextView = findViewById(R.id.for_use_with);
        forUseTextView.setText("for using in Fora Dictionary");

        messageTextView = findViewById(R.id.message);
        // With the current DictInfo values the lines read 147306 articles, ~ 40 MB and ~ 5
        // minute(s).
        messageTextView.setText("Articles: " + DictInfo.ARTICLE_COUNT + "\n"
                + "Space used on SD-card: ~ " + DictInfo.SIZE_ON_SD + " MB\n" 
                + "Estimated time to install: ~ " + DictInfo.ESTIMATED_TIME + " minute(s)\n" );

        installButton = findViewById(R.id.install);
        installButton.setText("Install dictionary");
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean foraInstalled;
                // getPackageInfo throws when the package is unknown, so any exception counts as
                // "not installed" instead of ending the click handler.
                try {
                    foraInstalled = getPackageManager().getPackageInfo(
                            "com.miroro.fora", 0) != null;
                } catch (Exception ex) {
                    foraInstalled = false;
                }
                if (foraInstalled) {
                    // Install proceeds if the base directory already exists or mkdirs succeeds; if
                    // the path cannot be created, the user sees an error and nothing is extracted.
                    if (foraDir.isDirectory()) {
                        install();
                    } else if (foraDir.mkdirs()) {
                        install();
                    } else {
                        errorCreateDir();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ExtractorActivity.this);
                    builder.setTitle("Package for Fora Dictionary");
                    builder.setMessage("Fora Dictionary is not installed on this device. "
                            + "Please install Fora Dictionary and then try again.");
                    builder.setCancelable(true);
                    // The handler is empty; the dialog closes through the builder's default button
                    // behaviour.
                    builder.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                }
                            });
                    final Dialog dialog = builder.create();
                    dialog.setOwnerActivity(ExtractorActivity.this);
                    dialog.show();
                }
            }
        });

        manualTextView = findViewById(R.id.manual);
        manualTextView
                .setText("After successful installation of the dictionary, \n"
                        + "you can safely uninstall this application.");

    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start, so the activity finishes once the user presses OK while storage
        // is unreadable or unwritable.
        File sdCard = Environment.getExternalStorageDirectory();
        if (!sdCard.canRead() || !sdCard.canWrite()) {
            show(new MessageBoxClient() {
                @Override
                public void dialogClosed() {
                    ExtractorActivity.this.finish();
                }}, "Storage failure", "SD-card not available");
        }
    }

    /**
     * Callback fired after the user presses OK in a message box from show; a null client means
     * nothing extra happens.
     */
    public interface MessageBoxClient {
        void dialogClosed();
    }

    /**
     * If the target folder already exists, two confirmations are needed before cleanInstall runs:
     * one to reinstall, one that the dictionary app is closed. Declining either leaves the
     * existing files untouched, and a missing target goes straight to cleanInstall.
     */
    private void install() {

        final File dir = new File(foraDir, DictInfo.TARGET_DIR);
        if (dir.isDirectory()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Reinstall");
            builder.setMessage("The dictionary seems to be installed already.");
            builder.setPositiveButton("Install again",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ExtractorActivity.this);
                            builder.setTitle("Confirm");
                            builder.setMessage("Fora Dictionary must be closed (Menu > \"Exit\") before re-installing.\n"
                                            + "Continue?");
                            builder.setCancelable(true);
                            builder.setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            cleanInstall(dir);
                                        }
                                    });
                            builder.setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialogInterface,
                                                int i) {
                                        }
                                    });
                            final Dialog confirmDialog = builder.create();
                            confirmDialog.setOwnerActivity(ExtractorActivity.this);
                            confirmDialog.show();
                        }
                    });

            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            final Dialog dialog = builder.create();
            dialog.setOwnerActivity(ExtractorActivity.this);
            dialog.show();

        } else {
            cleanInstall(dir);
        }
    }

    /**
     * Removes any previous contents first so the new files land in a freshly created folder. If
     * the folder cannot be created, the user sees the directory error and no thread starts.
     */
    private void cleanInstall(final File dir) {

        delete(dir);

        if (dir.mkdirs()) {

            // Reset here because a previous cancelled run leaves the flag true.
            cancel = false;
            final Runnable extractor = new Runnable() {
                @Override
                public void run() {
                    // Running total of decompressed bytes across all files; it drives the progress
                    // bar.
                    int totalBytes = 0;
                    // Chunk counter shared across all files and not reset per file.
                    int i = 0;
                    final byte[] buffer = new byte[1024];
                    int size;
                    GZIPInputStream in = null;
                    FileOutputStream out = null;
                    try {
                        for (String file : FILES) {
                            // Reports the total at each file boundary, which also switches the
                            // dialog from indeterminate to determinate if one is showing.
                            progressUpdate(null, totalBytes);
                            in = new GZIPInputStream(getAssets().open(
                                    file + ".gzip"));
                            out = new FileOutputStream(new File(dir, file));
                            while ((size = in.read(buffer, 0, buffer.length)) != -1) {
                                out.write(buffer, 0, size);
                                totalBytes += size;
                                // report progress every 16 chunks
                                if (i++ % 16 == 0) {
                                    // Because i starts at 0, the first chunk reports at once; with
                                    // full 1024-byte reads, later reports come about every 16 KiB
                                    // of output.
                                    progressUpdate(null, totalBytes);
                                }
                                // Checked after each chunk is written, so a cancel takes effect
                                // within one read. The thrown exception lands in the cleanup below
                                // with cancel still true.
                                if (cancel) {
                                    throw new RuntimeException("Aborted by User");
                                }
                            }
                            // Closed before the next file's streams replace these references.
                            in.close();
                            out.close();
                        }
                        // Reached only after every file has been copied without an exception.
                        success();
                    } catch (Exception ex) {
                        // Close errors are swallowed so that the folder removal and the report
                        // below still run.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                            }
                        }
                        // Any exception, including a user abort, removes the whole target folder
                        // along with its partial files.
                        delete(dir);
                        // A user abort also arrives as an exception, so the flag is what separates
                        // it from a real error.
                        if (cancel) {
                            canceled();
                        } else {
                            failure(ex.toString());
                        }
                    }
                }
            };

            // Extraction runs off the main thread; its results reach the UI only through handler
            // posts.
            final Thread extractorThread = new Thread(extractor);
            extractorThread.setName(DictInfo.NAME + " data extractor");
            extractorThread.start();

            // Handed to the progress dialog; it only sets the flag, which the extractor thread
            // notices at its next chunk.
            final Runnable canceler = new Runnable() {
                @Override
                public void run() {
                    cancel = true;
                }
            };

            // Posted after the thread has started, so the thread's first progress updates may be
            // handled before this dialog exists.
            progressStart(canceler, "Extracting..");

        } else {
            errorCreateDir();
        }
    }

    /**
     * Builds and shows the progress dialog on the main thread. The canceler is stored in
     * progressCanceler for the listeners below, and a null message leaves the dialog without text.
     */
    public void progressStart(final Runnable canceler, final String message) {
        handler.post(new Runnable() {
            public void run() {
                progressCanceler = canceler;
                progressDialog = new ProgressDialog(ExtractorActivity.this);
                progressDialog.setCancelable(true);
                if (message != null) {
                    progressDialog.setMessage(message);
                }
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Stays indeterminate until the first update with a real value arrives.
                progressDialog.setIndeterminate(true);
                // Any dismissal, including the one from progressComplete, runs a canceler that is
                // still set and then drops the dialog reference.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (progressCanceler != null) {
                            progressCanceler.run();
                            progressDialog = null;
                        }
                    }
                });

                // A user cancel, such as the back key, runs the canceler and clears it, so the
                // dismissal that follows the cancel does not run it a second time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (progressCanceler != null) {
                            progressCanceler.run();
                            progressCanceler = null;
                        }
                    }
                });
                // Maximum in KiB.
                progressDialog.setMax(DictInfo.TOTAL_BYTES/1024);
                progressDialog.setOwnerActivity(ExtractorActivity.this);
                progressDialog.show();
            }
        });
    }

    /**
     * Posts to the main thread. A null message keeps the current text, -1 returns the bar to
     * indeterminate mode, and updates that arrive while no dialog is set are ignored.
     */
    public void progressUpdate(final String message, final int value) {
        handler.post(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    if (message != null)
                        progressDialog.setMessage(message);
                    if (value != -1) {
                        // Any real value makes the bar determinate. For example, 37262014 bytes
                        // shows as 36388, which is also the maximum, because integer division
                        // drops the last 702 bytes.
                        progressDialog.setIndeterminate(false);
                        // Same KiB scale as the maximum.
                        progressDialog.setProgress(value/1024);
                    } else {
                        progressDialog.setIndeterminate(true);
                    }
                }
            }
        });
    }

    /**
     * Dismisses through the main thread, which also triggers the dismiss listener set up in
     * progressStart.
     */
    public void progressComplete() {
        handler.post(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Each outcome method first posts the dismissal of the progress dialog and then posts its own
     * message; both go through the same handler and run in that order.
     */
    private void success() {
        progressComplete();
        handler.post(new Runnable() {
            public void run() {

                try {

                    // Asks the dictionary app, through a custom action carrying DICTID as a
                    // string, to register the package; NEW_TASK starts it in its own task.
                    final Intent launchForaIntent = new Intent("com.miroro.fora.action.ADDPACKAGE");
                    launchForaIntent.putExtra("DICTID", String.valueOf(DictInfo.DICT_ID));
                    launchForaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(launchForaIntent);

                } catch (Exception ex) {
                    // startActivity throws if nothing handles the action, so the user is told to
                    // rescan manually instead.
                    show(null, "Success", DictInfo.NAME + " has been successfully extracted.\n\n"
                            + "Open Fora Dictionary and select \"Rescan storage\" from"
                            + " the Dictionary Manager menu.");
                }

            }
        });
    }

    /**
     * Used only when the flag was set; the extractor has already deleted the folder by this point.
     */
    private void canceled() {
        progressComplete();
        handler.post(new Runnable() {
            public void run() {
                show(null, "Abort", "Aborted by User");
            }
        });
    }

    /**
     * The description is the exception's toString, so it names the exception class and its
     * message.
     */
    private void failure(final String description) {
        progressComplete();
        handler.post(new Runnable() {
            public void run() {
                show(null, "Failure", DictInfo.NAME
                        + " could not be installed.\n\n" + "Error description:\n"
                        + description);
            }
        });
    }

    /**
     * Called on the main thread from the install button and from cleanInstall, so it shows the
     * dialog directly without posting.
     */
    private void errorCreateDir() {
        show(null, "Error", "Can't create dictionary directory");
    }

    /**
     * Must run on the main thread; callers on the extractor thread reach it only through handler
     * posts. The optional client is notified only after OK; closing the dialog with back skips the
     * client.
     */
    private void show(final MessageBoxClient messageBoxClient, String title,
            String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (messageBoxClient != null) {
                            messageBoxClient.dialogClosed();
                        }
                    }
                });
        final Dialog dialog = builder.create();
        dialog.setOwnerActivity(ExtractorActivity.this);
        dialog.show();
    }

    /**
     * Removes a file or folder tree depth first, because a folder can be deleted only once it is
     * empty. Anything that cannot be removed now is scheduled for deletion when the VM exits, and
     * a missing path is ignored.
     */
    public static void delete(final File dir) {
        if (dir.exists()) {
            if (dir.isFile()) {
                if (!dir.delete()) {
                    dir.deleteOnExit();
                }
            } else {
                File[] childs = dir.listFiles();
                for (File child : childs) {
                    delete(child);
                }
                if (!dir.delete()) {
                    dir.deleteOnExit();
                }
            }
        }
    }
}
