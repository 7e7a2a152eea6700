/*
 * Holds a signed-in user's token, client id, account handle and subscription data.
 */
package com.talralin.android.api.model;

public class UserDetails {
    public String UserToken;
    public int ClientId;
    public User Handle;
    public Boolean DishPairing;
    public UserSubscriptionData Subscription;
}
