package com.velnenor.album.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.provider.MediaStore;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.service.VideoCombineService;
import com.velnenor.album.cinema.util.MarkInMigrationService;
import com.velnenor.cinemapro.common.util.AccessPermissionCheckActivity;
import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.stubs.storage.SystemStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * A phone with the shared storage stand-in, the media permissions, the DCIM grant, and projects,
 * clips, films and screen grabs put in place as the camera leaves them.
 */
public final class LibraryFixture {

    public static final String FILMS_PATH = "DCIM/XPERIA/CINEMA_PRO/";

    public final Application app = RuntimeEnvironment.getApplication();
    public final SystemStorage storage = SystemStorage.install(app);
    /** The film maker, as the system created it for the app's first bind. */
    public final VideoCombineService combineService;
    private int mStartId;

    /** Storage in place, the media permissions given, and the DCIM folder granted if asked. */
    public LibraryFixture(boolean granted) {
        // A new process: the screens' shared storage type starts at the internal storage.
        try {
            Field storageType = AccessPermissionCheckActivity.class
                    .getDeclaredField("currentStorageType");
            storageType.setAccessible(true);
            storageType.set(null, StorageType.INTERNAL);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
        if (granted) {
            storage.grantTree(storage.primary(), "DCIM");
        }
        // The system binds the app's own services: the film maker by its class, the favourite
        // migration by its action.
        combineService = (VideoCombineService) bindService(
                new Intent(app, VideoCombineService.class), VideoCombineService.class);
        bindService(new Intent("com.velnenor.album.cinema.intent.action.MIGRATION_SERVICE")
                .setPackage(app.getPackageName()), MarkInMigrationService.class);
    }

    private Service bindService(Intent intent, Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** The system hands the film maker the start requests the app sent it, in order. */
    public void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && VideoCombineService.class.getName()
                    .equals(intent.getComponent().getClassName())) {
                combineService.onStartCommand(intent, 0, ++mStartId);
            }
        }
    }

    /**
     * The clip as the phone's media framework reads it (Robolectric's MediaMetadataRetriever and
     * MediaExtractor): an MPEG-4 film of 3840x2160 shot at 24 fps, whose one video track is a
     * single sample, the clip file's bytes. A file opened by descriptor is known by its bytes.
     */
    public void decodable(Uri clip) {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                ByteBuffer bytes = ByteBuffer.allocate((int) (channel.size() - offset));
                channel.read(bytes, offset);
                return new String(bytes.array(), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        byte[] content;
        try (InputStream in = app.getContentResolver().openInputStream(clip)) {
            content = in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        DataSource file = DataSource.toDataSource(new String(content, StandardCharsets.ISO_8859_1));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(file,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "3840");
        ShadowMediaMetadataRetriever.addMetadata(file,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2160");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, clip),
                MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE, "24");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160);
        video.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(file, video, content);
    }

    /** A project as the camera makes it: its folder and its .project_info. */
    public ProjectInfo project(String name) {
        ProjectInfo info = CinemaProject.createProject(name, StorageType.INTERNAL);
        info.setProjectSettings("4K", 3840, 2160, "4K", "FPS_24", "24", null, null, null, null);
        CinemaProject.createProjectDir(app, info);
        CinemaProject.writeProjectParams(app, info);
        return info;
    }

    public Uri clip(String project, int number, long dateTaken) {
        return clip(project, number, dateTaken, false);
    }

    /** A clip of a project; a favourite one is marked in MediaStore, as older versions did. */
    public Uri clip(String project, int number, long dateTaken, boolean favorite) {
        return video(ProjectPathUtils.getProjectRelativePath(project),
                clipName(number, dateTaken), dateTaken, favorite);
    }

    public static String clipName(int number, long dateTaken) {
        return String.format(Locale.US, "MOV_CINEMA_CLIP_%03d_%s.mp4", number,
                stamp(dateTaken, "yyyyMMddHHmmssSSS"));
    }

    public Uri film(String project, long dateTaken) {
        return film(project, dateTaken, false);
    }

    public Uri film(String project, long dateTaken, boolean favorite) {
        return video(FILMS_PATH, filmName(project, dateTaken), dateTaken, favorite);
    }

    public static String filmName(String project, long dateTaken) {
        return "MOV_CINEMA_FINAL_FILMS_" + project + "_" + stamp(dateTaken, "yyyyMMddHHmmss")
                + ".mp4";
    }

    public Uri grab(String project, int number, long dateTaken) {
        return media(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                ProjectPathUtils.getScreenGrabsRelativePath(project),
                String.format(Locale.US, "IMG_CINEMA_CLIP_%03d_%s.jpg", number,
                        stamp(dateTaken, "yyyyMMddHHmmssSSS")),
                "image/jpeg", dateTaken, 0, false, jpeg());
    }

    private static String stamp(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** A small JPEG picture, without EXIF orientation. */
    private static byte[] jpeg() {
        BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private Uri video(String relativePath, String displayName, long dateTaken,
            boolean favorite) {
        return media(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                relativePath, displayName, "video/mp4", dateTaken, 2_000, favorite,
                displayName.getBytes());
    }

    private Uri media(Uri collection, String relativePath, String displayName, String mimeType,
            long dateTaken, long duration, boolean favorite, byte[] content) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.WIDTH, 3840);
        values.put(MediaStore.MediaColumns.HEIGHT, 2160);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.IS_FAVORITE, favorite ? 1 : 0);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues publish = new ContentValues();
        publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, publish, null, null);
        return uri;
    }

    /**
     * Runs the main looper (its clock too, for frames and delayed messages) until the condition
     * holds; loaders and tasks run on other threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    /**
     * Lets the loaders' background tasks finish and deliver before the test ends, so that none
     * delivers into the next test's start.
     */
    public static void settle() {
        try {
            Field field = Class.forName("androidx.loader.content.ModernAsyncTask")
                    .getField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) field.get(null);
            waitFor(() -> loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The view holder at a position once the list has laid it out. */
    public static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * A tap, as a user taps: the app's double-tap guard (ClickTicker) lets go of each tap after
     * half a second.
     */
    public static void tap(View view) {
        view.performClick();
        pause();
    }

    /** A tap on an item of the action bar's action mode. */
    public static void tapAction(Toolbar actionBar, int itemId) {
        actionBar.getMenu().performIdentifierAction(itemId, 0);
        pause();
    }

    /** A tap on an item of the options menu. */
    public static void tapMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        pause();
    }

    private static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A tap on a button of the dialog shown under a tag. */
    public static void tapDialogButton(FragmentManager fragments, String tag, int which) {
        DialogFragment dialog = dialog(fragments, tag);
        waitFor(() -> dialog.getDialog() != null);
        Dialog shown = dialog.getDialog();
        tap(shown instanceof AlertDialog ? ((AlertDialog) shown).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) shown).getButton(which));
    }

    /** The dialog shown under a tag, by any fragment of the screen. */
    public static DialogFragment dialog(FragmentManager fragments, String tag) {
        waitFor(() -> find(fragments, tag) != null);
        return (DialogFragment) find(fragments, tag);
    }

    private static Fragment find(FragmentManager fragments, String tag) {
        Fragment found = fragments.findFragmentByTag(tag);
        for (Fragment fragment : fragments.getFragments()) {
            if (found != null) {
                break;
            }
            if (fragment.isAdded()) {
                found = find(fragment.getChildFragmentManager(), tag);
            }
        }
        return found;
    }
}
