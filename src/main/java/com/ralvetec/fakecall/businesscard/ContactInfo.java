package com.ralvetec.fakecall.businesscard;

/**
 * What the in-call screen needs of one phone number of a contact.
 */
public class ContactInfo {
	private final String display_name;
	private final int call_type;
	private final String call_custom_label;
	private final String ringtone;
	private final int caller_id;

	public ContactInfo(String display_name, int call_type, String call_custom_label,
			String ringtone, int caller_id) {
		this.display_name = display_name;
		this.call_type = call_type;
		this.call_custom_label = call_custom_label;
		this.ringtone = ringtone;
		this.caller_id = caller_id;
	}

	public String getDisplayName() {
		return display_name;
	}

	/** The number's type; its values are those of Contacts.PhonesColumns.TYPE_*. */
	public int getCallType() {
		return call_type;
	}

	public String getCallCustomLabel() {
		return call_custom_label;
	}

	/** The contact's own ringtone URI, or null when it has none. */
	public String getRingtone() {
		return ringtone;
	}

	/** The id of the contact the number belongs to. */
	public int getCallerId() {
		return caller_id;
	}
}
