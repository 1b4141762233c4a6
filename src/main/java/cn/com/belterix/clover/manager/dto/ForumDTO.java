/*
 * Holds a class forum and converts it to a chat Conversation; it travels between screens as a
 * Parcelable. writeToParcel and CREATOR must list the six fields in the same order and with the
 * same types, or the values read back shift into the wrong fields.
 */
package cn.com.belterix.clover.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belterix.lechat.core.entity.Conversation;

/**
 * A class forum (chat group). id is the forum id, fieldId its kind (3: a class group), groupId
 * the chat group id its messages carry. Stored by XmppDbTool and passed between screens.
 */
public class ForumDTO implements Parcelable {

	private long id;
	private long fieldId;
	private String groupId;
	private String name;
	private String msg;
	private String memberType;


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getFieldId() {
		return fieldId;
	}

	public void setFieldId(long fieldId) {
		this.fieldId = fieldId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/** The forum's chat as a conversation of the user uid. */
	public Conversation toConversation(String host, String uid) {
		// A forum with no chat group id falls back to its numeric id, e.g. id 42 gives
		// conversation id "42".
		return new Conversation(groupId != null ? groupId : String.valueOf(id), name, uid);
	}

	/** The host's role in the forum. */
	public String getMemberType() {
		return memberType;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// ids go as longs and the texts as strings; a null groupId comes back as null.
		dest.writeLong(id);
		dest.writeLong(fieldId);
		dest.writeString(groupId);
		dest.writeString(name);
		dest.writeString(msg);
		dest.writeString(memberType);
	}

	public static final Parcelable.Creator<ForumDTO> CREATOR = new Parcelable.Creator<ForumDTO>() {
		@Override
		public ForumDTO createFromParcel(Parcel in) {
			// Fields are set directly since CREATOR is nested in the class and may reach its
			// private members.
			ForumDTO dto = new ForumDTO();
			dto.id = in.readLong();
			dto.fieldId = in.readLong();
			dto.groupId = in.readString();
			dto.name = in.readString();
			dto.msg = in.readString();
			dto.memberType = in.readString();
			return dto;
		}

		@Override
		public ForumDTO[] newArray(int size) {
			return new ForumDTO[size];
		}
	};
}
