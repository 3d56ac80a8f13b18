package com.melvono.app;

/**
 * One row of the navigation drawer. className names what the row opens; passKey and passValue
 * are the extra handed to it.
 */
public class DrawerItem {

	String itemName;
	int imgResID;
	String className;
	String passKey;
	String passValue;

	/**
	 * imgResID is a drawable resource id, passed straight to setImageResource when the row is
	 * drawn.
	 */
	public DrawerItem(String itemName, int imgResID, String className, String passKey, String passValue) {
		this.itemName = itemName;
		this.imgResID = imgResID;
		this.className = className;
		this.passKey = passKey;
		this.passValue = passValue;
	}
}
