/*
 * Plain holder for the account's cancelled flag, false by default.
 */
package com.zalsatix.model;

public class AccountState {
	private boolean isCancelled;

	public boolean isCancelled() {
		return isCancelled;
	}
}
