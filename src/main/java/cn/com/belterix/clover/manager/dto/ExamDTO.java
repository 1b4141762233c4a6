/*
 * Carries an exam's id and name between screens by writing both strings to a Parcel and reading
 * them back in the same order.
 */
package cn.com.belterix.clover.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An exam: its id and name. Passed between the exam screens as a Parcelable.
 */
public class ExamDTO implements Parcelable {

	private String id;
	private String name;

	public ExamDTO(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
	}

	public static final Parcelable.Creator<ExamDTO> CREATOR = new Parcelable.Creator<ExamDTO>() {
		@Override
		public ExamDTO createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readString is id, matching
			// writeToParcel; reordering either side alone swaps id and name.
			return new ExamDTO(in.readString(), in.readString());
		}

		@Override
		public ExamDTO[] newArray(int size) {
			return new ExamDTO[size];
		}
	};
}
