/*
 * Holds an event's id, name and description and carries it between components as a Parcelable, or
 * as a Serializable. A null id travels through the parcel as -1 and is turned back into null when
 * read, so a real id of -1 would also come back as null.
 */
package mk.ichatme.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Event implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public Long id;
	public String name;
	public String description;

	public Event() { }

	public Event(Parcel in) {
		// An id of -1 stands for an event the server has not saved yet.
		long parcelledId = in.readLong();
		id = parcelledId == -1 ? null : parcelledId;
		name = in.readString();
		description = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The fields must be written in the same order the Parcel constructor reads them: id,
		// name, description.
		dest.writeLong(id == null ? -1 : id);
		dest.writeString(name);
		dest.writeString(description);
	}

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		public Event[] newArray(int size) {
			return new Event[size];
		}
	};
}
