package com.velnenor.album.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.stubs.storage.SystemStorage;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * A phone with the shared storage stand-in, the media permissions, the DCIM grant, and projects,
 * clips, films and screen grabs put in place as the camera leaves them.
 */
public final class LibraryFixture {

    public static final String FILMS_PATH = "DCIM/XPERIA/CINEMA_PRO/";

    public final Application app = RuntimeEnvironment.getApplication();
    public final SystemStorage storage = SystemStorage.install(app);

    /** Storage in place, the media permissions given, and the DCIM folder granted if asked. */
    public LibraryFixture(boolean granted) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
        if (granted) {
            storage.grantTree(storage.primary(), "DCIM");
        }
    }

    /** A project as the camera makes it: its folder and its .project_info. */
    public ProjectInfo project(String name) {
        ProjectInfo info = CinemaProject.createProject(name, StorageType.INTERNAL);
        CinemaProject.createProjectDir(app, info);
        CinemaProject.writeProjectParams(app, info);
        return info;
    }

    public Uri clip(String project, int number, long dateTaken) {
        return video(ProjectPathUtils.getProjectRelativePath(project),
                String.format("MOV_CINEMA_CLIP_%03d_%s.mp4", number, stamp(dateTaken, "yyyyMMddHHmmssSSS")),
                dateTaken);
    }

    public Uri film(String project, long dateTaken) {
        return video(FILMS_PATH,
                "MOV_CINEMA_FINAL_FILMS_" + project + "_" + stamp(dateTaken, "yyyyMMddHHmmss") + ".mp4", dateTaken);
    }

    public Uri grab(String project, int number, long dateTaken) {
        return media(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                ProjectPathUtils.getScreenGrabsRelativePath(project),
                String.format("IMG_CINEMA_CLIP_%03d_%s.jpg", number, stamp(dateTaken, "yyyyMMddHHmmssSSS")),
                "image/jpeg", dateTaken, 0);
    }

    private static String stamp(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    private Uri video(String relativePath, String displayName, long dateTaken) {
        return media(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                relativePath, displayName, "video/mp4", dateTaken, 2_000);
    }

    private Uri media(Uri collection, String relativePath, String displayName, String mimeType,
            long dateTaken, long duration) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.WIDTH, 3840);
        values.put(MediaStore.MediaColumns.HEIGHT, 2160);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(displayName.getBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues publish = new ContentValues();
        publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, publish, null, null);
        return uri;
    }

    /** Runs the main looper until the condition holds; loaders and tasks run on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
