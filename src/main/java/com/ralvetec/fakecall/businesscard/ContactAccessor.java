package com.ralvetec.fakecall.businesscard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a caller's details and photo from the contacts provider.
 */
public class ContactAccessor {

	private static final ContactAccessor instance = new ContactAccessor();

	public static ContactAccessor getInstance() {
		return instance;
	}

	/**
	 * The phone-number row whose _ID is id, or null when there is no such row or no provider
	 * answers.
	 */
	public ContactInfo loadContactById(ContentResolver resolver, int id, Context context) {
		String[] projection = { Phone.DISPLAY_NAME, Phone.TYPE, Phone.LABEL,
				Phone.CUSTOM_RINGTONE, Phone.CONTACT_ID };
		Cursor c = resolver.query(Phone.CONTENT_URI, projection, Phone._ID + " = ?",
				new String[] { String.valueOf(id) }, null);
		if (c == null) {
			return null;
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			return new ContactInfo(c.getString(0), c.getInt(1), c.getString(2), c.getString(3),
					c.getInt(4));
		} finally {
			c.close();
		}
	}

	/**
	 * The contact's photo, or null when it has none.
	 */
	public Bitmap loadIcon(int contactId, Context context) {
		Uri contact_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
				context.getContentResolver(), contact_uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
