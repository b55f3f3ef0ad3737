package com.sonyericsson.mediaproxy.content.genie;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

/**
 * A util class implement conversion between COM.SONY.WALKMAN.DATABASE.MEDIA(GenieContentProvider)
 * and MediaStore.
 */
public class GenieConvertUtil {

    // UriIndex of Extra
    public static final int URI_TYPE_EXTRA_AUDIO_INFO = 10000;
    /**
     * Extra URI types start at 10000, clear of the media types below 1200, so one matcher code
     * space can serve both authorities.
     */
    public static final int URI_TYPE_EXTRA_AUDIO_INFO_ID = 10001;
    public static final int URI_TYPE_EXTRA_ALBUM_YOMI = 10002;
    public static final int URI_TYPE_EXTRA_ARTIST_YOMI = 10003;
    public static final int URI_TYPE_EXTRA_ARTIST_FACE_INFO_ID = 10004;
    public static final int URI_TYPE_EXTRA_SMFMF_INFO_ID = 10005;

    /**
     * Authority of the extra tables (audio info, yomi, face and SMF/MF info) registered in the
     * matcher below.
     */
    private static final String MEDIA_EXTRA_STORE_AUTHORITY = "com.sonyericsson.mediaextra";

    /**
     * Column name not in MediaStore. Represent SMFMF version column of MusicFile
     */
    public static final String SMFMF_VERSIONS = "smfmf_versions";

    /**
     * Column name not in MediaStore. Represent replace artist name for Genie column.
     */
    public static final String ARTIST_NAME = "artist_name";

    /**
     * Column name not in MediaStore. Represent replace album name for Genie column.
     */
    public static final String ALBUM_NAME = "album_name";

    /**
     * Column name not in MediaStore. Represent title yomi of MusicFile
     */
    public static final String TITLE_YOMI = "title_yomi";

    /**
     * Column name not in MediaStore. Represent artist and album yomi of MusicFile
     */
    public static final String ARTIST_ALBUM_YOMI = "yomi";

    /**
     * Column prefix not in MediaStore. Prefix of replace() expressions used as column names.
     */
    public static final String PREFIX_REPLACE = "replace(";

    private GenieConvertUtil() {
        // NOP
    }

    // =============================================================================
    // Constant definitions of UriIndex
    // =============================================================================
    public static final int URI_TYPE_TRACK = 0;
    public static final int URI_TYPE_ALBUM = 1;
    public static final int URI_TYPE_ARTIST = 2;
    public static final int URI_TYPE_GENRE = 3;
    public static final int URI_TYPE_RELEASE_YEAR = 4;
    public static final int URI_TYPE_RECENTLY_ADDED = 5;
    public static final int URI_TYPE_PLAYLIST = 6;
    public static final int URI_TYPE_FOLDER = 7;
    public static final int URI_TYPE_ALBUM_ID = 8;
    public static final int URI_TYPE_ARTIST_ID = 9;
    public static final int URI_TYPE_PLAYLIST_ID = 10;

    /**
     * Every URI type must be distinct because all of them share one UriMatcher and one switch in
     * convToRawColumnName.
     */
    public static final int URI_TYPE_VIDEO_TRACK = 1000;
    public static final int URI_TYPE_VIDEO_TRACK_INFO = 1100;

    public static final int URI_TYPE_TRACK_ID = 100;

    public static final int URI_TYPE_TRACK_ID_GENRES = 1007;
    public static final int URI_TYPE_GENRE_TRACK_MEMBERS = 1006;

    public static final int URI_TYPE_PLAYLIST_MEMBERS = 300;

    public static final int URI_TYPE_ALBUMART = 200;

    public static final int URI_TYPE_ARTISTALBUM = 220;
    public static final int URI_TYPE_ARTISTART = 210;

    // =============================================================================
    // UriMatcher and methods that use UriMatcher
    // =============================================================================
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("media", "*/audio/media", URI_TYPE_TRACK);
        sUriMatcher.addURI("media", "*/audio/media/#", URI_TYPE_TRACK_ID);
        sUriMatcher.addURI("media", "*/audio/media/#/genres", URI_TYPE_TRACK_ID_GENRES);
        sUriMatcher.addURI("media", "*/audio/albums", URI_TYPE_ALBUM);
        sUriMatcher.addURI("media", "*/audio/albums/#", URI_TYPE_ALBUM_ID);
        // An artist id followed by any segment, e.g. .../audio/artists/5/albums, yields
        // URI_TYPE_ARTISTALBUM, which reads album columns.
        sUriMatcher.addURI("media", "*/audio/artists/#/*", URI_TYPE_ARTISTALBUM);
        sUriMatcher.addURI("media", "*/audio/albumart/#", URI_TYPE_ALBUMART);
        sUriMatcher.addURI("media", "*/audio/artists", URI_TYPE_ARTIST);
        sUriMatcher.addURI("media", "*/audio/artists/#", URI_TYPE_ARTIST_ID);
        sUriMatcher.addURI("media", "*/audio/genres", URI_TYPE_GENRE);
        sUriMatcher.addURI("media", "*/audio/genres/#/members", URI_TYPE_GENRE_TRACK_MEMBERS);
        sUriMatcher.addURI("media", "*/audio/playlists", URI_TYPE_PLAYLIST);
        sUriMatcher.addURI("media", "*/audio/playlists/#", URI_TYPE_PLAYLIST_ID);
        sUriMatcher.addURI("media", "*/audio/playlists/#/members", URI_TYPE_PLAYLIST_MEMBERS);
        sUriMatcher.addURI("media", "*/audio/folder", URI_TYPE_FOLDER);

        sUriMatcher.addURI("media", "*/video/media", URI_TYPE_VIDEO_TRACK);
        sUriMatcher.addURI("media", "*/video/media/#", URI_TYPE_VIDEO_TRACK_INFO);

        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/audioinfo", URI_TYPE_EXTRA_AUDIO_INFO);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/audioinfo/#",
                URI_TYPE_EXTRA_AUDIO_INFO_ID);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/albumyomi", URI_TYPE_EXTRA_ALBUM_YOMI);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/artistyomi", URI_TYPE_EXTRA_ARTIST_YOMI);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/smfmfinfo/#",
                URI_TYPE_EXTRA_SMFMF_INFO_ID);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/artistfaceinfo/#",
                URI_TYPE_EXTRA_ARTIST_FACE_INFO_ID);
        // Extended file queries are treated as tracks
        sUriMatcher.addURI("media", "*/extended_file", URI_TYPE_TRACK);
    }

    /**
     * Query uri matcher method. If uri is matched , the method return the type defined
     * 'URI_TYPE_XXXX' in this class. If uri is not matched uriMatch() return UriMatcher.NO_MATCH
     * (=-1).
     *
     * @param uri input content uri.
     * @return uri type(UriMatcher.NO_MATCH=-1)
     */
    public static int uriMatch(Uri uri) {
        // Unregistered paths or other authorities return UriMatcher.NO_MATCH (-1).
        // convToRawColumnName maps that type to null for every column.
        return sUriMatcher.match(uri);
    }

    /**
     * Converted From GenieProvider Column project name to Raw project name.
     *
     * @param type URI matcher type define this class
     * @param name follow GenieProvider's column name
     * @return Raw project name. null returned if the URI type is not supported or the column is
     *         illegal for it.
     */
    public static String convToRawColumnName(int type, String name) {
        // Types that read the same table share one converter. Types with no case, such as
        // URI_TYPE_FOLDER, URI_TYPE_ALBUMART, URI_TYPE_ARTISTART and NO_MATCH, give null for every
        // name.
        String result = null;

        switch (type) {
            case URI_TYPE_ALBUM:
            // Recently added and artist-album URIs return album rows, so they use album column
            // names.
            case URI_TYPE_RECENTLY_ADDED:
            case URI_TYPE_ALBUM_ID:
            case URI_TYPE_ARTISTALBUM:
                result = convToAlbumsRawColumnName(name);
                break;

            case URI_TYPE_ARTIST:
            case URI_TYPE_ARTIST_ID:
                result = convToArtistsRawColumnName(name);
                break;

            case URI_TYPE_PLAYLIST:
            case URI_TYPE_PLAYLIST_ID:
                result = convToPlaylistRawColumnName(name);
                break;

            case URI_TYPE_TRACK:
            case URI_TYPE_TRACK_ID:
            case URI_TYPE_GENRE_TRACK_MEMBERS:
            // Extra audio info rows are read with the same column mapping as tracks.
            case URI_TYPE_EXTRA_AUDIO_INFO:
            case URI_TYPE_EXTRA_AUDIO_INFO_ID:
                result = convToMediaRawColumnName(name);
                break;

            case URI_TYPE_GENRE:
            // A track's genre list returns genre rows, so it uses genre column names.
            case URI_TYPE_TRACK_ID_GENRES:
                result = convToGenreRawColumnName(name);
                break;

            case URI_TYPE_RELEASE_YEAR:
                result = convToReleaseYearRawColumnName(name);
                break;

            case URI_TYPE_PLAYLIST_MEMBERS:
                result = convToPlaylistMemberRawColumnName(name);
                break;

            case URI_TYPE_VIDEO_TRACK:
            case URI_TYPE_VIDEO_TRACK_INFO:
                result = convToVideoMediaRawColumnName(name);
                break;

            case URI_TYPE_EXTRA_ALBUM_YOMI:
                result = convToExtraAlbumYomiColumnName(name);
                break;

            case URI_TYPE_EXTRA_ARTIST_YOMI:
                result = convToExtraArtistYomiColumnName(name);
                break;

            case URI_TYPE_EXTRA_ARTIST_FACE_INFO_ID:
                result = convToExtraArtistFaceInfoColumnName(name);
                break;

            case URI_TYPE_EXTRA_SMFMF_INFO_ID:
                result = convToExtraSmfmfInfoColumnName(name);
                break;

            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * REPLACED "media" table column name from COM.SONY.WALKMAN.DATABASE.MEDIA name.
     *
     * @param name column name follow COM.SONY.WALKMAN.DATABASE.MEDIA(GenieContentprovider)
     * @return MediaStore or extra column name <br>
     *         returned NULL if the specified column is incompatible or illegal column of
     *         GenieContentProvider.
     */
    public static String convToMediaRawColumnName(String name) {
        // Names are matched exactly and case-sensitively. A null or unknown name returns null. For
        // example, "_data" maps to "filepath" and "audio_id" maps to "reference_id".
        String result = null;

        if ("_id".equals(name)) {
            result = "_id";
        } else if ("mime_type".equals(name)) {
            result = "mime_type";
        } else if ("album_id".equals(name)) {
            result = "album_id";
        } else if ("title".equals(name)) {
            result = "title";
        } else if ("artist".equals(name)) {
            result = "artist";
        } else if ("artist_id".equals(name)) {
            result = "artist_id";
        } else if ("album".equals(name)) {
            result = "album";
        } else if ("year".equals(name)) {
            result = "year";
        } else if ("duration".equals(name)) {
            result = "duration";
        } else if ("_data".equals(name)) {
            // The MediaStore path column is stored as raw "filepath". The ContentValues converters
            // below drop this column when writing.
            result = "filepath";
        } else if ("track".equals(name)) {
            result = "track";
        } else if ("date_added".equals(name)) {
            result = "date_added";
        } else if ("date_modified".equals(name)) {
            result = "date_modified";

            /* Strings not in MediaStore. */
        } else if (TITLE_YOMI.equals(name)) {
            result = "title_sortstr";
        } else if ("album_id".equals(name)) {
            result = "album_sortstr";
        } else if ("artist_id".equals(name)) {
            result = "artist_sortstr";
        } else if ("version".equals(name)) {
            // "version" resolves to SMFMF_VERSIONS. GenieCursor.getInt derives that value from two
            // 12-tone state columns.
            result = SMFMF_VERSIONS;
        } else if ("cleanup_flag".equals(name)) {
            result = "cleanup_flag";
        } else if ("public_id".equals(name)) {
            result = "cleanup_publicid";
        } else if ("fingerprint".equals(name)) {
            // These four face-position mappings match convToExtraArtistFaceInfoColumnName, so
            // track rows expose the same names.
            result = "fingerprint";
        } else if ("pos_x".equals(name)) {
            result = "artist_facex";
        } else if ("pos_y".equals(name)) {
            result = "artist_facey";
        } else if ("height".equals(name)) {
            result = "artist_faceh";
        } else if ("width".equals(name)) {
            result = "artist_facew";
        } else if ("audio_id".equals(name)) {
            result = "reference_id";
        }
        return result;
    }

    /**
     * Albums table column names differ between MediaStore and COM.SONY.WALKMAN.DATABASE.MEDIA.
     * This method returns the corresponding raw Albums table column name.
     *
     * @param name column name follow GenieProvider Album.
     * @return corresponding raw Albums column name.<br>
     *         returned NULL if the specified column is incompatible or illegal column of
     *         GenieContentProvider.
     */
    private static String convToAlbumsRawColumnName(String name) {
        // Returns null for a null or unknown name.
        String result = null;

        if ("_id".equals(name)) {
            result = "_id";
        } else if ("_id".equals(name)) {
            result = "album_id";
        } else if ("album".equals(name)) {
            result = "album";
        } else if ("artist".equals(name)) {
            // The album's artist is read from the artist of the album's representative media.
            result = "album_rep_media_artist";
        } else if ("numsongs".equals(name)
                || "numsongs_by_artist".equals(name)) {
            // Both song counts read the same raw count, so no per-artist figure is produced here.
            result = "number_of_medias";
        } else if ("album_art".equals(name)) {
            result = "album_rep_media_coverart";

            /* Strings not in MediaStore. */
        } else if (GenieConvertUtil.ALBUM_NAME.equals(name)
                || (name != null && name.startsWith(PREFIX_REPLACE + "album"))) {
            result = "album";
        } else if (ARTIST_ALBUM_YOMI.equals(name)) {
            result = "album_sortstr";
        }
        return result;
    }

    /**
     * Artists table column names differ between MediaStore and COM.SONY.WALKMAN.DATABASE.MEDIA.
     * This method returns the corresponding raw Artists table column name.
     *
     * @param name Artists column name of GenieProvider Artists table column
     * @return corresponding raw Artists column name.
     *         <p>
     *         returned NULL if the specified column is incompatible or illegal column of
     *         GenieContentProvider.
     */
    private static String convToArtistsRawColumnName(String name) {
        String result = null;

        if ("_id".equals(name)) {
            result = "_id";
        } else if ("_count".equals(name)) {
            result = "_count";
        } else if ("artist".equals(name)) {
            result = "artist";
        } else if ("number_of_albums".equals(name)) {
            result = "number_of_albums";
        } else if ("number_of_tracks".equals(name)) {
            // The artist's track count is stored under the raw media-count name.
            result = "number_of_medias";

            /* Strings not in MediaStore. */
        } else if (ARTIST_NAME.equals(name)
                || (name != null && name.startsWith(PREFIX_REPLACE + "artist"))) {
            result = "artist";
        } else if (ARTIST_ALBUM_YOMI.equals(name)) {
            result = "artist_sortstr";
        }
        return result;
    }

    /**
     * Convert GenieContentProvider Genre column name to raw Genre column name.
     *
     * @param name GenieProvider Genre Column
     * @return raw column name equivalent to GenieProviderColumn<br>
     *         returned NULL if the specified column is illegal column of GenieContentProvider.
     */
    private static String convToGenreRawColumnName(String name) {
        String result = null;

        // Only "name" (to "genre") and "_id" (to "genre_id") are readable. Anything else,
        // including "_count", gives null.
        if ("name".equals(name)) {
            result = "genre";
        } else if ("_id".equals(name)) {
            result = "genre_id";
        }
        return result;
    }

    /**
     * Release year column name is always "_id".
     *
     * @param name GenieContentProvider column name
     * @return raw column name<br>
     *         returned NULL if the specified column is illegal column of GenieContentProvider.
     */
    private static String convToReleaseYearRawColumnName(String name) {
        String result = null;
        // "_id" is the only column a release-year row exposes.
        if ("_id".equals(name)) {
            result = "_id";
        }
        return result;
    }

    /**
     * Convert GenieContentProvider PlayList column name to raw column name. PlayList does
     * not have exactly same name, so this method convert name.
     *
     * @param name GenieContentProvider column name of Playlists table
     * @return raw column name equivalent to GenieContentProvider<br>
     *         returned NULL if the specified column is incompatible or illegal column of
     *         GenieContentProvider.
     */
    private static String convToPlaylistRawColumnName(String name) {
        String result = null;

        // A playlist's display name is held in the raw "title" column.
        if ("name".equals(name)) {
            result = "title";
        } else if ("_id".equals(name)
                || "_id".equals(name)) {
            result = "_id";
        }
        return result;
    }

    /**
     * Convert playlist member column names to raw playlist member column names.
     *
     * @param name column name of GenieContentProvider PlayListMember table.
     * @return raw column name of the playlist member table.
     */
    private static String convToPlaylistMemberRawColumnName(String name) {
        // A null or unknown name gives null. "play_order" is read from the member's raw
        // "child_index".
        String result = null;
        if ("audio_id".equals(name)) {
            result = "reference_id";
        } else if ("_id".equals(name)) {
            result = "_id";
        } else if ("_data".equals(name)) {
            result = "filepath";
        } else if ("title".equals(name)) {
            result = "title";
        } else if ("artist_id".equals(name)) {
            result = "artist_id";
        } else if ("artist".equals(name)) {
            result = "artist";
        } else if ("album_id".equals(name)) {
            result = "album_id";
        } else if ("album".equals(name)) {
            result = "album";
        } else if ("duration".equals(name)) {
            result = "duration";
        } else if ("play_order".equals(name)) {
            result = "child_index";
        }

        return result;
    }

    /**
     * Convert video column names to raw video column names. Unsupported columns return NULL.
     */
    private static String convToVideoMediaRawColumnName(String name) {
        String result = null;
        if ("_id".equals(name)) {
            result = "_id";
        } else if ("_data".equals(name)) {
            result = "filepath";
        } else if ("_size".equals(name)) {
            result = "size";
        } else if ("_display_name".equals(name)
                || "title".equals(name)) {
            result = "title";
        } else if ("date_modified".equals(name)) {
            result = "date_modified";
        } else if ("mime_type".equals(name)) {
            result = "mime_type";
        } else if ("bookmark".equals(name)) {
            // The video bookmark is read from the raw "broadcasting_station" column.
            result = "broadcasting_station";
        } else if ("duration".equals(name)) {
            result = "duration";
        } else if ("audio_id".equals(name)) {
            result = "reference_id";
        }

        return result;
    }

    /**
     * Convert extra album yomi column names; "album_id" maps to the raw "_id" column.
     */
    public static String convToExtraAlbumYomiColumnName(String name) {
        String result = null;
        // The album yomi text is held in the album sort-string column.
        if ("album_yomi".equals(name)) {
            result = "album_sortstr";
        } else if ("album_id".equals(name)) {
            result = "_id";
        }
        return result;
    }

    /**
     * Convert extra artist yomi column names; "artist_id" maps to the raw "_id" column.
     */
    public static String convToExtraArtistYomiColumnName(String name) {
        String result = null;
        // The artist yomi text is held in the artist sort-string column.
        if ("artist_yomi".equals(name)) {
            result = "artist_sortstr";
        } else if ("artist_id".equals(name)) {
            result = "_id";
        }
        return result;
    }

    /**
     * Convert extra artist face info column names to raw column names.
     */
    public static String convToExtraArtistFaceInfoColumnName(String name) {
        // A null or unknown name gives null. Returns the same four face mappings as
        // convToMediaRawColumnName.
        String result = null;
        if ("pos_x".equals(name)) {
            result = "artist_facex";
        } else if ("pos_y".equals(name)) {
            result = "artist_facey";
        } else if ("height".equals(name)) {
            result = "artist_faceh";
        } else if ("width".equals(name)) {
            result = "artist_facew";
        }
        return result;
    }

    /**
     * Convert extra SMF/MF info column names to raw column names.
     */
    public static String convToExtraSmfmfInfoColumnName(String name) {
        String result = null;
        // "version" is the only readable column; everything else gives null.
        if ("version".equals(name)) {
            result = SMFMF_VERSIONS;
        }
        return result;
    }

    /**
     * Builds a new ContentValues with raw column names and leaves the input untouched. year, track
     * and cleanup_flag are stored as int, artist_id and album_id as long, and the rest as strings
     * read under the original key.
     */
    public static ContentValues convToRawContentValuesMedia(ContentValues values) {
        ContentValues rsltValues = new ContentValues();
        // Iterates over a snapshot array of the keys rather than the live key set.
        String[] keyarray = values.keySet().toArray(new String[0]);
        for (String key : keyarray) {
            String rawKey = convToMediaRawColumnName(key);
            // The path column (from "_data") is never copied, so an update cannot move a file.
            if (rawKey == null || rawKey.equals("filepath")) {
                // filepath is never updated.
            } else if (rawKey.equals("year")
                    || rawKey.equals("track")
                    || rawKey.equals("cleanup_flag")) {
                rsltValues.put(rawKey, values.getAsInteger(rawKey).intValue());
            } else if (rawKey.equals("artist_id")
                    || rawKey.equals("album_id")
                    || rawKey.equals("play_count")) {
                rsltValues.put(rawKey, values.getAsLong(rawKey).longValue());
            } else {
                rsltValues.put(rawKey, values.getAsString(key));
            }
        }
        return rsltValues;
    }

    /**
     * Only "_id" and "title" (from "name") are carried over. Keys with no playlist mapping are
     * dropped.
     */
    public static ContentValues convToRawContentValuesPlaylist(ContentValues values) {
        ContentValues rsltValues = new ContentValues();
        String[] keyarray = values.keySet().toArray(new String[0]);
        for (String key : keyarray) {
            String rawKey = convToPlaylistRawColumnName(key);
            if ("_id".equals(rawKey) ||
                "_id".equals(rawKey)) {
                rsltValues.put(rawKey, values.getAsInteger(rawKey).intValue());
            } else if ("title".equals(rawKey)) {
                rsltValues.put(rawKey, values.getAsString(key));
            }
        }
        return rsltValues;
    }

    /**
     * Only "play_order" is carried over, as a long under "child_index". For example,
     * {play_order=3, title="x"} becomes {child_index=3}.
     */
    public static ContentValues convToRawContentValuesPlaylistMember(ContentValues values) {
        ContentValues rsltValues = new ContentValues();
        String[] keyarray = values.keySet().toArray(new String[0]);
        for (String key : keyarray) {
            String rawKey = convToPlaylistMemberRawColumnName(key);
            // The path column (from "_data") is never written to a member row.
            if ("filepath".equals(rawKey)) {
                // filepath is never updated.
            } else if ("child_index".equals(rawKey)) {
                rsltValues.put(rawKey, values.getAsLong(key).longValue());
            }
        }
        return rsltValues;
    }

}
