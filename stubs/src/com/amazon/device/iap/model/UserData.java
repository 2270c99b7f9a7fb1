/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap.model.UserData): the Appstore
 * user signed in on the device.
 */
package com.amazon.device.iap.model;

public final class UserData
{
	private final String userId;

	public UserData(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return userId;
	}
}
