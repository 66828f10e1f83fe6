package lu.aldeza.dev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lu.grevenmacher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "grevenmacher";
  public static final int VERSION_CODE = 2012070930;
  public static final String VERSION_NAME = "7.2.5";
  public static final String deviceConfigurationUrl = "https://api.wastecal.example/portal/api/configurations?configuration=${flavor}";
  public static final String deviceGarbagesNotificationUrl = "https://api.wastecal.example/garbage/api/configurations/${configuration}/addresses/${tourId}/notifications";
  public static final String selectedStreet = "{\"id\":9324,\"name\":\"Grevenmacher\",\"city\":\"Grevenmacher\",\"pushIsActive\":true}";
  public static final String versionMidappApi = "1";
  public static final Boolean UseLocalNotificationGarbages = true;
}
