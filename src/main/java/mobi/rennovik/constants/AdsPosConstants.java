package mobi.rennovik.constants;

/**
 * Ad placement keys; each value is the string that identifies one placement.
 */
public interface AdsPosConstants {
	/** Banner广告, quit dialog<br/><b>广告位类型:</b> banner **/
	String QUIT_BANNER = "quit_banner";
	
	/** 安装成功弹出窗口中的Native广告<br/><b>广告位类型:</b> native **/
	String SUCCESS_DIALOG_NATIVE = "success_dialog_native";
}
