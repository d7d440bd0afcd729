/*
 * Holds only string constants naming contact and company details, such as user, address, phone and
 * email; no fields or methods here read them.
 */
package com.melmelin.mapp.model;

public class Contact {
	private final String TAG = getClass().getSimpleName();
	
	public static final String USERNAME = "username";
	public static final String USERID = "userid";
	public static final String CONTACT_PERSON = "contactperson";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	public static final String COMMENTS = "comments";
	public static final String SUBJECT = "subject";
	
	/**
	 * Company-side keys follow; they are plain strings like the group above and carry no values of
	 * their own.
	 */
	public static final String COMPANY = "company";
	public static final String COUNTRY = "country";
	public static final String PHONENUMBER = "phonenumber";
	public static final String EMAIL = "email";
	public static final String WEBSITE = "website";
	public static final String FAXNUMBER = "faxnumber";
	public static final String CELLPHONE = "cellphone";
}
