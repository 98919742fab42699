package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * A stand-in for the phone's contacts provider, which Robolectric does not have. Not the real
 * provider: it holds only the contacts it is given (a name and an optional birthday) in an
 * in-memory SQLite database with the real column names, and answers the two queries the app's
 * RacerDetailsActivity makes (a picked contact's _id and display name; the birthday event rows of
 * Data) by running their projection and selection against it. Register it under the authority
 * "com.android.contacts" (Robolectric.setupContentProvider) and give it contacts with add().
 */
public class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    /** Adds a contact; birthday is yyyy-MM-dd or null. Returns the contact's URI, as the picker hands it on. */
    public Uri add(String name, String birthday) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = db.insert("contacts", null, contact);
        if (birthday != null) {
            ContentValues event = new ContentValues();
            event.put(ContactsContract.Data.CONTACT_ID, id);
            event.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            event.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
            event.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            db.insert("data", null, event);
        }
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().startsWith(ContactsContract.Data.CONTENT_URI.getPath())) {
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (uri.getPathSegments().size() == 2) {   // contacts/<id>
            return db.query("contacts", projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }
        return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // The real contacts provider gives a MIME type for contact and data URIs; this stub gives
        // null for every URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
