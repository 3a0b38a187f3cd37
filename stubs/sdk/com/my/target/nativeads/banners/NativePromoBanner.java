/*
 * Stand-in for the myTarget SDK 5.x (not served here): the texts of a loaded native banner. This
 * stand-in loads none, so it only declares what the project reads.
 */
package com.my.target.nativeads.banners;

public abstract class NativePromoBanner {
    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getAgeRestrictions();

    public abstract String getAdvertisingLabel();

    public abstract String getNavigationType();

    public abstract float getRating();

    public abstract int getVotes();

    public abstract String getDomain();
}
