/*
 * String keys for broadcast intent actions and SharedPreferences entries, plus an activity result
 * code and package-related values. Sender and receiver must use these exact strings, spelling
 * included, for an action or key to match.
 */
package mobi.rennovik.installer;

public class Constants {

	public static final String ACTION_NOTIFY_REMOVE = "mobi.rennovik.install.ACTINO_NOTIFY_REMOVE";
	public static final String ACTION_NOTIFY_UPDATE = "mobi.rennovik.installer.ACTION__NOTIFY_UPDATE";
	public static final String ACTION_NOTIFY_ADD = "mobi.rennovik.installer.ACTION_NOTIFY_ADD";
	public static final String ACTION_RELOAD_APP_LIST = "mobi.rennovik.installer.ACTION.RELOAD_APP_LIST";
	public static final String ACTION_LOAD_APK_FINISH = "mobi.rennovik.installer.ACTION.LOAD.APK.FINISH";
    public static final String ACTION_SCAN_FINISHED = "mobi.rennovik.installer.ACTION.SCAN_FINISHED";
    public static final String ACTION_SCAN_DIR_PATH_CHANGED = "mobi.rennovik.installer.ACTION.SCAN_DIR_PATH_CHANGED";
    public static final String ACTION_SCAN_PROGRESS = "mobi.rennovik.installer.ACTION.SCAN.PROGRESS";
	public static final String SHAREDPREFERENCE_NAME = "apk_setting";
    public static final String KEY_LAST_SCAN_TIME = "last_scan_time";
    public static final String KEY_LAST_NOTICE_SCAN_TIME = "last_notice_scan_time";
    public static final String KEY_IS_CACHED = "is_cached";
    public static final String KEY_SCAN_FINISHED= "scan_finished";
    public static final String IS_FIRST_OPEN = "isFirstOpen";
    /**
     * Result code to match in onActivityResult.
     */
    public static final int APP_LOCATE_RESULT_CODE = 10;
	
	public static final String sBase64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	/**
	 * Unlike the other fields it is not final, so it can be reassigned at run time.
	 */
	public static String PRO_VERSION_PACKAGE_NAME = "mobi.rennovik.installerpro";		


}
