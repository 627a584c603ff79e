/*
 * Creates and upgrades the SQLite file games.db that GamesProvider reads and writes. The
 * constructor assembles CREATE TABLE statements for games, sessions and scores from GamesContract
 * column names. onCreate runs all three when the file is new, and onUpgrade moves a version-1 file
 * to version 2.
 */
package com.dalmemex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Game DB Manager
 * */
public class GamesDatabase extends SQLiteOpenHelper {
    /**
     * Built once in the constructor and used only by onCreate.
     */
    private final String gamesTableSql;
    private final String sessionsTableSql;
    private final String scoresTableSql;
    public static final String TABLE_GAMES = "games";
    public static final String TABLE_SESSIONS = "sessions";
    public static final String TABLE_SCORES = "scores";

    public GamesDatabase(Context context) {
        // At version 2, an existing version-1 file triggers onUpgrade(db, 1, 2) on first open,
        // while a missing file gets onCreate.
        super(context, "games.db", null, 2);
        // gid is NOT NULL and UNIQUE, so a second game with the same gid violates the table
        // constraint. orientation is already included here, so new installs get it without the
        // upgrade step.
        this.gamesTableSql = "CREATE TABLE " + TABLE_GAMES + " (" +
                GamesContract.Games._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                GamesContract.Games.GID + " TEXT NOT NULL UNIQUE," +
                GamesContract.Games.NAME + " TEXT NOT NULL," +
                GamesContract.Games.ORIENTATION + " INTEGER," +
                GamesContract.Games.TYPE + " TEXT," +
                GamesContract.Games.ICON_URL+ " TEXT," +
                GamesContract.Games.URL + " TEXT NOT NULL," +
                GamesContract.Games.REFERENCE_ID + " TEXT," +
                GamesContract.Games.CREATED_AT  + " TEXT," +
                GamesContract.Games.UPDATED_AT  + " TEXT" +
        ");";

        //sessions table schema
        this.sessionsTableSql = "CREATE TABLE " + TABLE_SESSIONS + " (" +
                GamesContract.Sessions._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                GamesContract.Sessions.YO_UID + " TEXT NOT NULL," +
                GamesContract.Sessions.GID  + " TEXT NOT NULL," +
                GamesContract.Sessions.MSG_ID  + " INTEGER," +
                GamesContract.Sessions.TYPE + " TEXT," +
                GamesContract.Sessions.STATE  + " TEXT," +
                GamesContract.Sessions.TURN  + " TEXT," +
                GamesContract.Sessions.ME_PROFILE  + " TEXT," +
                GamesContract.Sessions.YO_PROFILE  + " TEXT," +
                GamesContract.Sessions.DATA + " TEXT," +
                GamesContract.Sessions.TIMESTAMP  + " TEXT" +
         ");";

        //scores table schema
        this.scoresTableSql = "CREATE TABLE " + TABLE_SCORES + " (" +
                GamesContract.Scores._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                GamesContract.Scores.YO_UID + " TEXT NOT NULL," +
                GamesContract.Scores.GID  + " TEXT NOT NULL," +
                GamesContract.Scores.WIN_COUNT + " INTEGER DEFAULT 0," +
                GamesContract.Scores.LOSE_COUNT  + " INTEGER DEFAULT 0" +
         ");";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three tables are created in one transaction, so a failing execSQL leaves none of
        // them: endTransaction rolls back unless setTransactionSuccessful was reached.
        db.beginTransaction();
        try{
            // Create game table
            db.execSQL(this.gamesTableSql);

            // Create sessions table
            db.execSQL(this.sessionsTableSql);

            // Create scores table
            db.execSQL(this.scoresTableSql);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases are keyed on the starting version, and only case 1 exists, so other starting
        // versions do nothing. The ALTER adds the orientation column and leaves existing game rows
        // NULL there.
        switch (oldVersion) {
            case 1:
                //update from V1 to V2
                db.execSQL("ALTER TABLE " + TABLE_GAMES + " ADD '" + GamesContract.Games.ORIENTATION + "' INTEGER");
        }
    }
}
