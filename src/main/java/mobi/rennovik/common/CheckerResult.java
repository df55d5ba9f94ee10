package mobi.rennovik.common;

import org.json.JSONObject;

/**
 * An update check's answer: whether the server has a newer version, and its "data" object.
 */
public class CheckerResult {
	public boolean needUpdate;
	public JSONObject js;

	public CheckerResult(boolean needUpdate, JSONObject js) {
		this.needUpdate = needUpdate;
		this.js = js;
	}
}
