/*
 * Agent profile model holding contact, office, photo and logo, branding colour and flag data. It
 * can be moved between Android components as a Parcel or stored through Java serialization.
 * Instances are built empty, from a Parcel, or from a map of "agent[...]" keys that fills only a
 * subset of fields. Getters smooth over missing data: many String getters turn null into "", flag
 * fields are strings that count as true only when they equal "1", and the name and phone helpers
 * pick the first non-empty source. BrandConfig switches choose the phone source in the map
 * constructor and whether getDisplayNameForDirectory may use the marketing name.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.BrandConfig;

import java.io.Serializable;
import java.util.Map;

public class Agent implements Serializable, Parcelable {
    /**
     * Fixes the Java serialization stream identity. It must change if a field change makes old
     * serialized data incompatible.
     */
    private static final long serialVersionUID = 6329457399379776232L;

    /**
     * Android looks up this public static field to rebuild instances. It delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Agent> CREATOR = new Parcelable.Creator<Agent>() {
        public Agent createFromParcel(Parcel in) {
            return new Agent(in);
        }

        public Agent[] newArray(int size) {
            return new Agent[size];
        }
    };
    private String agent_id;
    private String mls_agent_id;
    private String first_name;
    private String last_name;
    private String email_address;
    private String primary_phone;
    private String cell_phone;
    private String office_id;
    private String city;
    private String state;
    private String office_full_name;
    private String office_phone;
    private String photo_url;
    private int photo_width;
    private int photo_height;
    private String mls_logo;
    private String logo_url;
    private int logo_width;
    private int logo_height;
    private String license_number;
    private String is_company;
    private String bg_color;
    private String header_color;
    private String header_text;
    private String text_color;
    private String url;
    /**
     * Separate from primary_phone and cell_phone. Only the map constructor picks among the phone
     * sources and stores the winner here.
     */
    private String phone;
    private String short_url;
    private String marketing_name;
    private String agent_website;
    /**
     * Flag fields such as this one are strings, and the boolean accessors treat only the exact
     * value "1" as true.
     */
    private String enabled;
    private String is_office;
    private String app_dist;
    private String host_name;
    private boolean disable_idx;
    private String unbrand;
    private String move_branding_to;

    public Agent() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field in
     * only one of the two methods shifts every later field.
     */
    public Agent(Parcel in) {
        agent_id = in.readString();
        mls_agent_id = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        email_address = in.readString();
        primary_phone = in.readString();
        cell_phone = in.readString();
        office_id = in.readString();
        city = in.readString();
        state = in.readString();
        office_full_name = in.readString();
        office_phone = in.readString();
        photo_url = in.readString();
        photo_width = in.readInt();
        photo_height = in.readInt();
        mls_logo = in.readString();
        logo_url = in.readString();
        logo_width = in.readInt();
        logo_height = in.readInt();
        license_number = in.readString();
        is_company = in.readString();
        bg_color = in.readString();
        header_color = in.readString();
        header_text = in.readString();
        text_color = in.readString();
        url = in.readString();
        phone = in.readString();
        short_url = in.readString();
        marketing_name = in.readString();
        agent_website = in.readString();
        enabled = in.readString();
        is_office = in.readString();
        app_dist = in.readString();
        host_name = in.readString();
        // The boolean travels as a byte, with 1 meaning true.
        disable_idx = in.readByte() == 1;
        unbrand = in.readString();
        move_branding_to = in.readString();
    }

    /**
     * Keys absent from the map leave their fields null, and fields with no key here, such as city,
     * state and office_id, always stay null. Numeric fields stay 0 when their value is missing or
     * is not an integer, for example "12.5".
     */
    public Agent(Map<String, String> map) {
        agent_id = map.get("agent[agent_id]");
        mls_agent_id = map.get("agent[mls_agent_id]");
        first_name = map.get("agent[first_name]");
        last_name = map.get("agent[last_name]");
        marketing_name = map.get("agent[marketing_name]");
        email_address = map.get("agent[email_address]");

        // Example: with the flag off, an empty cell phone and a primary phone "A", the cell lookup
        // gives an empty value and the fallback below stores "A". If every source is empty, phone
        // ends as the office phone value, which may be null.
        if (BrandConfig.getInstance().getBoolean("mraAgentBrandUsePrimaryPhone")) {
            phone = map.get("agent[primary_phone]");
        } else {
            phone = map.get("agent[cell_phone]");
        }

        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(phone)) {
            phone = map.get("agent[primary_phone]");
        }

        if (TextUtils.isEmpty(phone)) {
            phone = map.get("agent[office_phone]");
        }

        photo_url = map.get("agent[photo_url]");

        String photo_width_str = map.get("agent[photo_width]");
        if (null != photo_width_str) {
            try {
                photo_width = Integer.parseInt(photo_width_str);
            } catch (Exception e) {
                // ignore exception and leave width to be 0
            }
        }

        String photo_height_str = map.get("agent[photo_height]");
        if (null != photo_height_str) {
            try {
                photo_height = Integer.parseInt(photo_height_str);
            } catch (Exception e) {
                // ignore exception and leave height to be 0
            }
        }

        logo_url = map.get("agent[logo_url]");

        String logo_width_str = map.get("agent[logo_width]");
        if (null != logo_width_str) {
            try {
                logo_width = Integer.parseInt(logo_width_str);
            } catch (Exception e) {
                // ignore exception and leave width to be 0
            }
        }

        String logo_height_str = map.get("agent[logo_height]");
        if (null != logo_height_str) {
            try {
                logo_height = Integer.parseInt(logo_height_str);
            } catch (Exception e) {
                // ignore exception and leave height to be 0
            }
        }

        license_number = map.get("agent[license_number]");
        is_company = map.get("agent[is_company]");

        header_color = map.get("agent[header_color]");
        bg_color = map.get("agent[bg_color]");
        text_color = map.get("agent[text_color]");

        short_url = map.get("agent[short_url]");
        agent_website = map.get("agent[agent_website]");

        host_name = map.get("agent[host_name]");

        enabled = map.get("agent[enabled]");
    }

    /**
     * Only the exact string "1" counts. Null or "true" give false.
     */
    public boolean appDist() {
        return "1".equals(this.app_dist);
    }

    public String getAgentId() {
        return agent_id;
    }

    public String getAgentWebsite() {
        return agent_website;
    }

    public String getBgColor() {
        return bg_color;
    }

    public String getCellPhone() {
        return null == cell_phone ? "" : cell_phone;
    }

    public String getCity() {
        return city;
    }

    /**
     * Example: first "Ann" and last "Lee" give "Lee, Ann". Only "Ann" gives "Ann". Neither gives
     * "", because the getters turn null into "".
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(marketing_name)) {
            return marketing_name;
        } else if (!TextUtils.isEmpty(last_name) && !TextUtils.isEmpty(first_name)) {
            return String.format("%s, %s", getLastName(), getFirstName());
        } else {
            return String.format("%s%s", getFirstName(), getLastName());
        }
    }

    public String getDisplayNameForDirectory() {
        String dirName;
        // The BrandConfig switch only affects this method. getName always prefers the marketing
        // name.
        if (!TextUtils.isEmpty(marketing_name) && !BrandConfig.getInstance().getBoolean("mraAgentDisableMarketingName")) {
            dirName = marketing_name;
        } else {
            // trim drops the separating space when one name part is empty, so first "Ann" alone
            // gives "Ann".
            dirName = String.format("%s %s", getFirstName(), getLastName()).trim();
        }

        return dirName;
    }

    public String getEmail() {
        return null == email_address ? "" : email_address;
    }

    public String getFirstName() {
        return null == first_name ? "" : first_name;
    }

    public String getHeaderColor() {
        return header_color;
    }

    public String getHeaderText() {
        return header_text;
    }

    public String getHostName() {
        return host_name;
    }

    public String getIsCompany() {
        return is_company;
    }

    public String getLastName() {
        return null == last_name ? "" : last_name;
    }

    public String getLicenseNumber() {
        return null == license_number ? "" : license_number;
    }

    public int getLogoHeight() {
        return logo_height;
    }

    public String getLogoUrl() {
        return logo_url;
    }

    public int getLogoWidth() {
        return logo_width;
    }

    public String getMlsAgentId() {
        return mls_agent_id;
    }

    public String getMlsLogoUrl() {
        return mls_logo;
    }

    public String getMoveBrandingTo() {
        return move_branding_to;
    }

    public String getName() {
        if (!TextUtils.isEmpty(marketing_name)) {
            return marketing_name;
        } else {
            return String.format("%s %s", getFirstName(), getLastName()).trim();
        }
    }

    public String getOfficeId() {
        return office_id;
    }

    public String getOfficeName() {
        return null == office_full_name ? "" : office_full_name;
    }

    public String getOfficePhone() {
        return null == office_phone ? "" : office_phone;
    }

    /**
     * Checks primary phone, then cell phone, then the phone chosen by the map constructor, then
     * the office phone. The result is "" when the office phone is null.
     */
    public String getPhoneNumber() {
        if (!TextUtils.isEmpty(primary_phone)) {
            return primary_phone;
        } else if (!TextUtils.isEmpty(cell_phone)) {
            return cell_phone;
        } else if (!TextUtils.isEmpty(phone)) {
            return phone;
        } else {
            return getOfficePhone();
        }
    }

    public int getPhotoHeight() {
        return photo_height;
    }

    public String getPhotoUrl() {
        return photo_url;
    }

    public int getPhotoWidth() {
        return photo_width;
    }

    public String getPrimaryPhone() {
        return null == primary_phone ? "" : primary_phone;
    }

    public String getShortUrl() {
        return short_url;
    }

    public String getState() {
        return state;
    }

    public String getTextColor() {
        return text_color;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAgentEnabled() {
        return "1".equals(this.enabled);
    }

    public boolean isIdxDisabled() {
        return this.disable_idx;
    }

    public boolean isOffice() {
        return null != is_office && is_office.equals("1");
    }

    public boolean shouldUnbrand() {
        return "1".equals(this.unbrand);
    }

    /**
     * Null fields show as the text "null".
     */
    public String toString() {
        return "agentId: " + agent_id + " firstName: " + first_name + " lastName: " + last_name + " city: " + city;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must mirror the Parcel constructor exactly.
        dest.writeString(agent_id);
        dest.writeString(mls_agent_id);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(email_address);
        dest.writeString(primary_phone);
        dest.writeString(cell_phone);
        dest.writeString(office_id);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(office_full_name);
        dest.writeString(office_phone);
        dest.writeString(photo_url);
        dest.writeInt(photo_width);
        dest.writeInt(photo_height);
        dest.writeString(mls_logo);
        dest.writeString(logo_url);
        dest.writeInt(logo_width);
        dest.writeInt(logo_height);
        dest.writeString(license_number);
        dest.writeString(is_company);
        dest.writeString(bg_color);
        dest.writeString(header_color);
        dest.writeString(header_text);
        dest.writeString(text_color);
        dest.writeString(url);
        dest.writeString(phone);
        dest.writeString(short_url);
        dest.writeString(marketing_name);
        dest.writeString(agent_website);
        dest.writeString(enabled);
        dest.writeString(is_office);
        dest.writeString(app_dist);
        dest.writeString(host_name);
        dest.writeByte((byte) (disable_idx ? 1 : 0));
        dest.writeString(unbrand);
        dest.writeString(move_branding_to);
    }

}
