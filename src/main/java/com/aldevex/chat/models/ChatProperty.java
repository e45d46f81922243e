/*
 * Holds one property listing for the chat feature, filled either from a search HomeAnnotation or
 * field by field through setters, and passed between Android components as a Parcelable. The
 * annotation constructor works out the photo URLs, agent id and listing key, and getters such as
 * getSummary, getFullAddress and getFormattedRating turn the stored numbers into display text.
 * writeToParcel and CREATOR must keep the same field order, because the parcel holds only values,
 * with no names.
 */
package com.aldevex.chat.models;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.StringResources;
import com.aldevex.util.ValueParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatProperty implements Parcelable {
    /**
     * Stripped from the annotation's property URL to reach the listing key; built once from the
     * application base URL when the class loads.
     */
    private static final String listingUrlPrefix = BaseApplication.getBaseMraUrl()+"/listing/view/";
    /**
     * Shared by every instance and used by getFormattedRating: the static block below sets 0 to 2
     * fraction digits, so 2.0 prints as "2", 2.5 as "2.5" and 1.333 as "1.33".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat();

    static {
        priceFormat.setMinimumFractionDigits(0);
        priceFormat.setMaximumFractionDigits(2);
    }

    private String address;
    private int price;
    private String streetAddress;
    private String city;
    private int bedrooms;
    private double rating;
    private int squareFootage;
    private List<String> photos;
    private int currentPhotoIndex;
    private String agentId;
    private String listingKey;
    private int listingId;
    private boolean active;
    private String state;
    private boolean favorite;

    /**
     * CREATOR uses this constructor; the empty mutable list lets addPhoto work before any
     * setPhotos call.
     */
    public ChatProperty() {
        photos = new ArrayList<>();
    }

    public ChatProperty(HomeAnnotation annotation) {
        listingId = annotation.getMlsId();
        address = annotation.getAddress();
        price = annotation.getPrice();
        streetAddress = annotation.getAddress();
        city = annotation.getCity();
        state = annotation.getState();
        bedrooms = annotation.getBedrooms();
        // rating holds the annotation's bathroom count, which getSummary prints beside the
        // bathrooms abbreviation.
        rating = annotation.getBathrooms();
        squareFootage = annotation.getSqrFootage();
        photos = buildPhotoUrls(annotation);

        // The annotation's own listing agent wins; otherwise the stored agentId preference is
        // used, where null, empty and "0" all leave agentId null, and a stored 42 becomes "a:42".
        if (!TextUtils.isEmpty(annotation.getListingAgentId()))
            agentId = annotation.getListingAgentId();
        else {
            agentId = BaseApplication.getPreferences().getString("agentId", null);
            if (agentId == null || TextUtils.isEmpty(agentId) || agentId.equals("0"))
                agentId = null;
            else
                agentId = String.format("a:%s", agentId);
        }

        // The listing key is the first path segment after the listing URL prefix
        listingKey = annotation.getPropertyUrl().replace(listingUrlPrefix, "");
        // Cuts at the first '/', so the text after the prefix must contain one: a remainder of
        // "abc123/some-slug" gives "abc123", while with no '/' indexOf returns -1 and substring
        // throws.
        listingKey = listingKey.substring(0, listingKey.indexOf('/'));
    }

    /**
     * Asks for the "m2x" variant of each image in index order; with zero images the list gets one
     * placeholder image URL instead, so it is never empty.
     */
    private List<String> buildPhotoUrls(HomeAnnotation annotation) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < annotation.getImageCount(); i++)
            result.add(annotation.buildPhotoUrl("m2x", i));

        if (result.size() == 0)
            result.add("https://cdn.example/images/no_photo_listview.png");

        return result;
    }

    public int getSquareFootage() {
        return squareFootage;
    }

    /**
     * Returns the live list, not a copy, so callers' changes show up here and in writeToParcel.
     */
    public List<String> getPhotos() {
        return photos;
    }

    public int getPrice() {
        return price;
    }

    public String getFormattedPrice() {
        return ValueParser.formatCurrency(price);
    }

    public int getListingId() {
        return listingId;
    }

    public String getAddress() {
        return address;
    }

    public String getListingKey() {
        return listingKey;
    }

    /**
     * Null comes back as "" here, and writeToParcel writes through this getter and getCity, so a
     * null state or city returns from a parcel as "".
     */
    public String getState() {
        if (state == null)
            return "";
        return state;
    }

    public boolean isActive() {
        return active;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public void setSquareFootage(int squareFootage) {
        this.squareFootage = squareFootage;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setListingId(int listingId) {
        this.listingId = listingId;
    }

    public void setListingKey(String listingKey) {
        this.listingKey = listingKey;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getAgentId() {
        return agentId;
    }

    public double getRating() {
        return rating;
    }

    public synchronized String getFormattedRating() {
        return priceFormat.format(rating);
    }

    public int getBedrooms() {
        return bedrooms;
    }

    public String getCity() {
        if (city == null)
            return "";
        return city;
    }

    /**
     * Reads the raw fields rather than the getters, so both must be non-null to get "street, city,
     * state"; otherwise only the street address is returned. After a parcel round trip both are at
     * least "", so the three-part form is used.
     */
    public String getFullAddress() {
        if (city != null && state != null)
            return String.format("%s, %s, %s", streetAddress, city, state);
        else
            return streetAddress;
    }

    /**
     * For 3 bedrooms, a rating of 2.5 and 1800 square feet the numbers read 3, 2.5 and 1800, each
     * followed by its abbreviation from the app string resources.
     */
    public String getSummary() {
        Resources resources = BaseApplication.getAppResources();
        return String.format("%s %s | %s %s | %s %s", bedrooms, resources.getString(StringResources.bedrooms_abbr), getFormattedRating(), resources.getString(StringResources.bathrooms_abbr), squareFootage, resources.getString(StringResources.square_footage_abbr));
    }

    public int getCurrentPhotoIndex() {
        return currentPhotoIndex;
    }

    public void setCurrentPhotoIndex(int currentPhotoIndex) {
        this.currentPhotoIndex = currentPhotoIndex;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBedrooms(int bedrooms) {
        this.bedrooms = bedrooms;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    public void addPhoto(String photo) {
        this.photos.add(photo);
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the contract with createFromParcel; booleans go as ints 1 or 0, and the
        // photo list goes as a count followed by that many strings.
        parcel.writeString(getAddress());
        parcel.writeInt(getPrice());
        parcel.writeString(getStreetAddress());
        parcel.writeString(getCity());
        parcel.writeString(getState());
        parcel.writeString(getListingKey());
        parcel.writeInt(getBedrooms());
        parcel.writeDouble(getRating());
        parcel.writeInt(getSquareFootage());
        parcel.writeString(getAgentId());
        parcel.writeInt(isActive() ? 1 : 0);
        parcel.writeInt(getListingId());
        parcel.writeInt(favorite ? 1 : 0);
        parcel.writeInt(getCurrentPhotoIndex());

        parcel.writeInt(photos.size());
        for (String photo: photos)
            parcel.writeString(photo);
    }

    /**
     * Reads the values in the order writeToParcel wrote them, rebuilds the photo list from the
     * stored count, then fills a new object through its setters.
     */
    public static final Parcelable.Creator<ChatProperty> CREATOR = new Parcelable.Creator<ChatProperty>() {
        @Override
        public ChatProperty createFromParcel(Parcel parcel) {
            String address = parcel.readString();
            int price = parcel.readInt();
            String streetAddress = parcel.readString();
            String city = parcel.readString();
            String state = parcel.readString();
            String listingKey = parcel.readString();
            int bedrooms = parcel.readInt();
            double rating = parcel.readDouble();
            int squareFootage = parcel.readInt();
            String agentId = parcel.readString();
            boolean active = parcel.readInt() == 1;
            int listingId = parcel.readInt();
            boolean favorite = parcel.readInt() == 1;
            int currentPhotoIndex = parcel.readInt();

            int numPhotos = parcel.readInt();
            List<String> photos = new ArrayList<>();
            for (int i = 0; i < numPhotos; i++)
                photos.add(parcel.readString());

            ChatProperty result = new ChatProperty();
            result.setAddress(address);
            result.setPrice(price);
            result.setStreetAddress(streetAddress);
            result.setCity(city);
            result.setState(state);
            result.setListingKey(listingKey);
            result.setBedrooms(bedrooms);
            result.setRating(rating);
            result.setSquareFootage(squareFootage);
            result.setAgentId(agentId);
            result.setActive(active);
            result.setListingId(listingId);
            result.setFavorite(favorite);
            result.setCurrentPhotoIndex(currentPhotoIndex);
            result.setPhotos(photos);
            return result;
        }

        @Override
        public ChatProperty[] newArray(int i) {
            return new ChatProperty[i];
        }
    };


}
