/*
 * Describes one conversation member in whichever form it arrives (server user, address-book
 * contact or typed address) and derives from those fields the name, initials, avatar and address
 * that the chat screens show. Every constructor turns null strings into empty ones through
 * nonNull, so later checks can use TextUtils.isEmpty and string methods without meeting null.
 * Identity comes from key(): the id when there is one, otherwise the contact address, normalized
 * when it is a valid phone number. equals and hashCode both use it. Parcelling goes through a Gson
 * JSON string, so all instance fields, the phone map included, travel without a hand-written field
 * order.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.aldevex.util.PhoneUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A person taking part in a conversation: a chat user known to the server, a device contact or a
 * bare phone number/e-mail typed by the user. Two participants are equal when their ids are equal,
 * or, without an id, when their contact addresses are.
 */
public class ChatParticipant implements Parcelable {
    private String id = "";
    private String profileId = "";
    private String firstName = "";
    private String lastName = "";
    private String name = "";
    private String nickname;
    private String displayName;
    private String email = "";
    private String phoneNumber = "";
    private String phoneType = "";
    /**
     * Maps label to number. The LinkedHashMap keeps insertion order, and getPhoneNumbers returns
     * this same map, so callers see it and can change it.
     */
    private Map<String, String> phoneNumbers = new LinkedHashMap<>();
    private String photoUri;
    private String avatarUrl;
    private int avatarResource;
    private String agentId;
    private String agentMlsId;
    private String mlsId;
    private String deviceToken;
    private boolean excluded;
    private boolean invitee;
    private boolean serverVerified;
    private boolean userVerified;

    /**
     * One shared instance for the whole process. Its id "placeholder" makes any participant with
     * that id equal to it through key().
     */
    private static final ChatParticipant placeholderParticipant = new ChatParticipant("placeholder", "");

    static {
        // The placeholder is never a recipient.
        placeholderParticipant.excluded = true;
    }

    public ChatParticipant(String id, String name) {
        this(id, name, null);
    }

    public ChatParticipant(String id, String name, String avatarUrl) {
        this(id, name, avatarUrl, 0);
    }

    public ChatParticipant(String id, String name, String avatarUrl, int avatarResource) {
        this.id = nonNull(id);
        // A server user's profile id is its id; the seven-argument contact constructor clears it
        // afterwards.
        this.profileId = this.id;
        // Also fills firstName and lastName by splitting the name at its last space.
        setFullName(name);
        this.avatarUrl = avatarUrl;
        this.avatarResource = avatarResource;
    }

    /**
     * A chat user as the server describes it.
     */
    public ChatParticipant(String id, String name, String imageUrl, String email, String phone) {
        this(id, name, imageUrl, 0);
        this.email = nonNull(email);
        this.phoneNumber = nonNull(phone);
    }

    /**
     * A contact: the id is its profile id (or its normalized number when it has none).
     */
    public ChatParticipant(String id, String firstName, String lastName, String email, String phone, String phoneType) {
        this.id = nonNull(id);
        this.profileId = this.id;
        this.firstName = nonNull(firstName);
        this.lastName = nonNull(lastName);
        // Trimmed so that a missing first or last name leaves no stray space. When both are empty
        // the name is empty, and isVerified then depends only on the verified flags.
        this.name = (this.firstName + " " + this.lastName).trim();
        this.email = nonNull(email);
        this.phoneNumber = nonNull(phone);
        this.phoneType = nonNull(phoneType);
        // Only a non-empty number enters the phone map, labelled with phoneType, or "phone" when
        // the type is empty.
        if (!TextUtils.isEmpty(this.phoneNumber)) {
            addPhoneNumber(this.phoneType, this.phoneNumber);
        }
    }

    /**
     * A contact of the device's address book; it has no chat profile id.
     */
    public ChatParticipant(String id, String firstName, String lastName, String email, String phone, String phoneType, String photoPath) {
        this(id, firstName, lastName, email, phone, phoneType);
        // An address-book contact has no chat profile, so getContactAddress returns an empty
        // string when it also lacks an e-mail and a phone number.
        this.profileId = "";
        this.photoUri = photoPath;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public static ChatParticipant empty() {
        return new ChatParticipant("", "");
    }

    /**
     * The participant a new (placeholder) conversation holds until real recipients are chosen.
     */
    public static ChatParticipant getPlaceholderParticipant() {
        return placeholderParticipant;
    }

    /**
     * Splits a full name at its last space: "Mary Ann Smith" gives ("Mary Ann", "Smith"); a single
     * word is all first name.
     */
    public static Pair<String, String> splitName(String fullName) {
        String trimmed = nonNull(fullName).trim();
        int space = trimmed.lastIndexOf(' ');
        if (space < 0) {
            return new Pair<>(trimmed, "");
        }
        // The first part is trimmed again so that repeated spaces before the last word leave no
        // trailing space: "Ann  Lee" gives ("Ann", "Lee").
        return new Pair<>(trimmed.substring(0, space).trim(), trimmed.substring(space + 1));
    }

    public static ChatParticipant fromJson(String json) {
        // Builds the participant from its JSON field names, the same form that writeToParcel
        // produces.
        return new Gson().fromJson(json, ChatParticipant.class);
    }

    public static String toJson(ChatParticipant participant) {
        return new Gson().toJson(participant);
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return id;
    }

    /**
     * Marker rows of the contacts list ("HEADER_VIEW", "NO_CONTACTS_VIEW") carry their kind as id.
     */
    public String getType() {
        return id;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    public void setFullName(String fullName) {
        // Trimming first means splitName sees the same text that is stored in name.
        this.name = nonNull(fullName).trim();
        Pair<String, String> parts = splitName(this.name);
        this.firstName = parts.first;
        this.lastName = parts.second;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean hasDisplayName() {
        return !TextUtils.isEmpty(displayName);
    }

    /**
     * The name to show: one set explicitly, else the full name, the phone number or the e-mail.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            // A participant known only by number shows that number formatted by PhoneUtils; the
            // stored number is unchanged.
            return PhoneUtils.formatPhoneNumber(phoneNumber);
        }
        // Last resort, and empty when the participant has no e-mail either.
        return email;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            initials.append(Character.toUpperCase(firstName.charAt(0)));
        }
        if (!TextUtils.isEmpty(lastName)) {
            initials.append(Character.toUpperCase(lastName.charAt(0)));
        }
        // Without a first or last name, the first character of the display name is used instead,
        // so an e-mail address starting with "a" gives "A".
        if (initials.length() == 0 && !TextUtils.isEmpty(getDisplayName())) {
            initials.append(Character.toUpperCase(getDisplayName().charAt(0)));
        }
        return initials.toString();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhone() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = nonNull(phoneNumber);
    }

    public void addPhoneNumber(String type, String number) {
        String label = TextUtils.isEmpty(type) ? "phone" : type;
        // Equal labels (two "Mobile" numbers) are kept apart by a counter.
        String key = label;
        // Tries "Mobile", "Mobile 2", "Mobile 3" and so on until it finds a free label or one that
        // already holds this same number. Adding the same number twice therefore reuses its key,
        // while a second, different Mobile number lands under "Mobile 2". The number must not be
        // null once a label is taken.
        for (int i = 2; phoneNumbers.containsKey(key) && !number.equals(phoneNumbers.get(key)); i++) {
            key = label + " " + i;
        }
        phoneNumbers.put(key, number);
    }

    /**
     * Label to number, in the order they were added.
     */
    public Map<String, String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The address a message is sent to: the e-mail, else the phone number, else the profile id.
     */
    public String getContactAddress() {
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }
        return profileId;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getAvatarUrl() {
        // A server avatar wins over the device photo; with neither, the result is null.
        return !TextUtils.isEmpty(avatarUrl) ? avatarUrl : photoUri;
    }

    public int getAvatarResource() {
        return avatarResource;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public boolean isInvitee() {
        return invitee;
    }

    public void setInvitee(boolean invitee) {
        this.invitee = invitee;
    }

    /**
     * Verified by the server, confirmed by the user, or a contact whose name is known.
     */
    public boolean isVerified() {
        // Any non-empty name counts, so a contact built with a name is verified even when both
        // flags are false.
        return serverVerified || userVerified || !TextUtils.isEmpty(name);
    }

    public boolean isServerVerified() {
        return serverVerified;
    }

    public void setServerVerified(boolean serverVerified) {
        this.serverVerified = serverVerified;
    }

    public void setUserVerified(boolean userVerified) {
        this.userVerified = userVerified;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentMlsId() {
        return agentMlsId;
    }

    public void setAgentMlsId(String agentMlsId) {
        this.agentMlsId = agentMlsId;
    }

    public String getMlsId() {
        return mlsId;
    }

    public void setMlsId(String mlsId) {
        this.mlsId = mlsId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    private String key() {
        // An id decides identity by itself; only participants without an id fall back to their
        // address.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        String address = getContactAddress();
        // Phone addresses are normalized, so two writings that PhoneUtils maps to one form compare
        // equal. E-mails and profile ids are compared as stored.
        return PhoneUtils.isValidPhoneNumber(address, true) ? PhoneUtils.normalizePhoneNumber(address) : address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatParticipant)) {
            return false;
        }
        // Equal keys mean equal participants whatever their names or other fields; for example,
        // two participants without an id and with the same e-mail are equal.
        return key().equals(((ChatParticipant) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as one JSON string, and CREATOR reads it back with fromJson.
        dest.writeString(toJson(this));
    }

    public static final Parcelable.Creator<ChatParticipant> CREATOR = new Parcelable.Creator<ChatParticipant>() {
        @Override
        public ChatParticipant createFromParcel(Parcel source) {
            return fromJson(source.readString());
        }

        @Override
        public ChatParticipant[] newArray(int size) {
            return new ChatParticipant[size];
        }
    };
}
