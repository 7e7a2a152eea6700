/*
 * Stores trusted certificates in a single SQLite table, trusted_certs, and exposes it as a
 * ContentProvider under AUTHORITY, with an id, alias, certificate blob and millisecond date per
 * row. onCreate only builds the DatabaseHelper; the database file is opened or created on the
 * first query, insert, update or delete. Reads go through a projection map and default to
 * newest-first order, and each cursor watches the URI it was queried with. Inserts accept only
 * CONTENT_URI and stamp the current time; every write notifies observers so those cursors can
 * reload.
 */
package com.talralin.remote.dish;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talralin.remote.Logger;

import java.util.HashMap;

/**
 * Stores and retrieves trusted certificates in a local database.
 *
 */
public class RemoteTrustedCertificateProviderV1 extends ContentProvider {

    /**
     * Tag for the upgrade log message in DatabaseHelper.onUpgrade.
     */
    private static final String TAG = "TrustedCertificateProvider";

    private static final String DATABASE_NAME = "trusted_certificate_provider.db";
    /**
     * Raising this makes onUpgrade drop and recreate the table, so every stored certificate is
     * lost on that upgrade.
     */
    private static final int DATABASE_VERSION = 1;

    public static final class TrustedCertificateColumns implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.key";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.key";
        public static final String ALIAS = "alias";
        public static final String CERTIFICATE = "certificate";
        public static final String DATE = "date";
        /**
         * Newest rows first; SQLite matches DATE to the lowercase date column because identifiers
         * ignore case.
         */
        public static final String DEFAULT_SORT_ORDER = "DATE DESC";

        /**
         * Projection used to retrieve all the interesting columns of a key.
         */
        public static final String[] PROJECTION = new String[] {
                _ID,
                ALIAS,
                CERTIFICATE,
                DATE,
        };

        /**
         * Positions of the columns in PROJECTION, so a cursor queried with PROJECTION can read the
         * alias with getString(ALIAS_INDEX); reordering the array means changing these too.
         */
        public static final int ID_INDEX = 0;
        public static final int ALIAS_INDEX = 1;
        public static final int CERTIFICATE_INDEX = 2;
        public static final int DATE_INDEX = 3;

    }

    public static final String AUTHORITY = "com.talralin.tv.pairing.provider.trusted_certificate";

    private static final String URI_BASE = "content://" + AUTHORITY;

    public static final Uri CONTENT_URI =
        Uri.parse(URI_BASE + "/trusted_certificates");

    /**
     * Code UriMatcher returns for CONTENT_URI; getType and insert accept nothing else.
     */
    private static final int URI_CERT = 1;

    private static HashMap<String, String> sTrustTableProjectionMap;

    private static final UriMatcher sUriMatcher;

    private static final String TABLE_NAME = "trusted_certs";

    private DatabaseHelper mOpenHelper;

    static {
        // Each of the four columns maps to itself, so query reads only these columns, and a null
        // projection selects all four.
        sTrustTableProjectionMap = new HashMap<String, String>();
        sTrustTableProjectionMap.put(TrustedCertificateColumns._ID, TrustedCertificateColumns._ID);
        sTrustTableProjectionMap.put(TrustedCertificateColumns.ALIAS, TrustedCertificateColumns.ALIAS);
        sTrustTableProjectionMap.put(TrustedCertificateColumns.CERTIFICATE, TrustedCertificateColumns.CERTIFICATE);
        sTrustTableProjectionMap.put(TrustedCertificateColumns.DATE, TrustedCertificateColumns.DATE);

        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the exact path matches: trusted_certificates/5 gets NO_MATCH, so getType and insert
        // throw for it.
        sUriMatcher.addURI(AUTHORITY, "trusted_certificates", URI_CERT);
    }

    class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(final Context trustedCertStorageContext) {
            super(trustedCertStorageContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // _id is INTEGER PRIMARY KEY, so SQLite assigns it on insert and it becomes the id
            // appended to the returned row URI.
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME + " ("
                    + TrustedCertificateColumns._ID + " INTEGER PRIMARY KEY, "
                    + TrustedCertificateColumns.ALIAS + " TEXT, "
                    + TrustedCertificateColumns.CERTIFICATE + " BLOB, "
                    + TrustedCertificateColumns.DATE + " INTEGER);");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Logger.Log.v(TAG,  "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }

    }

    @Override
    public boolean onCreate() {
        Context trustedCertStorageContext = getContext();
        // Opening the database waits until a read or write first asks the helper for it, which
        // also runs DatabaseHelper.onCreate on a fresh install.
        mOpenHelper = new DatabaseHelper(trustedCertStorageContext);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(sTrustTableProjectionMap);

        String orderBy;
        // A null or empty sortOrder falls back to newest-first by date.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = TrustedCertificateColumns.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                null /* groupBy */, null /* having */, orderBy);

        // Ties the cursor to the queried URI, so notifyChange calls from insert, update or delete
        // on that URI or a row under it let the cursor's observers reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(final Uri uri) {
        // Only the collection URI has a type; a row URI such as trusted_certificates/5 throws
        // IllegalArgumentException.
        switch (sUriMatcher.match(uri)) {
            case URI_CERT:
                return TrustedCertificateColumns.CONTENT_TYPE;

            default:
                throw new IllegalArgumentException("Bad URI");
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        // Rejects any URI but CONTENT_URI before the database is touched.
        if (sUriMatcher.match(uri) != URI_CERT) {
            throw new IllegalArgumentException("Bad URI");

        }

        // Add the current date unless one is given
        ContentValues values = new ContentValues(initialValues);
        Long now = Long.valueOf(System.currentTimeMillis());
        // Works on a copy so the caller's values stay unchanged; a DATE key already present is
        // kept as given, even when its value is null.
        if (values.containsKey(TrustedCertificateColumns.DATE) == false) {
            values.put(TrustedCertificateColumns.DATE, now);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        long rowId = db.insert(TABLE_NAME, null, values);

        // SQLiteDatabase.insert returns -1 on failure; a new id such as 7 yields
        // trusted_certificates/7, which is notified and returned.
        if (rowId > 0) {
            Uri certUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(certUri, null);
            return certUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where,
            final String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Runs the caller's where clause against the whole table whatever the URI, returns the
        // rows changed and notifies the passed URI.
        int count = db.update(TABLE_NAME, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Like update, deletes the rows matching the caller's selection and notifies the passed
        // URI; a null selection removes every row.
        int count = db.delete(TABLE_NAME, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
