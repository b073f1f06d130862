package sa.weltavio.hadir.model;

/**
 * An entry of the navigation drawer: a header (type 1) or an item (type 2).
 */
public class NavDrawerItem {
	private String title;
	/**
	 * A drawable resource id. The adapter reads it only for items, not for headers.
	 */
	private int icon;
	private int type;

	/**
	 * Leaves title null and type 0, which is neither a header nor an item.
	 */
	public NavDrawerItem() {
	}

	public NavDrawerItem(String title, int icon, int type) {
		this.title = title;
		this.icon = icon;
		this.type = type;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}
}
