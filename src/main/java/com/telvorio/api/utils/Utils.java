package com.telvorio.api.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.logging.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Utils {
    public static final String TAG = "Utils";

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** Live screens draw a gradient between these two colours behind their content. */
    private static final int BACKGROUND_TOP = 0xFF1F3A5A;
    private static final int BACKGROUND_BOTTOM = 0xFF0A1421;

    public static boolean equalsWithNulls(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** TextureView.setSurfaceTexture, which lets a playing video move between views, came in API 16. */
    public static boolean isSetSurfaceTextureEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** BlackBerry's Android devices cannot run live interviews. */
    public static boolean isBlackberry() {
        return "blackberry".equalsIgnoreCase(Build.MANUFACTURER) || "blackberry".equalsIgnoreCase(Build.BRAND);
    }

    public static String capitalize(String s) {
        return StringUtils.capitalize(s);
    }

    /**
     * Opens the store page of this app, in the store app if there is one, else in the browser.
     */
    public static void startUpdateAppActivity(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A number is callable when, trimmed as the dial intent gets it, it holds at least one digit
     * and nothing but dialable characters, and some app on the device can dial it.
     */
    public static boolean isCallable(Context context, String phone) {
        if (phone == null) {
            return false;
        }
        String number = phone.trim();
        boolean hasDigit = false;
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c)) {
                hasDigit = true;
            } else if ("+-.()/ *#".indexOf(c) < 0) {
                return false;
            }
        }
        if (!hasDigit) {
            return false;
        }
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        return !context.getPackageManager().queryIntentActivities(dial, 0).isEmpty();
    }

    /**
     * Sizes shown side by side (per position, per interview, estimates), in the unit the download
     * manager's header picks: 1572864 gives "1.5 MB", 32768 gives "32.0 KB".
     */
    public static String prettyFileSize(long bytes) {
        return prettyFileSizeVariableSizes(bytes);
    }

    /**
     * In the largest unit (B, KB, MB, GB, TB; 1024 apart) in which the size is at least 1: 512
     * gives "512 B", 1536 gives "1.5 KB", 3221225472 gives "3.0 GB".
     */
    public static String prettyFileSizeVariableSizes(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + UNITS[0];
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }

    /**
     * Free space for this app on the file system that holds file. A file that does not exist yet
     * is measured at its nearest existing parent.
     */
    public static long getBytesAvailable(File file) {
        File f = file.getAbsoluteFile();
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        return f == null ? 0 : f.getUsableSpace();
    }

    /** Size of a file, or of all files under a directory; 0 for one that does not exist. */
    public static long getSizeOfFile(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += getSizeOfFile(child);
                }
            }
            return size;
        }
        return file.length();
    }

    /**
     * The live screens' background for one orientation, drawn once and kept in cache (index 0
     * portrait, 1 landscape). It is drawn at a quarter of the screen size; the window stretches it.
     */
    public static Bitmap getBackgroundImage(Context context, Bitmap[] cache, boolean portrait) {
        int index = portrait ? 0 : 1;
        synchronized (cache) {
            if (cache[index] == null || cache[index].isRecycled()) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int shortSide = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels) / 4);
                int longSide = Math.max(1, Math.max(metrics.widthPixels, metrics.heightPixels) / 4);
                int width = portrait ? shortSide : longSide;
                int height = portrait ? longSide : shortSide;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setShader(new LinearGradient(0, 0, 0, height, BACKGROUND_TOP, BACKGROUND_BOTTOM, Shader.TileMode.CLAMP));
                new Canvas(bitmap).drawRect(0, 0, width, height, paint);
                cache[index] = bitmap;
            }
            return cache[index];
        }
    }

    public static void initWindowBackground(Activity activity, Bitmap[] cache) {
        boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        activity.getWindow().setBackgroundDrawable(
                new BitmapDrawable(activity.getResources(), getBackgroundImage(activity, cache, portrait)));
    }

    /**
     * Calls checker.onPermissionsGranted() at once if every required permission is held, else asks
     * the user for the missing ones and calls it when they are granted. A refusal shows the
     * checker's reason.
     */
    public static void checkAndroidPermissions(FragmentActivity activity, PermissionsChecker checker) {
        List<String> missing = new ArrayList<>();
        for (String permission : checker.getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            checker.onPermissionsGranted();
            return;
        }
        if (Log.isD) Log.d(TAG, "Requesting permissions " + missing);
        FragmentManager fm = activity.getSupportFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(PermissionsFragment.TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            fm.beginTransaction().add(fragment, PermissionsFragment.TAG).commitAllowingStateLoss();
        }
        fragment.request(checker, missing.toArray(new String[missing.size()]));
    }

    /**
     * Measures the space left for downloads (the app's file storage, which holds the video cache)
     * off the main thread and shows it in the view, if the view is still there.
     */
    public static class CacheSizeAsyncTask extends AsyncTask<Void, Void, Long> {
        private final WeakReference<TextView> weakView;
        private final File dir;

        public CacheSizeAsyncTask(TextView view) {
            weakView = new WeakReference<>(view);
            dir = view.getContext().getFilesDir();
        }

        @Override
        protected Long doInBackground(Void... params) {
            return getBytesAvailable(dir);
        }

        @Override
        protected void onPostExecute(Long bytes) {
            TextView view = weakView.get();
            if (view != null) {
                view.setText(prettyFileSizeVariableSizes(bytes));
            }
        }
    }

    public interface PermissionsChecker {
        String[] getRequiredPermissions();

        void onPermissionsGranted();

        int getReasonStringId();

        int getRequestCode();
    }

    /**
     * An activity that can hand out the checker of a pending request again, for results that
     * arrive after the activity was recreated.
     */
    public interface PermissionsCheckerProvider {
        PermissionsChecker getPermissionsChecker();
    }

    /**
     * Headless fragment that makes the permission request, so its result comes back here rather
     * than to the activity. Public with a no-argument constructor so it survives recreation.
     */
    public static class PermissionsFragment extends Fragment {
        static final String TAG = "Utils$PermissionsFragment";

        private PermissionsChecker checker;
        private String[] pending;

        void request(PermissionsChecker checker, String[] permissions) {
            this.checker = checker;
            if (isAdded()) {
                requestPermissions(permissions, checker.getRequestCode() & 0xffff);
            } else {
                pending = permissions;
            }
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (pending != null) {
                requestPermissions(pending, checker.getRequestCode() & 0xffff);
                pending = null;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PermissionsChecker current = checker;
            Activity activity = getActivity();
            if (current == null && activity instanceof PermissionsCheckerProvider) {
                current = ((PermissionsCheckerProvider) activity).getPermissionsChecker();
            } else if (current == null && activity instanceof PermissionsChecker) {
                current = (PermissionsChecker) activity;
            }
            if (current == null) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                current.onPermissionsGranted();
            } else if (activity != null) {
                Toast.makeText(activity, current.getReasonStringId(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
