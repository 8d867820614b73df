package de.eldabex.picloud;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
