/*
 * Reads the device contacts provider to build ChatParticipant lists, resolve display names for
 * phone numbers, and fill in a participant's name, photo and number. searchContacts,
 * enrichParticipant and lookupDisplayName first check READ_CONTACTS through PermissionHelper and,
 * when it is denied, return a fallback instead of querying: an empty list, the formatted number,
 * or the participant filled from local data. Lookups by number go through the PhoneLookup filter
 * URI. The private helpers that read a lookup cursor close it themselves, so the cursor cannot be
 * reused afterwards.
 */
package com.aldevex.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to query the contacts db
 */
public class ContactsHelper
{
  /**
   * Get the contacts with phone numbers that are on the contacts list
   */
  public static List<ChatParticipant> getContactParticipants(Context context)
  {
    // An empty query skips the name or number filter and the row cap, so every contact row with a
    // valid number is read and merged into one participant per contact id.
    return searchContacts(context, "", true);
  }

  /**
   * Gets the profile contact for the current user
   */
  @TargetApi(11)
  public static String[] getProfileContact(Context context)
  {
    // Stays null until a usable row is found, and the loop below stops once it is set, so only the
    // first usable row in provider order decides the result.
    String[] contactNameParts = null;

    // Columns from both the name and the phone data kinds are requested because the selection
    // returns rows of either MIME type.
    String[] PROJECTION = new String[]{
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    String SELECTION = ContactsContract.Data.MIMETYPE + "=? OR " +
            ContactsContract.Data.MIMETYPE + "=?";
    String[] SELECTION_ARGS = {
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
    };

    Uri profileUri = ContactsContract.Profile.CONTENT_URI;

    ContentResolver contentResolver = context.getContentResolver();
    // Reads the data rows of the device owner's profile contact, not the regular contacts table.
    Cursor c = contentResolver.query(Uri.withAppendedPath(profileUri, "data"), PROJECTION, SELECTION, SELECTION_ARGS, null);

    if (c != null) {
      while (c.moveToNext() && contactNameParts == null) {
        String type = c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE));
        switch (type) {
          // A phone row yields a one-element array only when the number resolves to a contact
          // name. A result equal to the formatted number means no contact matched, and the loop
          // moves on to the next row.
          case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
            String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumber = PhoneUtils.formatPhoneNumber(phoneNumber);
            String name = lookupDisplayName(context, phoneNumber);
            if (!phoneNumber.equals(name)) {
              contactNameParts = new String[]{name};
            }
            break;
          // A name row yields given and family name with missing parts replaced by empty strings,
          // so a profile with only a given name gives a two-element array whose second entry is
          // empty.
          case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
            String firstName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            String lastName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            contactNameParts = new String[]{(firstName == null ? "" : firstName), (lastName == null ? "" : lastName)};
            break;
        }
      }
      c.close();
    }

    // Null when there is no cursor, no profile rows, or no phone row resolves to a name; callers
    // must handle both one- and two-element arrays.
    return contactNameParts;
  }

  /**
   * Searches all of the contacts on the phone
   *
   * @param queryString - query string to search
   * @param uniqueOnly  to only return unique contacts (ie. by contact id)
   */
  public static List<ChatParticipant> searchContacts(Context context, String queryString, boolean uniqueOnly)
  {
    // Without READ_CONTACTS the search returns an empty list rather than throwing.
    try {
      PermissionHelper.requirePermissions(new String[]{Manifest.permission.READ_CONTACTS});
    }
    catch (PermissionDeniedException e) {
      return new ArrayList<>();
    }

    Cursor cursor = null;
    // Keyed by contact id and used only when uniqueOnly is set, so several numbers of one contact
    // collapse into one participant.
    Map<String, ChatParticipant> contactMap = new HashMap<>();
    List<ChatParticipant> contactList = new ArrayList<>();
    String[] contactQueryParams = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI
    };

    String search_where = null;
    String[] search_args = null;

    //if searching, build search string and args
    int maxSearch = -1;
    // A non-empty query switches to filtered mode and caps the scan; an empty or null query leaves
    // the selection null and maxSearch at -1, which means no cap.
    if (!TextUtils.isEmpty(queryString)) {
      // Queries that fail the digits-and-hyphens pattern, such as "Ann" or "+1 555", are matched
      // against the display name, while "555-12" goes to the number branch.
      if (isNonNumeric(queryString)) {
        //search by name
        search_where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
        search_args = new String[]{"%" + queryString + "%"};
      }
      else {
        //search by e164
        String strippedNumber = PhoneUtils.normalizePhoneNumber(queryString);
        // The stripped query is matched as a substring of the provider's normalized number column.
        search_where = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " like ?";
        search_args = new String[]{"%" + strippedNumber + "%"};
      }
      // The cap is checked after each counted row. With 10, the loop breaks when the counter
      // reaches 11, that is after the eleventh row that has a phone number.
      maxSearch = 10;
    }

    try {
      // The provider returns one row per phone number, sorted by display name, so a contact with
      // two numbers yields two rows with the same contact id.
      cursor = context.getContentResolver().query(
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
              contactQueryParams,
              search_where,
              search_args,
              ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

      if (cursor.getCount() > 0) {
        int contactIdColNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        int contactNameColNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int phoneNumColNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int contactPictureColNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
        int phoneTypeColNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        int phoneLabelColNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
        int hasPhoneColNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);

        int numResults = 0;
        while (cursor.moveToNext()) {
          ChatParticipant participant;
          String contactId;
          String contactName;
          String phoneNumber;
          String contactPhotoPath;
          String phoneLabel;
          String phoneType;
          String hasPhone;

          hasPhone = cursor.getString(hasPhoneColNum);
          //if this contact has stored phone numbers
          if (Integer.parseInt(hasPhone) > 0) {
            contactId = cursor.getString(contactIdColNum);
            contactName = cursor.getString(contactNameColNum);
            phoneNumber = cursor.getString(phoneNumColNum);
            contactPhotoPath = cursor.getString(contactPictureColNum);
            phoneLabel = cursor.getString(phoneLabelColNum);
            int phoneTypeId = cursor.getInt(phoneTypeColNum);
            // Combines the numeric type and any custom label into a readable type label, resolved
            // through the context's resources.
            phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneTypeId, phoneLabel);

            // Numbers that fail PhoneUtils validation are dropped but are still counted toward
            // maxSearch below.
            if (PhoneUtils.isValidPhoneNumber(phoneNumber, true)) {
              phoneNumber = PhoneUtils.formatPhoneNumber(phoneNumber);
              // A further number for a contact already seen is added to that participant instead
              // of creating a new list entry.
              if (uniqueOnly && contactMap.containsKey(contactId)) {
                participant = contactMap.get(contactId);
                participant.addPhoneNumber(phoneType, phoneNumber);
              }
              else {
                // New entries get the display name split into two parts, plus both the normalized
                // and the formatted form of the number.
                Pair<String, String> nameParts = ChatParticipant.splitName(contactName);
                participant = new ChatParticipant(
                        PhoneUtils.normalizePhoneNumber(phoneNumber),
                        nameParts.first,
                        nameParts.second,
                        "",
                        phoneNumber,
                        phoneType,
                        contactPhotoPath);
                // Only unique mode remembers participants by contact id; otherwise every valid row
                // becomes its own entry, even for the same contact.
                if (uniqueOnly) {
                  contactMap.put(contactId, participant);
                }
                contactList.add(participant);
              }
            }
            if (maxSearch > -1 && maxSearch < ++numResults) {
              break;
            }
          }
        }
      }
    }
    catch (Exception e) {
      // Any failure while querying or reading rows is logged, and the participants collected so
      // far are still returned.
      e.printStackTrace();
    }
    finally {
      if (cursor != null) {
        // The cursor is closed on every path, including the early break and exceptions.
        cursor.close();
      }
    }

    return contactList;
  }

  //determine if the string is numeric or not
  private static boolean isNonNumeric(String str)
  {
    // Returns true when the string is not just digits optionally separated by hyphens. For
    // example, "555-1234" counts as numeric and "(555) 1234" does not. A null string returns
    // false, but searchContacts only calls this on non-empty input.
    return str != null && !str.matches("\\d+(-?\\d*)*");
  }


  /**
   * Enrich participant information with local data from the user's contact list
   */
  @TargetApi(11)
  public static ChatParticipant enrichParticipant(Context context, ChatParticipant participant)
  {
    // Captured before any change; it serves as the last fallback for the display name.
    String displayName = participant.getNickname();
    String phoneNumber = participant.getPhoneNumber();
    try {
      PermissionHelper.requirePermissions(new String[]{Manifest.permission.READ_CONTACTS});
    }
    catch (PermissionDeniedException e) {
      // Without permission the display name comes from local data only: the phone number if
      // present, otherwise the nickname. With neither, it is left unchanged.
      if (!TextUtils.isEmpty(phoneNumber)) {
        participant.setDisplayName(phoneNumber);
      }
      else if (!TextUtils.isEmpty(displayName)) {
        participant.setDisplayName(displayName);
      }

      if (!TextUtils.isEmpty(displayName) && TextUtils.isEmpty(participant.getNickname())) {
        participant.setNickname(displayName);
      }
      return participant;
    }

    ContentResolver contentResolver = context.getContentResolver();

    //this is a phone number
    if (PhoneUtils.isValidPhoneNumber(phoneNumber, true)) {
      String[] projection = new String[]{
              ContactsContract.PhoneLookup._ID,
              ContactsContract.PhoneLookup.DISPLAY_NAME,
              ContactsContract.PhoneLookup.NUMBER,
              ContactsContract.PhoneLookup.PHOTO_URI};

      //look up by phone number
      Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
      // The number is URI-encoded and appended to the PhoneLookup filter URI, which matches
      // contacts by phone number. applyLookupResult closes the cursor.
      Cursor cursor = contentResolver.query(contactUri, projection, null, null, null);

      if (cursor != null) {
        applyLookupResult(cursor, participant);
      }
    }

    return participant;
  }


  /**
   * Uses only the first lookup row. An existing display name is kept; otherwise it becomes the
   * contact's name, else the phone number, else the nickname. A found photo URI overwrites the
   * current one, and the looked-up number fills the participant's number only when it had none.
   * The cursor is closed before the same participant object is returned.
   */
  @TargetApi(11)
  private static ChatParticipant applyLookupResult(Cursor cursor, ChatParticipant participant)
  {
    String lookupName;
    String photoUri = null;

    String displayName = participant.getNickname();
    String phoneNumber = participant.getPhoneNumber();

    boolean cursorNotEmpty = cursor.moveToFirst();

    if (cursorNotEmpty) {
      lookupName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
      photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
      if (TextUtils.isEmpty(phoneNumber)) {
        phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
      }
    }
    else {
      lookupName = null;
    }
    if (TextUtils.isEmpty(participant.getDisplayName())) {
      if (!TextUtils.isEmpty(lookupName)) {
        participant.setDisplayName(lookupName);
      }
      else if (!TextUtils.isEmpty(phoneNumber)) {
        participant.setDisplayName(phoneNumber);
      }
      else if (!TextUtils.isEmpty(displayName)) {
        participant.setDisplayName(displayName);
      }
    }

    if (!TextUtils.isEmpty(photoUri)) {
      participant.setPhotoUri(photoUri);
    }

    if (!TextUtils.isEmpty(displayName) && TextUtils.isEmpty(participant.getNickname())) {
      participant.setNickname(displayName);
    }

    if (!TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(participant.getPhoneNumber())) {
      participant.setPhoneNumber(phoneNumber);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }
    return participant;
  }

  /**
   * Lookup display w/ number
   * if not found then return phone number
   */
  public static String lookupDisplayName(Context context, String phoneNumber)
  {
    // Without READ_CONTACTS the formatted number is returned, the same result as when no contact
    // matches.
    try {
      PermissionHelper.requirePermissions(new String[]{Manifest.permission.READ_CONTACTS});
    }
    catch (PermissionDeniedException e) {
      return PhoneUtils.formatPhoneNumber(phoneNumber);
    }

    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    String lookupName = queryDisplayName(context, contactUri);
    // A null lookup (no cursor, no rows, or only rows named "Me") falls back to the formatted
    // number, so callers detect a miss by comparing against that number.
    return (lookupName == null) ? PhoneUtils.formatPhoneNumber(phoneNumber) : lookupName;
  }

  private static String queryDisplayName(Context context, Uri uri)
  {
    String[] lookupProjection = new String[]{
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME
    };

    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = contentResolver.query(uri, lookupProjection, null, null, null);
    return firstNonMeName(cursor, ContactsContract.PhoneLookup.DISPLAY_NAME);
  }

  /**
   * Returns the name from the given column of the first row that is not exactly "Me", or null when
   * the cursor is null or has no such row. After a match the loop keeps advancing without reading
   * further rows, and the cursor is closed here.
   */
  private static String firstNonMeName(Cursor cursor, String columnEnum)
  {
    if (cursor == null) return null;

    String selectedName = null;
    while (cursor.moveToNext()) {
      if (selectedName == null) {
        String name = cursor.getString(cursor.getColumnIndex(columnEnum));
        // The comparison is exact and case-sensitive, so "me" is accepted as a name.
        if (name.equals("Me")) {
          continue;
        }
        selectedName = name;
      }
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return selectedName;
  }


}
