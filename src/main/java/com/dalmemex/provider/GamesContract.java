/*
 * Holds the games authority and, for each table, its column names, the columns an insert must
 * carry, and a content URI. Each CONTENT_URI appends a path constant from GamesProvider to
 * AUTHORITY_URI, and the provider's UriMatcher registers those same constants, so both sides agree
 * on paths. GamesProvider.insert passes the REQUIRED_COLUMNS lists to validateOrThrow.
 */
package com.dalmemex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
* Contracts for Games
* */
public final class GamesContract {

    public static final String AUTHORITY = "com.dalmemex.provider.games";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);



    public static final class Games implements BaseColumns {

        private Games(){}

        public static final String GID = "gid";
        public static final String NAME = "name";
        public static final String ORIENTATION = "orientation";
        public static final String TYPE = "type";
        public static final String ICON_URL = "icon_url";
        public static final String URL = "url";
        public static final String REFERENCE_ID = "reference_id";
        public static final String CREATED_AT = "created_at";
        public static final String UPDATED_AT = "updated_at";

        /**
         * Filled once in the static block with gid, name and url, matching the NOT NULL columns
         * that GamesDatabase creates. Being protected inside a final class, it is visible only
         * within the package.
         */
        protected static final List<String> REQUIRED_COLUMNS;
        static{
            REQUIRED_COLUMNS = new ArrayList<String>();
            REQUIRED_COLUMNS.add(GID);
            REQUIRED_COLUMNS.add(NAME);
            REQUIRED_COLUMNS.add(URL);
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, GamesProvider.GAMES);
    }


    public static final class Sessions implements BaseColumns {

        private Sessions() {}

        public static final String YO_UID = "yo_uid";
        public static final String GID = "gid";
        public static final String TYPE = "type";
        public static final String MSG_ID = "msg_id";
        public static final String STATE = "state";
        public static final String TURN = "turn";
        public static final String ME_PROFILE = "me_profile";
        public static final String YO_PROFILE = "yo_profile";
        public static final String DATA = "data";
        public static final String TIMESTAMP = "timestamp";

        /**
         * Holds yo_uid and gid, the two NOT NULL columns of the sessions table.
         */
        public static final List<String> REQUIRED_COLUMNS;
        static{
            REQUIRED_COLUMNS = new ArrayList<String>();
            REQUIRED_COLUMNS.add(YO_UID);
            REQUIRED_COLUMNS.add(GID);
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, GamesProvider.SESSIONS);
    }


    public static final class Scores implements BaseColumns {
        private Scores() {}

        public static final String YO_UID = "yo_uid";
        public static final String GID = "gid";
        public static final String WIN_COUNT = "win_count";
        public static final String LOSE_COUNT = "lose_count";


        public static final List<String> REQUIRED_COLUMNS;
        static{
            REQUIRED_COLUMNS = new ArrayList<String>();
            REQUIRED_COLUMNS.add(YO_UID);
            REQUIRED_COLUMNS.add(GID);
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, GamesProvider.SCORES);
    }
}
