/*
 * Routes content-resolver style calls either to the platform ContentResolver or to a
 * MediaDatabaseClient, deciding per call from the integer id that GenieConvertUtil.uriMatch gives
 * for the URI. An id of -1 means the URI is not handled here, and most methods then forward the
 * call unchanged. Known ids pick a branch that turns the URI, the SQL-like selection, its
 * arguments and the sort order into QueryCondition, InsertCondition, UpdateCondition or
 * DeleteCondition objects for the client. Selections are never executed as SQL: regular
 * expressions pull ids or strings out of them, so only simple "=", "= ?", "IN (...)" and "NOT IN
 * (...)" forms have any effect. Query results come back wrapped in a GenieCursor, and most
 * database exceptions are rethrown as IllegalArgumentException or IllegalStateException.
 */
package com.sonyericsson.mediaproxy.content.genie;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.sony.walkman.mediadb.BaseConditionFactory;
import com.sony.walkman.mediadb.Constant;
import com.sony.walkman.mediadb.CoverArt;
import com.sony.walkman.mediadb.DeleteCondition;
import com.sony.walkman.mediadb.InsertCondition;
import com.sony.walkman.mediadb.MediaDatabaseClient;
import com.sony.walkman.mediadb.MediaDatabaseException;
import com.sony.walkman.mediadb.QueryCondition;
import com.sony.walkman.mediadb.RichMetadataFactory;
import com.sony.walkman.mediadb.Selection;
import com.sony.walkman.mediadb.SmartConditionFactory;
import com.sony.walkman.mediadb.Smfmf;
import com.sony.walkman.mediadb.SortOrder;
import com.sony.walkman.mediadb.SyncLyric;
import com.sony.walkman.mediadb.UpdateCondition;
import com.sonyericsson.mediaextra.provider.MediaExtraStore;
import com.sonyericsson.mediaproxy.content.Capability;
import com.sonyericsson.mediaproxy.content.ContentResolverWrapper;
import com.sonyericsson.mediaproxy.content.lyrics.Lyric;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one MediaDatabaseClient and one capability object for its whole lifetime. The inherited
 * getContentResolver() supplies the platform resolver that every pass-through path uses.
 */
public class GenieContentResolverWrapper extends ContentResolverWrapper {

    private static final boolean DOLOGGING = false;

    /**
     * Value written to play_count by setPlayed; the column is set to this value rather than
     * incremented, so repeated calls leave it at 1.
     */
    private static final int PLAYED = 1;

    /**
     * Sentinel meaning "no id". getTargetIds returns a one-element array holding it when a
     * selection yields nothing, and callers skip entries equal to it.
     */
    private static final int INVALID_ID = -1;

    /**
     * Default passed by query(); executeQuery calls setWindowWidth only when the width differs
     * from this value.
     */
    private static final int INVALID_CURSOR_WINDOW_WIDTH = -1;

    /**
     * Joined to a column name to form the exact prefix that getIdFromString skips, so yomi
     * selections only parse when written as "album_id = 5" with single spaces.
     */
    private static final String WHERE = " = ";

    /**
     * Raw columns read by getCoverArtBlob; only the blob in the second column is used.
     */
    private static final String[] ALBUM_ART_RAW_PROJ = {
        MediaStore.MediaColumns._ID, "album_rep_media_coverart"
    };

    private static final String[] ARTIST_IMAGE_RAW_PROJ = {
        MediaStore.MediaColumns._ID, "artist_image"
    };

    private static final String ALBUM_ART_URI = "content://media/external/audio/albumart";

    /**
     * Case-insensitive. The negative lookbehind keeps a "NOT IN (...)" clause from matching here,
     * and the greedy group captures everything up to the last closing parenthesis in the
     * selection.
     */
    private static final Pattern IN_REGEXP = Pattern.compile("(?<!NOT)\\s+IN\\s+\\((.*)\\)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Counterpart of IN_REGEXP, used only through NEGATIVE_SELECTION_PATTERNS; its group holds the
     * comma-separated list after NOT IN.
     */
    private static final Pattern NOT_IN_REGEXP = Pattern.compile("\\s+NOT IN\\s+\\((.*)\\)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Matches the first "word = digits" anywhere in the selection, not only the column passed as
     * key; for "_id = 42" the group is "42".
     */
    private static final Pattern EQUAL_ID_REGEXP = Pattern.compile("\\s*\\w+\\s*=\\s*(\\d+)");

    /**
     * Like EQUAL_ID_REGEXP but captures a run of non-digits, so "name = 'Rock'" yields "'Rock'"
     * with its quotes kept; callers only trim the value afterwards.
     */
    private static final Pattern EQUAL_STRING_REGEXP = Pattern.compile("\\s*\\w+\\s*=\\s*(\\D+)");

    /**
     * Matches a bound "= ?" comparison; callers then use selectionArgs[0] whatever position the
     * placeholder has in the selection.
     */
    private static final Pattern ARGS_EQUAL_REGEXP = Pattern.compile("\\s*?=\\s*?\\?");

    /**
     * Reads one column name followed by DESC from a sort order string, for example "date_added
     * DESC" gives date_added; the match is case-sensitive.
     */
    private static final Pattern DESC_REGEXP = Pattern.compile("\\s*(\\w+)\\s+DESC\\s*");

    /**
     * Pulls the row count out of a LIMIT clause carried inside the sort order string, for example
     * "title DESC LIMIT 20" gives 20; case-sensitive.
     */
    private static final Pattern LIMIT_REGEXP = Pattern.compile("LIMIT\\s+(\\d+)");

    /**
     * Recognises a projection entry of the form replace(column, "a", "b"); group 1 is the column
     * and group 2 is the replacement text that getUnknownInfo returns.
     */
    private static final Pattern UNKNOWN_REGEXP = Pattern.compile(
            "replace\\((\\w+),\\s*\\\".+\\\",\\s*\\\"(.+)\\\"\\)");

    // @formatter:off
    // Note that order of patterns should be sorted by pattern complexity
    // in case of matching. Always ARGS_EQUAL_REGEXP, EQUAL_ID_REGEXP,
    // EQUAL_STRING_REGEXP should be declared after IN_REGEXP.
    private static final Pattern[] POSITIVE_SELECTION_PATTERNS = {
        IN_REGEXP, ARGS_EQUAL_REGEXP, EQUAL_ID_REGEXP, EQUAL_STRING_REGEXP
    };

    /**
     * Used only where a NOT IN list should be read: by convToQueryConditionTrack for track ids and
     * by convToQueryConditionPlaylist for names to exclude.
     */
    private static final Pattern[] NEGATIVE_SELECTION_PATTERNS = {
        NOT_IN_REGEXP
    };
    // @formatter:on

    private static final String[] PROJECTION_FOR_YOMI = {
        MediaStore.MediaColumns._ID,
    };

    /**
     * Playlist rows expose the entry's own id as _id and the referenced media id as reference_id;
     * getTrackIdInPlaylist maps the second to the first.
     */
    private static final String[] PROJECTION_FOR_TRACK_ID_IN_PLAYLIST = {
        MediaStore.MediaColumns._ID, "reference_id"
    };

    private static final String[] PROJECTION_ID = {
        MediaStore.MediaColumns._ID
    };

    /**
     * removeTrack refuses to delete any track whose path starts with this prefix.
     */
    private static final String AAD_FILE_PATH = "/mnt/sdcard/OMGAUDIO";

    private Capability mCapability;

    /**
     * Single client created in the constructor and used by every database-backed branch below.
     */
    private MediaDatabaseClient mClient;

    /**
     * The context supplies both the platform resolver for pass-through calls and the database
     * client.
     */
    public GenieContentResolverWrapper(Context context) {
        super(context.getContentResolver());
        mClient = new MediaDatabaseClient(context);
        mCapability = new GenieCapability();
    }

    @Override
    public Capability getCapability() {
        return mCapability;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Plain queries pass the sentinel width, so executeQuery leaves the condition's window
        // width untouched.
        return executeQuery(uri, projection, selection, selectionArgs, sortOrder,
                INVALID_CURSOR_WINDOW_WIDTH);
    }

    @Override
    public Cursor queryWithSetCursorWindowWidth(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int cursorWindowWidth) {
        // Same path as query(), except that a width other than -1 is set on the converted
        // condition; unmatched URIs ignore the width.
        return executeQuery(uri, projection, selection, selectionArgs, sortOrder, cursorWindowWidth);
    }

    @Override
    public InputStream openInputStream(Uri uri) throws FileNotFoundException {
        // Unlike most pass-through methods, a null URI is rejected here before any matching.
        if (uri == null) {
            throw new IllegalArgumentException();
        }
        // The matched id decides where the bytes come from: album cover art, a media item's
        // embedded cover art, smfmf rich metadata, nothing at all, or the platform resolver.
        int uriId = GenieConvertUtil.uriMatch(uri);
        InputStream is = null;
        switch (uriId) {
            // The album id parse has no error handling, so a non-numeric tail throws
            // NumberFormatException.
            case 200: {
                // album id follows the album art uri and its trailing "/"
                long albumId = Long.valueOf(uri.toString().substring(ALBUM_ART_URI.length() + 1));
                // Null when the album has no representative cover art blob, in which case the
                // stream stays null.
                final CoverArt coverart = getCoverart(albumId);
                if (coverart != null) {
                    is = coverart.getRawDataInputStream();
                }
                break;
            }
            case 100: {
                // The media id is everything after the external audio media URI and its slash, so
                // .../audio/media/15 gives 15; a non-numeric tail throws NumberFormatException.
                String audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/";
                int id = Integer.valueOf(uri.toString().substring(audioUri.length()));
                try {
                    // Database failures surface as IllegalArgumentException rather than
                    // FileNotFoundException; only the platform path can throw the checked
                    // exception.
                    final CoverArt coverart = (CoverArt)mClient.getRichMetadata(
                            Constant.Volume.DEFAULT, id, "coverart", CoverArt.class);
                    if (coverart != null) {
                        is = coverart.getRawDataInputStream();
                    }
                } catch (MediaDatabaseException e) {
                    throw new IllegalArgumentException("invalid parameter for openInputStream");
                }
                break;
            }
            case 10005: {
                String uriStr = MediaExtraStore.SmfmfInfo.EXTERNAL_CONTENT_URI + "/";
                // No end marker is given, so the whole string after the smfmf info URI prefix must
                // parse as the media id.
                int id = getIdFromUri(uri, uriStr, null);
                try {
                    Smfmf smfmf = (Smfmf)mClient.getRichMetadata(Constant.Volume.DEFAULT, id,
                            "smfmf", Smfmf.class);
                    if (smfmf != null) {
                        is = smfmf.getInputStream();
                    }
                } catch (MediaDatabaseException e) {
                    throw new IllegalArgumentException("invalid parameter for openInputStream");
                }
                break;
            }
            // For this id no stream is produced and the caller receives null.
            case 210: {
                is = null;
                break;
            }
            // Unmatched URIs, including id -1, go to the platform resolver, which may throw
            // FileNotFoundException.
            default: {
                is = getContentResolver().openInputStream(uri);
                break;
            }
        }
        return is;
    }

    /**
     * Reads album_id and album_yomi from the values and writes the reading as album_sortstr on
     * every track of that album; album_id must be present, because getAsLong returns null and
     * unboxing it would throw.
     */
    private void insertAlbumYomi(ContentValues values) {
        long albumId = values.getAsLong("album_id");
        String albumYomi = values.getAsString("album_yomi");
        QueryCondition qc = SmartConditionFactory
                .createQueryConditionAudioAlbumMediaList(Constant.Volume.DEFAULT, albumId);
        insertYomiInternal(albumYomi, "album_sortstr", qc);
    }

    /**
     * Artist counterpart of insertAlbumYomi: artist_yomi becomes artist_sortstr on every track of
     * the artist; artist_id must be present.
     */
    private void insertArtistYomi(ContentValues values) {
        long artistId = values.getAsLong("artist_id");
        String artistYomi = values.getAsString("artist_yomi");
        QueryCondition qc = SmartConditionFactory
                .createQueryConditionAudioArtistMediaList(Constant.Volume.DEFAULT, artistId);
        insertYomiInternal(artistYomi, "artist_sortstr", qc);
    }

    /**
     * Queries the media ids selected by qc and updates each one separately, with the single column
     * rowName set to yomi. The ContentValues object is cleared and reused for each row.
     */
    private void insertYomiInternal(String yomi, String rowName, QueryCondition qc) {
        Cursor cursor = null;
        try {
            cursor = mClient.query(qc, PROJECTION_FOR_YOMI);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("Database error");
        }

        ContentValues cv = new ContentValues();
        if (cursor != null) {
            try {
                // The do-while reads the first row before any check, so this code expects the
                // cursor to hold at least one row.
                cursor.moveToFirst();
                do {
                    long mediaId = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
                    UpdateCondition uc = SmartConditionFactory.createUpdateCondition(
                            Constant.Volume.DEFAULT, mediaId);
                    cv.clear();
                    cv.put(rowName, yomi);
                    try {
                        mClient.update(uc, cv);
                    } catch (MediaDatabaseException e) {
                        // A failed update aborts the loop and leaves earlier rows already updated;
                        // the finally block still closes the cursor.
                        throw new IllegalArgumentException("Database error");
                    }
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Only the playlist branch returns a URI. Member, yomi and face-info inserts return null, and
     * unmatched URIs return whatever the platform resolver gives.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriId = GenieConvertUtil.uriMatch(uri);
        // Set only by the playlist branch; the other branches never read it.
        long id = INVALID_ID;
        Uri rUri = null;
        switch (uriId) {
            case 6: {
                InsertCondition ic = BaseConditionFactory
                        .createInsertConditionPlaylist(Constant.Volume.DEFAULT);
                ContentValues cv = new ContentValues();
                // Playlists are stored with a title column, so the caller's name value is copied
                // across; a missing name stores null.
                cv.put("title", values.getAsString(MediaStore.Audio.PlaylistsColumns.NAME));
                try {
                    id = mClient.insert(ic, cv);
                    // The new id is appended to the public playlists URI, so id 12 gives
                    // .../audio/playlists/12.
                    rUri = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            Long.valueOf(id).toString());
                } catch (MediaDatabaseException e) {
                    throw new IllegalArgumentException("invalid parameter for insert");
                }
                break;
            }
            case 300: {
                // values contains audio_id and play_order,
                // the playlist id is taken from the uri
                String uriStr = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/";
                String uriEndPoint = "/members";
                // For .../audio/playlists/12/members the id is the text between the prefix and
                // "/members", here 12.
                long playListId = getIdFromUri(uri, uriStr, uriEndPoint);
                InsertCondition ic = BaseConditionFactory.createInsertConditionIntoPlaylist(
                        Constant.Volume.DEFAULT, playListId);
                ContentValues cv = new ContentValues();
                // audio_id must be present: getAsInteger returns null for a missing key, and
                // unboxing that to int would throw.
                int audioId = values
                        .getAsInteger(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                // The media id is passed only when it is not the -1 sentinel; otherwise the insert
                // goes ahead with empty values.
                if (audioId != INVALID_ID) {
                    cv.put(MediaStore.MediaColumns._ID, audioId);
                }
                try {
                    mClient.insert(ic, cv);
                } catch (MediaDatabaseException e) {
                    throw new IllegalArgumentException("invalid parameter for insert");
                }

                // Play order is not part of the insert itself. When it is given, the new entry is
                // looked up by its audio id and updated with the converted member values.
                Integer playOrderInteger = values
                        .getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                if (playOrderInteger != null && playOrderInteger != INVALID_ID) {
                    // updatePlaylistMember locates the first entry of the playlist whose
                    // reference_id equals audioId and updates that entry.
                    updatePlaylistMember((int)playListId, audioId, values);
                }
                break;
            }
            // Yomi inserts rewrite sort strings on existing tracks instead of creating rows, which
            // is why rUri stays null.
            case 10002: {
                insertAlbumYomi(values);
                break;
            }
            case 10003: {
                insertArtistYomi(values);
                break;
            }
            case 10004: {
                // Face position and size are written onto the first track of the artist whose id
                // is the last path segment; a missing key gives null, and addFaceInfo skips it.
                addFaceInfo(values.getAsInteger("pos_x"),
                        values.getAsInteger("pos_y"),
                        values.getAsInteger("height"),
                        values.getAsInteger("width"),
                        Long.parseLong(uri.getLastPathSegment()));
                break;
            }
            default: {
                rUri = getContentResolver().insert(uri, values);
            }
        }
        return rUri;
    }

    /**
     * Returns the number of rows the client reports deleted; clearing a playlist and removing
     * album art leave the count at 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        int uriId = GenieConvertUtil.uriMatch(uri);
        switch (uriId) {
            case 300: {
                String webContentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/";
                String webContentEndPoint = "/members";
                // Playlist member deletes depend on the form of the selection: none clears the
                // playlist, audio_id removes entries that reference those media, _id removes
                // entries by their own id, and playlist_id clears the first playlist listed.
                int playlistId = getIdFromUri(uri, webContentUri, webContentEndPoint);

                if (TextUtils.isEmpty(selection)) {
                    clearPlaylistMembers(playlistId);
                } else if (selection.startsWith(MediaStore.Audio.Playlists.Members.AUDIO_ID)) {
                    int[] audioIds = getTargetIds(MediaStore.Audio.Playlists.Members.AUDIO_ID,
                            selection, null, POSITIVE_SELECTION_PATTERNS);
                    for (int audioId : audioIds) {
                        // Each media id is mapped to the first matching playlist entry, so one
                        // call removes at most one copy of each listed track; ids not found in the
                        // playlist are skipped.
                        int trackId = getTrackIdInPlaylist(audioId, playlistId);
                        if (trackId != -1) {
                            rows += deleteId(trackId);
                        }
                    }
                } else if (selection.startsWith(MediaStore.Audio.Playlists.Members._ID)) {
                    int[] trackIds = getTargetIds(MediaStore.Audio.Playlists.Members._ID,
                            selection, null, POSITIVE_SELECTION_PATTERNS);
                    for (int trackId : trackIds) {
                        if (trackId != INVALID_ID) {
                            rows += deleteId(trackId);
                        }
                    }
                } else if (selection.startsWith(MediaStore.Audio.Playlists.Members.PLAYLIST_ID)) {
                    // Only the first id of the list is used, and the playlist cleared is the one
                    // named in the selection rather than the one in the URI.
                    int[] ids = getTargetIds(MediaStore.Audio.Playlists.Members.PLAYLIST_ID,
                            selection, null, POSITIVE_SELECTION_PATTERNS);
                    if (ids.length > 0) {
                        int id = ids[0];
                        if (id != INVALID_ID) {
                            clearPlaylistMembers(id);
                        }
                    }
                }
                break;
            }
            case 0: {
                // For "_id IN (3,5)" this deletes media 3 and 5 and adds up the rows; without a
                // usable selection, getTargetIds gives {-1} and nothing is deleted.
                int[] ids = getTargetIds(MediaStore.Audio.Media._ID, selection, selectionArgs,
                        POSITIVE_SELECTION_PATTERNS);
                for (int id : ids) {
                    if (id != INVALID_ID) {
                        rows += deleteId(id);
                    }
                }
                break;
            }
            case 10: {
                // The path segments of .../audio/playlists/5 are external, audio, playlists and 5,
                // so index 3 holds the id.
                int id = Integer.parseInt((String)uri.getPathSegments().get(3));
                rows = deleteId(id);
                break;
            }
            // Whole playlists are deleted through the same per-id deleteId path as media, with ids
            // taken from _id in the selection.
            case 6: {
                int[] ids = getTargetIds(MediaStore.Audio.Playlists._ID, selection, selectionArgs,
                        POSITIVE_SELECTION_PATTERNS);
                for (int id : ids) {
                    if (id != INVALID_ID) {
                        rows += deleteId(id);
                    }
                }
                break;
            }
            case 200: {
                // Album art is removed by storing a null cover art on every track of the album;
                // rows stays 0.
                long albumId = Long.parseLong((String)uri.getPathSegments().get(3));
                addAlbumArt(null, albumId);
                break;
            }
            default: {
                rows = getContentResolver().delete(uri, selection, selectionArgs);
                break;
            }
        }
        return rows;
    }

    /**
     * Only playlist member URIs are handled; every other URI, including unmatched ones, inserts
     * nothing and returns 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int uriId = GenieConvertUtil.uriMatch(uri);
        int resultCount = 0;
        switch (uriId) {
            case 300: {
                String webContentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/";
                String webContentEndPoint = "/members";
                int playlistId = getIdFromUri(uri, webContentUri, webContentEndPoint);
                // An empty array is handed to the platform resolver instead of the database
                // client.
                if (values.length == 0) {
                    resultCount = getContentResolver().bulkInsert(uri, values);
                } else {
                    // Each entry is translated to raw columns: audio_id becomes _id and play_order
                    // becomes child_index. An entry with neither value, or with -1 for both,
                    // becomes empty values.
                    ContentValues[] pmValues = new ContentValues[values.length];
                    for (int i = 0; i < values.length; i++) {
                        ContentValues cv = new ContentValues();

                        Integer audioId = values[i]
                                .getAsInteger(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                        if (audioId != null && audioId != INVALID_ID) {
                            cv.put(MediaStore.MediaColumns._ID, Long.valueOf(audioId));
                        }

                        Integer playOrder = values[i]
                                .getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                        if (playOrder != null && playOrder != INVALID_ID) {
                            cv.put("child_index", playOrder);
                        }

                        pmValues[i] = cv;
                    }
                    InsertCondition ic = SmartConditionFactory.createInsertConditionIntoPlaylist(
                            Constant.Volume.DEFAULT, playlistId);
                    // Every entry goes through one client call with this condition, so the option
                    // covers the whole batch.
                    ic.addOption(InsertCondition.InsertOption.OMIT_VERIFICATION);

                    try {
                        // Returns the count the client reports; on failure the client's error
                        // value goes into the exception message, and no partial count is returned.
                        resultCount = mClient.bulkInsert(ic, pmValues);
                    } catch (MediaDatabaseException e) {
                        throw new IllegalArgumentException("invalid parameter for bulkInsert. "
                                + String.valueOf(e.getError()));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return resultCount;
    }

    @Override
    public void notifyChange(Uri uri, ContentObserver observer) {
        int uriId = GenieConvertUtil.uriMatch(uri);
        if (uriId == -1) {
            getContentResolver().notifyChange(uri, observer);
        } else {
            // Selection, projection and sort order are null here, so list URIs convert to their
            // unfiltered conditions.
            QueryCondition qc = convToQueryCondition(uriId, uri, null, null, null, null);
            QueryCondition.ResolverArgs args = qc.createResolverArgs();
            getContentResolver().notifyChange(args.getUri(), observer);
        }
    }

    /**
     * Replacing the member list with an empty id array removes every entry. The replace condition
     * carries all the data, so the ContentValues stay empty.
     */
    private void clearPlaylistMembers(int playlistId) {
        long[] songIds = new long[0];
        UpdateCondition condition = BaseConditionFactory.createReplacePlaylistUpdateCondition(
                Constant.Volume.DEFAULT, playlistId, songIds);
        try {
            ContentValues values = new ContentValues();
            mClient.update(condition, values);
        } catch (MediaDatabaseException e) {
            // Failures lose the client's error and surface as a bare IllegalStateException.
            throw new IllegalStateException();
        }
    }

    /**
     * Returns INVALID_ID when the playlist has no entry for audioId, otherwise the row count from
     * the client. The member values are first converted to raw columns, and the update targets the
     * entry's own id, not the media id.
     */
    private int updatePlaylistMember(int playListId, int audioId, ContentValues playlistMemberValues) {
        int trackId = getTrackIdInPlaylist(audioId, playListId);
        if (trackId == -1) {
            return INVALID_ID;
        }

        ContentValues values = GenieConvertUtil
                .convToRawContentValuesPlaylistMember(playlistMemberValues);
        UpdateCondition condition = SmartConditionFactory.createUpdateCondition(
                Constant.Volume.DEFAULT, trackId);
        int result;
        try {
            result = mClient.update(condition, values);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
        return result;
    }

    @Override
    public void setPlayed(long mediaId) {
        // Sets play_count to PLAYED on the given media row and rethrows client errors as
        // IllegalStateException.
        UpdateCondition condition = SmartConditionFactory.createUpdateCondition(
                Constant.Volume.DEFAULT, mediaId);
        ContentValues values = new ContentValues();
        values.put("play_count", PLAYED);
        try {
            mClient.update(condition, values);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
    }

    /**
     * rows starts at -1, so a URI that is matched but not handled here (the default branch)
     * reports -1 rather than 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int rows = -1;
        int uriId = GenieConvertUtil.uriMatch(uri);
        switch (uriId) {
            case -1: {
                rows = getContentResolver().update(uri, values, selection, selectionArgs);
                break;
            }
            case 0:
            case 10000: {
                ContentValues rawCv = null;
                // Caller column names are converted to raw media columns before any target is
                // looked up, and the same converted values are written to each id.
                rawCv = GenieConvertUtil.convToRawContentValuesMedia(values);
                // Targets come only from _id in the selection, so "_id = 7" updates media 7, while
                // a selection without _id finds only {-1} and updates nothing.
                int[] targetIds = getTargetIds(MediaStore.MediaColumns._ID, selection,
                        selectionArgs, POSITIVE_SELECTION_PATTERNS);
                rows = 0;
                for (int id : targetIds) {
                    if (id != INVALID_ID) {
                        rows += update(id, rawCv);
                    }
                }
                break;
            }
            // Same flow as the media branch, but the values go through the playlist column mapping
            // and the ids name playlists.
            case 6: {
                ContentValues rawCv = null;
                rawCv = GenieConvertUtil.convToRawContentValuesPlaylist(values);
                int[] targetIds = getTargetIds(MediaStore.MediaColumns._ID, selection,
                        selectionArgs, POSITIVE_SELECTION_PATTERNS);
                rows = 0;
                for (int id : targetIds) {
                    if (id != INVALID_ID) {
                        rows += update(id, rawCv);
                    }
                }
                break;
            }
            case 300: {
                String uriStr = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString() + '/';
                String uriEndPoint = "/members";
                // For .../playlists/4/members the playlist id is 4. Each audio id in the selection
                // is mapped to its playlist entry, and ids with no entry add nothing to the count.
                int playListId = getIdFromUri(uri, uriStr, uriEndPoint);
                int[] mediaIds = getTargetIds(MediaStore.Audio.Playlists.Members.AUDIO_ID,
                        selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
                rows = 0;
                for (int audioId : mediaIds) {
                    if (audioId != INVALID_ID) {
                        int result = updatePlaylistMember(playListId, audioId, values);
                        if (result != INVALID_ID) {
                            rows += result;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return rows;
    }

    /**
     * Passes id, from and to to a move-item update condition. Any argument equal to -1 is
     * rejected, and the result is true when the client reports a non-zero count.
     */
    @Override
    public boolean moveItem(long id, int from, int to) {
        if (id == -1 || from == -1 || to == -1) {
            throw new IllegalArgumentException("invalid parameter for moveItem");
        }

        UpdateCondition uc = SmartConditionFactory.createMoveItemUpdateCondition(
                Constant.Volume.DEFAULT, id, from, to);
        ContentValues values = new ContentValues();

        int result = 0;
        try {
            result = mClient.update(uc, values);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
        return (result != 0);
    }

    @Override
    public void registerContentObserver(Uri uri, boolean notifyForDescendents,
            ContentObserver observer) {
        // Matched URIs are registered on the translated URI, the same one notifyChange notifies,
        // so both sides agree.
        int uriId = GenieConvertUtil.uriMatch(uri);
        if (uriId == -1) {
            getContentResolver().registerContentObserver(uri, notifyForDescendents, observer);
        } else {
            QueryCondition qc = convToQueryCondition(uriId, uri, null, null, null, null);
            QueryCondition.ResolverArgs args = qc.createResolverArgs();
            getContentResolver().registerContentObserver(args.getUri(), notifyForDescendents,
                    observer);
        }
    }

    /**
     * Observers are removed by object identity, so no URI translation is needed and the call
     * always goes straight to the platform resolver.
     */
    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * The MIME type is asked of the platform resolver for the translated URI, so the answer comes
     * from whichever provider serves that URI.
     */
    @Override
    public String getType(Uri uri) {
        int uriId = GenieConvertUtil.uriMatch(uri);
        if (uriId == -1) {
            return getContentResolver().getType(uri);
        }
        QueryCondition qc = convToQueryCondition(uriId, uri, null, null, null, null);
        QueryCondition.ResolverArgs args = qc.createResolverArgs();

        return getContentResolver().getType(args.getUri());
    }

    /**
     * Fetches the synclyric rich metadata of one media item and wraps it in GenieSyncLyric;
     * returns null when the item has none.
     */
    @Override
    public Lyric getSyncLyrics(int mediaId) {
        // getRichMetadata
        SyncLyric syncLyric = null;
        try {
            syncLyric = (SyncLyric)mClient.getRichMetadata(Constant.Volume.DEFAULT, mediaId,
                    "synclyric", SyncLyric.class);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }

        if (syncLyric != null) {
            return new GenieSyncLyric(syncLyric);
        }
        return null;
    }

    /**
     * Extracts integer values for key from a selection by trying patterns in order and stopping at
     * the first one that matches, even when that match yields no value. Examples: "_id = 42" gives
     * {42}; "_id = ?" with args {"12"} gives {12}; "_id IN (3, ?)" with args {"9"} gives {3, -1},
     * because the argument count must equal the list length. An EQUAL_STRING_REGEXP match leaves
     * the default {INVALID_ID}.
     */
    private int[] getTargetIds(String key, String selection, String[] selectionArgs,
            Pattern[] patterns) {
        int[] result = {
            INVALID_ID
        };
        // contains is a substring test, so key "_id" is also found in "album_id = 5"; callers that
        // need to tell these apart must order their checks.
        if (selection != null && selection.contains(key) && patterns != null) {
            Matcher m = null;
            for (Pattern pattern : patterns) {
                m = pattern.matcher(selection);
                if (m.find()) {
                    // Every pattern here has exactly one group, so groupCount() picks the single
                    // captured value.
                    if (m.pattern().equals(EQUAL_ID_REGEXP)) {
                        result = new int[] { Integer.parseInt(m.group(m.groupCount()).trim()) };
                    } else if (m.pattern().equals(ARGS_EQUAL_REGEXP)) {
                        if (selectionArgs != null && selectionArgs.length > 0) {
                            // Only the first argument is consulted; a non-numeric argument throws
                            // NumberFormatException.
                            result = new int[] { Integer.valueOf(selectionArgs[0]) };
                        }
                    } else if (m.pattern().equals(IN_REGEXP) || m.pattern().equals(NOT_IN_REGEXP)) {
                        String ids = m.group(m.groupCount());
                        String[] elements = ids.split(",");
                        // An empty list "()" splits into one empty element, so count is forced to
                        // 0 and the default result is kept.
                        int count = ids.isEmpty() ? 0 : elements.length;
                        boolean lengthIsValid = false;
                        // Each placeholder is matched to selectionArgs by its position in the
                        // list, which only lines up when the two counts are equal; otherwise no
                        // argument is used.
                        if (selectionArgs != null && selectionArgs.length == elements.length) {
                            lengthIsValid = true;
                        }
                        if (count > 0) {
                            result = new int[count];
                            for (int i = 0; i < count; i++) {
                                String value = elements[i].trim();
                                if (value.equals("?")) {
                                    // With "?, ?" and args {"4", "9"} this gives {4, 9}; with
                                    // mismatched counts each "?" becomes INVALID_ID, while literal
                                    // numbers are still parsed.
                                    result[i] = (lengthIsValid) ? Integer.parseInt(selectionArgs[i])
                                            : INVALID_ID;
                                } else {
                                    result[i] = Integer.parseInt(value);
                                }
                            }
                        }
                    }
                    // The loop stops at the first pattern that found anything, so the order of the
                    // pattern arrays decides which form wins.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * String counterpart of getTargetIds, with null as the no-value marker and {null} as the
     * default. An EQUAL_ID_REGEXP match such as "title = 5" ends the search with {null}, because
     * POSITIVE_SELECTION_PATTERNS tries it before EQUAL_STRING_REGEXP.
     */
    private String[] getTargetStrings(String key, String selection, String[] selectionArgs,
            Pattern[] patterns) {
        String[] result = {
            null
        };
        if (selection != null && selection.contains(key) && patterns != null) {
            Matcher m = null;
            for (Pattern pattern : patterns) {
                m = pattern.matcher(selection);
                if (m.find()) {
                    if (m.pattern().equals(EQUAL_STRING_REGEXP)) {
                        // Quotes are kept, so "name = 'Rock'" yields "'Rock'".
                        result = new String[] { m.group(m.groupCount()).trim() };
                    } else if (m.pattern().equals(ARGS_EQUAL_REGEXP)) {
                        if (selectionArgs != null && selectionArgs.length > 0) {
                            result = new String[] { selectionArgs[0] };
                        }
                    } else if (m.pattern().equals(IN_REGEXP) || m.pattern().equals(NOT_IN_REGEXP)) {
                        String names = m.group(m.groupCount());
                        String[] elements = names.split(",");
                        int count = names.isEmpty() ? 0 : elements.length;
                        boolean lengthIsValid = false;
                        if (selectionArgs != null && selectionArgs.length == elements.length) {
                            lengthIsValid = true;
                        }
                        if (count > 0) {
                            result = new String[count];
                            for (int i = 0; i < count; i++) {
                                String value = elements[i].trim();
                                if (value.equals("?")) {
                                    result[i] = (lengthIsValid) ? selectionArgs[i] : null;
                                } else {
                                    result[i] = value;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds an audio list condition with one equality selection per id found. Returns null when
     * only the {-1} default came back, so the caller can try its next rule.
     */
    private QueryCondition convToQueryConditionTrackWithTrackId(String selection,
            String[] selectionArgs, Pattern[] patterns) {
        QueryCondition qc = null;
        int[] ids = getTargetIds(MediaStore.Audio.Media._ID, selection, selectionArgs, patterns);
        int length = ids.length;
        if (length != 1 || ids[0] != -1) {
            qc = SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);
            for (int i = 0; i < length; i++) {
                qc.addSelection(Selection.eq(MediaStore.Audio.Media._ID, ids[i]));
            }
        }
        return qc;
    }

    /**
     * Picks one rule from the selection in fixed priority: artist_id, then album_id, then _data,
     * then _id through the positive and then the negative patterns, falling back to the whole
     * audio list. The first rule that produces a value wins, and the rest of the selection is
     * ignored.
     */
    private QueryCondition convToQueryConditionTrack(Uri uri, String[] projection,
            String selection,
            String[] selectionArgs, String sortOrder) {
        QueryCondition qc = null;
        if (selection == null) {
            return SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);
        }

        // Only the first extracted artist id is used, so an IN list of artists narrows to its
        // first member.
        int artistId = getTargetIds(MediaStore.Audio.Media.ARTIST_ID, selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS)[0];
        if (artistId != -1) {
            qc = SmartConditionFactory.createQueryConditionAudioArtistMediaList(
                    Constant.Volume.DEFAULT, artistId);
            return qc;
        }

        int albumId = getTargetIds(MediaStore.Audio.Media.ALBUM_ID, selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS)[0];
        if (albumId != -1) {
            qc = SmartConditionFactory
                    .createQueryConditionAudioAlbumMediaList(Constant.Volume.DEFAULT, albumId);
            return qc;
        }
        // A file path selection such as "_data = ?" with args {"/music/a.mp3"} becomes a
        // single-media condition for that path.
        String filePath = getTargetStrings(MediaStore.Audio.Media.DATA, selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS)[0];
        if (filePath != null) {
            qc = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT, filePath);
            return qc;
        }
        // The _id rule runs after the artist and album rules because "_id" is a substring of
        // "artist_id" and "album_id"; checked earlier, those selections would be read as track
        // ids.
        qc = convToQueryConditionTrackWithTrackId(selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS);
        if (qc != null) {
            return qc;
        }
        qc = convToQueryConditionTrackWithTrackId(selection, selectionArgs,
                NEGATIVE_SELECTION_PATTERNS);
        if (qc != null) {
            return qc;
        }
        // Reached when the selection names none of the recognised columns or yields only -1
        // values.
        qc = SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);
        return qc;
    }

    /**
     * Without a selection, or without an artist_id in it, the full album list is returned; other
     * selection terms are ignored.
     */
    private QueryCondition convToQueryConditionAlbum(Uri uri, String selection,
            String[] selectionArgs, String sortOrder) {
        QueryCondition qc = null;
        if (selection == null) {
            qc = SmartConditionFactory.createQueryConditionAudioAlbumList(Constant.Volume.DEFAULT);
        } else {
            int artistId = getTargetIds(MediaStore.Audio.Media.ARTIST_ID, selection, selectionArgs,
                    POSITIVE_SELECTION_PATTERNS)[0];
            if (artistId != -1) {
                qc = SmartConditionFactory.createQueryConditionAudioAlbumMediaList(
                        Constant.Volume.DEFAULT, artistId);
            } else {
                qc = SmartConditionFactory.createQueryConditionAudioAlbumList(
                        Constant.Volume.DEFAULT);
            }
        }
        return qc;
    }

    /**
     * Starts from the full artist list and narrows it by artist id equality, or, only when no id
     * was found, by artist name equality; each value of an IN list adds its own selection.
     */
    private QueryCondition convToQueryConditionArtist(Uri uri, String selection,
            String[] selectionArgs, String sortOrder) {
        QueryCondition qc = SmartConditionFactory.createQueryConditionAudioArtistList(
                Constant.Volume.DEFAULT);

        if (selection == null) {
            return qc;
        }
        boolean isArtistIdMatch = false;
        int[] ids = getTargetIds(MediaStore.Audio.Artists._ID, selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS);
        for (int id : ids) {
            if (id != -1) {
                qc.addSelection(Selection.eq("artist_id", id));
                isArtistIdMatch = true;
            }
        }
        if (!isArtistIdMatch) {
            String[] names = getTargetStrings(MediaStore.Audio.Artists.ARTIST, selection,
                    selectionArgs, POSITIVE_SELECTION_PATTERNS);
            for (String name : names) {
                if (name != null) {
                    qc.addSelection(Selection.eq(MediaStore.Audio.Artists.ARTIST, name));
                }
            }
        }
        return qc;
    }

    /**
     * Narrows the playlist list by ids, by names (stored as title) and by names excluded through
     * NOT IN. All three extractions run on the same selection, so one selection can feed more than
     * one of them.
     */
    private QueryCondition convToQueryConditionPlaylist(Uri uri, String selection,
            String[] selectionArgs, String sortOrder) {
        QueryCondition qc = null;
        qc = SmartConditionFactory.createQueryConditionAudioPlaylistList(Constant.Volume.DEFAULT);

        if (selection == null) {
            return qc;
        }
        int[] ids = getTargetIds(MediaStore.Audio.Playlists._ID, selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS);
        for (int id : ids) {
            if (id != -1) {
                qc.addSelection(Selection.eq(MediaStore.Audio.Playlists._ID, id));
            }
        }
        String[] names = getTargetStrings(MediaStore.Audio.Playlists.NAME, selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS);
        for (String name : names) {
            if (name != null) {
                qc.addSelection(Selection.eq("title", name));
            }
        }
        // NEGATIVE_SELECTION_PATTERNS holds only NOT_IN_REGEXP, and IN_REGEXP's lookbehind keeps
        // the positive pass above from also reading the NOT IN list.
        names = getTargetStrings(MediaStore.Audio.Playlists.NAME, selection, selectionArgs,
                NEGATIVE_SELECTION_PATTERNS);
        for (String name : names) {
            if (name != null) {
                qc.addSelection(Selection.ne("title", name));
            }
        }

        return qc;
    }

    /**
     * Narrows the audio list by the first _id value and the first cleanup_flag value found; each
     * is added only when extraction gave something other than -1.
     */
    private QueryCondition convToQueryConditionAudioInfo(Uri uri, String selection,
            String[] selectionArgs, String sortOrder) {
        QueryCondition qc = null;

        qc = SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);
        if (selection == null) {
            return qc;
        }
        int mediaId;
        int cleanupFlag;
        int[] mediaIds = getTargetIds(MediaStore.Audio.Media._ID, selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS);
        if (mediaIds.length > 0) {
            mediaId = mediaIds[0];
            if (mediaId != -1) {
                qc.addSelection(Selection.eq(MediaStore.Audio.Media._ID, mediaId));
            }
        }
        int[] cleanupFlags = getTargetIds("cleanup_flag", selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS);
        if (cleanupFlags.length > 0) {
            cleanupFlag = cleanupFlags[0];
            if (cleanupFlag != -1) {
                qc.addSelection(Selection.eq("cleanup_flag", cleanupFlag));
            }
        }
        return qc;
    }

    /**
     * The first characters of the selection, as long as "album_id = ", are skipped without being
     * checked, and the rest must parse as an integer. So "album_id = 5" gives 5, while any clause
     * after the number throws NumberFormatException; a parsed -1 leaves the result null.
     */
    private QueryCondition convToQueryConditionAlbumYomi(Uri uri, String selection,
            String[] selectionArgs, String sortOrder) {
        QueryCondition qc = null;
        if (selection == null) {
            qc = SmartConditionFactory.createQueryConditionAudioAlbumList(Constant.Volume.DEFAULT);
        } else {
            int albumId = getIdFromString(selection, MediaStore.Audio.Media.ALBUM_ID + WHERE, null);
            if (albumId != INVALID_ID) {
                qc = SmartConditionFactory.createQueryConditionAudioAlbumMediaList(
                        Constant.Volume.DEFAULT, albumId);
            }
        }
        return qc;
    }

    /**
     * Same positional parse as the album yomi conversion, with the prefix "artist_id = ".
     */
    private QueryCondition convToQueryConditionArtistYomi(Uri uri, String selection,
            String[] selectionArgs, String sortOrder) {
        QueryCondition qc = null;
        if (selection == null) {
            qc = SmartConditionFactory.createQueryConditionAudioArtistList(Constant.Volume.DEFAULT);
        } else {
            int artistId = getIdFromString(selection, MediaStore.Audio.Media.ARTIST_ID + WHERE,
                    null);
            if (artistId != INVALID_ID) {
                qc = SmartConditionFactory.createQueryConditionAudioArtistMediaList(
                        Constant.Volume.DEFAULT, artistId);
            }
        }
        return qc;
    }

    /**
     * Filters the genre list with a like selection on the first genre name extracted; further
     * names in an IN list are dropped.
     */
    private QueryCondition convToQueryConditionGenre(Uri uri, String selection,
            String[] selectionArgs, String sortOrder) {
        QueryCondition qc = null;
        qc = SmartConditionFactory.createQueryConditionAudioGenreList(Constant.Volume.DEFAULT);
        if (selection == null) {
            return qc;
        }
        String[] genres = getTargetStrings(MediaStore.Audio.Genres.NAME, selection, selectionArgs,
                POSITIVE_SELECTION_PATTERNS);
        String genre = genres[0];
        if (genre != null) {
            qc.addSelection(Selection.like("genre", genre));
        }
        return qc;
    }

    /**
     * Central map from matched id to query condition. Queries use it, and so does the URI
     * translation in notifyChange, registerContentObserver, getType, getRawUri and
     * isPlaylistUserCreated, which pass null selection and sort order. Ids not listed here return
     * null.
     */
    private QueryCondition convToQueryCondition(int uriId, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        QueryCondition qc = null;
        int genreId = 0;
        String worldUri = null;
        String worldUriEndPoint = null;
        switch (uriId) {
            case 0: {
                qc = convToQueryConditionTrack(uri, projection, selection, selectionArgs,
                        sortOrder);
                if (qc != null) {
                    // Only track and playlist-member conditions take anything from the sort order:
                    // one DESC column and a LIMIT clause. Every other branch ignores sortOrder
                    // entirely.
                    qc = setSortOrderDesc(uriId, qc, sortOrder);
                    qc = setLimit(uriId, qc, sortOrder);
                }
                break;
            }
            case 100: {
                worldUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/";
                // For .../audio/media/15 the media id is 15.
                int mediaId = getIdFromUri(uri, worldUri, null);
                qc = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT,
                        mediaId);
                break;
            }
            case 1: {
                qc = convToQueryConditionAlbum(uri, selection, selectionArgs, sortOrder);
                break;
            }
            case 8: {
                qc = SmartConditionFactory.createQueryConditionAudioAlbumList(
                        Constant.Volume.DEFAULT);
                // The fourth path segment of the URI is parsed as the album id; a non-numeric
                // segment throws NumberFormatException.
                qc.addSelection(Selection.eq("album_id",
                        Integer.parseInt((String)uri.getPathSegments().get(3))));
                break;
            }
            case 2: {
                qc = convToQueryConditionArtist(uri, selection, selectionArgs, sortOrder);
                break;
            }
            case 9: {
                qc = SmartConditionFactory.createQueryConditionAudioArtistList(
                        Constant.Volume.DEFAULT);
                qc.addSelection(Selection.eq("artist_id",
                        Integer.parseInt((String)uri.getPathSegments().get(3))));
                break;
            }
            case 220: {
                worldUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString() + "/";
                worldUriEndPoint = "/album";
                // The artist id is the text between the artists URI prefix and "/album".
                int artistId = getIdFromUri(uri, worldUri, worldUriEndPoint);
                qc = SmartConditionFactory.createQueryConditionAudioArtistAlbumList(
                        Constant.Volume.DEFAULT, artistId);
                break;
            }
            case 3: {
                qc = convToQueryConditionGenre(uri, selection, selectionArgs, sortOrder);
                break;
            }
            case 1007: {
                worldUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/";
                worldUriEndPoint = "/genre";
                // The number parsed between the audio media URI prefix and "/genre" is used as the
                // genre _id in the selection below.
                genreId = getIdFromUri(uri, worldUri, worldUriEndPoint);
                qc = SmartConditionFactory.createQueryConditionAudioGenreList(
                        Constant.Volume.DEFAULT);
                qc.addSelection(Selection.eq(MediaStore.Audio.Genres._ID, genreId));
                break;
            }
            case 1006: {
                worldUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/";
                worldUriEndPoint = "/members";
                genreId = getIdFromUri(uri, worldUri, worldUriEndPoint);
                qc = SmartConditionFactory
                        .createQueryConditionAudioGenreMediaList(Constant.Volume.DEFAULT, genreId);
                break;
            }
            case 6: {
                qc = convToQueryConditionPlaylist(uri, selection, selectionArgs, sortOrder);
                break;
            }
            case 10: {
                qc = SmartConditionFactory.createQueryConditionAudioPlaylistList(
                        Constant.Volume.DEFAULT);
                qc.addSelection(Selection.eq(MediaStore.Audio.Playlists._ID,
                        Integer.parseInt((String)uri.getPathSegments().get(3))));
                break;
            }
            case 300: {
                worldUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/";
                worldUriEndPoint = "/members";
                int playlistId = getIdFromUri(uri, worldUri, worldUriEndPoint);
                qc = SmartConditionFactory.createQueryConditionAudioPlaylistMediaList(
                        Constant.Volume.DEFAULT, playlistId);
                int[] ids = getTargetIds(MediaStore.Audio.Playlists.Members.AUDIO_ID, selection,
                        selectionArgs, POSITIVE_SELECTION_PATTERNS);
                for (int refId : ids) {
                    if (refId != -1) {
                        qc.addSelection(Selection.eq("reference_id", refId));
                    }
                }
                // Sort and limit are applied after the reference_id selections, on the same
                // condition object.
                qc = setSortOrderDesc(uriId, qc, sortOrder);
                qc = setLimit(uriId, qc, sortOrder);
                break;
            }
            case 5: {
                qc = SmartConditionFactory
                        .createQueryConditionAudioRecentAlbumList(Constant.Volume.DEFAULT, 0L);
                break;
            }
            case 4: {
                qc = SmartConditionFactory.createQueryConditionAudioYearList(
                        Constant.Volume.DEFAULT);
                break;
            }
            case 1000: {
                qc = SmartConditionFactory.createQueryConditionVideoMediaList(
                        Constant.Volume.DEFAULT);
                break;
            }
            case 1100: {
                worldUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/";
                int mediaId = getIdFromUri(uri, worldUri, null);
                qc = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT,
                        mediaId);
                break;
            }
            case 10001: {
                worldUri = MediaExtraStore.AudioInfo.EXTERNAL_CONTENT_URI + "/";
                int mediaId = getIdFromUri(uri, worldUri, null);
                qc = SmartConditionFactory.createQueryConditionAudioMediaList(
                        Constant.Volume.DEFAULT);
                qc.addSelection(Selection.eq(MediaStore.Audio.Media._ID, (long)mediaId));
                break;
            }
            case 10000: {
                qc = convToQueryConditionAudioInfo(uri, selection, selectionArgs, sortOrder);
                break;
            }
            case 10003: {
                qc = convToQueryConditionArtistYomi(uri, selection, selectionArgs, sortOrder);
                break;
            }
            case 10002: {
                qc = convToQueryConditionAlbumYomi(uri, selection, selectionArgs, sortOrder);
                break;
            }
            case 10004: {
                // The last path segment is parsed as the artist id, the same way the face-info
                // insert reads it.
                long artistId = Long.parseLong(uri.getLastPathSegment());
                qc = SmartConditionFactory.createQueryConditionAudioArtistMediaList(
                        Constant.Volume.DEFAULT, artistId);
                break;
            }
            case 10005: {
                String uriStr = MediaExtraStore.SmfmfInfo.EXTERNAL_CONTENT_URI + "/";
                int id = getIdFromUri(uri, uriStr, null);
                qc = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT, id);
                break;
            }
            default: {
                break;
            }
        }
        return qc;
    }

    /**
     * Maps each requested column through GenieConvertUtil for this uri id and drops columns that
     * have no raw name, so the cursor can have fewer columns than requested. A null projection is
     * rejected, which makes a projection mandatory for every matched query.
     */
    private String[] convToRawProjection(int uriId, String[] projection) {
        if (projection == null) {
            throw new IllegalArgumentException();
        }
        List<String> rawStringsList = new ArrayList<String>();
        String gCol = null;
        for (int i = 0; i < projection.length; i++) {
            gCol = GenieConvertUtil.convToRawColumnName(uriId, projection[i]);
            if (gCol != null) {
                if (gCol.equals("smfmf_versions")) {
                    // Convert and add rich metadata version flags to the projection if smfmf_versions is requested
                    rawStringsList.add("smfmf_12tonev1_state");
                    rawStringsList.add("smfmf_12tonev2_state");
                }
                // smfmf_versions itself is still requested, after its two state columns.
                rawStringsList.add(gCol);
            }
        }

        // for the album list, album_sortstr is added when album is requested.
        if (uriId == 1
                && rawStringsList.contains(MediaStore.Audio.AudioColumns.ALBUM)) {
            // The check compares raw names with the public album column name, so album_sortstr is
            // added only when the mapped name equals it.
            rawStringsList.add("album_sortstr");
        }

        // for the artist list, artist_sortstr is added when artist is requested.
        if (uriId == 2
                && rawStringsList.contains(MediaStore.Audio.AudioColumns.ARTIST)) {
            rawStringsList.add("artist_sortstr");
        }

        return rawStringsList.toArray(new String[0]);
    }

    /**
     * Reads the album's representative cover art blob from the first row; returns null when the
     * client returns no cursor or no row.
     */
    private byte[] getCoverArtBlob(long albumId) {
        byte[] coverartBlobData = null;
        QueryCondition qc = SmartConditionFactory.createQueryConditionAlbum(Constant.Volume.DEFAULT,
                albumId);
        Cursor cursor = null;
        try {
            cursor = mClient.query(qc, ALBUM_ART_RAW_PROJ);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("invalid parameter for getCoverArtBlob");
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    coverartBlobData = cursor.getBlob(cursor
                            .getColumnIndex("album_rep_media_coverart"));
                }
            } finally {
                cursor.close();
            }
        }
        return coverartBlobData;
    }

    @Override
    public boolean hasAlbumArt(long albumId) {
        // Answers by reading the whole blob, so the check costs as much as fetching the art.
        return getCoverArtBlob(albumId) != null;
    }

    private CoverArt getCoverart(long albumId) {
        final byte[] albumArtBlob = getCoverArtBlob(albumId);
        CoverArt coverart = null;
        if (albumArtBlob != null) {
            // The stored blob is turned into a CoverArt by the client from the bytes alone,
            // without a volume or media id.
            coverart = (CoverArt)mClient.getRichMetadata(albumArtBlob, CoverArt.class);
        }
        return coverart;
    }

    /**
     * Same pattern as getCoverArtBlob, reading the artist_image column of the artist's first row.
     */
    private byte[] getArtistImageBlob(long artistId) {
        QueryCondition qc = SmartConditionFactory.createQueryConditionArtist(Constant.Volume.DEFAULT,
                artistId);
        byte[] artistImageBlob = null;
        Cursor cursor = null;

        try {
            cursor = mClient.query(qc, ARTIST_IMAGE_RAW_PROJ);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("invalid parameter for getArtistImageBlob");
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    artistImageBlob = cursor.getBlob(cursor
                            .getColumnIndex("artist_image"));
                }
            } finally {
                cursor.close();
            }
        }
        return artistImageBlob;
    }

    @Override
    public boolean hasArtistImage(long artistId) {
        return getArtistImageBlob(artistId) != null;
    }

    /**
     * Builds a file-scheme URI from the media's filepath column. Returns null when the query fails
     * (the failure is only logged) or finds no row.
     */
    @Override
    public Uri getTrackUri(int mediaId) {
        Uri uri = null;
        QueryCondition qc = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT,
                mediaId);
        String[] filepathProjection = {
                "_id",
                "filepath",
        };
        Cursor cursor = null;
        try {
            cursor = mClient.query(qc, filepathProjection);
        } catch (MediaDatabaseException e) {
            Log.e("MediaProxyContent", "query error in getTrackUri");
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String filepath = cursor.getString(cursor
                            .getColumnIndex("filepath"));
                    Uri.Builder builder = new Uri.Builder();
                    builder.path(filepath);
                    builder.scheme("file");
                    uri = builder.build();
                }
            } finally {
                cursor.close();
            }
        }
        return uri;
    }

    @Override
    public String getColumnName(String name) {
        // Column names are translated with the media mapping, independent of any uri id.
        return GenieConvertUtil.convToMediaRawColumnName(name);
    }

    /**
     * Translates a matched URI into the URI held by the converted condition's resolver arguments;
     * unmatched URIs come back unchanged.
     */
    @Override
    public Uri getRawUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri cannot be null");
        }
        int uriId = GenieConvertUtil.uriMatch(uri);
        if (uriId == -1) {
            return uri;
        }
        QueryCondition qc = convToQueryCondition(uriId, uri, null, null, null, null);
        QueryCondition.ResolverArgs args = qc.createResolverArgs();

        return args.getUri();
    }

    /**
     * Cuts the id out of the URI string by position. It skips uriStr.length() characters without
     * checking that the URI starts with uriStr, then ends at the first uriEndPoint or at the end.
     * For .../playlists/12/members with end "/members" the slice is "12"; a missing end marker
     * gives index -1 and substring throws.
     */
    private static int getIdFromUri(Uri uri, String uriStr, String uriEndPoint) {
        String preFiledUri = uri.toString();
        int startIdIndex = uriStr != null ? uriStr.length() : 0;
        int endIdIndex = uriEndPoint != null ? preFiledUri.indexOf(uriEndPoint) : preFiledUri
                .length();
        int id = Integer.valueOf(preFiledUri.substring(startIdIndex, endIdIndex));
        return id;
    }

    /**
     * Same positional slicing applied to selection strings, used with prefixes like "album_id = "
     * and no suffix.
     */
    private static int getIdFromString(String targetString, String preFiled, String postFiled) {
        int startIdIndex = preFiled != null ? preFiled.length() : 0;
        int endIdIndex = postFiled != null ? targetString.indexOf(postFiled) : targetString.length();
        int id = Integer.valueOf(targetString.substring(startIdIndex, endIdIndex));
        return id;
    }

    /**
     * Builds the playlist's own URI so that the branch for id 10 in convToQueryCondition, which
     * reads path segment 3, selects this playlist. Returns false for the -1 id, for a null cursor
     * and for no matching row, where val stays 0.
     */
    @Override
    public boolean isPlaylistUserCreated(long playlistId) {
        if (playlistId == INVALID_ID) {
            return false;
        }
        Uri idUri = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                String.valueOf(playlistId));
        String[] projection = {
            "playlist_type"
        };
        int val = 0;
        QueryCondition qc = convToQueryCondition(10, idUri, null, null,
                null,
                null);
        Cursor cursor = null;
        try {
            cursor = mClient.query(qc, projection);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    val = cursor.getInt(cursor.getColumnIndex("playlist_type"));
                }
            } finally {
                cursor.close();
            }
        } else {
            return false;
        }
        // playlist type 6 marks a user created playlist
        return val == 6;
    }

    /**
     * Writes the same CoverArt to every track of the album as coverart rich metadata. A null
     * artData passes null, which is how delete removes album art. The first row is read without a
     * check, and processing stops at the first track that fails.
     */
    @Override
    public void addAlbumArt(byte[] artData, long albumId) {
        QueryCondition qc = SmartConditionFactory.createQueryConditionAudioAlbumMediaList(
                Constant.Volume.DEFAULT, albumId);
        String[] idProjection = {
            MediaStore.MediaColumns._ID
        };
        Cursor cursor = null;
        try {
            cursor = mClient.query(qc, idProjection);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("Database error");
        }

        CoverArt coverArt = null;
        if (artData != null) {
            coverArt = RichMetadataFactory.createCoverArt(artData);
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                do {
                    long mediaId = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
                    try {
                        mClient.setRichMetadata(Constant.Volume.DEFAULT, mediaId, "coverart",
                                coverArt);
                    } catch (MediaDatabaseException e) {
                        throw new IllegalArgumentException("Database error");
                    }
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A failed read of the existing metadata counts as "no existing data", but a failed write
     * throws IllegalArgumentException.
     */
    @Override
    public void addSmfmfData(byte[] data, long audioId) {
        Smfmf existingSmfmf = null;
        try {
            existingSmfmf = (Smfmf)mClient.getRichMetadata(Constant.Volume.DEFAULT, audioId,
                    "smfmf", Smfmf.class);
        } catch (MediaDatabaseException e) {
            // treated as no existing data
        }
        // The new data is parsed first, and merge is then called on it with the old object as
        // argument; how conflicts resolve is decided inside Smfmf.
        Smfmf smfmf = RichMetadataFactory.createSmfmf(data);
        smfmf = existingSmfmf != null ? smfmf.merge(existingSmfmf) : smfmf;
        try {
            mClient.setRichMetadata(Constant.Volume.DEFAULT, audioId, "smfmf", smfmf);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("Database error");
        }
    }

    /**
     * Overwrites the genre column of one media row with the given name.
     */
    @Override
    public void addGenre(String genreName, long mediaId) {
        ContentValues cv = new ContentValues();
        cv.put("genre", genreName);
        UpdateCondition uc = SmartConditionFactory.createUpdateCondition(
                Constant.Volume.DEFAULT, mediaId);
        try {
            mClient.update(uc, cv);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("Database error");
        }
    }

    /**
     * Artist images are stored on the artist's first track. Nothing happens when the artist has no
     * track or the query failed, and write errors are swallowed, so callers get no signal of
     * failure.
     */
    @Override
    public void addArtistImage(byte[] artData, long artistId) {
        long mediaId = getFirstMediaIdInArtist(artistId);
        if (mediaId != -1) {
            CoverArt coverArt = null;
            coverArt = RichMetadataFactory.createCoverArt(artData);
            try {
                mClient.setRichMetadata(Constant.Volume.DEFAULT, mediaId, "artist_image",
                        coverArt);
            } catch (MediaDatabaseException e) {
            }
        }
    }

    /**
     * Same as the byte-array overload, except that the CoverArt is created from a URI string.
     */
    @Override
    public void addArtistImage(String uriString, long artistId) {
        long mediaId = getFirstMediaIdInArtist(artistId);
        if (mediaId != -1) {
            CoverArt coverArt = null;
            coverArt = RichMetadataFactory.createCoverArt(uriString);
            try {
                mClient.setRichMetadata(Constant.Volume.DEFAULT, mediaId, "artist_image",
                        coverArt);
            } catch (MediaDatabaseException e) {
            }
        }
    }

    /**
     * Scans the whole playlist in cursor order and returns the _id of the first entry whose
     * reference_id equals mediaId. Returns -1 when the playlist id is -1, the cursor is null or
     * nothing matches. Each call queries the full playlist, so loops over many ids repeat the
     * scan.
     */
    private int getTrackIdInPlaylist(int mediaId, int playlistId) {
        int trackId = -1;
        if (playlistId != -1) {
            QueryCondition qc = SmartConditionFactory
                    .createQueryConditionAudioPlaylistMediaList(Constant.Volume.DEFAULT, playlistId);

            Cursor cursor;

            try {
                cursor = mClient.query(qc, PROJECTION_FOR_TRACK_ID_IN_PLAYLIST);
            } catch (MediaDatabaseException e) {
                throw new IllegalStateException("Database error");
            }

            if (cursor != null) {
                try {
                    // The isAfterLast check guards the loop, so an empty playlist just returns -1.
                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {
                        long referenceId = cursor.getLong(cursor
                                .getColumnIndex("reference_id"));
                        if (referenceId == mediaId) {
                            trackId = cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.MediaColumns._ID));
                            break;
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return trackId;
    }

    /**
     * Deletes one database object by id with the default delete option and returns the client's
     * count; media, playlists and playlist entries all go through here.
     */
    private int deleteId(int id) {
        DeleteCondition dc = SmartConditionFactory.createDeleteCondition(
                Constant.Volume.DEFAULT, id);
        try {
            return mClient.delete(dc);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
    }

    /**
     * Updates one object by id with already converted raw values and returns the client's row
     * count.
     */
    private int update(long id, ContentValues values) {
        UpdateCondition uc = SmartConditionFactory.createUpdateCondition(Constant.Volume.DEFAULT, id);
        try {
            return mClient.update(uc, values);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
    }

    /**
     * Returns the _id of the first row the client returns for the artist's media list, or -1. A
     * query exception is swallowed and treated like an empty result.
     */
    private long getFirstMediaIdInArtist(long artistId) {
        QueryCondition qc = SmartConditionFactory.createQueryConditionAudioArtistMediaList(
                Constant.Volume.DEFAULT, artistId);
        Cursor cursor = null;
        long mediaId = -1;
        try {
            cursor = mClient.query(qc, PROJECTION_ID);
        } catch (MediaDatabaseException e) {
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mediaId = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
                }
            } finally {
                cursor.close();
            }
        }
        return mediaId;
    }

    /**
     * Replaces the condition's sort order with one descending column, mapped to its raw name for
     * this uri id. Only the first "column DESC" found is used, and strings without DESC leave the
     * order unchanged.
     */
    private QueryCondition setSortOrderDesc(int uriId, QueryCondition qc, String sortOrder) {
        if (TextUtils.isEmpty(sortOrder)) {
            return qc;
        }
        Matcher m = DESC_REGEXP.matcher(sortOrder);
        if (m.find()) {
            String targetColumn = m.group(m.groupCount());
            if (!TextUtils.isEmpty(targetColumn)) {
                targetColumn = GenieConvertUtil.convToRawColumnName(uriId, targetColumn);
                SortOrder rawSortOrder = new SortOrder();
                rawSortOrder.add(targetColumn, SortOrder.Order.DESCEND);
                qc.setSortOrder(rawSortOrder);
            }
        }
        return qc;
    }

    /**
     * A sort string such as "title DESC LIMIT 10" sets a limit of 10; without a LIMIT clause the
     * condition is returned unchanged.
     */
    private QueryCondition setLimit(int uriId, QueryCondition qc, String sortOrder) {
        if (TextUtils.isEmpty(sortOrder)) {
            return qc;
        }
        Matcher m = LIMIT_REGEXP.matcher(sortOrder);
        if (m.find()) {
            String limit = m.group(m.groupCount());
            if (!TextUtils.isEmpty(limit)) {
                qc.setLimit(Integer.valueOf(limit.trim()));
            }
        }
        return qc;
    }

    /**
     * Unmatched URIs are answered by the platform resolver with the original arguments. Matched
     * ones are converted to a condition, optionally given a window width, projected onto raw
     * columns, queried and wrapped in a GenieCursor; a null client cursor is returned as null.
     */
    private Cursor executeQuery(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int cursorWindowWidth) {
        if (uri == null)
            throw new IllegalArgumentException("uri cannot be null");

        int uriId = GenieConvertUtil.uriMatch(uri);
        QueryCondition qc;
        if (uriId == -1) {
            return getContentResolver().query(uri, projection, selection,
                    selectionArgs, sortOrder);
        } else {

            qc = convToQueryCondition(uriId, uri, projection, selection, selectionArgs, sortOrder);

            // setCursorWindowWidth
            if (cursorWindowWidth != INVALID_CURSOR_WINDOW_WIDTH) {
                qc.setWindowWidth(cursorWindowWidth);
            }
        }
        // Reached only for matched URIs, because the unmatched branch has already returned.
        String[] rawProjection = convToRawProjection(uriId, projection);
        Cursor c = null;
        try {
            c = mClient.query(qc, rawProjection);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("invalid parameter for query");
        }

        if (c != null) {
            // The caller's projection, not the raw one, is searched for a replace(...) entry, and
            // the replaced column is then located in the raw cursor.
            GenieCursor.UnknownInfo unknownInfo = getUnknownInfo(uriId, projection, c);
            GenieCursor gc = new GenieCursor(uriId, c, unknownInfo);
            return gc;
        } else {
            return null;
        }

    }

    /**
     * Writes only the face fields that are not null onto the artist's first track; when the artist
     * has no track, nothing is written.
     */
    private void addFaceInfo(Integer posX, Integer posY, Integer height, Integer width, long artistId) {
        long mediaId = getFirstMediaIdInArtist(artistId);
        if (mediaId != INVALID_ID) {
            ContentValues values = new ContentValues();
            if (posX != null) {
                values.put("artist_facex", posX);
            }
            if (posY != null) {
                values.put("artist_facey", posY);
            }
            if (height != null) {
                values.put("artist_faceh", height);
            }
            if (width != null) {
                values.put("artist_facew", width);
            }
            update(mediaId, values);
        }
    }

    /**
     * Selects all audio whose play_count is 0 or null, without narrowing by playListId. The
     * projection goes to the client unconverted, and the cursor is returned without a GenieCursor
     * wrapper.
     */
    @Override
    public Cursor getNeverPlayedPlaylistCursor(long playListId, String[] projection) {

        QueryCondition qc = SmartConditionFactory.createQueryConditionAudioMediaList(
                Constant.Volume.DEFAULT);
        qc.addSelection(Selection.eq("play_count", 0).or(
                Selection.isNull("play_count")));

        Cursor cursor = null;

        try {
            cursor = mClient.query(qc, projection);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }

        return cursor;
    }

    /**
     * This backend reports yomi sorting for artists, albums and titles unconditionally.
     */
    @Override
    public boolean isArtistAlbumSortedByYomi() {
        return true;
    }

    @Override
    public boolean isTitleSortedByYomi() {
        return true;
    }

    /**
     * Walks every row of the caller's cursor, reading _id and _data, and removes each track; the
     * cursor is not closed here. With a listener, filter is asked first and removal happens only
     * when it returns true; a filtered-out track and a failed removal both report onFailed.
     */
    @Override
    public void removeTracks(Cursor allTracks, RemoveListener listener) {
        if (allTracks == null) {
            throw new IllegalArgumentException("null tracks cursor is not allowed");
        }
        if (allTracks.moveToFirst()) {
            do {
                int id = allTracks.getInt(allTracks.getColumnIndex(MediaStore.MediaColumns._ID));
                String path = allTracks.getString(allTracks.getColumnIndex(MediaStore.MediaColumns.DATA));
                if (listener != null) {
                    if (listener.filter(id) && removeTrack(id, path)) {
                        listener.onDeleted(id);
                    } else {
                        listener.onFailed(id);
                    }
                } else {
                    // Without a listener every row is removed and the results are ignored.
                    removeTrack(id, path);
                }
            } while (allTracks.moveToNext());
        }
    }

    /**
     * Returns false without deleting for paths under AAD_FILE_PATH; otherwise it deletes with the
     * DBENTRY_AND_MEDIAFILE option and returns true, and client errors throw. A null path throws
     * NullPointerException from startsWith.
     */
    private boolean removeTrack(long id, String path) {
        if (path.startsWith(AAD_FILE_PATH)) {
            return false;
        }
        DeleteCondition dc = BaseConditionFactory
                .createDeleteCondition(Constant.Volume.DEFAULT, id);
        dc.setDeleteOption(DeleteCondition.DeleteOption.DBENTRY_AND_MEDIAFILE);
        try {
            mClient.delete(dc);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("invalid parameter. " + String.valueOf(e.getError()));
        }
        return true;
    }

    /**
     * Looks for the first projection entry such as replace(artist, "<unknown>", "Unknown") and
     * returns the replacement text, here "Unknown", with the cursor index of the raw column for
     * artist. Returns null when no entry matches; getColumnIndex gives -1 when the raw column is
     * absent.
     */
    private GenieCursor.UnknownInfo getUnknownInfo(int uriId, String[] projections, Cursor cursor) {
        GenieCursor.UnknownInfo unknownInfo = null;
        String targetColumnName = null;
        String targetValue = null;
        // projections cannot be null here, because convToRawProjection has already rejected a null
        // projection earlier in executeQuery.
        for (String projection : projections) {
            Matcher m = UNKNOWN_REGEXP.matcher(projection);
            if (m.find()) {
                targetColumnName = m.group(1);
                targetValue = m.group(2);
                break;
            }
        }

        if (targetColumnName == null || targetValue == null) {
            return null;
        }

        targetColumnName = GenieConvertUtil.convToRawColumnName(uriId, targetColumnName);
        int index = cursor.getColumnIndex(targetColumnName);
        unknownInfo = new GenieCursor.UnknownInfo(targetValue, index);
        return unknownInfo;
    }
}
