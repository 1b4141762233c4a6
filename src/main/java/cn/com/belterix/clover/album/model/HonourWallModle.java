package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

import java.io.Serializable;
import java.util.List;

/**
 * A class's honour wall: the honours won, newest first.
 */
public class HonourWallModle extends MsgResult {
	private List<Honour> list;

	public List<Honour> getList() {
		return list;
	}

	public static class Honour implements Serializable {
		private static final long serialVersionUID = 1L;
		private String id;
		private String title;
		private String name;
		private String picture;
		private String time;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getName() {
			return name;
		}

		public String getPicture() {
			return picture;
		}

		public String getTime() {
			return time;
		}
	}
}
