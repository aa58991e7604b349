package com.zalsatix.model;

/**
 * Answer to a social media login: the member id.
 */
public class AuthId {
	/**
	 * The field name matches the JSON key "_id".
	 */
	public String _id;
}
