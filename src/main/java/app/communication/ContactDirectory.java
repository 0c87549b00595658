/*
 * Resolves a phone number to the matching contact's small and large photos through the contacts
 * provider. The last number and its answer are remembered, so repeated lookups for the shown
 * number skip the query. onNumberChanged lets the typing screen drop an answer that no longer
 * fits. Both methods lock the directory because they share that pair.
 */
package app.communication;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

/** Looks numbers up in the phone's contacts. */
public class ContactDirectory {
    private final Context context;
    private String lastNumber;
    private ContactInfo lastInfo;

    public ContactDirectory(Context context) {
        this.context = context;
    }

    /**
     * The contact with this number, or null when there is none. Without READ_CONTACTS nothing can
     * be looked up, and an info without avatars is returned. The last answer is kept until the
     * number changes.
     */
    public synchronized ContactInfo getContactInfo(String number) {
        if (number == null || number.isEmpty())
            return null;
        // Checked before the remembered answer, so nothing cached is returned once permission is
        // gone; the info returned then has both avatars null, unlike null for no contact.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return new ContactInfo();
        if (number.equals(lastNumber))
            return lastInfo;

        // Stays null when no contact matches, and that null is remembered too, so the same number
        // again returns null without a query.
        ContactInfo info = null;
        ContentResolver resolver = context.getContentResolver();
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // try-with-resources accepts a null cursor; only the first matching contact is used.
        try (Cursor cursor = resolver.query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                info = new ContactInfo();
                info.smallAvatar = loadPhoto(resolver, contact, false);
                info.largeAvatar = loadPhoto(resolver, contact, true);
            }
        }
        lastNumber = number;
        lastInfo = info;
        return info;
    }

    /** The number being typed changed: a kept answer for another number is dropped. */
    public synchronized void onNumberChanged(String number) {
        // For example, with "555" remembered, "5551" clears both fields while "555" keeps them.
        if (number == null || !number.equals(lastNumber)) {
            lastNumber = null;
            lastInfo = null;
        }
    }

    private static Bitmap loadPhoto(ContentResolver resolver, Uri contact, boolean large) {
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact, large)) {
            // decodeStream gives null for data it cannot decode, so an avatar may be null even
            // when a photo exists.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static class ContactInfo {
        public Bitmap smallAvatar;
        public Bitmap largeAvatar;
    }
}
