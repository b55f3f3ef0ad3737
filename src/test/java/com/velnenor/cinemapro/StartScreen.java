package com.velnenor.cinemapro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.velnenor.stubs.pm.ShadowComponentInfoFlagsPackageManager;
import com.velnenor.stubs.storage.SharedStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The start command (see README.md): starts the app on a new phone under Robolectric, as the
 * launcher does, or with the intent given by -Dstart.action (and -Dstart.data, -Dstart.type), and
 * prints what the screen shows: the visible views of each window, with class, id and text. It
 * also writes a PNG of the screen (-Dstart.png, target/start-screen.png by default). With
 * -Dstart.grant=true the user allows at the system's prompts (permissions, the folder picker)
 * and goes forward on the app's own screens (closes the first-run wizard, answers the storage
 * access dialog with its positive button, OK to a message on the camera screen). With
 * -Dstart.cta=true the phone has the consent package, so the first run asks for consent first.
 * With -Dstart.setup=true the user has run the camera once before (allowing everything) and left
 * it, so the intent comes to an app that is set up: the clip library, the player. -Dstart.media
 * puts a video file on the phone (its Movies folder, indexed by MediaStore, playing for a minute)
 * and makes its uri the intent's data. -Dstart.product=PDX-223 makes the phone one of that product
 * of the app's sensor map (PDX-224 by default).
 *
 * <p>Not a test: surefire's default includes do not pick it up; run it with
 * {@code mvn -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h411dp-land-xhdpi",
        shadows = ShadowComponentInfoFlagsPackageManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws IOException {
        // The system binds the app's own services for real.
        System.setProperty("robolectric.bindRealServices", "true");
        ActivityStack phone = new ActivityStack();
        if (System.getProperty("start.product") != null) {
            phone.setProduct(System.getProperty("start.product"));
        }
        if (Boolean.getBoolean("start.cta")) {
            // A phone of the market where the consent package is installed.
            PackageInfo cta = new PackageInfo();
            cta.packageName = "com.velnenor.cta";
            shadowOf(phone.app.getPackageManager()).installPackage(cta);
        }
        if (Boolean.getBoolean("start.setup")) {
            // The user has run the camera once, allowed everything, and left it.
            run(phone, phone.launcherIntent(), true);
            phone.leave();
        }
        run(phone, intent(phone), Boolean.getBoolean("start.grant"));

        StringBuilder out = new StringBuilder();
        out.append("Activities (bottom first):\n");
        for (Activity activity : phone.activities()) {
            out.append("  ").append(activity.getClass().getName()).append('\n');
        }
        if (phone.top() instanceof CinemaProActivity) {
            CinemaProActivity camera = (CinemaProActivity) phone.top();
            if (camera.mStateMachine != null) {
                out.append("Camera: ").append(camera.mStateMachine.getCurrentCaptureState())
                        .append(", preview ").append(camera.mStateMachine.isPreviewStateReady()
                                ? "running" : "not running").append('\n');
            }
        }
        for (ActivityStack.Outside outside : phone.outsideIntents()) {
            out.append("Waiting for another app: ").append(outside.intent).append('\n');
        }
        List<View> windows = phone.screenWindows();
        for (View window : windows) {
            if (window.getVisibility() != View.VISIBLE) {
                continue;
            }
            out.append("Window ").append(window.getRootView().getLayoutParams() == null ? ""
                    : String.valueOf(((android.view.WindowManager.LayoutParams) window
                            .getLayoutParams()).getTitle())).append(":\n");
            tree(window, 1, out);
        }
        // -Dstart.log=W (or V, D, I, E): the app's log from that level up.
        int level = "VDIWE".indexOf(System.getProperty("start.log", "-")) + Log.VERBOSE;
        if (level >= Log.VERBOSE) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.type >= level) {
                    out.append("VVDIWE".charAt(Math.min(item.type, Log.ERROR) - 1)).append('/')
                            .append(item.tag).append(": ").append(item.msg).append('\n');
                    if (item.throwable != null) {
                        out.append(Log.getStackTraceString(item.throwable));
                    }
                }
            }
        }
        System.out.println(out);

        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        writePng(windows, png);
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    /** Starts the intent; a user who allows goes forward while the screens let them. */
    private static void run(ActivityStack phone, Intent intent, boolean allow) {
        ActivityStack.Answer answer = allow ? ActivityStack.Answer.ALLOW : ActivityStack.Answer.WAIT;
        phone.permissions = answer;
        phone.folderPicker = answer;
        phone.start(intent);
        for (int step = 0; allow && step < 10 && phone.goForward(); step++) {
            // The user goes on to the next screen.
        }
    }

    private static Intent intent(ActivityStack phone) throws IOException {
        String action = System.getProperty("start.action", "");
        if (action.isEmpty()) {
            return phone.launcherIntent();
        }
        Intent intent = new Intent(action).setPackage(phone.app.getPackageName());
        String data = System.getProperty("start.data", "");
        String media = System.getProperty("start.media", "");
        if (!media.isEmpty() && data.isEmpty()) {
            data = addVideo(phone, new File(media)).toString();
        }
        String type = System.getProperty("start.type", "");
        if (!data.isEmpty() && !type.isEmpty()) {
            intent.setDataAndType(Uri.parse(data), type);
        } else if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        } else if (!type.isEmpty()) {
            intent.setType(type);
        }
        return intent;
    }

    /**
     * Puts a video file on the phone, in its Movies folder, as MediaStore indexes it.
     *
     * @return its MediaStore uri
     */
    private static Uri addVideo(ActivityStack phone, File source) throws IOException {
        SharedStorage.Volume volume = phone.storage.primary();
        File file = new File(volume.directory, Environment.DIRECTORY_MOVIES + "/"
                + source.getName());
        file.getParentFile().mkdirs();
        Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The phone's media framework reads it as a one-minute video.
        ShadowMediaMetadataRetriever.addMetadata(file.getCanonicalPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        phone.storage.storage().scan(file);
        Uri collection = MediaStore.Video.Media.getContentUri(volume.mediaStoreName);
        try (Cursor cursor = phone.app.getContentResolver().query(collection,
                new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                new String[] {file.getAbsolutePath()}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IOException("not a video: " + source);
            }
            return ContentUris.withAppendedId(collection, cursor.getLong(0));
        }
    }

    /** Prints the view and its visible children, one line each. */
    private static void tree(View view, int depth, StringBuilder out) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        Class<?> type = view.getClass();
        while (type.getSimpleName().isEmpty()) {
            type = type.getSuperclass();
        }
        out.append(type.getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n"))
                    .append('"');
        } else if (view.getContentDescription() != null) {
            out.append(" [").append(view.getContentDescription()).append(']');
        }
        if (view instanceof Checkable && ((Checkable) view).isChecked()) {
            out.append(" (checked)");
        }
        if (!view.isEnabled()) {
            out.append(" (disabled)");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    tree(child, depth + 1, out);
                }
            }
        }
    }

    /** Draws the windows, the bottom one first, each where it stands on the screen. */
    private static void writePng(List<View> windows, File file) throws IOException {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        View first = windows.isEmpty() ? null : windows.get(0);
        int width = first != null ? first.getRootView().getWidth() : metrics.widthPixels;
        int height = first != null ? first.getRootView().getHeight() : metrics.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows) {
            if (window.getVisibility() != View.VISIBLE) {
                continue;
            }
            int[] location = new int[2];
            window.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            window.draw(canvas);
            canvas.restore();
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
