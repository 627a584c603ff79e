/*
 * Public names for the wallet content provider: its authority, the sim_cards content URI and its
 * column names. WalletDataBase uses them for its schema, and WalletProvider uses them for URI
 * matching and notifications.
 */
package com.dalmemex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public final class WalletContract {

    public static final String AUTHORITY = "com.dalmemex.provider.wallet";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class SimCards implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "sim_cards");
        public static final String COUNTRY_CODE = "country_code";
        public static final String SIM_NUMBER = "sim_number";
        /**
         * Redeclares the "_id" string that BaseColumns already provides, hiding the inherited
         * constant with the same value.
         */
        public static final String _ID = "_id";
        public static final String CREATE_DATE = "create_date";
        public static final String MODIFY_DATE = "modify_date";
        public static final String REMARK = "remark";
        public static final String OPERATOR = "operator";
        public static final String SIM_CARD_NAME = "sim_card_name";
        public static final String PAYMENT_PLAN = "payment_plan";
        /**
         * These two are values, not columns; the sim_cards table has no postpaid or prepaid
         * column.
         */
        public static final String PAYMENT_TYPE_POSTPAID = "postpaid";
        public static final String PAYMENT_TYPE_PREPAID = "prepaid";
        public static final String LAST_REDEEM_TIME = "last_redeem_time";

        /**
         * The static block fills this once with _id, country_code and sim_number; it is a mutable
         * list shared by all callers.
         */
        public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            REQUIRED_COLUMNS.add(_ID);
            REQUIRED_COLUMNS.add(COUNTRY_CODE);
            REQUIRED_COLUMNS.add(SIM_NUMBER);
        }

        private SimCards() {
        }

    }
}
