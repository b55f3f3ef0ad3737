/*
 * Runs a one-time, versioned upgrade of the stored cinema preferences on a background executor,
 * and lets other threads wait for it with a timeout. migrate() starts the task once by creating a
 * latch under sLockObject. await() must come after migrate(); otherwise it throws, and it returns
 * whether the latch counted down within one second. The task reads the stored version, applies
 * migrateEachVersion for each version below CURRENT_VERSION, and then counts down the latch and
 * sets the completed flag. Each step rewrites old-format entries into current keys, deletes names
 * that are not registered, and stores the next version number.
 */
package com.velnenor.cinemapro.setting;

import android.text.TextUtils;
import android.util.Log;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.preference.CinemaProPreferences;
import com.velnenor.cinemapro.setting.parameters.FrameLine;
import com.velnenor.cinemapro.setting.parameters.GridLine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Migrate old settings to the current settings.
 */

public class CinemaSettingsMigrator {
    private static final String TAG = "cinemamigrator";
    private static final boolean DEBUG_ENABLED = Log.isLoggable(TAG, Log.DEBUG);
    /**
     * A compile-time false, so createMigrationReport is never reached unless this is changed.
     */
    private static final boolean DEBUG_CREATE_REPORT = false;

    /**
     * Limits how long each await call blocks before it reports failure.
     */
    private static final long MIGRATE_TIMEOUT_MILLIS = 1000L;
    private static final String MIGRATE_THREAD_NAME = "MigrateTask";
    /**
     * Legacy preference names that are read only by the version 0 step and then removed, because
     * they are not in ALL_KEYS.
     */
    private static final String PAST_KEY_FRAME_LINE = "visible_frame_lines";
    private static final String PAST_KEY_GRID_LINES = "visible_grid_lines";
    private static final String PAST_KEY_LAST_PROJECT = "last_project";


    /**
     * Built when the class loads, using the application context.
     */
    private static final ExecutorService sMigrateExecService =
            ThreadUtil.buildExecutor(CinemaProApplication.getContext(), MIGRATE_THREAD_NAME);
    /**
     * null means migration has never started. It is assigned only in migrate and never cleared, so
     * the task is submitted at most once per process.
     */
    private static CountDownLatch sLatch = null;

    private static final Object sLockObject = new Object();
    private static boolean sIsCompleted = false;

    /**
     * Migrates the settings.
     */
    public static void migrate() {
        // The check and the creation of the latch happen under one lock, so two concurrent calls
        // cannot both submit a task. If the task throws before onMigrateCompleted, the latch stays
        // at one, and every later await waits the full timeout and returns false.
        synchronized (sLockObject) {
            if (sLatch != null) {
                if (DEBUG_ENABLED) {
                    Log.d(TAG, "Migrate task already executed.");
                }
                return;
            }
            sLatch = new CountDownLatch(1);
            sMigrateExecService.execute(new MigrateTask());
        }
    }

    /**
     * Waits for the migration.
     * @return true if migration is correctly done
     */
    public static boolean await() {
        CountDownLatch latch;
        // Only the reference is read under the lock. The wait happens outside it, so migrate and
        // onMigrateCompleted are not blocked while a caller waits.
        synchronized (sLockObject) {
            latch = sLatch;
        }
        if (latch == null) {
            throw new IllegalStateException("Invoked before starting migration process.");
        }

        // Fast path for callers that arrive after the migration has finished; it returns without
        // waiting.
        if (latch.getCount() == 0) {
            if (DEBUG_ENABLED) {
                Log.d(TAG, "Migration is already completed.");
            }
            return true;
        }

        if (DEBUG_ENABLED) {
            Log.d(TAG, "Migrating now.");
        }
        boolean isCompleted = false;
        try {
            // Returns false if one second passes before the count reaches zero. An interrupt also
            // leaves isCompleted false.
            isCompleted = latch.await(MIGRATE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (!isCompleted && DEBUG_ENABLED) {
                Log.e(TAG, "Migration of cinema settings is timed-out.");
            }
        } catch (InterruptedException e) {
            if (DEBUG_ENABLED) {
                Log.e(TAG, "Migration of cinema settings is interrupted.");
            }
        }
        return isCompleted;
    }

    /**
     * Reads the flag under the same lock that onMigrateCompleted sets it with, so other threads
     * see the update.
     */
    static boolean isCompleted() {
        synchronized (sLockObject) {
            return sIsCompleted;
        }
    }

    private static void migrateInternal() {
        CinemaProPreferences preferences =
                new CinemaProPreferences(CinemaProApplication.getContext());
        // A missing version reads as 0, so a store without a version runs every step. For example,
        // stored 0 with CURRENT_VERSION 1 runs step 0 once, while stored 1 runs no steps but still
        // completes.
        int newVersion = preferences.getInt(CinemaSettingKeys.KEY_VERSION.getName(), 0);
        for (int i = newVersion; i < CinemaSettingKeys.CURRENT_VERSION; i++) {
            migrateEachVersion(i, preferences);
        }
        onMigrateCompleted();
    }

    private static void migrateEachVersion(int version, CinemaProPreferences preferences) {
        // The entry map is read once before any write, and the loop iterates over that map rather
        // than re-reading preferences after each change.
        Map<String, ?> preferenceMap = preferences.getAll();

        for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
            String name = entry.getKey();
            // The switch sits inside the entry loop, so each entry is checked against the
            // conversions for this version; other versions have no conversions and only prune.
            switch (version) {
                case 0:
                    if (TextUtils.equals(name, PAST_KEY_FRAME_LINE)) {
                        FrameLine value = getCorrespondFrameLine(entry.getValue());
                        preferences.setString(CinemaSettingKeys.KEY_FRAME_LINE.getName(),
                                value.name());
                    }
                    if (TextUtils.equals(name, PAST_KEY_GRID_LINES)) {
                        GridLine value = getCorrespondGridLine(entry.getValue());
                        preferences.setString(CinemaSettingKeys.KEY_GRID_LINE.getName(),
                                value.name());
                    }
                    if (TextUtils.equals(name, PAST_KEY_LAST_PROJECT)) {
                        // This value can be null when the legacy entry is not a String or cannot
                        // be deserialized.
                        String value = getLastProjectName(entry.getValue());
                        preferences.setString(CinemaSettingKeys.KEY_LAST_PROJECT_NAME.getName(),
                                value);
                    }
                    // This key keeps its name across versions but changes format, from an Integer
                    // ordinal to the enum's name string. For example, Integer 1 becomes
                    // CapturingMode.values()[1].name().
                    if (TextUtils.equals(name,
                            CinemaSettingKeys.KEY_LAST_CAPTURING_MODE.getName())) {
                        String value = getLastCapturingMode(entry.getValue()).name();
                        preferences.setString(CinemaSettingKeys.KEY_LAST_CAPTURING_MODE.getName(),
                                value);
                    }
                    break;
                default:
            }
            // This pruning runs for every entry in every step, so the legacy names above and any
            // other unregistered name are deleted after they are converted.
            if (getKey(name) == null) {
                preferences.remove(name);
            }
        }
        // The version is bumped only after every entry has been handled, so the next run starts at
        // the following step; step 0 writes 1.
        preferences.setInt(CinemaSettingKeys.KEY_VERSION.getName(), version + 1);
        preferences.apply();
        if (DEBUG_CREATE_REPORT) {
            createMigrationReport(version, preferenceMap, preferences);
        }
    }

    /**
     * true maps to _16_9, false maps to OFF, and any other type, or no value, falls back to the
     * key's default, which is _16_9.
     */
    private static FrameLine getCorrespondFrameLine(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? FrameLine._16_9 : FrameLine.OFF;
        }
        return CinemaSettingKeys.KEY_FRAME_LINE.getDefault();
    }

    /**
     * true maps to ON; false or any non-Boolean value gives OFF, because that is also the default.
     */
    private static GridLine getCorrespondGridLine(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? GridLine.ON : GridLine.OFF;
        }
        return CinemaSettingKeys.KEY_GRID_LINE.getDefault();
    }

    private static String getLastProjectName(Object value) {
        String projectName = null;
        if (value instanceof String) {
            ProjectInfo projectInfo = ProjectInfo.deserialize((String) value);
            if (projectInfo != null) {
                projectName = projectInfo.getProjectName();
            }
        }
        return projectName;
    }

    /**
     * Only an Integer from 0 to values().length - 1 is treated as an ordinal. Negative values,
     * out-of-range values and non-Integer values, including a String, all give the default taken
     * from Lens.
     */
    private static CapturingMode getLastCapturingMode(Object value) {
        if (value instanceof Integer && (Integer) value >= 0
                && CapturingMode.values().length > (Integer) value) {
            return CapturingMode.values()[(Integer) value];
        }
        return CinemaSettingKeys.KEY_LAST_CAPTURING_MODE.getDefault();
    }

    /**
     * Matches by stored name and returns the first hit; null means the name is not registered, so
     * the caller prunes it.
     */
    private static CinemaSettingKeys.Key getKey(String key) {
        for (CinemaSettingKeys.Key aKey : CinemaSettingKeys.ALL_KEYS) {
            if (TextUtils.equals(key, aKey.getName())) {
                return aKey;
            }
        }
        return null;
    }

    /**
     * Writes a tab-separated table to the app's external files directory, with one row per old
     * entry and one per registered entry created in this step. Each row shows the key, its
     * previous, default and final values.
     */
    private static void createMigrationReport(
            int version,
            Map<String, ?> oldPreferenceMap,
            CinemaProPreferences preferences) {
        File file = new File(CinemaProApplication.getContext().getExternalFilesDir(null)
                + File.separator
                + "cinema_settings_migration_report_" + version + ".xls");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))){
            writer.write("KEY\tPREVIOUS_VALUE\tDEFAULT_VALUE\tFINAL_VALUE");
            writer.newLine();
            Map<String, ?> newPreferenceMap = preferences.getAll();
            for (Map.Entry<String, ?> entry : oldPreferenceMap.entrySet()) {
                String key = entry.getKey();
                String aLine;
                CinemaSettingKeys.Key<?> matchedKey = getKey(key);
                // Unregistered names were removed in this step, so their rows show an empty
                // default and NO_VALUE as the final value.
                if (matchedKey == null) {
                    String previousValue = String.valueOf(oldPreferenceMap.get(key));
                    // Quote characters are stripped from the last-project value before it is
                    // written to the table.
                    if (TextUtils.equals(key, PAST_KEY_LAST_PROJECT)) {
                        previousValue = previousValue.replaceAll("\"", "");
                    }
                    aLine = String.format("%s\t%s\t%s\t%s",
                            key, previousValue, "", "NO_VALUE");
                } else {

                    aLine = String.format("%s\t%s\t%s\t%s",
                            key,
                            oldPreferenceMap.get(key),
                            matchedKey.getDefault(),
                            newPreferenceMap.get(matchedKey.getName()));
                }
                writer.write(aLine);
                writer.newLine();
            }

            for (Map.Entry<String, ?> entry : newPreferenceMap.entrySet()) {
                String key = entry.getKey();
                // Rows for entries that this step created, such as the new frame line key, show
                // NO_VALUE as the previous value; unregistered new names are skipped.
                if (!oldPreferenceMap.keySet().contains(key)) {
                    CinemaSettingKeys.Key matchedKey = getKey(key);
                    if (matchedKey == null) {
                        continue;
                    }

                    String aLine = String.format("%s\t%s\t%s\t%s",
                            key, "NO_VALUE",
                            matchedKey.getDefault(),
                            newPreferenceMap.get(key));
                    writer.write(aLine);
                    writer.newLine();
                }
            }
            writer.flush();
        } catch (IOException e) {
            if (DEBUG_ENABLED) {
                Log.d(TAG, "Create cinema settings migration report failed: " + e);
            }
        }
    }

    private static void onMigrateCompleted() {
        if (DEBUG_ENABLED) {
            Log.d(TAG, "Migrate completed.");
        }
        // sLatch is non-null here because the task is submitted only after it is set. Counting
        // down wakes every thread blocked in await.
        synchronized (sLockObject) {
            sLatch.countDown();
            sIsCompleted = true;
        }
    }

    private static class MigrateTask implements Runnable {
        @Override
        public void run() {
            migrateInternal();
        }
    }
}
