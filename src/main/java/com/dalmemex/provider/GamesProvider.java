/*
 * Exposes the three games.db tables through the games authority. A static UriMatcher gives each
 * table path one code and each table/# path the next code. Every ContentProvider method switches
 * on that code and forwards to table-level overloads of query, insert, update and delete inherited
 * from BaseContentProvider. It passes the table name, the URI and, for single-row paths, the id
 * parsed from the last segment. onCreate must run before these calls because it supplies the
 * database helper, and unknown URIs throw IllegalArgumentException.
 */
package com.dalmemex.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.dalmemex.provider.util.DbUtils2;

/**
*  Games Content provider
* */
public class GamesProvider extends BaseContentProvider {
    /**
     * Table names that double as URI paths. GamesContract builds its CONTENT_URIs from these, so
     * changing one changes both the matcher path and the contract URI.
     */
    public static final String GAMES = "games";
    public static final String SESSIONS = "sessions";
    public static final String SCORES = "scores";
    /**
     * Static and filled once in the static block at the end of the class.
     */
    private static final UriMatcher uriMatcher;
    private GamesDatabase database;

    /**
     * Creates the helper and gives it to the base class, then dumps the games and sessions tables
     * via DbUtils2.debug, which opens the database at startup. Returns true so the provider counts
     * as loaded.
     */
    public boolean onCreate() {
        final Context context = getContext();
        this.database = new GamesDatabase(context);
        setSQLiteOpenHelper(this.database);
        DbUtils2.debug(GamesProvider.GAMES, database.getReadableDatabase());
        DbUtils2.debug(GamesProvider.SESSIONS, database.getReadableDatabase());
        return (true);
    }

    /**
     * Reports no MIME type for any URI.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Overall: Fetch all games or particular game sessions
     * */
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case 101: // All games
                // Whole-table query: selection, arguments and sort order go straight to the
                // base-class overload.
                cursor = this.query(GAMES, uri, projection, selection, selectionArgs, sortOrder);
                break;

            case 102: // Particular game
                // games/7 yields id 7. A digit string too long for a long would make
                // Long.parseLong throw NumberFormatException.
                long id = Long.parseLong(uri.getLastPathSegment());
                cursor = this.query(GAMES,uri,id, projection, selection, selectionArgs, sortOrder);
                break;

            case 111: // All sessions
                cursor = this.query(SESSIONS, uri, projection, selection, selectionArgs, sortOrder);
                break;

            case 112: // particular game sessions
                long gmId = Long.parseLong(uri.getLastPathSegment());
                cursor = this.query(SESSIONS,uri,gmId, projection, selection, selectionArgs, sortOrder);
                break;

            case 113: // All scores
                cursor = this.query(SCORES, uri, projection, selection, selectionArgs, sortOrder);
                break;

            case 114: // particular scores
                long scId = Long.parseLong(uri.getLastPathSegment());
                cursor = this.query(SCORES,uri,scId, projection, selection, selectionArgs, sortOrder);
                break;

            // DEBUG to show Contents ..............................
            case 99:
                DbUtils2.debug(GAMES, database.getReadableDatabase());
                DbUtils2.debug(SESSIONS, database.getReadableDatabase());
                cursor = null;
                break;

            default: throw new IllegalArgumentException("GamesProvider.query() : Unknown URI " + uri);
        }

        return cursor;
    }

    /**
     * Insert a new game, session or score
     * */
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri uriResult;

        // Every insert first runs validateOrThrow, with no debug switch, then forwards to the
        // base-class insert with the table name. Only whole-table codes are handled, so games/7
        // and similar URIs throw.
        switch (uriMatcher.match(uri)){
            case 101: // Games
                validateOrThrow(values, GAMES, GamesContract.Games.REQUIRED_COLUMNS);
                uriResult = this.insert(GAMES, uri, values);
                break;

            case 111: // Sessions
                validateOrThrow(values, SESSIONS, GamesContract.Sessions.REQUIRED_COLUMNS);
                uriResult = this.insert(SESSIONS, uri, values);
                break;

            case 113: // Scores
                // Sessions.REQUIRED_COLUMNS holds yo_uid and gid, the same two columns as
                // Scores.REQUIRED_COLUMNS.
                validateOrThrow(values, SCORES, GamesContract.Sessions.REQUIRED_COLUMNS);
                uriResult = this.insert(SCORES, uri, values);
                break;

            default: throw new IllegalArgumentException("GamesProvider.insert() : Unknown URI " + uri);
        }
        return uriResult;
    }

    /**
     * Update games, sessions or scores
     * */
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int affected;
        // Whole-table codes pass the caller's selection as given. Single-row codes also pass the
        // id from the last segment together with the selection and arguments, and the base-class
        // overload decides how they combine.
        switch (uriMatcher.match(uri)){
            case 101: // All game
                affected = this.update(GAMES, uri, values, selection, selectionArgs);
                break;

            case 102: // Particular game
                // For games/7 the overload receives id 7.
                affected = this.update(GAMES, uri, Long.parseLong(uri.getLastPathSegment()), values, selection, selectionArgs);
                break;

            case 111: // All game session
                affected = this.update(SESSIONS, uri, values, selection, selectionArgs);
                break;

            case 112: // Particular game session
                affected = this.update(SESSIONS, uri, Long.parseLong(uri.getLastPathSegment()), values, selection, selectionArgs);
                break;

            case 113: // All Scores
                affected = this.update(SCORES, uri, values, selection, selectionArgs);
                break;

            case 114: // Particular score
                affected = this.update(SCORES, uri, Long.parseLong(uri.getLastPathSegment()), values, selection, selectionArgs);
                break;

            default: throw new IllegalArgumentException("GamesProvider.update() : Unknown URI " + uri);
        }
        return affected;
    }

    /**
     * Delete games, sessions or scores
     * */
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int affected;
        // Mirrors update, with the same codes and the same id parsing from the last segment for
        // single-row paths. The result is the count the base-class delete returns.
        switch (uriMatcher.match(uri)){
            case 101: // All game
                affected = this.delete(GAMES, uri, selection, selectionArgs);
                break;

            case 102: // Particular game
                affected = this.delete(GAMES, uri, Long.parseLong(uri.getLastPathSegment()), selection, selectionArgs);
                break;

            case 111: // All session
                affected = this.delete(SESSIONS, uri, selection, selectionArgs);
                break;

            case 112: // Particular  session
                affected = this.delete(SESSIONS, uri, Long.parseLong(uri.getLastPathSegment()), selection, selectionArgs);
                break;

            case 113: // All scores
                affected = this.delete(SCORES, uri, selection, selectionArgs);
                break;

            case 114: // Particular  scores
                affected = this.delete(SCORES, uri, Long.parseLong(uri.getLastPathSegment()), selection, selectionArgs);
                break;

            default: throw new IllegalArgumentException("GamesProvider.query() : Unknown URI " + uri);
        }
        return affected;
    }


    static {
        // With NO_MATCH, match returns -1 for unregistered paths, which falls to each method's
        // default and throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each whole-table code is followed by its single-row code: 101/102 games, 111/112
        // sessions, 113/114 scores.
        uriMatcher.addURI(GamesContract.AUTHORITY, GAMES, 101); // All games
        uriMatcher.addURI(GamesContract.AUTHORITY, GAMES + "/#", 102); // Particular game

        uriMatcher.addURI(GamesContract.AUTHORITY, SESSIONS, 111); // All games sessions
        uriMatcher.addURI(GamesContract.AUTHORITY, SESSIONS + "/#", 112); // Particular game session

        uriMatcher.addURI(GamesContract.AUTHORITY, SCORES, 113); // All scores
        uriMatcher.addURI(GamesContract.AUTHORITY, SCORES + "/#", 114); // Particular score

    }
}
