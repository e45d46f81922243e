/*
 * Gson response model for a contact verification check, read from the "status", "first_name" and
 * "last_name" JSON keys, and also passed between components as a Parcelable.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.aldevex.models.BaseResponse;

public class ContactVerification extends BaseResponse implements Parcelable {

    /**
     * Maps the wire status strings to constants; getStatus compares the raw status against name.
     */
    public enum VerificationStatus {
        OK("ok"),
        VERIFY("verify"),
        REJECT("reject");

        String name;

        VerificationStatus(String name) {
            this.name = name;
        }


    }

    @SerializedName("status")
    private String mStatus;

    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    public ContactVerification() {

    }

    public String getFullName() {
        // An empty last name yields "First ", which trim reduces to "First".
        return String.format("%s %s", mFirstName, mLastName).trim();
    }

    /**
     * A status matching no constant, null included, falls back to OK.
     */
    public VerificationStatus getStatus() {
        for (VerificationStatus status :VerificationStatus.values()) {
            if (status.name.equals(mStatus))
                return status;
        }

        return VerificationStatus.OK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the three fields declared here go into the parcel, in the order the Parcel
        // constructor reads them back.
        dest.writeString(this.mFirstName);
        dest.writeString(this.mLastName);
        dest.writeString(this.mStatus);
    }

    protected ContactVerification(Parcel in) {
        this.mFirstName = in.readString();
        this.mLastName = in.readString();
        this.mStatus = in.readString();
    }

    public static final Creator<ContactVerification> CREATOR = new Creator<ContactVerification>() {
        @Override
        public ContactVerification createFromParcel(Parcel source) {
            return new ContactVerification(source);
        }

        @Override
        public ContactVerification[] newArray(int size) {
            return new ContactVerification[size];
        }
    };
}
