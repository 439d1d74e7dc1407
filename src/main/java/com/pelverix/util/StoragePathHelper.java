/*
 * Finds storage volume paths by combining three sources: the dev_mount lines of the system
 * vold.fstab file, the paths from StorageManager's getVolumePaths reached by reflection, and the
 * output of the mount command. isDualStorage picks the route for primary and secondary lookups. In
 * dual mode an fstab entry counts only if its path appears in the mount output, with
 * StorageManager paths as the other route. getVolumes merges the external storage directory with
 * both volumes, deduplicated by path. fstabLines and cachedVolume are instance state rewritten by
 * each loadVolumeEntry call.
 */
package com.pelverix.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoragePathHelper {

	private static StoragePathHelper instance = null;
	/**
	 * Column positions in a split dev_mount line, laid out as the format fields below: dev_mount
	 * <label> <mount_point> <part> <sysfs_path1...>. For "dev_mount sdcard /mnt/sdcard auto
	 * /devices/x" they give label sdcard (1), mount point /mnt/sdcard (2), part auto (3) and sysfs
	 * path /devices/x (4).
	 */
	private final int indexOne = 1;
	private final int indexTwo = 2;
	private final int indexThree = 3;
	private final int indexFour = 4;

	public final String devMountPrefix = "dev_mount";
	public final String labelFormat = "<label>";
	public final String mountPointFormat = "<mount_point>";
	public final String partFormat = "<part>";
	public final String sysfsPathFormat = "<sysfs_path1...>";
	/**
	 * Type values; getVolumes marks the external-storage entry with typeExternal.
	 */
	public final int typeInternal = 0;
	public final int typeExternal = 1;

	/**
	 * The file's lines that start with dev_mount, in file order; cleared and refilled by every
	 * readFstab call, so index 0 is the first such line.
	 */
	private ArrayList<String> fstabLines = new ArrayList<String>();
	/**
	 * Built from Environment.getRootDirectory(), so the file read is <root>/etc/vold.fstab.
	 */
	private final java.io.File fstabFile = new java.io.File(Environment
			.getRootDirectory().getAbsoluteFile()
			+ java.io.File.separator + "etc" + java.io.File.separator + "vold.fstab");

	public StoragePathHelper() {
	}

	public static class StorageVolume {
		private String label;
		private String partition;
		private String sysfsPath;
		private String path;
		private int type = 0;

		/**
		 * Free space in whole megabytes: available blocks times block size, divided by 1024*1024
		 * and truncated, e.g. 2560 blocks of 4096 bytes give 10. Returns 0 when no path has been
		 * set.
		 */
		public long getAvailableSize() {
			long re = 0;
			if(path!=null) {
				StatFs fs = new StatFs(path);
				long size = fs.getAvailableBlocks();
				long blockSize = fs.getBlockSize();
				re = size * blockSize / (1024 * 1024);
			}
			return re;
		}

		private void setLabel(String label) {
			this.label = label;
		}

		private void setPartition(String partition) {
			this.partition = partition;
		}

		public String getPath() {
			return path;
		}

		/**
		 * Stored without a trailing slash so the same directory compares equal as a map key in
		 * getVolumes and in the mount-output search.
		 */
		private void setPath(String path) {
			this.path =  trimTrailingSlash(path);
		}

		private void setSysfsPath(String sysfsPath) {
			this.sysfsPath = sysfsPath;
		}

		public StorageVolume(int type_) {
			super();
			type = type_;
		}
	}

	/**
	 * Last entry built by loadVolumeEntry; replaced on each call, so every returned volume is a
	 * new object.
	 */
	private StorageVolume cachedVolume;

	/**
	 * Creates the shared instance on first call and returns the same one afterward.
	 */
	public static StoragePathHelper getInstance() {
		if (instance == null)
			instance = new StoragePathHelper();
		return instance;
	}

	/**
	 * Rereads the fstab file on every call and splits the chosen line on a single space or tab. If
	 * reading fails, the list was already cleared, so the index check yields null; an index past
	 * the last dev_mount line also gives null.
	 */
	private StorageVolume loadVolumeEntry(int i) {
		try {
			readFstab();
		} catch (IOException e) {
			Log.e("fstab-exception", "获取fstab信息失败！");
			e.printStackTrace();
		}
		if (i >= fstabLines.size())
			return null;
		cachedVolume = new StorageVolume(i);

		String line = fstabLines.get(i);
		String[] splits = line.split(" |\t");
		cachedVolume.setLabel(splits[indexOne]);
		cachedVolume.setPartition(splits[indexThree]);
		cachedVolume.setPath(splits[indexTwo]);
		cachedVolume.setSysfsPath(splits[indexFour]);

		return cachedVolume;
	}

	/**
	 * Keeps only dev_mount lines, so comments and other entries never shift the indices;
	 * trimToSize drops spare capacity once loading is done.
	 */
	private void readFstab() throws IOException {
		fstabLines.clear();
		BufferedReader reader = new BufferedReader(new FileReader(fstabFile));
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith(devMountPrefix)) {
				fstabLines.add(line);
			}
		}
		reader.close();
		fstabLines.trimToSize();
	}

	/**
	 * 获取所有的存储卷，未做是否可用判断
	 */
	public List<StorageVolume> getVolumes(Context context) {

		// LinkedHashMap keeps insertion order and ignores a path seen before: external storage
		// directory first, then primary, then secondary. With external /storage/emulated/0, the
		// same path as primary and /storage/sdcard1 as secondary, the result has two volumes, the
		// first typed typeExternal.
		Map<String,StorageVolume> tempstorageSet = new LinkedHashMap<String,StorageVolume>();
		StorageVolume external =new StorageVolume(typeExternal);
		external.setPath(trimTrailingSlash(Environment.getExternalStorageDirectory().getAbsolutePath()));
		tempstorageSet.put(external.getPath(),external);

		StorageVolume primaryVolume = getPrimaryVolume(context);

		// Null or blank paths are skipped, as is a path already in the map.
		if(primaryVolume != null &&
				primaryVolume.getPath()!=null &&
				primaryVolume.getPath().trim().length()>0 && !tempstorageSet.containsKey(primaryVolume.getPath())){

			tempstorageSet.put(primaryVolume.getPath(),primaryVolume);

		}

		StorageVolume secondaryVolume = getSecondaryVolume(context);

		if(secondaryVolume != null &&
				secondaryVolume.getPath()!=null &&
				secondaryVolume.getPath().trim().length()>0 && !tempstorageSet.containsKey(secondaryVolume.getPath()) ){

			tempstorageSet.put(secondaryVolume.getPath(),secondaryVolume);

		}

		List<StorageVolume> result = new ArrayList<StorageVolume>();

		for(StorageVolume volume:tempstorageSet.values()){
			result.add(volume);
		}

		return result;

	}

	/**
	 * Removes one trailing slash and trims surrounding whitespace when it does: "/mnt/sdcard/"
	 * becomes "/mnt/sdcard" and "/" becomes the empty string. A path without a trailing slash
	 * comes back untouched.
	 */
	private static String trimTrailingSlash(String path){
		if(path!=null&&path.trim().endsWith("/")) {
			return path.trim().substring(0,path.length()-1);
		}
		return path;
	}

	/**
	 * 获得主存储卷
	 * 
	 * @return 当找不到主存储卷时返回为null
	 */
	public StorageVolume getPrimaryVolume(Context context) {
		// In dual mode there is no fallback: an fstab entry 0 that is not mounted yields null.
		if (isDualStorage(context)) {
			StorageVolume volume = loadVolumeEntry(0);
			// volume不为null并且存在于已挂载的目录，则volume为主存储卷
			String volumes = getMountedVolumePaths();
			if (!TextUtils.isEmpty(volumes)) {
				// The mounted check searches the joined paths string for the path and its trailing newline.
				if (volume != null && volumes.contains(volume.getPath() + "\n")) {
					return volume;
				}
			}
		} else {
			// Single-storage route: the StorageManager path is accepted only when canWrite is
			// true, which is also false for a path that does not exist.
			String primaryStoragePath = getVolumePath(context, true);
			java.io.File volume = null;
			if (primaryStoragePath != null
					&& primaryStoragePath.trim().length() > 0) {
				volume = new java.io.File(primaryStoragePath);
			}
			if (volume != null && volume.canWrite()) {
				StorageVolume primaryVolume = new StorageVolume(0);
				primaryVolume.setPath(primaryStoragePath);
				return primaryVolume;
			}
		}
		return null;
	}

	/**
	 * 获得辅存储卷
	 * 
	 * @return 当辅存储卷不存在时返回为null
	 */
	public StorageVolume getSecondaryVolume(Context context) {
		// Unlike getPrimaryVolume, an fstab entry that is not mounted falls through to the
		// StorageManager path, and that path is not checked for writability.
		if (isDualStorage(context)) {
			StorageVolume volume = loadVolumeEntry(1);
			// volume不为null并且存在于已挂载的目录，则volume为辅存储卷
			String volumes = getMountedVolumePaths();
			if (!TextUtils.isEmpty(volumes)) {
				if (volume != null && volumes.contains(volume.getPath() + "\n")) {
					return volume;
				}
			}
		}
		String secondaryStoragePath = getVolumePath(context, false);
		if (secondaryStoragePath != null
				&& secondaryStoragePath.trim().length() > 0) {
			StorageVolume secondaryVolume = new StorageVolume(1);
			secondaryVolume.setPath(secondaryStoragePath);
			return secondaryVolume;
		}
		return null;
	}

	/**
	 * 从{@link StorageManager}中获取存储卷路径
	 * 
	 * @param primary true取主存储卷路径，false取辅存储卷路径
	 */
	private String getVolumePath(Context context, boolean primary) {
		// getVolumePaths is a hidden StorageManager method reached by reflection; only the first
		// two paths it returns are used.
		try {
			StorageManager storageManager = (StorageManager) context
					.getSystemService(Context.STORAGE_SERVICE);
			Method getVolumePaths = storageManager.getClass()
					.getDeclaredMethod("getVolumePaths");
			getVolumePaths.setAccessible(true);

			String[] paths = (String[]) getVolumePaths.invoke(storageManager);

			// With one path, that path is the primary and there is no secondary. An empty array
			// makes paths[0] throw, which is caught below and gives null.
			if (paths.length <= 1) {
				if (primary) {
					return paths[0];
				} else {
					return null;
				}
			}

			java.io.File primaryVolume = new java.io.File(paths[0]);
			java.io.File externalVolume = new java.io.File(paths[1]);
			// With both writable, Environment.isExternalStorageRemovable() sets the order: true
			// maps primary to paths[1] and secondary to paths[0], false keeps them as listed. If
			// either is not writable, primary gets paths[0] and secondary gets null.
			if (primaryVolume.canWrite() && externalVolume.canWrite()) {
				if (Environment.isExternalStorageRemovable()) {
					if (primary) {
						return paths[1];
					} else {
						return paths[0];
					}
				} else {
					if (primary) {
						return paths[0];
					} else {
						return paths[1];
					}
				}
			} else if (primary) {
				return paths[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 判断是否是双存储分区平台：\etc\vold.fstab 里前两个挂载项的路径都存在，
	 * 且都出现在StorageManager的getVolumePaths()返回的非usb路径中，则是双存储平台。
	 * 否则判定为单存储平台。
	 */
	private boolean isDualStorage(Context context) {

		// A missing fstab file means single storage, without calling StorageManager; each
		// loadVolumeEntry call below rereads the file.
		if (fstabFile.exists()) {
			StorageVolume primaryVolume = loadVolumeEntry(0);
			StorageVolume secondaryVolume = loadVolumeEntry(1);
			boolean primary = (primaryVolume != null && !TextUtils.isEmpty(primaryVolume.getPath()));
			boolean secondary = (secondaryVolume != null && !TextUtils.isEmpty(secondaryVolume.getPath()));
			String primaryPath = primary ? primaryVolume.getPath() : "";
			String secondaryPath = secondary ? secondaryVolume.getPath() : "";
			int count = 0;
			try {
				StorageManager storageManager = (StorageManager) context
						.getSystemService(Context.STORAGE_SERVICE);
				Method getVolumeList = storageManager.getClass()
						.getDeclaredMethod("getVolumePaths");
				getVolumeList.setAccessible(true);
				String[] paths = (String[]) getVolumeList
						.invoke(storageManager);
				// Counts returned paths equal to either fstab path, skipping any whose lower-cased
				// text contains usb; only a count of exactly 2 means dual storage, and a
				// reflection failure leaves the result false.
				for (String string : paths) {
					if (string != null && !string.toLowerCase().contains("usb") &&((primary && string.equals(primaryPath)) || (secondary && string
							.equals(secondaryPath)))) {
						count++;
					}
				}
				if (count == 2) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 返回当前已挂载的卷的路径拼接成的字符串，fat格式的路径加了*前缀
	 */
	private static String getMountedVolumePaths() {
		Process p = null;
		InputStream is = null;
		BufferedReader br = null;
		String mVolumePaths = "";
		try {
			// Runs the mount command and reads its standard output line by line; the second
			// space-separated column of a kept line is taken as the mount point.
			p = Runtime.getRuntime().exec("mount");
			is = p.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				// 过滤掉包含"secure","asec"的行
				if (line.contains("secure") || line.contains("asec")) {
					continue;
				}
				// "fat" is tested first, so a line that also contains "fuse" gets the star prefix.
				// Each path is followed by a newline. On failure the result is the empty string,
				// which callers treat as nothing mounted.
				if (line.contains("fat")) {
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						mVolumePaths = mVolumePaths.concat("*" + columns[1] + "\n");
					}
				} else if (line.contains("fuse")) {
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						mVolumePaths = mVolumePaths.concat(columns[1] + "\n");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether reading succeeded or not: closes the reader and destroys the process so
			// it does not linger.
			if (br != null) {
				try {
					br.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
		return mVolumePaths;
	}

}
