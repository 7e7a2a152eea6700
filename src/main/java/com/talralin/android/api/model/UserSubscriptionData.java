/*
 * Holds a user's subscribed watchlist items, push token and calendar feed URL.
 */
package com.talralin.android.api.model;

import java.util.List;

public class UserSubscriptionData {
    public List<WatchlistItem> SubscribedShows;

    public String ClientPushNotificationToken;

    public String WebCalUrl;
}
