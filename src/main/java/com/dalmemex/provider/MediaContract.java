/*
 * Defines the content URIs, column names and required-column lists for the media provider, whose
 * authority string is AUTHORITY. Each nested class pairs a CONTENT_URI path with the columns of
 * the same-named table that MediaDatabase creates. MediaProvider matches those same paths and
 * passes each class's REQUIRED_COLUMNS to validateOrThrow before an insert.
 */
package com.dalmemex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public final class MediaContract {
    /**
     * Protected rather than public, so only code in this package can reach it; MediaProvider
     * registers all of its URI patterns under this authority.
     */
    protected static final String AUTHORITY = "com.dalmemex.provider.media";
    protected static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class AccountMedia implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "accounts");

        public static final String UUID = "uuid";
        public static final String PIC_TN_BIN = "pic_tn_bin";

        /**
         * Full-picture blob kept beside the PIC_TN_BIN thumbnail; ProfileMedia has only the
         * thumbnail column.
         */
        public static final String PIC_FILE_BIN = "pic_file_bin";

        /**
         * Filled once by the static block below at class load; it is a plain ArrayList, so its
         * contents stay mutable afterwards.
         */
        protected static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            REQUIRED_COLUMNS.add(UUID);
        }
    }

    public static final class ProfileMedia implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "profiles");

        public static final String UUID = "uuid";
        public static final String PIC_TN_BIN = "pic_tn_bin";

        protected static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            REQUIRED_COLUMNS.add(UUID);
        }
    }

    public static final class MessageMedia implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "messages");

        public static final String MESSAGE_ID = "message_id";
        public static final String MIME_TYPE = "mime_type";
        public static final String FILE_SIZE = "file_size";
        public static final String DURATION = "duration";
        public static final String REMOTE_URL = "remote_url";
        public static final String LOCAL_FILE_DIR = "local_file_dir";
        public static final String LOCAL_FILE_NAME = "local_file_name";
        public static final String LOCAL_PREVIEW_BIN = "local_preview_bin";
        public static final String CHAT_ID = "chat_id";

        protected static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            // Only chat_id is listed, matching its NOT NULL column in the messages table; every
            // other message column may be left out of an insert.
            REQUIRED_COLUMNS.add(CHAT_ID);
        }
    }

    public static final class MessageMediaNames implements BaseColumns {
        /**
         * Path and table name are both "messages_names", and the provider matches this path only
         * in its whole-table form, with no /# variant.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "messages_names");

        public static final String PREFIX = "prefix";
        public static final String SERIAL = "serial";

        protected static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            // Both columns are NOT NULL in the table and prefix is UNIQUE, so an insert repeating
            // an existing prefix is rejected by SQLite.
            REQUIRED_COLUMNS.add(PREFIX);
            REQUIRED_COLUMNS.add(SERIAL);
        }
    }

}
