/*
 * Plain data holder for an account, its profile and favorite series ids.
 */
package com.talralin.android.api.model;

public class User {
    public int Id;
    public String Name;
    public String Password;
    public String AvatarUrl;
    public String FacebookId;
    public int[] FavoriteSeriesIds;
}
