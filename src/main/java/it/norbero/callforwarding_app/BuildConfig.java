package it.norbero.callforwarding_app;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {

    public static final String APPLICATION_ID = "es.golmar.gcallapp";
    public static final String BUILD_TYPE = "release";

    // Field from default config.
    public static final boolean DEBUG = false;
    public static final boolean FLAVORGCALL = true;
    public static final String FLAVOR = "gcall";
    public static final boolean FLAVORCALLME = false;

    public static final int VERSION_CODE = 4400301;
    public static final String VERSION_NAME = "4.4.3-01";

}
