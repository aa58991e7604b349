package com.zalsatix.model;

/**
 * Answer to a PIN login: the app and the user it belongs to.
 */
public class PinId {
	/**
	 * Field names match the JSON keys.
	 */
	public String app_id;
	public String user_id;
}
