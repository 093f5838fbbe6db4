/*
 * Robolectric tests of the backup screen and of the zip helpers it relies on. setUp runs
 * AsyncTasks inline, mounts external storage, grants the write permission and links the app's
 * fixed data path to the folder where the test database really lives. Tests drive the screen by
 * clicks and confirm its dialogs with accept. They answer its file chooser with pick, which goes
 * through the Picked provider, and they read list names straight from SQLite with names.
 */
package com.evtero.listas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtero.listas.kan.License;
import com.evtero.listas.utils.Unzipper;
import com.evtero.listas.utils.Utils;
import com.evtero.listas.utils.Zipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** BackupActivity: back up, restore, buy card. All its tests stay in this class (static paths). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** A chosen document's display name and mime type. */
    public static class Picked extends ContentProvider {
        /**
         * Set by pick before each result is delivered; static because Robolectric creates the
         * provider instance itself.
         */
        static String name, mime;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns whatever pick set, so the one provider can pose as a zip or as a .db.
         */
        @Override public String getType(Uri uri) { return mime; }
        /**
         * A single-row cursor that holds only the display name, whatever the query asks for. The
         * name decides whether the chosen file is accepted, as the refused otra_copia.zip shows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{name});
            return c;
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private File db;

    @Before
    public void setUp() throws Exception {
        // Background work then runs at once on the calling thread and posts its results to the
        // main looper, which idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Apps.sharedExternalStorage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Where Robolectric keeps the app's database; backups and restores are checked against
        // this file.
        db = Apps.context().getDatabasePath("nlistas.db");
        Path link = new File(Environment.getDataDirectory(), "data/com.evtero.listas").toPath();
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        // Replaces any earlier link, so <data dir>/data/com.evtero.listas resolves to the parent
        // of the databases folder. Paths built from that prefix then reach the same nlistas.db.
        Files.createSymbolicLink(link, db.getParentFile().getParentFile().toPath());
        Robolectric.setupContentProvider(Picked.class, "test.picked");
    }

    // Drawer backup -> exportar -> accept -> zip of the database shared through the backups provider.
    @Test
    public void backupZipsTheDatabaseAndSharesIt() throws Exception {
        MainActivity main = Apps.startMain(false);
        Apps.list("Compra", "pan", "leche");
        Apps.list("Casa", "escoba");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_backup, 0);
        // Robolectric only records started activities, so the intent is captured here and replayed
        // to build the screen.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(main.isFinishing());

        BackupActivity a = Robolectric.buildActivity(BackupActivity.class, open).setup().get();
        a.findViewById(R.id.exportar).performClick();
        accept();

        // The share is a chooser that wraps ACTION_SEND; its stream uri must use the backups
        // provider authority and its external path name.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evtero.listas.backupsprovider", uri.getAuthority());
        assertEquals("/external/nlists_backup_zip/nlists_backup.zip", uri.getPath());

        File zip = new File(BackupActivity.BACKUP_FOLDER_PATH, "nlists_backup.zip");
        List<String> entries = new ArrayList<>();
        File unpacked = new File(Apps.context().getCacheDir(), "unpacked.db");
        // Each entry is copied to the same file, so with the single expected entry, unpacked ends
        // up as the backed-up database.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
                Files.copy(in, unpacked.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        assertEquals(Collections.singletonList("nlists_backup_zip/nlistas.db"), entries);
        // Ordered by orden: Casa, added after Compra, comes first.
        assertEquals(Arrays.asList("Casa", "Compra"), names(unpacked));
    }

    // A receiving app opens a shared file through each FileProvider authority.
    @Test
    public void eachFileProviderAuthorityServesItsFiles() throws Exception {
        // Written under the backup folder, so the test fails if either authority cannot map or
        // open a file there.
        File f = new File(BackupActivity.BACKUP_FOLDER_PATH, "shared.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "pan\n".getBytes());
        for (String authority : new String[]{"com.evtero.listas.fileprovider", "com.evtero.listas.backupsprovider"}) {
            Uri uri = FileProvider.getUriForFile(Apps.context(), authority, f);
            try (InputStream in = Apps.context().getContentResolver().openInputStream(uri)) {
                assertEquals("pan\n", new String(in.readAllBytes()));
            }
        }
    }

    // importar -> accept -> chooser; a wrong file is refused, then the zip and a .db restore the backed-up lists.
    @Test
    public void restoreReplacesTheDatabaseFromAChosenZipOrDb() throws Exception {
        BackupActivity a = Apps.start(BackupActivity.class, new Intent(Apps.context(), BackupActivity.class), false).get();
        Apps.list("Compra", "pan");
        long casa = Apps.list("Casa");
        // A copy of the database holding Compra and Casa; it serves both as the zipped backup and
        // as the bare .db to restore.
        File saved = new File(Apps.context().getCacheDir(), "saved.db");
        Files.copy(db.toPath(), saved.toPath());
        File zip = new File(Apps.context().getCacheDir(), "backup.zip");
        // The entry layout is the same one the export test reads back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("nlists_backup_zip/nlistas.db"));
            Files.copy(saved.toPath(), out);
            out.closeEntry();
        }
        // The database now differs from the backup (Nueva added, Casa deleted), so a successful
        // restore shows as Casa, Compra again.
        Apps.list("Nueva", "sal");
        BaseDatos b = new BaseDatos(Apps.context()).open();
        b.borrarLista(casa);
        b.close();

        a.findViewById(R.id.importar).performClick();
        accept();
        // The right content under a wrong name is refused by name, with backup_no_encuentro, and
        // the database is untouched.
        pick(a, zip, "otra_copia.zip", "application/zip");
        assertEquals(a.getString(R.string.backup_no_encuentro, "nlists_backup.zip", "nlistas.db"), message());
        assertEquals(Arrays.asList("Nueva", "Compra"), names(db));

        // Confirming the refusal dialog opens the chooser again, and the next pick answers it.
        accept(); // try again: the chooser opens once more
        pick(a, zip, "nlists_backup.zip", "application/zip");
        assertEquals(a.getString(R.string.restaurada_OK), message());
        assertEquals(Arrays.asList("Casa", "Compra"), names(db));
        // The temporary restore folder is removed after a zip restore.
        assertFalse(new File(BackupActivity.APP_RESTORE_FOLDER).exists());

        Apps.list("Otra");
        a.findViewById(R.id.importar).performClick();
        accept();
        // A bare .db with the octet-stream type is accepted too; the list Otra added just before
        // is gone afterwards.
        pick(a, saved, "nlistas.db", "application/octet-stream");
        assertEquals(a.getString(R.string.restaurada_OK), message());
        assertEquals(Arrays.asList("Casa", "Compra"), names(db));
    }

    // BackupActivity buy card: shown when free, hidden when plus; purchase in free mode leaves it free.
    @Test
    public void buyCardShowsOnlyWhenFreeAndAFailedPurchaseKeepsFree() {
        Intent i = new Intent(Apps.context(), BackupActivity.class);
        BackupActivity free = Apps.start(BackupActivity.class, i, false).get();
        View card = free.findViewById(R.id.buy_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        ((ViewGroup) card).getChildAt(1).performClick();
        idle();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertFalse(License.getInstance(free).gotLicense());

        // Starting again with plus places a valid purchase, so the card is hidden from the start.
        BackupActivity plus = Apps.start(BackupActivity.class, i, true).get();
        assertEquals(View.GONE, plus.findViewById(R.id.buy_card).getVisibility());
    }

    // Rules: Zipper leaves the zip and subfolders out, names entries <folder>/<file>; Unzipper restores folders
    // and files, false for a missing or truncated zip; deleteRecursive removes a whole tree.
    @Test
    public void zipUnzipAndDeleteRecursiveRules() throws Exception {
        File root = Apps.context().getCacheDir(), dir = new File(root, "box"), out = new File(root, "out");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "a.db").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "sub/b").toPath(), new byte[]{4});
        // The zip is written inside the folder it zips, so this checks that it is skipped; sub/b
        // is left out as a subfolder's file.
        assertTrue(new Zipper().zipFiles(dir.getPath(), dir + "/box.zip"));
        assertTrue(new Unzipper(dir + "/box.zip", out.getPath()).unzip());
        // Only box/a.db comes back: the entry prefix is the folder name, and neither the zip nor
        // sub was stored.
        assertArrayEquals(new String[]{"a.db"}, new File(out, "box").list());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out, "box/a.db").toPath()));

        File z = new File(root, "tree.zip");
        // 20000 random bytes, far more than the 1024-byte buffer, so the copy loop runs many
        // times; the fixed seed makes every run the same.
        byte[] big = new byte[20000];
        new java.util.Random(1).nextBytes(big);
        try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(z))) {
            // A directory entry named with a trailing slash, then a file entry whose parent
            // folders have no entries of their own; putNextEntry and close end the open entries.
            o.putNextEntry(new ZipEntry("d/empty/"));
            o.putNextEntry(new ZipEntry("d/e/f"));
            o.write(big);
        }
        assertTrue(new Unzipper(z.getPath(), out.getPath()).unzip());
        assertTrue(new File(out, "d/empty").isDirectory());
        assertArrayEquals(big, Files.readAllBytes(new File(out, "d/e/f").toPath()));
        byte[] all = Files.readAllBytes(z.toPath());
        // Cutting the last 300 bytes removes the archive's end and part of d/e/f's compressed
        // data, so reading it ends early with an IOException.
        Files.write(z.toPath(), Arrays.copyOf(all, all.length - 300));
        assertFalse(new Unzipper(z.getPath(), out.getPath()).unzip());
        // A missing zip fails already in the FileInputStream constructor.
        assertFalse(new Unzipper(root + "/none.zip", out.getPath()).unzip());

        // out now holds box/a.db, d/empty and d/e/f; the whole tree must go.
        Utils.deleteRecursive(out, false, "t");
        assertFalse(out.exists());
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as dialogs shown and results posted by
        // background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void accept() {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message() {
        TextView t = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return t.getText().toString();
    }

    /** Answers the chooser the screen started with the given file. */
    private static void pick(Activity a, File f, String name, String mime) throws Exception {
        // Takes the next activity started for a result, which must be a chooser around
        // ACTION_GET_CONTENT. The same intent delivers the answer, so the request code matches.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Picked.name = name;
        Picked.mime = mime;
        Uri doc = Uri.parse("content://test.picked/doc");
        // Each pick registers a new stream, since a stream can be read only once.
        shadowOf(a.getContentResolver()).registerInputStream(doc, new FileInputStream(f));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
        idle();
    }

    private static List<String> names(File file) {
        // Opened read-only from the file, outside BaseDatos, so the check does not rely on the
        // code under test.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> r = new ArrayList<>();
        try (Cursor c = d.rawQuery("SELECT nombre FROM mislistas ORDER BY orden", null)) {
            while (c.moveToNext()) r.add(c.getString(0));
        }
        d.close();
        return r;
    }
}
