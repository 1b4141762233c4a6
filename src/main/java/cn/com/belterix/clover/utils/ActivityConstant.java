/*
 * Static fields hold values that one activity screen leaves for the next, and two static methods
 * convert server data into the app's own models. The fields belong to no screen and live as long
 * as the process, so every reader must expect a value set by an earlier screen, or none at all.
 */
package cn.com.belterix.clover.utils;

import cn.com.belterix.clover.bean.BriefReplyBean;
import cn.com.belterix.clover.manager.dto.AttachmentDTO;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.model.TweetItem;

import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * State the activity screens hand each other, and conversions of their server data.
 */
public class ActivityConstant {

	/** Set when a comment on an activity was published; the comments screen reloads once and clears it. */
	public static boolean publishCommentSucceed;
	/** The voice item of the comment a detail screen was opened for. */
	public static TweetItem tempTweetItem;
	/** The replies as the comment detail screen left them, read back by the comments screen. */
	public static List<BriefReplyBean> tempList;
	/** Opus uploads still running (modelId 3 opus, 5 results). */
	public static final List<ClassFileDTO> uploads = Collections.synchronizedList(new ArrayList<ClassFileDTO>());

	/**
	 * The voice of an "audio" attachment. Its length in seconds comes as the attachment's what1,
	 * the one number a FoxBitmap keeps beside its size.
	 */
	public static FoxAudio toFoxAudio(FoxBitmap fox) {
		FoxAudio audio = new FoxAudio();
		// Every field is copied one to one with nothing converted or checked, so a null fox throws
		// at the first getter.
		audio.setId(fox.getId());
		audio.setType(fox.getType());
		audio.setUrl(fox.getUrl());
		audio.setResPath(fox.getResPath());
		audio.setFilePath(fox.getFilePath());
		audio.setUri(fox.getUri());
		audio.setFileName(fox.getFileName());
		audio.setSize(fox.getSize());
		audio.setDuration(fox.what1);
		return audio;
	}

	/**
	 * An opus list entry as a class file. Same-named fields carry over (id, name, size, uid and,
	 * when the DTO has them, rid, authorName, loved, lovedCount, micro); the name is split into
	 * name and suffix ("report.pdf" gives "report" and "pdf"), and an opus without its own record
	 * id is known by its file id.
	 */
	public static ClassFileDTO attachment2ClassFile(AttachmentDTO dto) {
		Gson gson = new Gson();
		// Serialising the AttachmentDTO with Gson and reading the JSON back as a ClassFileDTO
		// copies every field whose JSON name matches; fields that only one of the classes has are
		// dropped or left at their defaults.
		ClassFileDTO file = gson.fromJson(gson.toJson(dto), ClassFileDTO.class);
		// A null name is treated as empty, which has no dot and so keeps any suffix the DTO
		// brought.
		String name = file.getName() == null ? "" : file.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 leaves a leading-dot name such as ".env" whole, and "a.b.c" gives name "a.b" and
		// suffix "c"; with no usable dot, the DTO's suffix is kept, or set to "" when there is
		// none.
		if (dot > 0) {
			file.setSuffix(name.substring(dot + 1));
			file.setName(name.substring(0, dot));
		} else if (file.getSuffix() == null) {
			file.setSuffix("");
		}
		// resName takes the name after the suffix has been cut off.
		file.setResName(file.getName());
		if (file.getRid() == null) {
			file.setRid(file.getId());
		}
		return file;
	}
}
