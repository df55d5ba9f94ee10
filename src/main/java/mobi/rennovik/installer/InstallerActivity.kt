/*
 * Runs the installer's main screen: a two-tab pager whose first tab title carries a selected/total
 * count of local APK files, a list of those files filled by a background task or a bound scan
 * service, and dialogs driven by a version checker. Version-checker callbacks never touch views
 * themselves; they post messages to a handler created with the activity, which shows
 * recommendation screens or update prompts, or stores a setting. onCreate must run first, since it
 * assigns mContext, mAdRemover and the shared localApkView that the handler, the task and the
 * lifecycle methods dereference with !!. A first startup binds the scan service at once; later
 * startups list APKs in the background and bind the service once that list is shown.
 */
package mobi.rennovik.installer

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.umeng.analytics.MobclickAgent

import mobi.rennovik.common.FeaturedAppsActivity as FeatureListActivity
import mobi.rennovik.common.RecommendApp
import mobi.rennovik.common.RennovikEventListener as CheckerEventListener
import mobi.rennovik.common.VersionChecker
import mobi.rennovik.installer.splash.StartAdActivity
import mobi.rennovik.utils.MyBillingImpl

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Passed to LocalApkView through setCallBack in onCreate; showAppsStatusInTabText is the CallBacks
 * override here.
 */
class InstallerActivity : AppCompatActivity(), CallBacks {
    /**
     * Set only when conn reports a connection, not when bindService is called; unbinding in
     * startScanInService and onDestroy happens only while it is true.
     */
    private var isBind = false
    private lateinit var mAdapter: ViewPageFragmentAdapter

    private lateinit var pager: ViewPager
    /**
     * tab_content keeps the plain titles and tab_content_real the HTML-decorated ones shown as
     * page titles; getCount uses tab_content_real's size, so both must stay the same length (two
     * entries).
     */
    private var tab_content: Array<String> = emptyArray()
    private var tab_content_real: Array<String>  = emptyArray()

    private var service: ApkScanService? = null
    private lateinit var mContext: Context

    lateinit var mBilling: MyBillingImpl
    /**
     * True when in-app purchase has removed ads; checkIABStatus sets it to true while no status is
     * stored yet, and it gates recommendation popups and the popAD flag given to the version
     * checker.
     */
    var mIAPAdRemoved = false
    private lateinit var mAdRemover: AdRemover
    private var mSubMenu: SubMenu? = null
    private val viewModel = InstallerViewModel()

    private var mChecker: VersionChecker? = null

    /**
     * Reads the APK list off the main thread, then on the main thread rebuilds localApkView's list
     * and starts a scan.
     */
    inner class ListApksAsyncTask : AsyncTask<Void?, Void?, List<ApkInfo>>() {
        override fun onPreExecute() {
            // Runs on the main thread before doInBackground, so localApkView must already have
            // been created in onCreate.
            localApkView!!.hideErrorAndFeatureLayout()
        }

        override fun doInBackground(vararg args: Void?): List<ApkInfo> {
            return ApkManager.getApkList(mContext)
        }

        override fun onPostExecute(result: List<ApkInfo>) {
            localApkView!!.clearApkListAdapter()
            for (apkInfo in result) {
                localApkView!!.addToApkListAdapter(apkInfo)
            }
            localApkView!!.checkApkInstalled()
            sendApkCountsToGA(result)
            localApkView!!.sortApkListAdapter()
            // Counts are read after the list has been rebuilt, so the first tab shows e.g.
            // "(3/10)" for the new list.
            showAppsStatusInTabText(localApkView!!.selectedAppsCount, localApkView!!.appsCount)

            // Starts the scan only after the list is shown; startScanInService lets go of a
            // finished binding first.
            startScanInService()
        }
    }

    /**
     * Built on the thread that creates the activity, so messages posted from the listener
     * callbacks are handled there; msg.what picks the branch and messages with a null obj are
     * ignored.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SHOW_RECOMMEND_APP_MSG_ID -> {
                    if (msg.obj != null) {
                        // A recommendation is shown only when neither the ad remover nor a
                        // purchase has removed ads.
                        if (!mAdRemover.shouldRemoveAD() && !mIAPAdRemoved) {
                            val app = msg.obj as RecommendApp
                            val intent = Intent(mContext, RecommendAppActivity::class.java)
                            intent.putExtra("recommend_app", app)
                            mContext.startActivity(intent)
                        }
                    }
                }
                // an update is available
                VersionChecker.Defs.BRING_USER_TO_UPDATE -> {
                    if (msg.obj != null) {
                        val jsonObject = msg.obj as JSONObject
                        // Only the "update_info" key leads to a dialog; if getString throws, the
                        // exception is printed and no dialog appears.
                        if (jsonObject.has("update_info")) {
                            try {
                                bringUserToUpdate(jsonObject.getString("update_info"))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                }
                // no update is available
                VersionChecker.Defs.NO_UPDATE -> noticeNoUpdate()
                // app data fetched by the version checker
                VersionChecker.Defs.UPDATE_APP_DATA -> {
                    if (msg.obj != null) {
                        val jsonObject = msg.obj as JSONObject
                        if (jsonObject.has("appturbo")) {
                            try {
                                // A value of 1 turns the setting on and any other integer turns it
                                // off; a non-numeric value throws and leaves the setting
                                // unchanged.
                                val appTurboint = jsonObject.getInt("appturbo")
                                Utils.log("appturbo: $appTurboint")
                                SettingActivity.setAppTurboEnabled(mContext, appTurboint == 1);
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                // package list changed
                LocalApkView.SCAN_APP_ID -> {
                    // LocalApkView's SCAN_APP_ID empties the list, adds the footer and refreshes
                    // the selection count.
                    localApkView!!.clearApkListAdapter()
                    localApkView!!.addListViewFoot()
                    localApkView!!.showSelectedAppsCount()
                }
            }
        }
    }

    /**
     * Each callback only wraps its payload in a handler message with the matching code, so the UI
     * work runs in handleMessage; the saved-data and package-update callbacks do nothing.
     */
    private val rennovikEventListener: CheckerEventListener = object : CheckerEventListener {
        override fun onFetchedRecommendApp(recommendApp: RecommendApp) {
            val msg = handler.obtainMessage(SHOW_RECOMMEND_APP_MSG_ID)
            msg.obj = recommendApp
            msg.sendToTarget()
        }

        override fun onFetchedData(data: JSONObject) {
            val msg = handler.obtainMessage(VersionChecker.Defs.UPDATE_APP_DATA)
            msg.obj = data
            msg.sendToTarget()
        }

        override fun noUpdateNotification() {
            handler.obtainMessage(VersionChecker.Defs.NO_UPDATE).sendToTarget()

        }

        override fun hasUpdate(json: JSONObject) {
            val msg = handler.obtainMessage(VersionChecker.Defs.BRING_USER_TO_UPDATE)
            msg.obj = json
            msg.sendToTarget()
        }

        override fun onSavedRecommendAppData(appDataList: MutableList<out RecommendApp>) {

        }

        override fun onPkgUpdateNotification(pkgList: MutableList<String>) {

        }
    }

    /**
     * The binder is not kept; the connection only records whether the service is bound.
     */
    private val conn: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            isBind = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            isBind = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The locale is applied before super.onCreate and before any string below is loaded.
        Utils.setLocale(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_paper_tabs)
        val toolbar: Toolbar = findViewById(R.id.topAppBar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)
        // The handler, the task and most methods read mContext, so none of them may run before
        // this assignment.
        mContext = this
        mAdRemover = AdRemover(mContext, Constants.PRO_VERSION_PACKAGE_NAME)

        // Index 0 is the local tab and index 1 the find-apps tab; showAppsStatusInTabText always
        // rewrites index 0.
        tab_content =
            arrayOf(resources.getString(R.string.tab_local), resources.getString(R.string.tab_find_apps))
        // A copy, so decorating tab_content_real leaves the plain titles in tab_content to rebuild
        // from.
        tab_content_real = tab_content.clone()
        mAdapter = ViewPageFragmentAdapter(supportFragmentManager)

        pager = findViewById(R.id.pager)
        pager.adapter = mAdapter
        val tabLayout: TabLayout = findViewById(R.id.tab_layout)

        tabLayout.setupWithViewPager(pager)

        //初始化IAP
        checkIABStatus()

        // Stored in the companion object and replaced on each onCreate; it must exist before
        // initOperation below dereferences it.
        localApkView = LocalApkView(layoutInflater, mContext, mAdRemover)
        localApkView!!.setCallBack(this)

        searchView = SearchView(layoutInflater, this, mAdRemover);

        isGooglePlayInstalled()

        Utils.getDefaultIconBitmap(mContext)

        if (SettingActivity.enableNotification(mContext))
            Utils.enableNotification(mContext)

        // A returned value of 0 takes the scan path; any other value lists APKs in the background.
        initOperation(SettingActivity.getAndIncreaseStartupTimes(mContext))

        setupVersionChecker()

        showAd()

        // The quit dialog is prepared only when no ad remover, validated promotion code or
        // purchase removes ads.
        if (!mAdRemover.shouldRemoveAD() && !Utils.isPromotionCodeValidated(mContext) && !mIAPAdRemoved) {
            initQuitDialog()
        }

        handler.postDelayed(
            {  },
            1000
        )

        showSplash()

        // From Android 11 on, broad file access needs the all-files permission, granted only on a
        // system settings screen; the dialog opens that screen for this package's URI.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.external_permission_title))
                    .setMessage(getString(R.string.external_permission_desc))
                    .setPositiveButton(getString(R.string.external_permission_btn_confirm)) { _, _ ->
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                    .setNegativeButton(getString(R.string.external_permission_btn_no), null)
                    .show()
            }
        }
        // Runs on every version, so the runtime read/write request can appear alongside the dialog
        // above.
        isStoragePermissionGranted()
    }

    private val permissions = arrayOf<String>(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Returns true when both permissions are held or below Android 6; otherwise requests both with
     * request code 1 and returns false, and onCreate does not use the result.
     */
    private fun isStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                Timber.d("Permission is granted")
                return true
            } else {
                Timber.d("Permission is revoked")
                ActivityCompat.requestPermissions(this, permissions, 1)
                return false
            }
        } else {
            Timber.d("Permission is granted")
            return true
        }
    }

    private fun showSplash() {
        val intent = Intent(this, StartAdActivity::class.java)
        intent.putExtra("pid", "YOUR_SPLASH_PLACEMENT_ID")
        startActivity(intent)
    }

    /**
     * With no stored status, ads count as removed until told otherwise; if MyBillingImpl's
     * constructor throws, mBilling stays unassigned and ads are switched back on.
     */
    fun checkIABStatus() {
        if (!SettingActivity.isRemoveADIABStatusSetted(mContext))
            mIAPAdRemoved = true
        else
            mIAPAdRemoved = SettingActivity.isIABStatusADRemoved(mContext)

        try {
            mBilling = MyBillingImpl(this)
        } catch (e: Exception) {
            showAdOnFirstIAPCheckFailed()
        }

    }

    fun showAdOnFirstIAPCheckFailed() {
        // Stores false only when no status exists yet, so the next startup finds a stored status
        // and setupVersionChecker no longer returns early.
        SettingActivity.setRemoveADIABStatusFalseIfNotSetted(mContext)
        updateAd(false)
    }

    fun updateAd(removeAd: Boolean) {
        // No-op when unchanged; e.g. with mIAPAdRemoved true, updateAd(false) sets it to false and
        // calls showAd, while updateAd(true) just records true.
        if (mIAPAdRemoved == removeAd) return
        Log.d("IAP", "updateAd: $removeAd")
        mIAPAdRemoved = removeAd
        if (!removeAd) showAd()
    }

    fun destroyIAB() {
    }

    fun setupVersionChecker() {

        // Skipped until some ad-removal status has been stored, so a first startup whose billing
        // setup did not throw runs no version check.
        if (!SettingActivity.isRemoveADIABStatusSetted(mContext)) return

        // Automatic update checks need both the user setting and the market's permission; popAD
        // also requires that no kind of ad removal applies.
        val auto = (SettingActivity.enableAutoUpdate(mContext)
                && Utils.market.shouldCheckUpdate())

        val popAD = (Utils.market.shouldShowRecommendApps()
                && !mAdRemover.shouldRemoveAD() && !mIAPAdRemoved)

        mChecker = VersionChecker(mContext, rennovikEventListener, false)
        Timber.d("VersionChecker", "popup recommend:  $popAD")
        mChecker!!.checkUpdateinThread(auto,  popAD)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        // Order values 4 and 8 place Settings before Feedback.
        menu?.add(0, SETTING_ID, 4, getString(R.string.menu_setting))
        menu?.add(0, FEEDBACK_ID, 8, getString(R.string.setting_feedback))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            SETTING_ID -> {
                val intent = Intent()
                intent.setClass(this, SettingActivity::class.java)
                startActivity(intent)
            }
            FEEDBACK_ID -> Utils.sendFeedback(mContext)
        }
        return true
    }

    private fun showFeaturedApps() {
        startActivity(Intent()
            .setClass(this, FeatureListActivity::class.java)
        )
    }

    private fun initOperation(startupTimes: Int) {
        if (startupTimes == 0) {
            startScanAndShowScanStatus()
        } else {
            listApksInBackground()
        }
    }

    private fun startScanAndShowScanStatus() {
        localApkView!!.clearApkListAdapter()
        startScanInService()
    }

    /**
     * While a scan is still running the current binding is kept and bindService is called again
     * with the same connection.
     */
    private fun startScanInService() {
        // A bound service outlives its scan, so a finished binding is let go first: the new bind
        // then creates the service again, and that scans.
        if (isBind && !ApkScanService.isScanning) {
            unbindService(conn)
            isBind = false
        }
        ApkScanService.bindService(this, conn)

    }

    private fun listApksInBackground() {
        // With storage unmounted only a toast appears, so this path neither lists APKs nor starts
        // a scan.
        if (Utils.isExternalStorageMounted()) {
            ListApksAsyncTask().execute()
            localApkView!!.hideErrorAndFeatureLayout()
        } else
            Toast.makeText(this, R.string.sdcart_not_mounted, Toast.LENGTH_LONG).show()
    }

    private fun isGooglePlayInstalled() {
        val sp = mContext.getSharedPreferences(
            Constants.SHAREDPREFERENCE_NAME,
            MODE_PRIVATE
        )

        if (!sp.getBoolean("isGooglePlayInstalledSended", false)) {
            try {
                packageManager.getPackageInfo(
                    "com.android.vending",
                    0
                )
            } catch (e: PackageManager.NameNotFoundException) {
            }
            sp.edit().putBoolean("isGooglePlayInstalledSended", true).apply()
        }
    }

    private fun sendApkCountsToGA(apkList: List<ApkInfo>) {
        val sp = mContext.getSharedPreferences(
            Constants.SHAREDPREFERENCE_NAME,
            MODE_PRIVATE
        )
        sp.getBoolean("isSendApkCountsToGA", false)
    }

    /**
     * Highlights tab p in white and tab last in grey; both indexes must be 0 or 1, and writing
     * index 0 drops any count suffix set by showAppsStatusInTabText.
     */
    fun setViewPagerTabTextColor(p: Int, last: Int) {
        tab_content_real[p] = "<font color=\"#ffffff\"><b>" + tab_content[p] + "</b></font>"
        tab_content_real[last] = "<font color=\"#5e5e5e\"><b>" + tab_content[last] + "</b></font>"

        // The refresh is posted to the UI thread, so this may be called from any thread.
        runOnUiThread {
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * E.g. selected 3 and total 10 give the local title followed by a grey "(3/10)".
     */
    override fun showAppsStatusInTabText(selected: Int, total: Int) {
        tab_content_real[0] = "<font color=\"#ffffff\"><b>" + tab_content[0] +
                "</b></font><font color=\"#898989\"> (" + selected + "/" + total + ")</font>"
        runOnUiThread {
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        var result = true
        // Back is handled on key release by finishing directly; every other key and action goes to
        // the superclass.
        if (event.action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish()
            } else {
                result = super.onKeyUp(keyCode, event)
            }
        } else {
            result = super.onKeyUp(keyCode, event)
        }
        return result
    }

    override fun onDestroy() {
        super.onDestroy()
        // localApkView and searchView must still be set here; the service is unbound only if conn
        // reported a connection.
        localApkView!!.unregisterBroadcast()
        searchView!!.workerThread.quit()
        if (isBind) unbindService(conn)
        destroyIAB()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // isClearCache is a shared flag set elsewhere; when true, resuming rescans from scratch
        // and clears it, otherwise installed states are rechecked and the list is reloaded if the
        // ignore list changed.
        if (isClearCache) {
            localApkView!!.addListViewFoot()
            startScanAndShowScanStatus()
            isClearCache = false
        } else {
            localApkView!!.checkApkInstalled()
            localApkView!!.checkIgnoreListChanged { listApksInBackground() }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This result code must come with an Intent carrying "locateAppPkgName". data!! throws if
        // the caller returns none.
        if (resultCode == Constants.APP_LOCATE_RESULT_CODE) {
            // Switches to the local tab before scrolling to the located package and refreshing the
            // select-all button and count.
            pager.currentItem = 0
            val locatePkg = data!!.getStringExtra("locateAppPkgName")
            localApkView!!.locateApp(localApkView!!.getLocateAppPosition(locatePkg))
            localApkView!!.setSelectAllButtonBg()
            localApkView!!.showSelectedAppsCount()
        }
    }

    private fun initQuitDialog() {
    }

    inner class ViewPageFragmentAdapter(fm: FragmentManager?) :
        FragmentPagerAdapter(fm!!) {

        override fun getItem(position: Int): Fragment {
            // Each page position gets a new fragment built from its index.
            return ViewPageFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return tab_content_real.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // fromHtml turns the font tags in tab_content_real into styled text.
            return Html.fromHtml(tab_content_real[position])
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        showAd()
    }

    fun bringUserToUpdate(updateInfo:String) {
        var msg = getString(R.string.notice_update_msg)
        // An empty updateInfo leaves only the base message; otherwise trimIndent drops the first
        // and last blank lines, so a blank line precedes both the what's-new heading and the
        // update text.
        if(updateInfo!="") {
            msg += """
                
                
                ${getString(R.string.what_is_new)}
                
                $updateInfo
                """.trimIndent()
        }
        // Any exception from building or showing the dialog is swallowed, and no prompt appears.
        try {
            val adb = AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.menu_update)
                ) { dialog, which -> Utils.gotoMarket(this@InstallerActivity, packageName) }
                .setNegativeButton(getString(R.string.update_later)
                ) { dialog, which ->

                }
            adb.show()
        } catch (e: Exception) {
        }
    }

    fun noticeNoUpdate()
    {
        // Same pattern as bringUserToUpdate: a single OK button, and failures to show are
        // swallowed.
        try {
            val builder = AlertDialog.Builder(this)
                .setMessage(R.string.no_update_txt)
                .setPositiveButton(getString(R.string.ok)
                ) { dialog, which ->

                }
            builder.show()
        } catch (e: Exception) {
        }

    }

    fun showAd() {
    }

    companion object {

        private const val DELETE_ID = 7

        private const val FEEDBACK_ID = 8
        private const val SORT_ID = 2
        private const val SETTING_ID = 1

        private const val EXIT_ID = 4
        private const val UPDATE_ID = 5
        private const val HELP_ID = 6
        private const val SEARCH_ID = 9
        private const val SCAN_APP_ID = 10
        private const val MENU_ID = 15
        private const val FEATURED_ID = 13

        @JvmField
        var isClearCache = false

        @JvmField
        var localApkView: LocalApkView? = null


        /**
         * Shares the one handler with VersionChecker.Defs and LocalApkView codes, so it must
         * differ from all of them for handleMessage to route it correctly.
         */
        private const val SHOW_RECOMMEND_APP_MSG_ID = 0x100009

        @JvmField
        var searchView: SearchView? = null

    }


}
