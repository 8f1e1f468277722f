package nl.selbevo.android.coversityviewer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "nl.example.android.coversityviewer";
  public static final String BUILD_TYPE = "debug";
}
