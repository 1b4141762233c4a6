/*
 * Has no getters or setters here. id and name travel between screens only through writeToParcel
 * and CREATOR, which write and read them in the same order, id first.
 */
package cn.com.belterix.clover.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A teacher a student can sort the homework list by: id and name. Passed to the sort screen as a
 * Parcelable.
 */
public class HWTeacherSiftDTO implements Parcelable {

    private String id;
    private String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Reading in any other order would silently swap id and name, since both are strings.
        out.writeString(id);
        out.writeString(name);
    }

    public static final Parcelable.Creator<HWTeacherSiftDTO> CREATOR = new Parcelable.Creator<HWTeacherSiftDTO>() {
        @Override
        public HWTeacherSiftDTO createFromParcel(Parcel in) {
            HWTeacherSiftDTO dto = new HWTeacherSiftDTO();
            dto.id = in.readString();
            dto.name = in.readString();
            return dto;
        }

        @Override
        public HWTeacherSiftDTO[] newArray(int size) {
            return new HWTeacherSiftDTO[size];
        }
    };
}
