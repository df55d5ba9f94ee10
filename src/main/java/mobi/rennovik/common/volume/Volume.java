package mobi.rennovik.common.volume;

/**
 * One storage volume, known by where it is mounted.
 */
public class Volume {
	private final String mMountPoint;

	public Volume(String mountPoint) {
		mMountPoint = mountPoint;
	}

	public String getMountPoint() {
		return mMountPoint;
	}
}
