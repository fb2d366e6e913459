package ir.mireren;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.mireren";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.0 - 200802";
  public static final int VERSION_CODE = 20100;
}
