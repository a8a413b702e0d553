/*
 * Covers helpers in Utils and Version under Robolectric: file sizes summed over a directory tree
 * and formatted, whether a phone number can be dialled, the runtime-permission flow and the app's
 * version name. Files are written under the app's files directory, and the dialer is registered
 * through the shadow package manager, so the outcome depends only on what each test sets up.
 */
package com.telvorio.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void fileSizesAreSummedAndFormatted() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline");
        File sub = new File(dir, "interview");
        assertTrue(sub.mkdirs());
        write(new File(dir, "a.mp4"), 1000);
        write(new File(sub, "b.mp4"), 536);

        // The sum walks into subdirectories: 1000 bytes at the top plus 536 inside interview gives
        // 1536.
        assertEquals(1536, Utils.getSizeOfFile(dir));
        // A path that does not exist counts as 0 bytes rather than raising an error.
        assertEquals(0, Utils.getSizeOfFile(new File(dir, "missing")));
        // For a path that does not exist, the result equals the usable space of the existing
        // offline directory above it.
        assertEquals(dir.getUsableSpace(), Utils.getBytesAvailable(new File(dir, "missing/deeper")));

        // 1572864 / 1048576 = 1.5, shown as MB with one decimal; 32768 / 1024 = 32.0 KB.
        assertEquals("1.5 MB", Utils.prettyFileSize(1572864));
        assertEquals("32.0 KB", Utils.prettyFileSize(32768));
        // The variable-size form keeps values under 1024 as whole bytes, and 3221225472 /
        // 1073741824 = 3.0 GB.
        assertEquals("1023 B", Utils.prettyFileSizeVariableSizes(1023));
        assertEquals("1.5 KB", Utils.prettyFileSizeVariableSizes(1536));
        assertEquals("3.0 GB", Utils.prettyFileSizeVariableSizes(3221225472L));
    }

    @Test
    public void aNumberIsCallableOnlyWithDigitsAndADialer() {
        Application app = RuntimeEnvironment.getApplication();
        // No activity handles ACTION_DIAL yet, so even a well-formed number is not callable.
        assertFalse(Utils.isCallable(app, "+1 (555) 010-9999"));

        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // Registers a dialer whose filter accepts ACTION_DIAL with the DEFAULT category and the
        // tel scheme, after which the same number becomes callable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, filter);

        // Surrounding spaces are tolerated, while blank text, text without digits and null are all
        // rejected.
        assertTrue(Utils.isCallable(app, " +1 (555) 010-9999 "));
        assertFalse(Utils.isCallable(app, "  "));
        assertFalse(Utils.isCallable(app, "ask at reception"));
        assertFalse(Utils.isCallable(app, null));
    }

    @Test
    public void permissionsCheckerRunsOnceThePermissionsAreGranted() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> granted = new ArrayList<>();
        Utils.PermissionsChecker checker = new Utils.PermissionsChecker() {
            @Override public String[] getRequiredPermissions() { return new String[] {Manifest.permission.CAMERA}; }
            @Override public void onPermissionsGranted() { granted.add("granted"); }
            @Override public int getReasonStringId() { return android.R.string.ok; }
            @Override public int getRequestCode() { return 0; }
        };

        // CAMERA is not granted yet, so the checker asks for it; idling the main looper runs any
        // work queued there before the last request is read.
        Utils.checkAndroidPermissions(activity, checker);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Feeding back a denial must leave onPermissionsGranted uncalled.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, granted.size());

        // The platform takes one request at a time per activity, so the second try is another screen.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Utils.checkAndroidPermissions(activity, checker);
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(activity).getLastRequestedPermission();
        // A granted result calls onPermissionsGranted once, bringing the count to 1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, granted.size());

        // Once the app already holds CAMERA, the checker calls onPermissionsGranted synchronously,
        // with no looper idle and no result callback, raising the count to 2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Utils.checkAndroidPermissions(activity, checker);
        assertEquals(2, granted.size());
    }

    @Test
    public void versionSentToTheVersionCheckIsTheManifestVersionName() {
        // Expects the version name from the manifest that Robolectric loads for the test.
        assertEquals("1.5.26", Version.getVersionName(RuntimeEnvironment.getApplication()));
    }

    /**
     * Writes the given number of zero bytes, so the file's size is exactly that count.
     */
    private static void write(File f, int bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[bytes]);
        out.close();
    }
}
