/*
 * Exposes one local SQLite database, with favorites, cart and cache tables, through Android's
 * content-provider interface so callers work with URIs instead of SQL. Each request URI is matched
 * against the static route table, and the route picks the table and may add a row-id filter. A
 * SelectionBuilder collects the table and filters, then runs the query, update or delete. Writes
 * then notify observers of the request URI, and query cursors register for that URI so loaders
 * reload after changes. CartDatabase creates the schema on first open and drops and rebuilds it
 * whenever the version changes.
 */
package com.mivavo.apteka.aptekarualpha.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.mivavo.apteka.aptekarualpha.R;

public class LocalData extends ContentProvider {

    /**
     * Every content URI below is built from this authority, and it has to match the authority
     * Android registers for this provider, or resolvers will not reach it.
     */
    private static final String AUTHORITY = "com.mivavo.apteka.apteka_v0001_cart";

    /**
     * Route codes returned by sUriMatcher; each pair is a whole table followed by a single row
     * addressed by a trailing path segment.
     */
    public static final int ROUTE_FAVORITES = 1;
    public static final int ROUTE_FAVORITES_ID = 2;

    public static final int ROUTE_CART = 3;
    public static final int ROUTE_CART_ID = 4;

    public static final int ROUTE_CACHE = 5;
    public static final int ROUTE_CACHE_ID = 6;
    /**
     * Selects the first cache row that matches the caller's selection and sort order; it only
     * works with query, and the other operations reject it as unknown.
     */
    public static final int ROUTE_CACHE_ONE = 7;

    /**
     * Maps an incoming URI to one of the route codes, or NO_MATCH (-1), which every operation
     * turns into an UnsupportedOperationException.
     */
    private static final UriMatcher sUriMatcher= new UriMatcher(UriMatcher.NO_MATCH);
    static{
        sUriMatcher.addURI(AUTHORITY, "favorites", ROUTE_FAVORITES);
        sUriMatcher.addURI(AUTHORITY, "favorites/*", ROUTE_FAVORITES_ID);

        sUriMatcher.addURI(AUTHORITY, "cart", ROUTE_CART);
        sUriMatcher.addURI(AUTHORITY, "cart/*", ROUTE_CART_ID);

        sUriMatcher.addURI(AUTHORITY, "cache", ROUTE_CACHE);
        sUriMatcher.addURI(AUTHORITY, "cache/one", ROUTE_CACHE_ONE);
        sUriMatcher.addURI(AUTHORITY, "cache/*", ROUTE_CACHE_ID);

    }
    //Content URIs, table and column names
    public static class LoaderMetaData{

        public static final String CONTENT_AUTHORITY = LocalData.AUTHORITY;

        public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

        public static final String PATH_FAVORITES = "favorites";
        public static final String PATH_CART = "cart";

        public static final String PATH_CACHE = "cache";

        /**
         * Names for the favorites table, plus the arrays the UI uses to read and display its rows.
         */
        public static class Favorites implements BaseColumns{

            public static final String TABLE_NAME = "favorites";

            /**
             * Holds the item's own identifier as text, separate from the _ID row key that the
             * "/<id>" URIs filter on.
             */
            public static final String COLUMN_NAME_ID = "drug_id";
            public static final String COLUMN_NAME_NAME = "name";
            public static final String COLUMN_NAME_AMOUNT = "amount";
            public static final String COLUMN_NAME_PRICE = "price";
            public static final String COLUMN_NAME_ORDER = "orders";
            public static final String COLUMN_NAME_SMALL = "small";

            public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FAVORITES).build();

            /**
             * Paired by index with TO_FIELDS, so the name column feeds both the name text view and
             * the button, and the small column feeds the web view.
             */
            public static final String[] FROM_COLUMNS = {
                    Favorites.COLUMN_NAME_NAME,
                    Favorites.COLUMN_NAME_PRICE,
                    Favorites.COLUMN_NAME_SMALL,
                    Favorites.COLUMN_NAME_NAME
            };

            public static final int[] TO_FIELDS = {
                    R.id.textview_name_drug,
                    R.id.textview_price,
                    R.id.webView,
                    R.id.button
            };

            /**
             * Columns for list queries; _ID comes first, and AMOUNT is the one table column it
             * leaves out.
             */
            public static final String[] PROJECTION = {
                    Favorites._ID,
                    Favorites.COLUMN_NAME_NAME,
                    Favorites.COLUMN_NAME_ID,
                    Favorites.COLUMN_NAME_ORDER,
                    Favorites.COLUMN_NAME_PRICE,
                    Favorites.COLUMN_NAME_SMALL
            };
        }

        /**
         * Names for the cart table; it has the same columns as favorites plus the branch column.
         */
        public static class Cart implements BaseColumns{

            public static final String TABLE_NAME = "cart";

            public static final String COLUMN_NAME_ID = "drug_id";
            public static final String COLUMN_NAME_NAME = "name";
            public static final String COLUMN_NAME_AMOUNT = "amount";
            public static final String COLUMN_NAME_PRICE = "price";
            public static final String COLUMN_NAME_ORDER = "orders";
            public static final String COLUMN_NAME_SMALL = "small";
            public static final String COLUMN_NAME_BRANCH_ID = "branch";

            public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CART).build();

            /**
             * Seven entries that line up one-to-one with the seven view ids in TO_FIELDS; drug_id
             * is repeated three times so the button and both image buttons each receive the item
             * id.
             */
            public static final String[] FROM_COLUMNS = {
                    Cart.COLUMN_NAME_NAME,
                    Cart.COLUMN_NAME_AMOUNT,
                    Cart.COLUMN_NAME_PRICE,
                    Cart.COLUMN_NAME_SMALL,
                    Cart.COLUMN_NAME_ID,
                    Cart.COLUMN_NAME_ID,
                    Cart.COLUMN_NAME_ID
            };

            public static final int[] TO_FIELDS = {
                    R.id.textview_name_drug,
                    R.id.textEdit_item_list_cart,
                    R.id.textview_price,
                    R.id.webView,
                    R.id.button,
                    R.id.imageButton1,
                    R.id.imageButton2
            };

            /**
             * Unlike the favorites projection, it includes the amount and branch columns that the
             * cart rows need.
             */
            public static final String[] PROJECTION = {
                    Cart._ID,
                    Cart.COLUMN_NAME_NAME,
                    Cart.COLUMN_NAME_ID,
                    Cart.COLUMN_NAME_ORDER,
                    Cart.COLUMN_NAME_PRICE,
                    Cart.COLUMN_NAME_SMALL,
                    Cart.COLUMN_NAME_AMOUNT,
                    Cart.COLUMN_NAME_BRANCH_ID
            };

        }

        /**
         * Names for the cache table, which keeps items as JSON text together with a parent
         * reference, a cache type and prices.
         */
        public static class Cache implements BaseColumns{

            public static final String TABLE_NAME = "cache";

            public static final String COLUMN_NAME_ID = "obj_id";
            public static final String COLUMN_NAME_PARENT = "parent";
            public static final String COLUMN_NAME_PRICE = "price";
            public static final String COLUMN_NAME_PRICE_OLD = "priceOld";
            public static final String COLUMN_NAME_JSON= "json";
            public static final String COLUMN_NAME_SMALL = "small";
            public static final String COLUMN_NAME_TYPE_CACHE = "type_cache";

            public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CACHE).build();

            public static final String[] FROM_COLUMNS = {
                    Cache.COLUMN_NAME_ID,
                    Cache.COLUMN_NAME_PARENT,
                    Cache.COLUMN_NAME_JSON,
                    Cache.COLUMN_NAME_TYPE_CACHE,
                    Cache.COLUMN_NAME_SMALL
            };

            public static final int[] TO_FIELDS = {
                    android.R.id.text1,
                    android.R.id.text2,
                    android.R.id.text2,
                    android.R.id.text2
            };

            /**
             * Leaves out the price and priceOld columns, even though the cache table defines them.
             */
            public static final String[] PROJECTION = {
                    Cache._ID,
                    Cache.COLUMN_NAME_ID,
                    Cache.COLUMN_NAME_PARENT,
                    Cache.COLUMN_NAME_JSON,
                    Cache.COLUMN_NAME_TYPE_CACHE,
                    Cache.COLUMN_NAME_SMALL
            };
        }
    }

    /**
     * Set in onCreate, before the system sends this provider any query or write; it opens the
     * database lazily on the first get*Database call.
     */
    private CartDatabase cartDatabase;

    /**
     * Returns true to report that the provider loaded; no database file is opened or created until
     * the first request.
     */
    public boolean onCreate() {

        cartDatabase = new CartDatabase(getContext());

        return true;
    }


    /**
     * Builds the SELECT from the matched route, and adds the caller's selection, arguments,
     * projection and sort order on top of any row-id filter.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        final SQLiteDatabase db = cartDatabase.getReadableDatabase();

        final SelectionBuilder builder = new SelectionBuilder();

        Cursor c;
        // The single-row cases below have no break, so each adds its _ID filter and then falls
        // into the whole-table case after it, which sets the table, adds the caller's filters and
        // runs the query.
        int match = sUriMatcher.match(uri);
        switch (match) {
            // The last path segment is bound as the argument for "_ID=?". For favorites/12 this
            // gives _ID=12, combined with whatever selection the caller passed.
            case ROUTE_FAVORITES_ID: {
                String id = uri.getLastPathSegment();
                builder.where(LoaderMetaData.Favorites._ID + "=?", id);
            }
            case ROUTE_FAVORITES: {
                builder.table(LoaderMetaData.Favorites.TABLE_NAME)
                        .where(selection, selectionArgs);

                c = builder.query(db, projection, sortOrder);

                assert getContext() != null;
                // Registers the cursor against the request URI, so a notifyChange on that URI from
                // insert, update or delete refreshes loaders built on this cursor.
                c.setNotificationUri(getContext().getContentResolver(), uri);

                return c;
            }
            case ROUTE_CART_ID: {
                String id = uri.getLastPathSegment();
                builder.where(LoaderMetaData.Cart._ID + "=?", id);
            }
            case ROUTE_CART: {
                builder.table(LoaderMetaData.Cart.TABLE_NAME)
                        .where(selection, selectionArgs);

                c = builder.query(db, projection, sortOrder);

                assert getContext() != null;
                c.setNotificationUri(getContext().getContentResolver(), uri);

                return c;
            }
            case ROUTE_CACHE_ID: {
                String id = uri.getLastPathSegment();
                builder.where(LoaderMetaData.Cache._ID + "=?", id);
            }
            case ROUTE_CACHE: {
                builder.table(LoaderMetaData.Cache.TABLE_NAME)
                        .where(selection, selectionArgs);

                c = builder.query(db, projection, sortOrder);

                assert getContext() != null;
                c.setNotificationUri(getContext().getContentResolver(), uri);

                return c;
            }
            // Puts a LIMIT of 1 on an ordinary query of the whole cache table; which row comes
            // back depends on the caller's selection and sortOrder.
            case ROUTE_CACHE_ONE: {
                builder.setLimit("1");
                builder.table(LoaderMetaData.Cache.TABLE_NAME)
                        .where(selection, selectionArgs);

                c = builder.query(db, projection, sortOrder);

                assert getContext() != null;
                c.setNotificationUri(getContext().getContentResolver(), uri);

                return c;
            }
        }
        // Reached for NO_MATCH and for any route code no case handles, so callers must use one of
        // the registered paths.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }


    /**
     * Returns null for every URI, so this provider gives callers no MIME type.
     */
    public String getType(Uri uri) {
        return null;
    }


    /**
     * Inserts into the table of a whole-table route and returns that table's URI with the new row
     * id appended; every other route throws.
     */
    public Uri insert(Uri uri, ContentValues values) {

        final SQLiteDatabase db = cartDatabase.getWritableDatabase();

        assert db != null;
        Uri result;
        switch (sUriMatcher.match(uri)) {
            case ROUTE_FAVORITES: {
                // insertOrThrow raises an SQLException when the row cannot be written, instead of
                // returning -1, so a failed insert never returns a URI.
                long id = db.insertOrThrow(LoaderMetaData.Favorites.TABLE_NAME, null, values);
                // Because _ID is INTEGER PRIMARY KEY, the id returned here is the row's _ID. A new
                // row 7 yields .../favorites/7, which the single-row query, update and delete
                // routes accept.
                result = Uri.parse(LoaderMetaData.Favorites.CONTENT_URI + "/" + id);
                break;
            }
            case ROUTE_FAVORITES_ID: {
                //if the order ID is specified when trying to add,
                //an exception (UnsupportedOperationException) will be thrown.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            }
            case ROUTE_CART: {
                long id = db.insertOrThrow(LoaderMetaData.Cart.TABLE_NAME, null, values);
                result = Uri.parse(LoaderMetaData.Cart.CONTENT_URI + "/" + id);
                break;
            }
            case ROUTE_CACHE: {
                long id = db.insertOrThrow(LoaderMetaData.Cache.TABLE_NAME, null, values);
                result = Uri.parse(LoaderMetaData.Cache.CONTENT_URI + "/" + id);
                break;
            }
            // Also covers cart/<id>, cache/<id> and cache/one, so inserting through any single-row
            // or limited path fails with "Unknown uri".
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        assert getContext() != null;
        // Notifies observers of the URI the caller passed, not the new row's URI; the false
        // argument asks for no network sync.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return result;
    }


    /**
     * Returns the number of deleted rows. For single-row routes the _ID filter and the caller's
     * selection are both applied, so a row is removed only if it meets both.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        final SelectionBuilder builder = new SelectionBuilder();

        final SQLiteDatabase db = cartDatabase.getWritableDatabase();

        int result;
        switch (sUriMatcher.match(uri)) {
            case ROUTE_FAVORITES:
                result = builder.table(LoaderMetaData.Favorites.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            // Unlike in query, each single-row case here sets the table and both filters itself,
            // with no fall-through.
            case ROUTE_FAVORITES_ID:
                String id = uri.getLastPathSegment();
                result = builder.table(LoaderMetaData.Favorites.TABLE_NAME)
                        .where(LoaderMetaData.Favorites._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_CART:
                result = builder.table(LoaderMetaData.Cart.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_CART_ID:
                String cId = uri.getLastPathSegment();
                result = builder.table(LoaderMetaData.Cart.TABLE_NAME)
                        .where(LoaderMetaData.Cart._ID + "=?", cId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_CACHE:
                result = builder.table(LoaderMetaData.Cache.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_CACHE_ID:
                String idCache = uri.getLastPathSegment();
                result = builder.table(LoaderMetaData.Cache.TABLE_NAME)
                        .where(LoaderMetaData.Cache._ID + "=?", idCache)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            // cache/one has no delete case, so it ends here with an exception, like any unmatched
            // URI.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        assert getContext() != null;
        // Runs even when zero rows were deleted, so observers reload on every call that succeeds.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return result;
    }


    /**
     * Mirrors delete: the route picks the table, single-row paths add the _ID filter in front of
     * the caller's selection, and the count of updated rows is returned.
     */
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        final SelectionBuilder builder = new SelectionBuilder();

        final SQLiteDatabase db = cartDatabase.getWritableDatabase();

        int result;
        switch (sUriMatcher.match(uri)) {
            case ROUTE_FAVORITES:
                result = builder.table(LoaderMetaData.Favorites.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_FAVORITES_ID:
                String id = uri.getLastPathSegment();
                result = builder.table(LoaderMetaData.Favorites.TABLE_NAME)
                        .where(LoaderMetaData.Favorites._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_CART:
                result = builder.table(LoaderMetaData.Cart.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_CART_ID:
                String cId = uri.getLastPathSegment();
                result = builder.table(LoaderMetaData.Cart.TABLE_NAME)
                        .where(LoaderMetaData.Cart._ID + "=?", cId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_CACHE:
                result = builder.table(LoaderMetaData.Cache.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_CACHE_ID:
                String cacheId = uri.getLastPathSegment();
                result = builder.table(LoaderMetaData.Cache.TABLE_NAME)
                        .where(LoaderMetaData.Cache._ID + "=?", cacheId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            // cache/one and unmatched URIs cannot be updated and raise this exception.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        assert getContext() != null;
        // Sent after every update that does not throw, including ones that changed no rows.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return result;
    }


    //СОЗДАЕМ БАЗУ ДАННЫХ ЕСЛИ ЕЁ НЕТ
    static class CartDatabase extends SQLiteOpenHelper {
        private static final String COMMA_SEP = ",";
        public static final String DATABASE_NAME = "aptekaru.db";
        /**
         * SQLiteOpenHelper calls onUpgrade whenever the stored version is lower than this number,
         * so raising it erases every table described below.
         */
        public static final int DATABASE_VERSION = 14;
        /**
         * Every column except _ID has TEXT affinity, so prices and amounts are stored and sorted
         * as strings; ordering by price puts "10" before "9".
         */
        private static final String TYPE_TEXT = " TEXT";
        private static final String TYPE_INTEGER = " INTEGER";

        /**
         * _ID is declared INTEGER PRIMARY KEY, which makes it the SQLite row id, so inserts
         * without an _ID get one assigned automatically.
         */
        private static final String SQL_CREATE_FAVORITES = "CREATE TABLE " +
                LoaderMetaData.Favorites.TABLE_NAME + " (" +
                LoaderMetaData.Favorites._ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                LoaderMetaData.Favorites.COLUMN_NAME_ID + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Favorites.COLUMN_NAME_NAME + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Favorites.COLUMN_NAME_AMOUNT + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Favorites.COLUMN_NAME_PRICE + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Favorites.COLUMN_NAME_SMALL + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Favorites.COLUMN_NAME_ORDER + TYPE_TEXT + ")";

        private static final String SQL_CREATE_CART = "CREATE TABLE " +
                LoaderMetaData.Cart.TABLE_NAME + " (" +
                LoaderMetaData.Cart._ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                LoaderMetaData.Cart.COLUMN_NAME_ID + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cart.COLUMN_NAME_NAME + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cart.COLUMN_NAME_AMOUNT + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cart.COLUMN_NAME_PRICE + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cart.COLUMN_NAME_SMALL + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cart.COLUMN_NAME_BRANCH_ID + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cart.COLUMN_NAME_ORDER + TYPE_TEXT + ")";

        /**
         * In CREATE TABLE the column order is json last, which differs from the Cache projection;
         * queries select by name, so the order only affects "SELECT *".
         */
        private static final String SQL_CREATE_CACHE = "CREATE TABLE " +
                LoaderMetaData.Cache.TABLE_NAME + " (" +
                LoaderMetaData.Cache._ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                LoaderMetaData.Cache.COLUMN_NAME_ID + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cache.COLUMN_NAME_PARENT + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cache.COLUMN_NAME_TYPE_CACHE + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cache.COLUMN_NAME_PRICE + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cache.COLUMN_NAME_PRICE_OLD + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cache.COLUMN_NAME_SMALL + TYPE_TEXT + COMMA_SEP +
                LoaderMetaData.Cache.COLUMN_NAME_JSON + TYPE_TEXT + ")";

        /**
         * IF EXISTS lets the upgrade succeed even when a table is missing from an older database
         * file.
         */
        private static final String SQL_DELETE_FAVORITES = "DROP TABLE IF EXISTS " + LoaderMetaData.Favorites.TABLE_NAME;
        private static final String SQL_DELETE_CART = "DROP TABLE IF EXISTS " + LoaderMetaData.Cart.TABLE_NAME;
        private static final String SQL_DELETE_CACHE = "DROP TABLE IF EXISTS " + LoaderMetaData.Cache.TABLE_NAME;


        /**
         * Passes a null cursor factory, so SQLite's default cursors are used; the file aptekaru.db
         * is created inside the app's own database directory.
         */
        public CartDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        /**
         * Runs once, when aptekaru.db does not yet exist, and creates all three tables in a single
         * pass.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_FAVORITES);
            db.execSQL(SQL_CREATE_CART);
            db.execSQL(SQL_CREATE_CACHE);
        }


        /**
         * Ignores oldVersion and newVersion: any version change drops all three tables and
         * recreates them empty, so favorites, cart contents and cached data do not survive an
         * upgrade.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_FAVORITES);
            db.execSQL(SQL_DELETE_CART);
            db.execSQL(SQL_DELETE_CACHE);
            onCreate(db);
        }
    }
}
