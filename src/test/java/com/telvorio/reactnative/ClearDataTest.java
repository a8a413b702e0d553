/*
 * Runs ClearData on a bare Application, with no React host, after filling the app's files folder
 * and React's storage database, and then checks what survives.
 */
package com.telvorio.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The React Native modules come from another version of the app: no host of theirs boots here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClearDataTest {

    @Test
    public void clearsFilesFoldersAndStorageButKeepsScriptsDotFilesAndFirstRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // Creating a table makes the storage database file exist on disk, so the check below can
        // see it removed.
        ReactDatabaseSupplier.getInstance(context).getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS kv (k TEXT)");
        assertTrue(app.getDatabasePath("RKStorage").exists());
        File dir = app.getFilesDir();
        // One file of each kind: a plain file, a script, a dot file and the first-run marker.
        for (String name : new String[] {"answers.txt", "bundle.js", ".settings", "FirstRun.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        File folder = new File(dir, "videos");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "clip.mp4").createNewFile());

        new ClearData(context).clearData();

        // Compared as sets, since dir.list gives no order; answers.txt and the videos folder, with
        // its clip, must be gone.
        assertEquals(new TreeSet<>(Arrays.asList(".settings", "FirstRun.txt", "bundle.js")),
                new TreeSet<>(Arrays.asList(dir.list())));
        assertFalse(app.getDatabasePath("RKStorage").exists());
    }
}
