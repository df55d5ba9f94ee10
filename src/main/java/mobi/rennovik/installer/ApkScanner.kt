/*
 * Walks a directory tree down to a depth limit and keeps two caches. One maps each APK path to its
 * parsed info, and the other maps each visited directory to its modified time; both are loaded
 * from and saved back to ApkCacheDBHelper. Each scan first rechecks the cached APKs for deletion
 * or change, then recurses and parses only new or changed .apk files. Add, update and remove
 * events are broadcast with the path under "apkPath". init must be called before scan. scan stores
 * the depth, options and listener in fields, and the recursive scanDir reads those fields instead
 * of taking parameters.
 */
package mobi.rennovik.installer

import android.content.Context
import android.content.Intent
import java.io.File
import java.util.Locale
import timber.log.Timber

internal class ApkScanner(private val mContext: Context) {

    private var mBaseScanDirPath: String? = null
    private val mApkCacheDBHelper = ApkCacheDBHelper(mContext)
    /**
     * Keyed by file path; the value's lastModified is compared with the file's time to decide
     * whether to reparse.
     */
    private var mApkCache: MutableMap<String, ApkInfo>? = null
    private var mApkCacheChanged: Boolean = false
    private var mShouldScanHiddenDirs: Boolean = false

    /**
     * Maps a directory path to its modified time; this class only writes and prunes the map and
     * never uses it to skip a directory.
     */
    private var mScanCache: MutableMap<String, Long>? = null
    private var mScanCacheChanged: Boolean = false
    private var mOnDirChangedListener: ((String) -> Unit)? = null
    private var mMaxDepth: Int = 0
    /**
     * The current recursion level, raised on entering scanDir and lowered on leaving it.
     */
    private var mDepth: Int = 0

    fun init() {
        mApkCache = mApkCacheDBHelper.fetchApkCache()
        mScanCache = mApkCacheDBHelper.fetchScanCache()
    }

    fun scan(
        baseScanDirPath: String?,
        maxDepth: Int,
        scanHiddenDirs: Boolean,
        onDirChanged: (String) -> Unit
    ) {
        // An ignored path returns before any state changes, so nothing is checked or saved.
        if (ApkManager.isIgnorePath(baseScanDirPath)) {
            return
        }

        mBaseScanDirPath = baseScanDirPath
        mOnDirChangedListener = onDirChanged
        mMaxDepth = maxDepth
        mShouldScanHiddenDirs = scanHiddenDirs

        val baseScanDir = File(mBaseScanDirPath)

        if (!baseScanDir.exists()) {
            return
        }
        // Reset so each base directory starts at level 0.
        mDepth = 0

        mScanCacheChanged = false
        mApkCacheChanged = false
        // Runs before the walk, so reparsed entries already carry the new time and the walk does
        // not parse them a second time.
        checkCachedApkFiles()
        scanDir(baseScanDir)

        if (mApkCacheChanged) {
            // Writes the whole value set, not only the entries that changed.
            mApkCacheDBHelper.insertApkCache(mApkCache!!.values)
        }
        if (mScanCacheChanged) {
            // Missing directories are pruned only when the walk recorded at least one directory.
            removeDirNotExists()
            mApkCacheDBHelper.insertScanCache(mScanCache)
        }
    }

    private fun scanDir(dir: File) {
        Timber.d("$mShouldScanHiddenDirs+++$mDepth++${dir.absolutePath}+++$mMaxDepth+++${dir.isHidden}")
        // The base directory enters at 0. With maxDepth 2, the levels entered at 0, 1 and 2 are
        // listed, and a directory entered at 3 returns here. It returns without decrementing,
        // because it never incremented.
        if (mDepth > mMaxDepth) {
            return
        }

        mDepth += 1
        // The listener fires before the hidden check, so hidden directories are still reported.
        mOnDirChangedListener?.invoke(dir.absolutePath)

        if (!mShouldScanHiddenDirs) {
            Timber.d("${dir.absolutePath} hidden: ${dir.isHidden}")
            if (dir.isHidden) {
                // Undoes the increment on this early return so that siblings keep the correct
                // depth.
                --mDepth
                return
            }
        }

        // When listFiles returns null, the directory is skipped and control goes straight to the
        // decrement.
        dir.listFiles()?.let { files: Array<File> ->
            Timber.d("find ${files.size} in ${dir.absoluteFile}")
            for (file in files) {
                if (file.isFile) {
                    Timber.d("scan file ${file.absoluteFile}")
                    val fileName = file.name
                    if (isApkFile(fileName)) {
                        val path = file.path
                        val lastModified = file.lastModified()

                        val needParse: Boolean
                        if (mApkCache!!.containsKey(path)) {
                            val apkInfo = mApkCache!![path]!!
                            // A cached file is reparsed only when its modified time differs.
                            needParse = (lastModified != apkInfo.lastModified)
                        } else {
                            needParse = true
                        }

                        if (needParse) {
                            val apkInfo = ApkManager.loadApkInfo(mContext, file)
                            // A file that fails to parse is not cached, so it is retried on every
                            // scan.
                            if (apkInfo != null) {
                                mApkCache!![file.path] = apkInfo
                                mApkCacheChanged = true

                                sendBroadCast(
                                    Constants.ACTION_NOTIFY_ADD,
                                    file.path
                                )
                            }
                        }
                    }
                } else {
                    if (file.isDirectory) {
                        val path = file.path
                        val lastModified = file.lastModified()
                        // The directory is recorded even if the recursive call then skips it for
                        // depth or for being hidden.
                        mScanCache!![path] = lastModified
                        mScanCacheChanged = true

                        scanDir(file)
                    }
                }
            }
        }
        // Pairs with the increment on entry, so mDepth is back to the caller's level.
        --mDepth
    }


    private fun checkCachedApkFiles() {
        // check if removed
        val deletedPaths: MutableList<String> = ArrayList()
        val needUpdatePaths: MutableList<String> = ArrayList()
        // Paths are collected first and the map is changed afterwards, because removing keys while
        // iterating the map's key set would throw ConcurrentModificationException.
        for (path in mApkCache!!.keys) {
            val file = File(path)
            if (!file.exists()) {
                deletedPaths.add(path)
            } else {
                val lastModified = file.lastModified()
                val apkInfo = mApkCache!![path]!!
                if (lastModified != apkInfo.lastModified) {
                    needUpdatePaths.add(path)
                }
            }
        }

        // update cache
        for (deletePath in deletedPaths) {
            mApkCache!!.remove(deletePath)
            mApkCacheChanged = true
            sendBroadCast(
                Constants.ACTION_NOTIFY_REMOVE,
                deletePath
            )
        }
        for (updatePath in needUpdatePaths) {
            val file = File(updatePath)
            val apkInfo = ApkManager.loadApkInfo(mContext, file)
            if (apkInfo != null) {
                mApkCache!![updatePath] = apkInfo
                mApkCacheChanged = true
                sendBroadCast(
                    Constants.ACTION_NOTIFY_UPDATE,
                    apkInfo.path
                )
            } else {
                // A changed file that no longer parses is dropped from the cache and reported as
                // removed.
                mApkCache!!.remove(updatePath)
                mApkCacheChanged = true
                sendBroadCast(
                    Constants.ACTION_NOTIFY_REMOVE,
                    updatePath
                )
            }
        }
    }

    private fun sendBroadCast(action: String, path: String) {
        val intent = Intent(action)
        intent.putExtra(
            "apkPath",
            path
        )
        mContext.sendBroadcast(intent)
    }

    private fun removeDirNotExists() {
        val removePaths: MutableList<String> = ArrayList()
        for (path in mScanCache!!.keys) {
            if (!File(path).exists()) {
                removePaths.add(path)
            }
        }

        for (path in removePaths) {
            mScanCache!!.remove(path)
            Utils.log("$path removed")
        }
    }

    private fun isApkFile(fileName: String): Boolean {
        // The extension check ignores case and lowercases with the default locale.
        return fileName.lowercase(Locale.getDefault()).endsWith(".apk")
    }
}
