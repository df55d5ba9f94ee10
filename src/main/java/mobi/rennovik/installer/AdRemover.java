/*
 * Decides whether ads should be hidden by checking that a given package is installed and signed
 * with the same first certificate as the running app. shouldRemoveAD reads both signatures through
 * getAppSignatureCharString, which returns an empty string when a package is not found or has no
 * signatures, and any empty result counts as a mismatch.
 */
package mobi.rennovik.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AdRemover {
    /**
     * The initializer value is always replaced, because the only constructor assigns the
     * packageName argument.
     */
    private String mPackageName = "mobi.rennovik.installerpro";
    private Context mContext;

    public AdRemover(Context context, String packageName) {
        this.mContext = context;
        this.mPackageName = packageName;
    }

    public boolean shouldRemoveAD() {
        String proSign = getAppSignatureCharString(mPackageName);
        String installerSign = getAppSignatureCharString(mContext.getPackageName());
        // Both strings must be non-empty and equal; two missing packages would give two empty
        // strings, and the first check keeps that case false.
        return !(proSign.equals("") || installerSign.equals("")) && proSign.equals(installerSign);
    }

    private String getAppSignatureCharString(String pkgName) {
        String mSignature = "";
        PackageInfo pkgInfo;
        final PackageManager pm = mContext.getPackageManager();
        try {
            pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            if (pkgInfo.signatures != null && pkgInfo.signatures.length > 0) {
                // Only the first signature is compared, in its character-string form.
                mSignature = pkgInfo.signatures[0].toCharsString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mSignature;
    }
}
