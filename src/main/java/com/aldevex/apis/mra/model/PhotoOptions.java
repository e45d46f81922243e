/*
 * Carries a listing's photo options from the server to the screens that edit photos. The
 * constructor sets the photos and the two field rules, which never change afterwards. Setters fill
 * in the optional action paths and dialog texts, and the can... and is...Required checks read
 * them. The object crosses process or component borders as a Parcelable, and writeToParcel and the
 * Parcel constructor must stay in the same order. The helpers writeField and readField flatten a
 * PhotoField into that stream.
 */
package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.models.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * What the MLS photo service allows for a listing's photos: the photos, the title and description
 * field rules, the paths that add, edit and delete a photo (each allowed only when given), and an
 * optional confirmation dialog shown before an upload, whose two buttons each carry a value.
 */
public class PhotoOptions extends BaseResponse implements Parcelable {
	private final List<MraPhoto> photoList;
	private final PhotoField titleField;
	private final PhotoField descField;
	private String addAction;
	private String editAction;
	private String deleteAction;
	private String dialogTitle;
	private String dialogMessage;
	private String dialogButtonTitle1;
	private String dialogButtonValue1;
	private String dialogButtonTitle2;
	private String dialogButtonValue2;

	public PhotoOptions(List<MraPhoto> photoList, PhotoField titleField, PhotoField descField) {
		// A null list becomes an empty one, so getPhotoList never returns null for objects built
		// here.
		this.photoList = photoList != null ? photoList : new ArrayList<MraPhoto>();
		this.titleField = titleField;
		this.descField = descField;
	}

	public List<MraPhoto> getPhotoList() {
		return photoList;
	}

	public PhotoField getTitleField() {
		return titleField;
	}

	public PhotoField getDescField() {
		return descField;
	}

	public void setAddAction(String addAction) {
		this.addAction = addAction;
	}

	public void setEditAction(String editAction) {
		this.editAction = editAction;
	}

	public void setDeleteAction(String deleteAction) {
		this.deleteAction = deleteAction;
	}

	public String getAddAction() {
		return addAction;
	}

	public String getEditAction() {
		return editAction;
	}

	public String getDeleteAction() {
		return deleteAction;
	}

	public boolean canAdd() {
		// A null or empty path counts as absent, so a server that sends "" for addAction disables
		// adding just as a missing value does.
		return !TextUtils.isEmpty(addAction);
	}

	public boolean canEdit() {
		return !TextUtils.isEmpty(editAction);
	}

	public boolean canDelete() {
		return !TextUtils.isEmpty(deleteAction);
	}

	/**
	 * False: the options name no path that saves a new order of the photos.
	 */
	public boolean canRearrange() {
		return false;
	}

	public boolean isTitleRequired() {
		// A missing field rule means the value is optional.
		return titleField != null && titleField.isRequired();
	}

	public boolean isDescriptionRequired() {
		return descField != null && descField.isRequired();
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public void setDialogMessage(String dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	/**
	 * @param title the button's label
	 * @param value what the upload sends when this button is chosen
	 */
	public void setDialogButton1(String title, String value) {
		this.dialogButtonTitle1 = title;
		this.dialogButtonValue1 = value;
	}

	public void setDialogButton2(String title, String value) {
		this.dialogButtonTitle2 = title;
		this.dialogButtonValue2 = value;
	}

	public boolean isConfirmationDialogRequired() {
		// Only the title or the message decides whether the dialog is shown; button texts alone,
		// with both of them empty, show no dialog.
		return !TextUtils.isEmpty(dialogTitle) || !TextUtils.isEmpty(dialogMessage);
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public String getDialogMessage() {
		return dialogMessage;
	}

	public String getDialogButtonTitle1() {
		return dialogButtonTitle1;
	}

	public String getDialogButtonValue1() {
		return dialogButtonValue1;
	}

	public String getDialogButtonTitle2() {
		return dialogButtonTitle2;
	}

	public String getDialogButtonValue2() {
		return dialogButtonValue2;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels are read back by position, so every write here must match the read in the same
		// place in PhotoOptions(Parcel); adding a field means adding it at the same spot in both.
		dest.writeTypedList(photoList);
		writeField(dest, titleField);
		writeField(dest, descField);
		dest.writeString(addAction);
		dest.writeString(editAction);
		dest.writeString(deleteAction);
		dest.writeString(dialogTitle);
		dest.writeString(dialogMessage);
		dest.writeString(dialogButtonTitle1);
		dest.writeString(dialogButtonValue1);
		dest.writeString(dialogButtonTitle2);
		dest.writeString(dialogButtonValue2);
	}

	protected PhotoOptions(Parcel in) {
		// Reads the list written by writeTypedList; it needs MraPhoto.CREATOR to rebuild each
		// photo.
		photoList = in.createTypedArrayList(MraPhoto.CREATOR);
		titleField = readField(in);
		descField = readField(in);
		addAction = in.readString();
		editAction = in.readString();
		deleteAction = in.readString();
		dialogTitle = in.readString();
		dialogMessage = in.readString();
		dialogButtonTitle1 = in.readString();
		dialogButtonValue1 = in.readString();
		dialogButtonTitle2 = in.readString();
		dialogButtonValue2 = in.readString();
	}

	private static void writeField(Parcel dest, PhotoField field) {
		// A leading presence byte lets null fields survive the trip: 0 means null and nothing
		// follows, 1 means the field's data follows.
		dest.writeByte(field != null ? (byte) 1 : (byte) 0);
		if (field != null) {
			dest.writeString(field.getLabel());
			dest.writeByte(field.allowsFreeform() ? (byte) 1 : (byte) 0);
			dest.writeInt(field.getMaxLength());
			dest.writeByte(field.isRequired() ? (byte) 1 : (byte) 0);
			// The value count goes first so readField knows how many pairs to read; a field with
			// two values writes 2 and then four strings, key and label in turn.
			dest.writeInt(field.getValues().size());
			for (Pair<String, String> value : field.getValues()) {
				dest.writeString(value.first);
				dest.writeString(value.second);
			}
		}
	}

	private static PhotoField readField(Parcel in) {
		// Any byte other than 0 counts as present, matching the 1 that writeField writes for a
		// non-null field.
		if (in.readByte() == 0) {
			return null;
		}
		String label = in.readString();
		// Booleans travel as bytes, and only 1 reads as true.
		boolean allowFreeform = in.readByte() == 1;
		int maxLength = in.readInt();
		boolean required = in.readByte() == 1;
		int count = in.readInt();
		List<Pair<String, String>> values = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Java evaluates arguments left to right, so the first string read becomes Pair.first,
			// just as writeField wrote first before second.
			values.add(Pair.create(in.readString(), in.readString()));
		}
		// The arguments follow the order in which writeField wrote the values, not the order of
		// the getters.
		return new PhotoField(label, allowFreeform, maxLength, required, values);
	}

	/**
	 * Android finds this static CREATOR by name when it unparcels a PhotoOptions.
	 */
	public static final Creator<PhotoOptions> CREATOR = new Creator<PhotoOptions>() {
		@Override
		public PhotoOptions createFromParcel(Parcel in) {
			return new PhotoOptions(in);
		}

		@Override
		public PhotoOptions[] newArray(int size) {
			return new PhotoOptions[size];
		}
	};
}
