/*
 * Defines the shared vocabulary for a customer content provider: one authority, a base content
 * URI, and for each table a URI path, MIME types, a table name and a full column projection. Each
 * column interface holds only column names. Each final nested class combines CommonColumns (for
 * _ID, CREATED_AT and UPDATED_AT) with one such interface, and builds its constants from them.
 * Callers and the provider both read these constants, so a rename here changes the URIs, SQL
 * column names and cursor layouts for both sides at once.
 */
package co.belvino.os.contentproviders;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only static constants and nested types, so nothing here needs to be created or called in a
 * set order.
 */
public final class CustomerContract {

    /**
     * Every table URI below is built from this authority, so changing it moves all of them
     * together.
     */
    public static final String AUTHORITY = "co.belvino.customers";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * The where clause for a single-row lookup by primary key. BaseColumns._ID is "_id", so this
     * reads "_id = ? " and needs exactly one selection argument, the row id as a string.
     */
    public static final String SELECTION_ID_BASED = BaseColumns._ID + " = ? ";


    /**
     * Extending BaseColumns brings in _ID (and _COUNT), so every class that implements this gets
     * the key column along with the two timestamp columns.
     */
    public interface CommonColumns extends BaseColumns {
        String UPDATED_AT = "UPDATED_AT";
        String CREATED_AT = "CREATED_AT";
    }

    /**
     * These are column names only. Customers adds _ID and the timestamps through CommonColumns.
     */
    public interface CustomerColumns {
        String FIRST_NAME = "FIRST_NAME";
        String LAST_NAME = "LAST_NAME";
        String MIDDLE_NAME = "MIDDLE_NAME";
        String MIDDLE_INITIAL = "MIDDLE_INITIAL";
        String NICK_NAME = "NICK_NAME";
        String BUSINESS_ID = "BUSINESS_ID";
        String TOTAL_ORDERS = "TOTAL_ORDERS";
        String CUSTOMER_SINCE = "CUSTOMER_SINCE";
        String SPENT_SO_FAR = "SPENT_SO_FAR";
    }

    /**
     * CUSTOMER_ID and PRODUCT_ID hold plain values; nothing in this file enforces that they refer
     * to rows in other tables.
     */
    public interface CustomerTopItemsColumns {
        String CUSTOMER_ID = "CUSTOMER_ID";
        String PRODUCT_ID = "PRODUCT_ID";
        String VARIATION_ID = "VARIATION_ID";
        String NAME = "NAME";
        String UNIT_OF_MEASURE = "UNIT_OF_MEASURE";
        String COUNT = "COUNT";
        String LAST_PURCHASED_AT = "LAST_PURCHASED_AT";
        String FIRST_PURCHASED_AT = "FIRST_PURCHASED_AT";
    }

    /**
     * Each row holds one SCORE for one CUSTOMER_ID under a given TYPE.
     */
    public interface CustomerScoresColumns {
        String CUSTOMER_ID = "CUSTOMER_ID";
        String TYPE = "TYPE";
        String SCORE = "SCORE";
    }

    /**
     * BUSINESS_LOYALTY_ID and LOYALTY_CUSTOMER_ID use the same strings as in
     * CustomerLoyaltyRewardColumns, so rows of the two tables can be matched on them.
     */
    public interface CustomerLoyaltyColumns {
        String BUSINESS_LOYALTY_ID = "BUSINESS_LOYALTY_ID";
        String LOYALTY_CUSTOMER_ID = "LOYALTY_CUSTOMER_ID";
        String CAMPAIGN_NAME = "CAMPAIGN_NAME";
        String CAMPAIGN_DESCRIPTION = "CAMPAIGN_DESCRIPTION";
        String POINTS = "POINTS";
        String POINTS_REQUIRED = "POINTS_REQUIRED";
        String TOTAL_POINTS = "TOTAL_POINTS";
        String TOTAL_VISITS = "TOTAL_VISITS";
        String TOTAL_SPEND = "TOTAL_SPEND";
        String TIER = "TIER";
        String NEXT_TIER = "NEXT_TIER";
        String LOYALTY_TYPE = "LOYALTY_TYPE";
        String LOYALTY_UNIT = "LOYALTY_UNIT";
    }

    /**
     * Three constants map to shorter column strings: REWARD_STATUS to "STATUS", REWARD_VALUE to
     * "VALUE" and REWARD_NEW_REWARD to "IS_NEW_REWARD". Queries must use the constants, because
     * the column names do not match the constant names.
     */
    public interface CustomerLoyaltyRewardColumns {
        String REWARD_ID = "REWARD_ID";
        String LOYALTY_CUSTOMER_ID = "LOYALTY_CUSTOMER_ID";
        String BUSINESS_LOYALTY_ID = "BUSINESS_LOYALTY_ID";
        String REWARD_PRE_TEXT = "REWARD_PRE_TEXT";
        String REWARD_DESCRIPTION = "REWARD_DESCRIPTION";
        String REWARD_POST_TEXT = "REWARD_POST_TEXT";
        String REWARD_STATUS = "STATUS";
        String REWARD_TYPE = "REWARD_TYPE";
        String REWARD_VALUE = "VALUE";
        String REWARD_NEW_REWARD = "IS_NEW_REWARD";
    }

    /**
     * FIRST_NAME and LAST_NAME repeat the string values in CustomerColumns, but they name columns
     * of a separate table.
     */
    public interface LoyaltyCustomerColumns {
        String EXTERNAL_ID = "EXTERNAL_ID"; // external loyalty-id
        String CUSTOMER_ID = "CUSTOMER_ID"; // core customer id
        String PROVIDER = "PROVIDER";
        String FIRST_NAME = "FIRST_NAME";
        String LAST_NAME = "LAST_NAME";
        String PHONE_NUMBER = "PHONE_NUMBER";
        String EMAIL = "EMAIL";
    }

    /**
     * Card columns keyed to a customer through CUSTOMER_ID. FIRST_SIX and LAST_FOUR are separate
     * columns from NUMBER.
     */
    public interface CustomerCardColumns {
        String TYPE = "TYPE";
        String NUMBER = "NUMBER";
        String NAME = "NAME";
        String EXP_MONTH = "EXP_MONTH";
        String EXP_YEAR = "EXP_YEAR";
        String TRACK1 = "TRACK1";
        String TRACK2 = "TRACK2";
        String STATUS = "STATUS";
        String FIRST_SIX = "FIRST_SIX";
        String LAST_FOUR = "LAST_FOUR";
        String CUSTOMER_ID = "CUSTOMER_ID";

    }

    /**
     * PRIMARY is stored as "PRIMARY_EMAIL", not as PRIMARY.
     */
    public interface CustomerEmailColumns {
        String TYPE = "TYPE";
        String EMAIL = "EMAIL";
        String PRIMARY = "PRIMARY_EMAIL";
        String CUSTOMER_ID = "CUSTOMER_ID";
    }

    /**
     * A phone number is split into its country, area, local and extension parts rather than stored
     * as one string.
     */
    public interface CustomerPhoneColumns {

        String PRIMARY_DAY_TIME = "PRIMARY_DAY_TIME";
        String PRIMARY_EVENING = "PRIMARY_EVENING";
        String STATUS = "STATUS";
        String TYPE = "TYPE";
        String ITU_COUNTRY_CODE = "ITU_COUNTRY_CODE";
        String AREA_CODE = "AREA_CODE";
        String LOCAL_PHONE_NUMBER = "LOCAL_PHONE_NUMBER";
        String EXTENSION_NUMBER = "EXTENSION_NUMBER";
        String CUSTOMER_ID = "CUSTOMER_ID";
    }

    /**
     * Holds free-form name/value pairs per customer, one row per attribute.
     */
    public interface CustomerAttributesColumns {
        String CUSTOMER_ID = "CUSTOMER_ID";
        String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
        String ATTRIBUTE_VALUE = "ATTRIBUTE_VALUE";
    }

    /**
     * The class implements both interfaces, so unqualified names such as _ID and FIRST_NAME
     * resolve inside it without a prefix.
     */
    public static final class Customers implements CommonColumns, CustomerColumns {
        /**
         * Cursors built from this array have columns in this order, so code that reads columns by
         * index depends on it.
         */
        public static final String[] PROJECTION_ALL = {_ID, FIRST_NAME, LAST_NAME, MIDDLE_NAME, MIDDLE_INITIAL,
                NICK_NAME, BUSINESS_ID, TOTAL_ORDERS, CUSTOMER_SINCE, SPENT_SO_FAR, CREATED_AT, UPDATED_AT};

        /**
         * Sorts in descending order, Z before A, by last name.
         */
        public static final String SORT_ORDER_DEFAULT = LAST_NAME + " DESC";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI, "customers");
        /**
         * A directory MIME type, which by Android convention describes a result of many rows.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_customers";

        /**
         * The single-row MIME type for the same table, by the vnd.android.cursor.item convention.
         */
        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino.copilot.provider_customers";
        /**
         * Protected in a final class, so only code in this package can reach the table name;
         * outside callers see only the URI.
         */
        protected static final String TABLE_NAME = "CUSTOMERS";
    }

    public static final class CustomerTopItems implements CommonColumns, CustomerTopItemsColumns {

        /**
         * This order differs from the interface order: COUNT comes before UNIT_OF_MEASURE, and
         * FIRST_PURCHASED_AT before LAST_PURCHASED_AT.
         */
        public static final String[] PROJECTION_ALL = {_ID, CUSTOMER_ID, PRODUCT_ID, VARIATION_ID, NAME, COUNT,
                UNIT_OF_MEASURE, FIRST_PURCHASED_AT, LAST_PURCHASED_AT, CREATED_AT, UPDATED_AT};

        /**
         * Sorts by item NAME in descending order.
         */
        public static final String SORT_CUSTOMER_TOP_ITEMS_DEFAULT = NAME + " DESC";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI, "customertopitems");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_customertopitems";
        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino"
                + ".copilot.provider_customertopitems";
        protected static final String TABLE_NAME = "CUSTOMER_TOP_ITEMS";
    }

    public static final class CustomerScores implements CommonColumns, CustomerScoresColumns {

        /**
         * No default sort order is defined for scores.
         */
        public static final String[] PROJECTION_ALL = {_ID, CUSTOMER_ID, TYPE, SCORE, CREATED_AT, UPDATED_AT};

        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI, "customerscores");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_customerscores";
        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino"
                + ".copilot.provider_customerscores";
        protected static final String TABLE_NAME = "CUSTOMER_SCORES";
    }

    public static final class CustomerLoyalty implements CommonColumns, CustomerLoyaltyColumns {

        /**
         * LOYALTY_UNIT comes after UPDATED_AT here, so it is the last cursor column (index 15 of
         * 16) and not next to LOYALTY_TYPE.
         */
        public static final String[] PROJECTION_ALL = {_ID, BUSINESS_LOYALTY_ID, LOYALTY_CUSTOMER_ID, CAMPAIGN_NAME,
                CAMPAIGN_DESCRIPTION, POINTS, POINTS_REQUIRED, TOTAL_POINTS, TOTAL_VISITS, TOTAL_SPEND, TIER, NEXT_TIER,
                LOYALTY_TYPE, CREATED_AT, UPDATED_AT, LOYALTY_UNIT};

        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI, "customerloyalty");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_customerloyalty";
        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino"
                + ".copilot.provider_customerloyalty";
        protected static final String TABLE_NAME = "CUSTOMER_LOYALTY";
    }

    public static final class CustomerLoyaltyRewards implements CommonColumns, CustomerLoyaltyRewardColumns {

        /**
         * LOYALTY_CUSTOMER_ID comes before REWARD_ID, which is not the order the interface
         * declares them in.
         */
        public static final String[] PROJECTION_ALL = {_ID, LOYALTY_CUSTOMER_ID, REWARD_ID, BUSINESS_LOYALTY_ID,
                REWARD_PRE_TEXT, REWARD_DESCRIPTION, REWARD_POST_TEXT, REWARD_STATUS, REWARD_TYPE, REWARD_VALUE,
                REWARD_NEW_REWARD, CREATED_AT, UPDATED_AT};

        /**
         * The path segment "customerloyaltyreward" is singular, while the table is
         * CUSTOMER_LOYALTY_REWARDS.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI,
                "customerloyaltyreward");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_customerloyaltyreward";
        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino"
                + ".copilot.provider_customerloyaltyreward";
        protected static final String TABLE_NAME = "CUSTOMER_LOYALTY_REWARDS";
    }

    public static final class LoyaltyCustomer implements CommonColumns, LoyaltyCustomerColumns {

        /**
         * Holds both EXTERNAL_ID and CUSTOMER_ID, so one row ties an id from PROVIDER to the
         * customer id used here.
         */
        public static final String[] PROJECTION_ALL = {_ID, EXTERNAL_ID, CUSTOMER_ID, PROVIDER, FIRST_NAME, LAST_NAME,
                PHONE_NUMBER, EMAIL, CREATED_AT, UPDATED_AT};
        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI, "loyaltycustomer");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_loyaltycustomer";
        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino"
                + ".copilot.provider_loyaltycustomer";
        protected static final String TABLE_NAME = "LOYALTY_CUSTOMER";
    }

    public static final class CustomerCards implements CommonColumns, CustomerCardColumns {

        /**
         * Lists every card column, including NUMBER, TRACK1 and TRACK2, so a query with this
         * projection returns all of them.
         */
        public static final String[] PROJECTION_ALL = {_ID, CUSTOMER_ID, TYPE, NUMBER, NAME, EXP_MONTH, EXP_YEAR,
                TRACK1, TRACK2, STATUS, FIRST_SIX, LAST_FOUR, CREATED_AT, UPDATED_AT};
        /**
         * Despite the name, this sorts card rows by the card NAME column in descending order.
         */
        public static final String SORT_CUSTOMER_TOP_ITEMS_DEFAULT = NAME + " DESC";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI, "customercard");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_customercard";
        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino"
                + ".copilot.provider_customercard";
        protected static final String TABLE_NAME = "CUSTOMER_CARDS";
    }

    public static final class CustomerEmails implements CommonColumns, CustomerEmailColumns {

        /**
         * PRIMARY resolves to the "PRIMARY_EMAIL" column string.
         */
        public static final String[] PROJECTION_ALL = {_ID, CUSTOMER_ID, TYPE, EMAIL, PRIMARY, CREATED_AT, UPDATED_AT};
        public static final String SORT_CUSTOMER_EMAILS_DEFAULT = TYPE + " DESC";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI, "customeremail");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_customeremail";
        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino"
                + ".copilot.provider_customeremail";
        protected static final String TABLE_NAME = "CUSTOMER_EMAILS";
    }

    public static final class CustomerPhones implements CommonColumns, CustomerPhoneColumns {

        public static final String[] PROJECTION_ALL = {_ID, CUSTOMER_ID, PRIMARY_DAY_TIME, PRIMARY_EVENING, STATUS,
                TYPE, ITU_COUNTRY_CODE, AREA_CODE, LOCAL_PHONE_NUMBER, EXTENSION_NUMBER, CREATED_AT, UPDATED_AT};
        /**
         * Sorts by the TYPE column, descending, so types in higher text order come first.
         */
        public static final String SORT_CUSTOMER_PHONE_DEFAULT = TYPE + " DESC";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI, "customerphone");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_customerphone";
        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino"
                + ".copilot.provider_customerphone";
        protected static final String TABLE_NAME = "CUSTOMER_PHONES";
    }

    public static final class CustomerAttributes implements CommonColumns, CustomerAttributesColumns {

        /**
         * Puts the most recently updated attributes first, comparing UPDATED_AT values in the
         * order the database sorts them.
         */
        public static final String SORT_CUSTOMER_ATTRIBUTE_DEFAULT = UPDATED_AT + " DESC";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(CustomerContract.CONTENT_URI, "customerattribute");

        /**
         * The array puts _ID first and the two timestamps last, like the other projections in this
         * file except CustomerLoyalty's.
         */
        public static final String[] PROJECTION_ALL =
                {_ID, CUSTOMER_ID, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, CREATED_AT, UPDATED_AT};

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.co.belvino.copilot.provider_customerattribute";

        public static final String CONTENT_CUSTOMER_TYPE = "vnd.android.cursor.item/vnd.co.belvino"
                + ".copilot.provider_customerattribute";

        /**
         * Like the other TABLE_NAME fields, this is visible only within this package.
         */
        protected static final String TABLE_NAME = "CUSTOMER_ATTRIBUTES";
    }
}
