/*
 * Builds a cached list of storage mount points from the vold config files (dev_mount lines in
 * vold.fstab, then the first volume_sdcard block in vold.conf) plus the external storage
 * directory. Config entries are kept only if the path exists, is listed in /proc/mounts and is not
 * a symbolic link; rejected ones go to a separate bad list, while the external storage directory
 * is added without those checks. The singleton constructor loads /proc/mounts first because
 * isMounted reads it, then builds the main list, then the removable list and the SD-named list
 * derived from it. Callers can map a path to its deepest known mount point, ask whether a path
 * sits under a rejected mount point, and read or format StatFs sizes.
 */
package mobi.rennovik.installer;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MountInfoManager {

    public static final String TAG = MountInfoManager.class.getSimpleName();
    public static final String FROYO_VOLUME_CONFIG_FILE_PATH = "/etc/vold.fstab";
    public static final String ECLAIR_VOLUME_CONFIG_FILE_PATH = "/etc/vold.conf";

    public static final String MOUNT_INFO_FILE_PATH = "/proc/mounts";
    /**
     * Single shared instance, created on the first getInstance call and returned unchanged
     * afterwards.
     */
    public static MountInfoManager sMountInfoManager = null;

    private List<MountInfo> mMountInfoList = null;
    private List<MountInfo> mRemovableMountInfoList = null;
    private List<MountInfo> mRemovableSDMountInfoList = null;
    private List<String> mProcMountList = null;
    /**
     * Mount points from the config files that failed the existence, mount or symlink checks;
     * isPathInBadMountPoint consults it.
     */
    private List<String> mBadMountPointList = null;
    /**
     * Cache for getMountInfoListWithoutContains, built on its first call from whatever
     * mMountInfoList holds then.
     */
    private List<MountInfo> mNoContainsMountInfoList = null;


    /**
     * Order matters: isMounted reads mProcMountList, so it must be loaded before the list is
     * built, and getRemovableSDMountPoint iterates mRemovableMountInfoList without a null check,
     * so getRemovableMountPoint must run first.
     */
    private MountInfoManager() {

        loadProcMountInfo();

        getMountInfoList();

        getRemovableMountPoint();
        getRemovableSDMountPoint();
    }

    public static MountInfoManager getInstance() {

        if (sMountInfoManager == null) {
            sMountInfoManager = new MountInfoManager();
        }

        return sMountInfoManager;
    }

    /**
     * Keeps only mount points that are not nested inside another listed mount point, comparing
     * every pair. Example: with /mnt/sdcard and /mnt/sdcard/ext, the second starts with
     * "/mnt/sdcard/" and is dropped, while /mnt/sdcard is kept.
     */
    public List<MountInfo> getMountInfoListWithoutContains() {
        if (mNoContainsMountInfoList == null) {
            mNoContainsMountInfoList = new ArrayList<MountInfo>();

            List<MountInfo> mountInfoList = getMountInfoList();

            int n = mountInfoList.size();
            for (int i = 0; i < n; i++) {
                MountInfo mountInfoI = mountInfoList.get(i);
                boolean flag = false;
                for (int j = 0; j < n; j++) {
                    if (i == j)
                        continue;

                    MountInfo mountInfoJ = mountInfoList.get(j);
                    // Appending "/" before the prefix test stops /mnt/sdcard2 from counting as
                    // inside /mnt/sdcard.
                    if (mountInfoI.getMountPoint().startsWith((mountInfoJ.getMountPoint() + "/"))) {
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    mNoContainsMountInfoList.add(mountInfoI);
                }
            }

        }

        return mNoContainsMountInfoList;
    }

    public List<MountInfo> getMountInfoList() {

        // The whole scan runs once; later calls return the same list object, so changes to mounts
        // after construction are not seen.
        if (mMountInfoList == null) {

            mMountInfoList = new ArrayList<MountInfo>();
            mBadMountPointList = new ArrayList<String>();

            /**
             * on Froyo, read config file /etc/vold.fstab, mount point is like
             * this: dev_mount sdcard /mnt/sdcard 1 /devices/sdio_slot1/mmc_host/mmc0
             */
            File froyoFile = new File(FROYO_VOLUME_CONFIG_FILE_PATH);
            if (froyoFile.exists()) {
                Log.d(TAG, "--" + FROYO_VOLUME_CONFIG_FILE_PATH + " exists");
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(froyoFile)));
                    String line = null;
                    // Captures label, mount point and part as the first three whitespace-separated
                    // fields after dev_mount; a trailing whitespace is required, so a line ending
                    // right after the third field does not match. For the example above the groups
                    // are sdcard, /mnt/sdcard and 1.
                    Pattern pattern = Pattern.compile("^dev_mount\\s+([^\\s]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+");
                    String mountPoint = null;
                    Matcher matcher = null;

                    while ((line = br.readLine()) != null) {
                        Log.d(TAG, line);
                        matcher = pattern.matcher(line);
                        if (matcher.find()) {
                            mountPoint = matcher.group(2);

                            // Cuts the mount point at its first colon, e.g. "/mnt/sdcard:x"
                            // becomes "/mnt/sdcard"; a colon at index 0 is left in place because
                            // of the i > 0 test.
                            int i = mountPoint.indexOf(":");
                            if (i > 0) {
                                mountPoint = mountPoint.substring(0, i);
                            }

                            // Normalising before the duplicate test makes "/mnt/sdcard/" and
                            // "/mnt/sdcard" count as the same entry.
                            mountPoint = removeSlashAtEnd(mountPoint);

                            // A mount point already in the list is skipped entirely and is not
                            // added to the bad list either.
                            if (!isMountPointExists(mountPoint)) {
                                if (new File(mountPoint).exists() && isMounted(mountPoint)) {
                                    if (checkMountPoint(mountPoint)) {
                                        //add to list
                                        MountInfo mountInfo = new MountInfo(matcher
                                                .group(1), mountPoint, matcher.group(3));
                                        mMountInfoList.add(mountInfo);
                                        Log.d(TAG, mountInfo.toString());
                                        // The continue skips the bad-list add below, so only
                                        // entries failing the existence, mount or symlink check
                                        // reach it.
                                        continue;
                                    }
                                }
                                mBadMountPointList.add(mountPoint);
                            }
                        }
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            } else {
                Log.d(TAG, "--" + FROYO_VOLUME_CONFIG_FILE_PATH + " not exists");
            }


            /**
             * on Eclair, read config file /etc/vold.conf, mount point is like
             * this: volume_sdcard {
             dev_t 179:0
             mount_point /sdcard
             }
             */
            File eclairFile = new File(ECLAIR_VOLUME_CONFIG_FILE_PATH);
            if (eclairFile.exists()) {
                Log.d(TAG, "--" + ECLAIR_VOLUME_CONFIG_FILE_PATH + " exists");

                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(eclairFile)));
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    String mountPoint = null;

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    String content = sb.toString();
                    Log.d(TAG, content);
                    // The non-greedy DOTALL match takes only the first volume_sdcard block, ending
                    // at its first closing brace, and only the first mount_point inside it is
                    // used.
                    Pattern pattern = Pattern.compile("volume_sdcard\\s*\\{(.*?)\\}",
                            Pattern.DOTALL);
                    Matcher matcher = pattern.matcher(content);
                    if (matcher.find()) {
                        content = matcher.group(1);
                        pattern = Pattern.compile("mount_point\\s+([^\\s]+)");
                        matcher = pattern.matcher(content);
                        if (matcher.find()) {
                            mountPoint = matcher.group(1);
                            mountPoint = removeSlashAtEnd(mountPoint);
                            if (!isMountPointExists(mountPoint)) {
                                if (new File(mountPoint).exists() && isMounted(mountPoint)) {
                                    if (checkMountPoint(mountPoint)) {
                                        //add to list
                                        MountInfo mountInfo = new MountInfo("", mountPoint, "");
                                        mMountInfoList.add(mountInfo);
                                        Log.d(TAG, mountInfo.toString());

                                    } else {
                                        mBadMountPointList.add(mountPoint);
                                    }
                                } else {
                                    mBadMountPointList.add(mountPoint);
                                }
                            }
                        }
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            } else {
                Log.d(TAG, "--" + ECLAIR_VOLUME_CONFIG_FILE_PATH + " not exists");
            }

            //also use Environment.getExternalStorageDirectory()

            File externalStorageDir = Environment.getExternalStorageDirectory();
            if (externalStorageDir != null) {
                String mountPoint = externalStorageDir.getAbsolutePath();
                mountPoint = removeSlashAtEnd(mountPoint);
                if (!isMountPointExists(mountPoint)) {
                    MountInfo mountInfo = new MountInfo("", externalStorageDir.getAbsolutePath(), "");
                    mMountInfoList.add(mountInfo);
                }
            }

        }

        return mMountInfoList;
    }

    public List<String> getBadMountPointList() {
        return mBadMountPointList;
    }

    /**
     * Removes at most one trailing slash; "/" itself becomes the empty string.
     */
    public String removeSlashAtEnd(String mountPoint) {
        if (mountPoint.endsWith("/")) {
            mountPoint = mountPoint.substring(0, mountPoint.length() - 1);
        }
        return mountPoint;
    }

    /**
     * Exact string comparison against mMountInfoList, so it needs the list to have been created
     * and expects callers to pass slash-trimmed paths.
     */
    public boolean isMountPointExists(String mountPoint) {
        boolean flag = false;
        int n = mMountInfoList.size();
        for (int i = 0; i < n; i++) {
            MountInfo existsMountInfo = mMountInfoList.get(i);
            if (existsMountInfo.getMountPoint().equals(mountPoint)) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * A path is bad when it lies under a bad mount point and no deeper good mount point covers it;
     * only the first bad entry that prefixes the path decides. Example: bad /mnt/sdcard, good
     * /mnt/sdcard/ext, path /mnt/sdcard/ext/a: the good prefix "/mnt/sdcard/ext/" (16 chars) is
     * longer than the bad "/mnt/sdcard/" (12), so the result is false.
     */
    public boolean isPathInBadMountPoint(String path) {
        boolean isInBadMountPoint = false;
        int n = mBadMountPointList.size();
        MountInfo goodMountInfo = getMountPointByPath(path);
        for (int i = 0; i < n; i++) {
            String badMountPoint = mBadMountPointList.get(i);
            if (!badMountPoint.endsWith("/")) {
                badMountPoint = badMountPoint + "/";
            }

            // The bad mount point carries a trailing slash but the path is not given one, so a
            // path equal to the bad mount point itself does not match.
            if (path.startsWith(badMountPoint)) {
                if (goodMountInfo == null) {
                    isInBadMountPoint = true;
                } else {
                    String goodMountPoint = goodMountInfo.getMountPoint();
                    if (!goodMountPoint.endsWith("/")) {
                        goodMountPoint = goodMountPoint + "/";
                    }

                    if (goodMountPoint.length() < badMountPoint.length()) {
                        isInBadMountPoint = true;
                    }
                }

                break;
            }
        }

        return isInBadMountPoint;
    }

    /**
     * Looks for a /proc/mounts line whose source starts with /dev and which contains the mount
     * point surrounded by spaces, so /mnt/sd does not match a line for /mnt/sdcard. Mounts whose
     * source does not start with /dev never count.
     */
    private boolean isMounted(String mountPoint) {

        boolean flag = false;

        if (mountPoint.endsWith("/")) {
            mountPoint = mountPoint.substring(0, mountPoint.length() - 1);
            Log.d(TAG, mountPoint);
        }

        if (mProcMountList.size() > 0) {
            int n = mProcMountList.size();
            String line = null;
            String sep = " ";
            String mountPattern = sep + mountPoint + sep;
            for (int i = 0; i < n; i++) {
                line = mProcMountList.get(i);

                if (line.startsWith("/dev") && line.contains(mountPattern)) {
                    flag = true;
                    break;
                }
            }

            return flag;
        }

        // When /proc/mounts could not be read the list is empty and every mount point is treated
        // as mounted.
        return true;
    }

    /**
     * On a read failure the stack trace is printed and the list stays empty or partial, which
     * makes isMounted lenient.
     */
    private void loadProcMountInfo() {
        mProcMountList = new ArrayList<String>();

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(MOUNT_INFO_FILE_PATH));

            String line = null;

            while ((line = bufferedReader.readLine()) != null) {
                mProcMountList.add(line);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the raw /proc/mounts lines joined with newlines, or an empty string if nothing was
     * loaded.
     */
    public String getProcMountInfo() {
        StringBuilder sb = new StringBuilder();

        if (mProcMountList != null) {
            int n = mProcMountList.size();
            for (int i = 0; i < n; i++) {
                String line = mProcMountList.get(i);
                sb.append(line + "\n");
            }
        }

        return sb.toString();
    }

    /**
     * Longest-prefix match over mMountInfoList, returning null when nothing matches. Both sides
     * get a trailing slash, so a path equal to a mount point matches and /mnt/sdcard2/x does not
     * match /mnt/sdcard. Example: entries /mnt/sdcard and /mnt/sdcard/ext with path
     * /mnt/sdcard/ext/a return the /mnt/sdcard/ext entry.
     */
    public MountInfo getMountPointByPath(String targetPath) {
        MountInfo maxMountInfo = null;
        int n = mMountInfoList.size();
        String mountPoint = null;

        if (!targetPath.endsWith("/")) {
            targetPath = targetPath + "/";
        }

        for (int i = 0; i < n; i++) {
            MountInfo mountInfo = mMountInfoList.get(i);
            mountPoint = mountInfo.getMountPoint();

            if (!mountPoint.endsWith("/")) {
                mountPoint = mountPoint + "/";
            }

            if (targetPath.startsWith(mountPoint)) {
                if (maxMountInfo == null) {
                    maxMountInfo = mountInfo;
                } else {
                    String maxMountPoint = maxMountInfo.getMountPoint();
                    // Strictly greater length is needed to replace the current best, so of two
                    // equal-length matches the earlier list entry wins.
                    if (mountInfo.getMountPoint().length() > maxMountPoint.length()) {
                        maxMountInfo = mountInfo;
                    }
                }
            }
        }

        return maxMountInfo;
    }

    /**
     * Entries whose part is "auto", taken from mMountInfoList once; the result is cached.
     */
    public List<MountInfo> getRemovableMountPoint() {
        if (mRemovableMountInfoList == null) {
            int n = mMountInfoList.size();
            mRemovableMountInfoList = new ArrayList<MountInfo>();
            for (int i = 0; i < n; i++) {
                MountInfo mountInfo = mMountInfoList.get(i);
                if (mountInfo.isRemovable()) {
                    mRemovableMountInfoList.add(mountInfo);
                }
            }
        }

        return mRemovableMountInfoList;
    }

    /**
     * Filters the removable list by a case-insensitive "sd" substring anywhere in the mount point,
     * so /mnt/sdcard and /storage/extSdCard both qualify.
     */
    public List<MountInfo> getRemovableSDMountPoint() {
        if (mRemovableSDMountInfoList == null) {
            mRemovableSDMountInfoList = new ArrayList<MountInfo>();

            int n = mRemovableMountInfoList.size();

            for (int i = 0; i < n; i++) {
                MountInfo mountInfo = mRemovableMountInfoList.get(i);
                if (mountInfo.getMountPoint().toLowerCase().contains("sd")) {
                    mRemovableSDMountInfoList.add(mountInfo);
                }
            }
        }

        return mRemovableSDMountInfoList;
    }

    /**
     * Logs every listed mount point, and the full entry for those that /proc/mounts confirms as
     * mounted.
     */
    public void test() {
        Log.d(TAG, "---test---");
        for (MountInfo mountInfo : mMountInfoList) {
            Log.d(TAG, mountInfo.getMountPoint());
            if (isMounted(mountInfo.getMountPoint())) {
                Log.d(TAG, mountInfo.toString());
            }
        }
    }


    /**
     * Each entry shows available/total space; a path that StatFs rejects shows 0.0KB/0.0KB because
     * the size helpers return 0 on failure.
     */
    public String getDebugInfo() {
        String debugInfo = "";
        List<MountInfo> mountInfoList = getMountInfoList();

        debugInfo += ("\n--mount list--\n");
        for (MountInfo mountInfo : mountInfoList) {
            debugInfo += "*" + mountInfo.getMountPoint() + " (" + formatSize(getAvailExternalStorageSize(mountInfo.getMountPoint())) + "/" + formatSize(getTotalExternalStorageSize(mountInfo.getMountPoint())) + ")\n";
        }

        File froyoFile = new File(FROYO_VOLUME_CONFIG_FILE_PATH);
        if (froyoFile.exists()) {
            debugInfo += "\n\n--/etc/vold.fstab--\n\n";
            debugInfo += Utils.getFileContent(froyoFile);
        }

        File eclairFile = new File(ECLAIR_VOLUME_CONFIG_FILE_PATH);
        if (eclairFile.exists()) {
            debugInfo += "\n\n--/etc/vold.conf--\n\n";
            debugInfo += Utils.getFileContent(eclairFile);
        }


        debugInfo += "\n\n--/proc/mounts--\n\n";
        debugInfo += getProcMountInfo();
        return debugInfo;
    }

    /**
     * The symlink test is the only check applied here; existence and mount state are tested by the
     * caller beforehand.
     */
    public boolean checkMountPoint(String mountPoint) {
        if (isSymLink(mountPoint)) {
            return false;
        }

        return true;
    }

    /**
     * Checks whether the given path is a symbolic link by comparing its
     * canonical and absolute forms.
     *
     * @param filePath path to check
     * @return true if the path is a symbolic link
     */
    public boolean isSymLink(String filePath) {
        File file = new File(filePath);


        boolean retVal = false;
        if (file.getParent() != null) {
            try {
                // Only the parent is canonicalised first, so links higher up the path are ignored
                // and only the last component is judged. Example: /sdcard linking to /mnt/sdcard
                // rebuilds as /sdcard, whose canonical form /mnt/sdcard differs from its absolute
                // form, giving true. A path with no parent, or an IOException, gives false.
                File fileInCanonicalDir = file.getParentFile().getCanonicalFile();

                File canonicalFile = new File(fileInCanonicalDir, file.getName());

                if (canonicalFile.getCanonicalFile().equals(canonicalFile.getAbsoluteFile())) {
                    retVal = false;
                } else {
                    retVal = true;
                }

            } catch (IOException e) {
                retVal = false;
            }
        }

        return retVal;
    }

    //get phone storage size
    public static long getTotalPhoneStorageSize() {
        File storageFile = Environment.getDataDirectory();

        StatFs statFs = new StatFs(storageFile.getPath());
        // Total bytes are block size times block count, both held in long before multiplying.
        long blockSizeLong = statFs.getBlockSize();
        long blocksTotalLong = statFs.getBlockCount();

        return blockSizeLong * blocksTotalLong;
    }

    public static long getAvailPhoneStorageSize() {
        File storageFile = Environment.getDataDirectory();

        StatFs statFs = new StatFs(storageFile.getPath());
        long blockSizeLong = statFs.getBlockSize();
        // Counts only blocks available to the app, which can be fewer than the free blocks on the
        // volume.
        long blocksAvailableLong = statFs.getAvailableBlocks();

        return blockSizeLong * blocksAvailableLong;
    }

    /**
     * get external storage(SD card) size by path
     */
    public static long getTotalExternalStorageSize(String path) {
        // Any exception, such as a path StatFs cannot query, leaves the result at 0, which callers
        // cannot tell apart from an empty volume.
        long totalSize = 0L;
        try {
            StatFs statFs = new StatFs(path);
            long blockSizeLong = statFs.getBlockSize();
            long blocksTotalLong = statFs.getBlockCount();
            totalSize = blockSizeLong * blocksTotalLong;
        } catch (Exception e) {

        }

        return totalSize;
    }

    public static long getAvailExternalStorageSize(String path) {
        // Same approach as the total size, but with available blocks; 0 on any failure.
        long availSize = 0L;
        try {
            StatFs statFs = new StatFs(path);
            long blockSizeLong = statFs.getBlockSize();
            long blocksAvailableLong = statFs.getAvailableBlocks();
            availSize = blockSizeLong * blocksAvailableLong;
        } catch (Exception e) {

        }

        return availSize;
    }

    public static String formatSize(long size) {
        long GB = 1024 * 1024 * 1024;//定义GB的计算常量
        long MB = 1024 * 1024;//定义MB的计算常量
        long KB = 1024;//定义KB的计算常量
        String fileSize = "";

        // Picks the largest unit the size reaches, with one decimal place. Example: 1,610,612,736
        // bytes is 1.5GB and 512,000 bytes is 500.0KB; since the last branch covers everything
        // below 1MB, including negative sizes, the result is never empty.
        if (size >= GB) {
            fileSize = formatDecimal(((double) size) / GB, 1) + "GB";
        } else if (size >= MB) {
            fileSize = formatDecimal(((double) size) / MB, 1) + "MB";
        } else if (size < MB) {
            fileSize = formatDecimal(((double) size) / KB, 1) + "KB";
        }

        return fileSize;
    }

    public static String formatDecimal(double d, int len) {
        // BigDecimal(double) keeps the exact binary value and HALF_DOWN rounds ties down, so an
        // exact 1.25 becomes 1.2.
        BigDecimal b = new BigDecimal(d);
        return b.setScale(len, BigDecimal.ROUND_HALF_DOWN).toString();
    }


    /**
     * Non-static inner class, so instances can only be created through a MountInfoManager
     * instance. Label and part are empty strings for entries that do not come from a dev_mount
     * line.
     */
    public class MountInfo {
        private String mLabel;
        private String mMountPoint;
        private String mPart;

        public MountInfo(String label, String mountPoint, String part) {
            mLabel = label;
            mMountPoint = mountPoint;
            mPart = part;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            this.mLabel = label;
        }

        public String getMountPoint() {
            return mMountPoint;
        }

        public void setMountPoint(String mountPoint) {
            this.mMountPoint = mountPoint;
        }

        public String getPart() {
            return mPart;
        }

        public void setPart(String part) {
            this.mPart = part;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("label: " + getLabel() + ", mount point: " + getMountPoint() + ", part: " + getPart() + ", removable: " + isRemovable());
            return sb.toString();
        }

        /**
         * Removable only when the part field from a dev_mount line is exactly "auto"; entries from
         * the volume_sdcard block and the external storage directory have an empty part and never
         * qualify.
         */
        public boolean isRemovable() {
            if (getPart().equals("auto")) {
                return true;
            }

            return false;
        }
    }
}
