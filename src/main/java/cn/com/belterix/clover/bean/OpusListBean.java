/*
 * Holds one parsed page of an activity's opus list, with a flag for micro lessons. The entries are
 * OpusFile objects, a private subclass of AttachmentDTO, so callers outside see them only as
 * AttachmentDTO.
 */
package cn.com.belterix.clover.bean;

import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.AttachmentDTO;
import cn.com.belterix.clover.manager.dto.WeiKeDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of an activity's opus (or its results): the files, and whether they are micro lessons
 * (then each carries its WeiKeDTO).
 */
public class OpusListBean extends MsgResult {

	/** A file as the list gives it: an attachment with its opus record, uploader and praise. */
	private static class OpusFile extends AttachmentDTO {
		private static final long serialVersionUID = 1L;
		String rid;
		String authorName;
		int loved;
		long lovedCount;
		WeiKeDTO micro;
	}

	private boolean microResult;
	private List<OpusFile> list;

	public boolean isMicroResult() {
		return microResult;
	}

	/** Each entry keeps its opus fields, which ActivityConstant.attachment2ClassFile carries over. */
	public List<AttachmentDTO> getList() {
		// Copies into a new list typed as AttachmentDTO; the elements are the same OpusFile
		// objects, so their opus fields stay on them. A null list is returned as null, not as an
		// empty list.
		return list == null ? null : new ArrayList<AttachmentDTO>(list);
	}
}
