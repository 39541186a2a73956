package com.lantarel.classes;

/** A row of a picker list: an icon name, a label and whether it is the current choice. */
public class Item {
	private String icon;
	private String name;
	private boolean selected;

	public Item(String icon, String name) {
		this.icon = icon;
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
