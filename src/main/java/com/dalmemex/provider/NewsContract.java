/*
 * Public names for the news content provider: its authority, the channel table's content URI and
 * its column names. NewsDatabase builds its schema from these names, and NewsProvider uses them to
 * match URIs and send notifications.
 */
package com.dalmemex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public final class NewsContract {

    public static final String AUTHORITY = "com.dalmemex.provider.news";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class NewsChannel implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "news_channel");

        public static final String SUBSCRIBED = "subscribed";
        public static final String EXCHANGE_ID = "exchange_id";
        public static final String EXCHANGE_ID_INDEX = "exchange_id_index";
        /**
         * The constant is TITLE, but the column it names is "name".
         */
        public static final String TITLE = "name";
        public static final String IMG_URL = "img_url";
        public static final String AVAIL_COUNTRIES = "avail_countries";
        public static final String DESCRIPTION = "description";
        public static final String HASHCODE = "hashcode";


        /**
         * The static block below fills this once with subscribed, exchange_id_index and name; it
         * is a mutable ArrayList shared by every caller.
         */
        public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            REQUIRED_COLUMNS.add(SUBSCRIBED);
            REQUIRED_COLUMNS.add(EXCHANGE_ID_INDEX);
            REQUIRED_COLUMNS.add(TITLE);
        }

        private NewsChannel() {
        }

    }
}
