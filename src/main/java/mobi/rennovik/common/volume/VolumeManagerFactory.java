package mobi.rennovik.common.volume;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.installer.MountInfoManager;

/**
 * Lists the storage volumes to scan: MountInfoManager's mount points, leaving out those that lie
 * inside another one.
 */
public class VolumeManagerFactory {

	public static VolumeManagerFactory getInstance(Context context) {
		return new VolumeManagerFactory();
	}

	public List<Volume> getVolumeList() {
		List<Volume> volumes = new ArrayList<Volume>();
		for (MountInfoManager.MountInfo mountInfo : MountInfoManager.getInstance().getMountInfoListWithoutContains()) {
			volumes.add(new Volume(mountInfo.getMountPoint()));
		}
		return volumes;
	}
}
