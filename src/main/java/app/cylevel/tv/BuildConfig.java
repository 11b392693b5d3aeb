package app.cylevel.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.cylevel.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mkdCurrent";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "0.41.8-preview";
  public static final String PORTAL_BASE_URL = "https://portal.example";
  public static final boolean LEGACY = false;
  public static final String BRAND = "mkd";
  public static final String FLAVOR_android = "current";
  public static final String FLAVOR_brand = "mkd";
}
