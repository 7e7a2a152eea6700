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
 * Stores and retrieves private keys, each with its certificate chain, in a local database. The
 * counterpart of RemoteTrustedCertificateProviderV1; RemoteKeyManagerV1 keeps its key entries here.
 */
public class RemotePrivateKeyProviderV1 extends ContentProvider {

    private static final String TAG = "PrivateKeyProvider";

    private static final String DATABASE_NAME = "private_key_provider.db";
    private static final int DATABASE_VERSION = 1;

    public static final class PrivateKeyColumns implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.key";
        public static final String ALIAS = "alias";
        /** The PKCS#8 encoded key. */
        public static final String KEY = "key";
        /** The chain, each certificate after its 4-byte big-endian length. */
        public static final String CERTIFICATE_CHAIN = "certchain";
        public static final String DATE = "date";
        public static final String DEFAULT_SORT_ORDER = "DATE DESC";

        /**
         * RemoteKeyManagerV1 reads the columns by these positions: alias 1, key 2, chain 3, date 4.
         */
        public static final String[] PROJECTION = new String[] {
                _ID,
                ALIAS,
                KEY,
                CERTIFICATE_CHAIN,
                DATE,
        };
    }

    public static final String AUTHORITY = "com.talralin.tv.pairing.provider.private_key";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/private_keys");

    private static final int URI_KEY = 1;

    private static final String TABLE_NAME = "private_keys";

    private static HashMap<String, String> sKeyTableProjectionMap;

    private static final UriMatcher sUriMatcher;

    private DatabaseHelper mOpenHelper;

    static {
        sKeyTableProjectionMap = new HashMap<String, String>();
        for (String column : PrivateKeyColumns.PROJECTION) {
            sKeyTableProjectionMap.put(column, column);
        }

        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "private_keys", URI_KEY);
    }

    class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME + " ("
                    + PrivateKeyColumns._ID + " INTEGER PRIMARY KEY, "
                    + PrivateKeyColumns.ALIAS + " TEXT, "
                    + PrivateKeyColumns.KEY + " BLOB, "
                    + PrivateKeyColumns.CERTIFICATE_CHAIN + " BLOB, "
                    + PrivateKeyColumns.DATE + " INTEGER);");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Logger.Log.v(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(sKeyTableProjectionMap);

        String orderBy = TextUtils.isEmpty(sortOrder) ? PrivateKeyColumns.DEFAULT_SORT_ORDER : sortOrder;

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(final Uri uri) {
        if (sUriMatcher.match(uri) == URI_KEY) {
            return PrivateKeyColumns.CONTENT_TYPE;
        }
        throw new IllegalArgumentException("Bad URI");
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != URI_KEY) {
            throw new IllegalArgumentException("Bad URI");
        }

        // Add the current date unless one is given
        ContentValues values = new ContentValues(initialValues);
        if (!values.containsKey(PrivateKeyColumns.DATE)) {
            values.put(PrivateKeyColumns.DATE, Long.valueOf(System.currentTimeMillis()));
        }

        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        if (rowId > 0) {
            Uri keyUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(keyUri, null);
            return keyUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where,
            final String[] whereArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE_NAME, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
