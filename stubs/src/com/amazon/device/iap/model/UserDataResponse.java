/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap.model.UserDataResponse): the
 * answer to a user data request. The app asks for none, so the stand-in store never sends one;
 * the type exists for PurchasingListener.onUserDataResponse.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse
{
}
