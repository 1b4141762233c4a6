/*
 * Fills in a default icon for a PathMenu item that has none, chosen by the item's index from a
 * fixed list.
 */
package cn.dorrolor.foxui.menu.path;

import cn.com.belterix.clover_mmjy.R;

/** Gives an item of a PathMenu that has no icon of its own the default icon of its place. */
public class PathSonMenuProxy {

	/**
	 * Five icons reused in turn, so index 6 gets the second one, since 6 % 5 = 1.
	 */
	private static final int[] DEFAULT_IMAGES = { R.drawable.icon_menu_note_words, R.drawable.icon_menu_note_camera,
			R.drawable.icon_menu_note_album, R.drawable.ic_menu_emotion, R.drawable.ic_menu_eassy };

	private final PathSonMenu sonMenu;

	public PathSonMenuProxy(PathSonMenu sonMenu) {
		this.sonMenu = sonMenu;
	}

	/** index: the item's place among the menu's children. */
	public void setDefaultImage(int index) {
		// An icon already set, for example from the layout, is kept.
		if (sonMenu.getDrawable() == null) {
			sonMenu.setImageResource(DEFAULT_IMAGES[index % DEFAULT_IMAGES.length]);
		}
	}
}
