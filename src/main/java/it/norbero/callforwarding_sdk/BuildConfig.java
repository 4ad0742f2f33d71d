package it.norbero.callforwarding_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "it.norbero.callforwarding_sdk";
  public static final String BUILD_TYPE = "release";
  public static final boolean UCF_DEBUG_LOG = false;
  public static final boolean DISABLE_SSL_CERTIFICATE_CHECKING = false;
  public static final long VERSION_CODE = 4400301L;
  public static final String VERSION_NAME = "4.4.3-01";
}
