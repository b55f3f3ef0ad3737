package com.velnenor.cinemapro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The start command (see README.md): starts the app on a new phone under Robolectric, as the
 * launcher does, or with the intent given by -Dstart.action (and -Dstart.data, -Dstart.type), and
 * prints what the screen shows: the visible views of each window, with class, id and text. It
 * also writes a PNG of the screen (-Dstart.png, target/start-screen.png by default). With
 * -Dstart.grant=true the user allows at the system's prompts (permissions, the folder picker)
 * and goes forward on the app's own screens (closes the first-run wizard, answers the storage
 * access dialog with its positive button).
 *
 * <p>Not a test: surefire's default includes do not pick it up; run it with
 * {@code mvn -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h411dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws IOException {
        ActivityStack phone = new ActivityStack();
        boolean grant = Boolean.getBoolean("start.grant");
        if (grant) {
            phone.permissions = ActivityStack.Answer.ALLOW;
            phone.folderPicker = ActivityStack.Answer.ALLOW;
        }
        phone.start(intent(phone));
        for (int step = 0; grant && step < 10 && phone.goForward(); step++) {
            // The user goes on to the next screen.
        }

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

    private static Intent intent(ActivityStack phone) {
        String action = System.getProperty("start.action", "");
        if (action.isEmpty()) {
            return phone.launcherIntent();
        }
        Intent intent = new Intent(action).setPackage(phone.app.getPackageName());
        String data = System.getProperty("start.data", "");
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

    /** Prints the view and its visible children, one line each. */
    private static void tree(View view, int depth, StringBuilder out) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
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
