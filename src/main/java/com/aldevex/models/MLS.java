/*
 * MLS extends MlsInfo with an office, a label, rank, latitude, featured and nearby flags, and a
 * list of annotations. Most office getters here pass straight through to the held Office, whose
 * city, state, street and zip getters already turn null into "". Parcelling writes the MlsInfo
 * fields first and then its own fields in a fixed order, and the Parcel constructor reads them
 * back in that same order. The non-Parcel constructors each start with a new, empty annotation
 * list.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class MLS extends MlsInfo implements Parcelable {

	/**
	 * Latitude kept as an int in millionths of a degree; see setLatitude for the conversion.
	 */
	private int latitudeE6 = 0;
	private int rank = 0;
	private boolean featured = false;
	private boolean nearby = false;
	private String label = null;

	private Office office = null;

	private List<HomeAnnotation> annotations = null;

	public String getFullAddress() {
		// Street is not included. For example, "Austin", "TX" and "78701" give "Austin, TX 78701",
		// and an office with all three blank gives a comma followed by two spaces.
		return office.getCity() + ", " + office.getState() + " " + office.getZip();
	}

	public String getOfficeContact() {
		return office.getContactName();
	}

	public String getOfficeId() {
		return office.getOfficeId();
	}

	public String getLabel() {
		return label;
	}

	public boolean isNearby() {
		return nearby;
	}

	public void addAnnotation(HomeAnnotation annotation) {
		// Duplicates are judged by HomeAnnotation.equals through contains, which scans the list on
		// every add.
		if (!annotations.contains(annotation))
			annotations.add(annotation);
	}

	public void setNearby(boolean nearby) {
		this.nearby = nearby;
	}

	public String getOfficePhone() {
		return office.getPhone();
	}

	public void clearAnnotations() {
		annotations.clear();
	}

	public String getOfficeFax() {
		return office.getFax();
	}

	public int getAnnotationCount() {
		return annotations.size();
	}

	/**
	 * Returns the held list itself, so changes a caller makes show up in this MLS.
	 */
	public List<HomeAnnotation> getAnnotations() {
		return annotations;
	}

	/* Parcelable method implementations */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parent data must go first because MLS(Parcel) calls super(in) before it reads anything
		// else, and every write below must match that constructor's reads in order.
		super.writeToParcel(dest, flags);
		dest.writeInt(latitudeE6);
		dest.writeInt(rank);
		// Booleans travel as 1 or 0 ints and are read back with == 1.
		dest.writeInt(featured ? 1 : 0);
		dest.writeInt(nearby ? 1 : 0);
		dest.writeString(label);
		dest.writeParcelable(office, 0);
		// readArrayList in the Parcel constructor needs HomeAnnotation's class loader to rebuild
		// the items written here.
		dest.writeList(annotations);
	}

	public static final Parcelable.Creator<MLS> CREATOR = new Parcelable.Creator<MLS>() {
		public MLS createFromParcel(Parcel pc) {
			return new MLS(pc);
		}

		public MLS[] newArray(int size) {
			return new MLS[size];
		}
	};
	/* END Parcelable method implementations */

	public MLS(Parcel in) {
		super(in);
		latitudeE6 = in.readInt();
		rank = in.readInt();
		featured = in.readInt() == 1;
		nearby = in.readInt() == 1;
		label = in.readString();
		office = in.readParcelable(Office.class.getClassLoader());
		annotations = in.readArrayList(HomeAnnotation.class.getClassLoader());
	}

	public MLS(MLS mls) {
		// Copies the scalar fields and shares the same Office object, but starts with an empty
		// annotation list, so annotations are not carried over.
		super(mls.getId(), mls.getName(), mls.getDescription());
		latitudeE6 = mls.latitudeE6;
		rank = mls.rank;
		featured = mls.featured;
		nearby = mls.nearby;
		label = mls.label;
		office = mls.office;
		annotations = new ArrayList<HomeAnnotation>();
	}

	public MLS(MlsInfo mlsInfo) {
		// Only the id, name and description come from mlsInfo; the flags, rank, latitude and label
		// keep their defaults, and the office is a new, blank Office.
		super(mlsInfo.getId(), mlsInfo.getName(), mlsInfo.getDescription());
		office = new Office();
		annotations = new ArrayList<HomeAnnotation>();
	}

	public MLS(int mlsId, String name) {
		super(mlsId, name, null);
		this.name = name;
		office = new Office();
		annotations = new ArrayList<HomeAnnotation>();
	}

	public MLS(String label) {
		super(-1, null, null);
		this.label = label;
		this.office = new Office();
		// "Nearby" in any letter case turns the nearby flag on, so "nearby" gives true and "Near"
		// gives false. The MlsInfo part gets id -1 with a null name and description.
		nearby = "Nearby".equalsIgnoreCase(label);
		annotations = new ArrayList<HomeAnnotation>();
	}

	public HomeAnnotation getFirstAnnotation() {
		HomeAnnotation a = null;
		// An empty list gives null instead of throwing.
		if (annotations.size() > 0)
			a = annotations.get(0);

		return a;
	}

	/**
	 * The MLS's code, e.g. "CRMLS": the description of its MLS info.
	 */
	public String getShortName() {
		return getDescription();
	}

	/**
	 * The app is given no MLS logos, so there is none.
	 */
	public String getLogoUrl() {
		return null;
	}

	public String getOfficeName() {
		return office.getOfficeName();
	}

	public String getOfficeEmail() {
		return office.getEmail();
	}

	public String getOfficeWebsite() {
		// Unlike the other office getters in this class, this one checks office for null and
		// returns null in that case.
		String website = null;
		if (office != null)
			website = office.getWebsite();
		return website;
	}

	public String getOfficeStreet() {
		return office.getStreet();
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLatitude(double latitude) {
		// The cast truncates toward zero: 37.5 becomes 37500000, and -0.0000015 becomes -1.5,
		// which becomes -1.
		this.latitudeE6 = (int)(latitude * 1E6);
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public void setOffice(Office office) {
		this.office = office;
	}

}
