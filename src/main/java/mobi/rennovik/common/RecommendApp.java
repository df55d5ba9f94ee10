/*
 * Holds five strings describing a recommended app and lets it travel in a Parcel. writeToParcel
 * writes package name, title, description, icon path and download path in that order, and CREATOR
 * reads them back in the same order through the no-argument constructor and setters. Both sides
 * must change together, since a Parcel has no field names and a mismatch silently swaps values.
 */
package mobi.rennovik.common;

import android.os.Parcel;
import android.os.Parcelable;

public class RecommendApp implements Parcelable{

	private String mPackageName;

	private String mTitle;

	private String mDescription;

	/**
	 * When built by VersionChecker this is a local file path under the app's files directory, not
	 * a URL.
	 */
	private String mIconPath;

	/**
	 * Taken from the "download_url" entry of the stored recommendation JSON.
	 */
	private String downloadPath;

	public RecommendApp() {
	}

	public RecommendApp(String pkgname, String title, String description,
			String iconPath, String downloadPath) {
		setPackageName(pkgname);
		setTitle(title);
		setDescription(description);
		setIconPath(iconPath);
		setDownloadPath(downloadPath);
	}

	public void setPackageName(String PackageName) {
		mPackageName = PackageName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setTitle(String Title) {
		mTitle = Title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setDescription(String Description) {
		mDescription = Description;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setIconPath(String IconPath) {
		mIconPath = IconPath;
	}

	public String getIconPath() {
		return mIconPath;
	}

	@Override
	public int describeContents() {
		// Zero because only strings are written, no file descriptors.
		return 0;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getPackageName());
		dest.writeString(getTitle());
		dest.writeString(getDescription());
		dest.writeString(getIconPath());
		dest.writeString(getDownloadPath());
	}

	public static final Parcelable.Creator<RecommendApp> CREATOR = new Parcelable.Creator<RecommendApp>() {
		public RecommendApp createFromParcel(Parcel in) {
			RecommendApp recomApp = new RecommendApp();

			recomApp.setPackageName(in.readString());
			recomApp.setTitle(in.readString());
			recomApp.setDescription(in.readString());
			recomApp.setIconPath(in.readString());
			recomApp.setDownloadPath(in.readString());

			return recomApp;
		}

		// Required by the Creator contract for unparceling arrays; the slots start as null.
		public RecommendApp[] newArray(int size) {
			return new RecommendApp[size];
		}
	};
}
