/*
 * Carries a micro lesson between screens inside a Parcel, where writeToParcel and CREATOR move the
 * four strings in one fixed order. setFilepath is the only setter, so the other three values have
 * no setter in this class.
 */
package cn.com.belterix.clover.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A micro lesson (weike) attached to an activity result: size in bytes as text, extension,
 * the address it plays from and the file path it is fetched from.
 */
public class WeiKeDTO implements Parcelable {

	private String size;
	private String suffix;
	private String playUrl;
	private String filepath;

	public String getSize() {
		return size;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(size);
		out.writeString(suffix);
		out.writeString(playUrl);
		out.writeString(filepath);
	}

	public static final Parcelable.Creator<WeiKeDTO> CREATOR = new Parcelable.Creator<WeiKeDTO>() {
		@Override
		public WeiKeDTO createFromParcel(Parcel in) {
			WeiKeDTO dto = new WeiKeDTO();
			dto.size = in.readString();
			dto.suffix = in.readString();
			dto.playUrl = in.readString();
			dto.filepath = in.readString();
			return dto;
		}

		@Override
		public WeiKeDTO[] newArray(int size) {
			return new WeiKeDTO[size];
		}
	};
}
