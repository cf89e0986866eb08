/*
 * Drives the backup screen, reached as item 7 of the main screen's drawer, through SD card and
 * Dropbox backup and restore, and checks the files, database rows and preferences left behind.
 * Each test sets up data directly through InvoiceDatabase or the preferences, clicks the screen's
 * buttons and confirms any dialogs. It then counts clients or inspects the backup folder and the
 * folder returned by DropboxAPI.folder(). Going to drawer item 0 and back launches the screen anew
 * between steps.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class BackupRestoreTest extends AppTestBase {

    /**
     * The main screen most recently launched by backupScreen; drawer and the click helpers act on
     * it.
     */
    private IMMainActivity main;

    private View backupScreen() {
        main = launch(IMMainActivity.class, intent(IMMainActivity.class));
        drawer(7);
        // Returns the root view holding sdBackupBtn so callers can search the whole screen.
        return main.findViewById(R.id.sdBackupBtn).getRootView();
    }

    private void drawer(int position) {
        shadowOf((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(position);
        idle();
    }

    private int clients() {
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        // Offset -1 returns every client rather than one page of 20, so the count is the full
        // total.
        int n = db.getClients("", 20, -1).getCount();
        // Each helper opens and closes its own instance, so none stays open while the screen works
        // on the database file.
        db.close();
        return n;
    }

    private void addClient(String name) {
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        db.addClient(name, "", "", "", "", "", "", "", "", "", "", "", "", "");
        db.close();
    }

    private File backups() {
        return new File(InvoiceUtils.storageRoot, "Invoice/Backups");
    }

    @Test
    public void backupToTheSdCardKeepsOnlyTheChosenNumberOfCopies() throws Exception {
        pastFirstStart();
        // Even with 0 copies to keep, the backup just written stays; only older ones go.
        prefs().edit().putInt("NumberOfBackupToKeep", 0).commit();
        backups().mkdirs();
        File old = new File(backups(), "Jan_01_2000_invoice.db");
        old.createNewFile();
        // A last-modified time of 0 makes this file older than the one the click writes.
        old.setLastModified(0);
        addClient("Ann");
        backupScreen();
        click(main, R.id.sdBackupBtn);
        File[] files = backups().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_invoice.db"));
        assertFalse(old.exists());
        assertTrue(files[0].length() > 0);
        // The copy matches the live database's byte count; addClient above ensures that file has
        // content.
        assertEquals(app.getDatabasePath("invoice.db").length(), files[0].length());
    }

    @Test
    public void restoreFromTheSdCardBringsBackDataAndSettings() {
        pastFirstStart();
        addClient("Ann");
        backupScreen();
        click(main, R.id.sdBackupBtn);
        addClient("Bob");
        // Changes made after the backup, to data and to a setting, which the restore must undo.
        prefs().edit().putString("BUSINESS_NAME", "Changed").commit();
        drawer(0);
        backupScreen();

        click(main, R.id.sdRestoreBtn);
        // Two confirmations are needed before the restore runs.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, clients());
        drawer(0);
        // The business name comes back too, so settings travel in the backup along with the
        // database.
        assertEquals("Acme Ltd", prefs().getString("BUSINESS_NAME", ""));
        // Relaunching and checking again shows that the restored state holds once the screens
        // reload.
        backupScreen();
        drawer(0);
        assertEquals(1, clients());
        assertEquals("Acme Ltd", prefs().getString("BUSINESS_NAME", ""));
    }

    @Test
    public void harmlessMistakesAreReported() {
        pastFirstStart();
        backupScreen();
        // Points storage at a folder that does not exist, so no backup folder can be found.
        InvoiceUtils.storageRoot = new File(app.getCacheDir(), "emptyCard").getPath();
        click(main, R.id.sdRestoreBtn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_backup_files), shadowOf(dialog).getMessage().toString());
        // With storage unmounted the backup stops before writing anything, so the folder stays
        // absent or empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(main, R.id.sdBackupBtn);
        assertEquals(app.getString(R.string.sdcard_not_mounted), ShadowToast.getTextOfLatestToast());
        assertFalse(backups().exists() && backups().list().length > 0);
    }

    private void link() {
        click(main, R.id.text);
        // Clicking R.id.text begins the link; calling the content fragment's onResume directly
        // lets it complete, as it would when the screen comes back to the front.
        main.getFragmentManager().findFragmentById(R.id.content_frame).onResume();
        idle();
    }

    @Test
    public void dropboxLinksAndUnlinks() {
        pastFirstStart();
        backupScreen();
        assertEquals(View.GONE, main.findViewById(R.id.displayLay).getVisibility());
        link();
        assertEquals(View.VISIBLE, main.findViewById(R.id.displayLay).getVisibility());
        // A linked account leaves ACCESS_KEY in the acc_prefs file; the same button unlinks and
        // removes it.
        assertTrue(app.getSharedPreferences("acc_prefs", 0).contains("ACCESS_KEY"));
        drawer(0);
        backupScreen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.displayLay).getVisibility());
        click(main, R.id.text);
        assertEquals(View.GONE, main.findViewById(R.id.displayLay).getVisibility());
        assertFalse(app.getSharedPreferences("acc_prefs", 0).contains("ACCESS_KEY"));
    }

    @Test
    public void dropboxBackupAndRestoreReplaceTheDataWhole() {
        pastFirstStart();
        addClient("Ann");
        backupScreen();
        link();
        click(main, R.id.backupBtn);
        assertEquals("Successfully uploaded", ShadowToast.getTextOfLatestToast());
        // Exactly one file is uploaded, the same size as the live database.
        File[] uploaded = com.dropbox.client2.DropboxAPI.folder().listFiles();
        assertEquals(1, uploaded.length);
        assertEquals(app.getDatabasePath("invoice.db").length(), uploaded[0].length());

        addClient("Bob");
        click(main, R.id.restoreBtn);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Restoring over Ann plus Bob leaves only the uploaded Ann.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        drawer(0);
        assertEquals(1, clients());

        addClient("Cy");
        backupScreen();
        click(main, R.id.restoreBtn);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Removing the upload between the two confirmations makes the download fail at the second.
        uploaded[0].delete();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
        drawer(0);
        // Ann and Cy are still there, so a failed download leaves the local data as it was.
        assertEquals(2, clients());
    }

    @Test
    public void dropboxUploadCanBeCanceled() throws Exception {
        pastFirstStart();
        addClient("Ann");
        backupScreen();
        link();
        // The first click's upload is held until the dialog's button has been pressed; the file
        // that run still leaves is deleted below so the second run starts from an empty folder.
        whileLoading(() -> {
            main.findViewById(R.id.backupBtn).performClick();
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        });
        com.dropbox.client2.DropboxAPI.folder().listFiles()[0].delete();
        List<Thread> workers = new ArrayList<>();
        // From here each upload runs on a real thread, so the upload and this test run at the same
        // time.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            workers.add(worker);
            worker.start();
        });
        // Holding the main queue stops the upload at its first progress report, so Cancel comes mid-upload.
        synchronized (android.os.Looper.getMainLooper().getQueue()) {
            main.findViewById(R.id.backupBtn).performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // A file appearing in the folder shows the upload has begun; the wait stops after 10 s
            // so the test cannot hang.
            long until = System.currentTimeMillis() + 10000;
            while (com.dropbox.client2.DropboxAPI.folder().list().length == 0 && System.currentTimeMillis() < until) {
                Thread.yield();
            }
            progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Waits for the worker to finish its canceled upload before the outcome is read.
        workers.get(0).join();
        idle();
        assertEquals("Upload canceled", ShadowToast.getTextOfLatestToast());
        // Canceling mid-upload leaves no partial file in the folder.
        assertEquals(0, com.dropbox.client2.DropboxAPI.folder().list().length);
    }
}
