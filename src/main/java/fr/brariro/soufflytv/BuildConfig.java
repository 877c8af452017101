package fr.brariro.soufflytv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.brariro.soufflytv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "0.9.14-tv";
  public static final boolean IS_TV = true;
}
