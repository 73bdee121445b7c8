package fun.readi.watch;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fun.readi.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.1.1";
  public static final String API_BASE_URL = "https://api.example";
}
