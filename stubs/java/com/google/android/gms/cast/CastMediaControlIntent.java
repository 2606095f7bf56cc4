// Stand-in for the Google Cast SDK's com.google.android.gms.cast.CastMediaControlIntent (Play
// services, not served here): the MediaRouter control category of a receiver app id.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null || applicationId.isEmpty()) {
            throw new IllegalArgumentException("The application id must not be null or empty");
        }
        return CATEGORY_CAST + "/" + applicationId;
    }
}
