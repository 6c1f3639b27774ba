package at.zaltano.android;

public interface Constants {
    String TAG = "IDM";

    /**
     * The portal API base; the system property apiurl points it elsewhere, such as a local stand-in.
     */
    String apiurl = System.getProperty("apiurl", "https://www.myidm.at/api/");

    /**
     * Five minutes, counted in seconds.
     */
    int CACHE_LIFETIME = 5 * 60;

    String EXTRA_URL = "at.zaltano.android";
    String EXTRA_HEATPUMP_ID = "heatpump_id";

    int INVALID = 2;

    int REQUEST_PHOTO_FROM_DEVICE = 10;
    int REQUEST_PHOTO = 11;

    int REQUEST_COMMAND = 5, REQUEST_COMMAND_TEMP = 6;
    /**
     * Used as activity result codes, chosen to match the HTTP status values 200 and 500.
     */
    int OK = 200, FAIL = 500;
}
