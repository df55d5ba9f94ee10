package mobi.rennovik.constants;

/**
 * App ID and app key values for LeanCould, held as constant strings.
 */
public interface LCConstants {
	/** LeanCould AppId 配置**/
	String LC_APP_ID = "YOUR_LC_APP_ID";
	
	/** LeanCould App密匙 配置**/
	String LC_APP_KEY = "YOUR_LC_APP_KEY";

}
