package com.galnedor.P2PCam264;

/**
 * A row of the camera picker's tree: a camera (level 0, with children) or one of its channels
 * (level 1), linked to its camera row through parent, which holds the camera row's id.
 */
public class DeviceSelectListItem {
	private String id;
	private String title;
	private boolean hasParent;
	private boolean hasChild;
	private String parent;
	private int level;
	private boolean expanded;
	private int channel;
	public MyCamera camera;

	public DeviceSelectListItem(String id, String title, boolean hasParent, boolean hasChild,
			String parent, int level, boolean expanded) {
		this.id = id;
		this.title = title;
		this.hasParent = hasParent;
		this.hasChild = hasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
	}

	public void setCamera(MyCamera camera) {
		this.camera = camera;
	}

	public void SetChannel(int channel) {
		this.channel = channel;
	}

	public int GetChannel() {
		return channel;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
