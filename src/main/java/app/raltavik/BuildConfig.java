package app.raltavik;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "app.raltavik";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 108;

  public static final String VERSION_NAME = "0.1.107";

  public static final String API_BASE = "https://api.example";

  public static final long SENSE_IDLE_MS = 90000L;

  public static final long SENSE_BURST_MS = 3000L;

  public static final long FOCUS_IDLE_MS = 60000L;
}
