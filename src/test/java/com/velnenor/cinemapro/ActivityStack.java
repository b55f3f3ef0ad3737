package com.velnenor.cinemapro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ImageButton;

import com.velnenor.cinemapro.common.util.storage.StorageAccessPermissionActivity;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.standin.CameraStandIn;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.tutorial.PagingTutorialNavigator;
import com.velnenor.stubs.storage.SystemStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The phone's side of the app's start under Robolectric: a new phone (the shared storage and the
 * camera stand-ins), the system's activity stack (it starts the activities the manifest resolves
 * for the intents the app sends, passes results back and runs the lifecycle of the ones beneath),
 * and the user at the system's prompts (runtime permissions, the folder picker), who allows or
 * denies as told.
 */
public final class ActivityStack {

    /** What the user answers at the system's prompts. */
    public enum Answer {
        /** The prompt stays open. */
        WAIT,
        /** Allow, and in the folder picker choose the DCIM folder. */
        ALLOW,
        /** Deny, and leave the folder picker with back. */
        DENY,
    }

    private enum State { CREATED, RESUMED, PAUSED, STOPPED }

    /** An activity of the stack. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        final Intent intent;
        State state = State.CREATED;
        boolean translucent;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode,
                Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** An intent that no activity of the app takes: it goes to another app. */
    public static final class Outside {
        public final Intent intent;
        public final Activity caller;
        public final int requestCode;

        Outside(Intent intent, Activity caller, int requestCode) {
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** Started activities are kept by the instrumentation; any activity's shadow reads them. */
    private static final ShadowActivity INSTRUMENTATION = shadowOf(new Activity());

    private static final int VIDEO_MILLIS = 2_000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final SystemStorage storage;
    /** The answer at the runtime permission prompts. */
    public Answer permissions = Answer.WAIT;
    /** The answer in the system's folder picker. */
    public Answer folderPicker = Answer.WAIT;

    private final List<Entry> mEntries = new ArrayList<>();
    /** Intents the app sent that no activity of the app takes, with their request codes. */
    private final List<Outside> mOutside = new ArrayList<>();

    /**
     * A new phone, the app not yet run: the internal shared storage, not yet granted, the cameras
     * and a battery at 80 %.
     */
    public ActivityStack() {
        newProcess();
        storage = SystemStorage.install(app);
        CameraStandIn.install();
        // The system's permission groups, by the labels its permission screens give them.
        String[][] groups = {
                {Manifest.permission_group.CAMERA, "Camera"},
                {Manifest.permission_group.MICROPHONE, "Microphone"},
                {Manifest.permission_group.STORAGE, "Files and media"},
        };
        for (String[] group : groups) {
            PermissionGroupInfo info = new PermissionGroupInfo();
            info.name = group[0];
            info.packageName = "android";
            info.nonLocalizedLabel = group[1];
            shadowOf(app.getPackageManager()).addPermissionGroupInfo(info);
        }
        // The battery state the system keeps as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Every video the app plays (its splash, the wizard's films) runs two seconds, unless
        // its file has its own length.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                VIDEO_MILLIS, 0));
    }

    /**
     * The app's process starts anew for each test, but the test runner keeps the classes, and so
     * the settings singleton of an earlier test: this one reads this test's preferences. So too
     * the lenses the app read of an earlier test's cameras (CameraInfoUtil), which may have been
     * another product's.
     */
    private static void newProcess() {
        try {
            Constructor<CinemaSettings> constructor =
                    CinemaSettings.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field instance = CinemaSettings.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, constructor.newInstance());
            Field lenses = CameraInfoUtil.class.getDeclaredField("INFO_LIST");
            lenses.setAccessible(true);
            ((Map<?, ?>) lenses.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher's intent for the app. */
    public Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * A new user starts the app from the launcher, allows everything and goes through the first
     * run to the camera.
     */
    public Activity startThroughFirstRun() {
        permissions = Answer.ALLOW;
        folderPicker = Answer.ALLOW;
        start(launcherIntent());
        for (int step = 0; step < 10 && goForward(); step++) {
            // Through the first-run screens to the camera.
        }
        return top();
    }

    /** Starts what the manifest resolves for the intent, as the launcher or another app does. */
    public Activity start(Intent intent) {
        push(intent, null, -1);
        settle();
        return top();
    }

    /**
     * The phone is this product of the camera stand-in. A phone's product is set before the app's
     * process starts, whose application then reads the cameras: here the application has started
     * with the test, so once its reading is done the cameras change and it reads them again.
     */
    public void setProduct(String product) {
        PlatformCapability.awaitPrepare(60, TimeUnit.SECONDS);
        CameraStandIn.setProduct(product);
        PlatformCapability.prepareAsync(null);
        PlatformCapability.awaitPrepare(60, TimeUnit.SECONDS);
        newProcess();
    }

    /** The user leaves the app: its activities finish, the top one first. */
    public void leave() {
        for (int i = mEntries.size() - 1; i >= 0; i--) {
            mEntries.get(i).activity().finish();
        }
        settle();
    }

    /**
     * The user leaves the app and the system ends its process, so that the next start reads what
     * the app saved. The test runner keeps the application object, so what the process held in
     * memory is dropped here: the user settings the loader read (as the application drops them
     * when it ends) and the settings singleton.
     */
    public void endProcess() {
        leave();
        ((CinemaProApplication) app).getUserSettingsLoader().release();
        newProcess();
    }

    /** The activity on top of the stack, or null when the stack is empty. */
    public Activity top() {
        return mEntries.isEmpty() ? null : mEntries.get(mEntries.size() - 1).activity();
    }

    /** The activities of the stack, the bottom one first. */
    public List<Activity> activities() {
        List<Activity> activities = new ArrayList<>();
        for (Entry entry : mEntries) {
            activities.add(entry.activity());
        }
        return activities;
    }

    /** Intents the app sent to other apps (the folder picker, a browser). */
    public List<Outside> outsideIntents() {
        return Collections.unmodifiableList(mOutside);
    }

    /**
     * Lets the phone run, three seconds of its clock at least, until nothing more happens: the
     * main looper, the activities the app starts and finishes, and the prompts answered as told.
     */
    public void settle() {
        int quiet = 0;
        long clockEnd = SystemClock.uptimeMillis() + 3_000;
        long end = System.currentTimeMillis() + 30_000;
        while ((quiet < 5 || SystemClock.uptimeMillis() < clockEnd)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean changed = step();
            quiet = changed ? 0 : quiet + 1;
            if (!changed) {
                sleep(10);
            }
        }
    }

    /** Runs the phone until the condition holds; fails after a minute (a loaded two-core machine is slow). */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            step();
            sleep(20);
        }
    }

    /**
     * The windows the screen shows, the bottom one first: those of the activities from the top
     * one down to the first one that fills the screen, each activity's own window under its
     * dialogs.
     */
    public List<View> screenWindows() {
        int bottom = mEntries.size() - 1;
        while (bottom > 0 && mEntries.get(bottom).translucent) {
            bottom--;
        }
        List<View> windows = new ArrayList<>();
        for (int i = Math.max(bottom, 0); i < mEntries.size(); i++) {
            Activity activity = mEntries.get(i).activity();
            List<View> dialogs = new ArrayList<>();
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (window.getVisibility() != View.VISIBLE) {
                    continue;
                }
                if (window == activity.getWindow().getDecorView()) {
                    windows.add(window);
                } else if (activityOf(window) == activity) {
                    dialogs.add(window);
                }
            }
            windows.addAll(dialogs);
        }
        return windows;
    }

    /** The window on top: a dialog's, or the top activity's. */
    public View topWindow() {
        List<View> windows = screenWindows();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    private static Activity activityOf(View window) {
        Context context = window.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The user taps the view, then the phone settles. */
    public void tap(View view) {
        view.performClick();
        settle();
    }

    /**
     * The user taps a button of the dialog on top: DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     *
     * @return false when no such button is shown
     */
    public boolean tapDialogButton(int which) {
        View window = topWindow();
        View button = window == null ? null : window.findViewById(
                which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                        : android.R.id.button2);
        if (button == null || !button.isShown()) {
            return false;
        }
        tap(button);
        return true;
    }

    /**
     * The user pages through the first-run wizard to its last page and taps its done button.
     *
     * @return false when no wizard is shown
     */
    public boolean finishWizard() {
        Activity top = top();
        PagingTutorialNavigator navigator = top == null ? null : find(
                top.getWindow().getDecorView(), PagingTutorialNavigator.class);
        if (navigator == null || !navigator.isShown()) {
            return false;
        }
        for (int page = 0; page < 20 && navigator.isShown(); page++) {
            Button done = find(navigator, Button.class);
            if (done != null && done.isShown()) {
                tap(done);
                break;
            }
            // The next arrow is the last image button; the first one goes back.
            ImageButton next = null;
            for (int i = 0; i < navigator.getChildCount(); i++) {
                if (navigator.getChildAt(i) instanceof ImageButton) {
                    next = (ImageButton) navigator.getChildAt(i);
                }
            }
            tap(next);
        }
        return true;
    }

    /**
     * The way forward a user takes on the app's first-run screens: through the wizard, yes to the
     * storage access dialog, OK to a message the camera screen shows.
     *
     * @return false when the screen on top is none of them
     */
    public boolean goForward() {
        Activity top = top();
        if (top instanceof CinemaProFirstBootActivity) {
            return finishWizard();
        }
        if (top instanceof StorageAccessPermissionActivity || top instanceof CinemaProActivity) {
            return tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean step() {
        boolean changed = false;
        // The activities the app starts come on top; the one on top started them.
        ShadowActivity.IntentForResult started;
        while ((started = INSTRUMENTATION.getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            push(started.intent, top(), started.requestCode);
            changed = true;
        }
        // Finished activities leave; the one that asked hears the result, the one beneath comes
        // back.
        for (int i = mEntries.size() - 1; i >= 0; i--) {
            if (i < mEntries.size() && mEntries.get(i).activity().isFinishing()) {
                finish(mEntries.get(i));
                changed = true;
            }
        }
        changed |= answerPrompts();
        return changed;
    }

    private void push(Intent intent, Activity caller, int requestCode) {
        ActivityInfo info = resolve(intent);
        if (info == null) {
            mOutside.add(new Outside(intent, caller, requestCode));
            return;
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(info.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry below = mEntries.isEmpty() ? null : mEntries.get(mEntries.size() - 1);
        if (below != null && below.state == State.RESUMED) {
            below.controller.pause();
            below.state = State.PAUSED;
            if (!isTranslucent(info)) {
                below.controller.stop();
                below.state = State.STOPPED;
            }
        }
        Intent resolved = new Intent(intent).setClassName(info.packageName, info.name);
        Entry entry = new Entry(Robolectric.buildActivity(activityClass, resolved), caller,
                requestCode, intent);
        entry.translucent = isTranslucent(info);
        mEntries.add(entry);
        entry.controller.create();
        // An activity that finishes in onCreate goes straight to onDestroy.
        if (!entry.activity().isFinishing()) {
            entry.controller.start().postCreate(null).resume().visible()
                    .topActivityResumed(true);
            entry.state = State.RESUMED;
        }
    }

    private void finish(Entry entry) {
        boolean wasTop = entry == mEntries.get(mEntries.size() - 1);
        mEntries.remove(entry);
        Activity activity = entry.activity();
        if (entry.state == State.RESUMED) {
            entry.controller.pause();
        }
        if (entry.state == State.RESUMED || entry.state == State.PAUSED) {
            entry.controller.stop();
        }
        entry.controller.destroy();
        // What it asked of other apps has no one to answer to.
        mOutside.removeIf(outside -> outside.caller == activity);
        if (entry.caller != null && entry.requestCode >= 0 && !entry.caller.isDestroyed()) {
            shadowOf(entry.caller).receiveResult(entry.intent,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        Entry top = mEntries.isEmpty() ? null : mEntries.get(mEntries.size() - 1);
        if (wasTop && top != null && !top.activity().isFinishing()) {
            if (top.state == State.STOPPED) {
                top.controller.restart().start();
            }
            if (top.state == State.STOPPED || top.state == State.PAUSED) {
                top.controller.resume().topActivityResumed(true);
                top.state = State.RESUMED;
            }
        }
    }

    /** The user at the system's prompts. */
    private boolean answerPrompts() {
        boolean changed = false;
        for (Outside outside : new ArrayList<>(mOutside)) {
            String action = outside.intent.getAction();
            Answer answer = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action) ? permissions
                    : Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action) ? folderPicker
                    : Answer.WAIT;
            if (answer == Answer.WAIT) {
                continue;
            }
            mOutside.remove(outside);
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                String[] names = outside.intent.getStringArrayExtra(
                        PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                if (answer == Answer.ALLOW) {
                    shadowOf(app).grantPermissions(names);
                } else {
                    shadowOf(app).denyPermissions(names);
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                shadowOf(outside.caller).receiveResult(outside.intent, Activity.RESULT_OK,
                        new Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                        results));
            } else if (answer == Answer.ALLOW) {
                Uri tree = storage.grantTree(storage.primary(), "DCIM");
                shadowOf(outside.caller).receiveResult(outside.intent, Activity.RESULT_OK,
                        new Intent().setData(tree)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
            } else {
                shadowOf(outside.caller).receiveResult(outside.intent, Activity.RESULT_CANCELED,
                        null);
            }
            changed = true;
        }
        return changed;
    }

    private ActivityInfo resolve(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null && intent.getComponent() == null && intent.hasCategory(
                Intent.CATEGORY_LAUNCHER)) {
            info = app.getPackageManager().resolveActivity(intent, 0);
        }
        if (info == null || info.activityInfo == null
                || !app.getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo;
    }

    private boolean isTranslucent(ActivityInfo info) {
        int[] attrs = {android.R.attr.windowIsTranslucent};
        TypedArray array = app.getResources().newTheme()
                .obtainStyledAttributes(info.getThemeResource(), attrs);
        try {
            return array.getBoolean(0, false);
        } finally {
            array.recycle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
