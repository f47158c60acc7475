package eu.welvilio.saskia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
