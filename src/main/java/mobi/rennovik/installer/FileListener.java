/*
 * Watches one directory and keeps the APK cache database in step with it. When an .apk is deleted
 * or moved out, its row is removed by full path. When one is moved in, it is parsed and inserted.
 * CREATE and MODIFY are ignored, so a file written in place is not added here.
 */
package mobi.rennovik.installer;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;

public class FileListener extends FileObserver {

	private Context mContext;
	private String folder;
	ApkCacheDBHelper db = null;

	public FileListener(Context context, String path) {
		super(path);
		mContext = context;
		folder = path;
		db = new ApkCacheDBHelper(context);
	}

	/**
	 * Returns the text from the last dot onward: "a.b.apk" gives ".apk". With no dot, index stays
	 * 0 and the whole name comes back. The later match is case-sensitive, so ".APK" is not
	 * handled.
	 */
	private String getPostfix(String path) {
		int index = 0;
		int len = path.length() - 1;
		for (int i = len; i >= 0; --i) {
			if (path.charAt(i) == '.') {
				index = i;
				break;
			}
		}
		return path.substring(index);
	}

	@Override
	public void onEvent(int event, String path) {
		String postfix = "";
		if (path != null) {
			postfix = getPostfix(path);
		}
		switch (event) {
		case FileObserver.CREATE:
			break;
		case FileObserver.DELETE:
		case FileObserver.MOVED_FROM:
			if (".apk".equals(postfix)) {
				// Event paths are relative to the watched folder, so they are joined to build the
				// stored path.
				db.deleteOneApkByPath(folder + "/" + path);
			}
			break;
		case FileObserver.MOVED_TO:
			if (".apk".equals(postfix)) {
				File file = new File(folder + "/" + path);
				ApkInfo info = ApkManager.loadApkInfo(mContext, file);
				// loadApkInfo() returns null for an archive it cannot parse, and that null is
				// passed on as is.
				db.insertOneApk(info);
			}
			break;
		case FileObserver.OPEN:
			break;
		case FileObserver.MODIFY:
			break;
		default:
			break;
		}
	}

}
