/*
 * Data holder for a person entry that can move between Android components either through a Parcel,
 * field by field, or through Java serialization. writeToParcel and readFromParcel must keep the
 * same order: id, nickname, the four Integer counters, then the nested Event. CREATOR rebuilds
 * instances through the Parcel constructor, which delegates to readFromParcel.
 */
package mk.ichatme.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PersonModel implements Parcelable, Serializable {
	private static final long serialVersionUID = -5105419800212402334L;

	public Long id;
	public String nickname;
	public Integer level = 0;
	public Integer signalLevel = 0;
	public Integer unreadMessages = 0;
	public Integer gender = 0;
	public Event event;
	
	public PersonModel() { }
		
	public PersonModel(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Returns the id as text, so it throws NullPointerException while id is unset.
	 */
	public String getImageUrl() {
		return id.toString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Long and Integer fields are unboxed here, so a null id or counter throws
		// NullPointerException before the rest is written.
		dest.writeLong(id);
		dest.writeString(nickname);
		dest.writeInt(level);
		dest.writeInt(signalLevel);
		dest.writeInt(unreadMessages);
		dest.writeInt(gender);
		dest.writeParcelable(event, 0);
	}
	
	public void readFromParcel(Parcel in) {
		id = in.readLong();
		nickname = in.readString();
		level = in.readInt();
		signalLevel = in.readInt();
		unreadMessages = in.readInt();
		gender = in.readInt();
		// Event's own class loader is passed so the nested Parcelable can be instantiated on the
		// reading side.
		event = in.readParcelable(Event.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<PersonModel> CREATOR = new Parcelable.Creator<PersonModel>() {
		public PersonModel createFromParcel(Parcel in) {
			return new PersonModel(in);
		}

		public PersonModel[] newArray(int size) {
			return new PersonModel[size];
		}
	};
}
