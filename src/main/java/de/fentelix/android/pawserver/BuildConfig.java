package de.fentelix.android.pawserver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
