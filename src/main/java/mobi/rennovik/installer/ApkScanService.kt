/*
 * Scans each storage volume for APK files on a single low-priority background thread, started from
 * onCreate, and then stops itself. The thread first loads the caches through ApkScanner.init. It
 * then scans every volume mount point in list order. For each directory entered it broadcasts the
 * path and possibly a progress tick. At the end it records the scan time and broadcasts the
 * finished action. The companion fields isScanning, scanProgress and currentScanDir are plain
 * static state that other code reads and that bindService consults.
 */
package mobi.rennovik.installer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import java.io.File
import mobi.rennovik.common.volume.VolumeManagerFactory
import timber.log.Timber

class ApkScanService : Service() {

    /**
     * Handed out by onBind so bound clients can reach this service instance through
     * ApkScanServiceBinder.service.
     */
    private val binder = ApkScanServiceBinder()

    private var mContext: Context? = null

    private lateinit var mApkScanner: ApkScanner

    var externalStoragePath1: String? = null
    var externalStoragePath2: String? = null

    @Deprecated("")
    override fun onStart(intent: Intent, startId: Int) {
        super.onStart(intent, startId)
        // Every startService call resets the progress counter, even while a scan thread is already
        // running.
        scanProgress = 0
    }

    override fun onCreate() {
        super.onCreate()
        Timber.d("service create")
        mContext = this
        mApkScanner = ApkScanner(this)

        // isScanning lives in the companion, so a second creation while a scan thread is still
        // running returns without starting another thread.
        if (isScanning) {
            return
        }
        isScanning = true
        val myThread = Thread {
            Timber.d("scan thread start")
            // Loads the APK and directory caches from the database; it must run before scan, which
            // dereferences both caches with !!.
            mApkScanner.init()
            VolumeManagerFactory.getInstance(mContext)
                .volumeList
                ?.forEach { volume ->
                    Timber.d("${volume.mountPoint}")
                    scan(volume.mountPoint)
                }
            // Cleared before the finish broadcast, so from this point bindService will bind again.
            isScanning = false
            SettingActivity.setLastScanTime(mContext, System.currentTimeMillis())
            val finishedIntent = Intent(Constants.ACTION_SCAN_FINISHED)
            finishedIntent.data = Uri.parse("file:")
            sendBroadcast(finishedIntent)

            stopSelf()
        }
        // Minimum priority keeps the file walk from competing with the UI thread.
        myThread.priority = Thread.MIN_PRIORITY
        myThread.start()
    }

    private fun scan(scanDirPath: String) {
        val shouldScanHiddenDirs: Boolean = SettingActivity.enableScanHiddenDirectories(this)

        val maxScanDepth: Int = SettingActivity.getMaxScanDepth(this)

        // The callback runs for every directory the scanner enters, the volume root included.
        mApkScanner.scan(scanDirPath, maxScanDepth, shouldScanHiddenDirs) {
            currentScanDir = it
            val broadcastIntent = Intent(Constants.ACTION_SCAN_DIR_PATH_CHANGED)
            broadcastIntent.putExtra("path", "file:$it")
            sendBroadcast(broadcastIntent)
            sendScanProgress(scanDirPath)
        }
    }

    /**
     * Progress counts only the direct children of the volume root: a tick is sent when the current
     * directory equals one of the root's immediate entries. For example, a root with 4 subfolders
     * yields at most 4 ticks, and deeper folders add nothing.
     */
    private fun sendScanProgress(path: String) {
        Timber.d("scan $path")
        File(path).listFiles()?.forEach {
            if (currentScanDir == it.absolutePath) {
                Timber.d("scan $currentScanDir")
                scanProgress += 1

                val intent = Intent(Constants.ACTION_SCAN_PROGRESS)
                sendBroadcast(intent)

                // Stops at the first match, so a directory adds at most one tick.
                return
            }
        }
    }

    override fun onDestroy() {
        Utils.log("service destroy")
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        super.onUnbind(intent)
        // Returning false means onRebind is not called for later bindings.
        return false
    }

    inner class ApkScanServiceBinder : Binder() {
        val service: ApkScanService get() = this@ApkScanService

    }

    companion object {
        @JvmField
        var isScanning = false

        @JvmField
        var scanProgress = 0

        @JvmField
        var currentScanDir = ""

        @JvmStatic
        fun bindService(context: Context, connection: ServiceConnection) {
            // No binding is made while a scan is flagged as running.
            if (!isScanning) {
                val serviceIntent = Intent(context, ApkScanService::class.java)
                context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
            }
        }

        /**
         * Returns the contained string when one path contains the other, and null otherwise; "/a"
         * and "/a/b" give "/a". The test is substring containment, not a prefix match.
         */
        fun isDirPathRepeat(str1: String, str2: String): String? {
            return when {
                str1.contains(str2) -> str2
                str2.contains(str1) -> str1
                //不是重复路径
                else -> null
            }
        }
    }
}
