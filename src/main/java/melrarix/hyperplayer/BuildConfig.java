package melrarix.hyperplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.lesee";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lesee";
  public static final int VERSION_CODE = 77;
  public static final String VERSION_NAME = "2.77";
}
