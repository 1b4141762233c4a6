/*
 * Filled by Gson as part of HWStudentWorksDTO.answers, because HWStudentWorksList is read that
 * way. It is copied between screens by writeToParcel and CREATOR, which must keep the same field
 * order. It has no setters, so its values stay as they were read.
 */
package cn.com.belterix.clover.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file of a homework answer: id, name, type, url (its path on the server) and size in bytes.
 * Passed between the homework screens as a Parcelable.
 */
public class HomeWorkAttachDTO implements Parcelable {

    private String id;
    private String name;
    private String type;
    private String url;
    /**
     * A byte count held as a long, so it goes through writeLong and readLong rather than
     * writeString; a size missing from the answer arrives as 0.
     */
    private long size;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** "voice" for a voice; else a file. */
    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Four strings, then one long. createFromParcel reads in exactly this order, and a
        // mismatch would misread every later value.
        out.writeString(id);
        out.writeString(name);
        out.writeString(type);
        out.writeString(url);
        out.writeLong(size);
    }

    public static final Parcelable.Creator<HomeWorkAttachDTO> CREATOR = new Parcelable.Creator<HomeWorkAttachDTO>() {
        @Override
        public HomeWorkAttachDTO createFromParcel(Parcel in) {
            HomeWorkAttachDTO dto = new HomeWorkAttachDTO();
            dto.id = in.readString();
            dto.name = in.readString();
            dto.type = in.readString();
            dto.url = in.readString();
            dto.size = in.readLong();
            return dto;
        }

        @Override
        public HomeWorkAttachDTO[] newArray(int size) {
            return new HomeWorkAttachDTO[size];
        }
    };
}
