/*
 * Describes a cart as an id, a title, an item count and a CartType. The id and title reuse
 * MraKeyValue's id and value fields. The class is Parcelable so it can be passed between Android
 * components. Equality and hashing come from MraKeyValue, so they compare ids only.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data structure to hold a cart
 *
 */
public class  MraCartInfo extends MraKeyValue {

	public enum CartType {
		AutoEmail("Auto Email"),
		ContactCart("Cart"),
		Favorite("Favorites"),
		Possibility("Possibilities"),
		SavedSearch("Saved Search"),
		Other("");

		String type;

		CartType(String listCartType) {
			this.type = listCartType;
		}
	}

	private int count;
	private CartType cartType;

	public MraCartInfo(String cartId, String cartTitle, int items) {
		this(cartId, cartTitle, items, CartType.Other);

	}
	public MraCartInfo(String cartId, String cartTitle, int items, CartType cartType) {
		id = cartId;
		value = cartTitle;
		count = items;
		this.cartType = cartType;

	}

	public MraCartInfo(String cartId, int items, CartType cartType) {
		// The title is taken from the type's label, so CartType.Favorite gives the title
		// "Favorites" and ContactCart gives "Cart".
		this(cartId, cartType.type, items, cartType);

	}

	public int getCount() { return count; }
	public CartType getCartType() { return cartType; }

	/**
	 * This must read fields in the order writeToParcel writes them: id and value through super,
	 * then count, then the type as a Serializable.
	 */
	protected MraCartInfo(Parcel in) {
		super(in);
		count = in.readInt();
		cartType = (CartType)in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeInt(count);
		parcel.writeSerializable(cartType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MraCartInfo> CREATOR  = new Parcelable.Creator<MraCartInfo>() {
		public MraCartInfo createFromParcel(Parcel in) {
			return new MraCartInfo(in);
		}

		public MraCartInfo[] newArray(int size) {
			return new MraCartInfo[size];
		}
	};
}
