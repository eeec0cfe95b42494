package app.dalvinia.privateapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.dalvinia.privateapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.5.0-voice-review";
  public static final String GOOGLE_SERVER_CLIENT_ID = "GOOGLE_SERVER_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com";
  public static final String NATIVE_ORIGIN = "https://app-backend.example";
}
