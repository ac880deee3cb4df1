package com.zenvilin.album.camera;

/**
 * Build facts a Gradle build would generate: this build has no product flavour.
 */
public final class BuildConfig {
    public static final String FLAVOR = "";
}
