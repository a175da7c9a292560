package de.welsatra.leitstellenspiel.v2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.welsatra.leitstellenspiel.v2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "de";
  public static final int VERSION_CODE = 2706;
  public static final String VERSION_NAME = "3.0.6";
  public static final String DISPATCHER_URL = "https://dispatcher.game.example";
  public static final String ROUTING_SERVICE_URL = "https://routing.game.example/api/v1/routing";
}
