/*
 * Builds a map from candidate storage paths to FsInfo records when constructed, then answers
 * queries from that map. Construction reads vold.fstab entries, then environment variables whose
 * names match the keyword table, and then adds the default external storage directory if it is
 * missing. Last, it scans /proc/mounts to mark listed paths as mounted and to fill in their sizes
 * and file system type. Optionally, that scan also adds unlisted mount points directly under the
 * default directory. The count and getStoragePaths methods filter the map with bit flags, and
 * getExStorageInfo returns a copy of the record for the closest registered path.
 */
package cn.telnolio.telnolio.util.others;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalStorageChecker {
	
	// 默认返回所有存储
	public static final int GET_ALL_STORAGE 			= 0;
	// 忽略默认目录文件系统
	public static final int OMIT_DEFAULT_STORAGE 		= 1;
	
	// 只返回已挂载的文件系统
	public static final int OMIT_UNMOUNT_STORAGE 		= 2;
	
	private static final String pathOfFstab = "/system/etc/vold.fstab";
	/**
	 * Group 2 is taken as the volume label and group 3 as the mount point, so a line "dev_mount
	 * sdcard /mnt/sdcard auto ..." yields label "sdcard" for key "/mnt/sdcard".
	 */
	private static final String fstabMatchingPatt = "^(dev|fuse)_mount\\s+(\\S+)\\s+(\\S+)";

	private boolean fstabExistStatus = false;
	// 搜索默认存储目录下未登记挂载点的标志
	private boolean searchUnregisteredMountPointFlag = false;
	
	private File defaultExternalStorage = null;
	private String defaultExternalStorageState = null;
	
	/**
	 * Keys are compared as exact strings, so "/mnt/sdcard" and "/mnt/sdcard/" would be two
	 * separate entries.
	 */
	private HashMap<String, FsInfo> storagePaths = null;
	
	// 环境变量名匹配规则与值的分隔规则成对出现, 分隔规则为 null 时整个值作为一个路径
	private static final String[] EnvValKeywords = {
		"^EXTERNAL_STORAGE_ALL$", "\\s*:\\s*",
		"^SECONDARY_STORAGE$", "\\s*:\\s*",
		"^SECOND_VOLUME_STORAGE$", null,
		"^THIRD_VOLUME_STORAGE$", null ,
		"^INTERNAL_STORAGE\\d*$", null,
		"^EXTERNAL_STORAGE\\d*$", null,
		"^EXTERNAL_[A-Z0-9]+_STORAGE\\d*$", null,
		"^EXTERNAL_STORAGE_[A-Z0-9]+$", null,
		"^EXTERNAL_REMOVABLE_SDCARD\\d*$", null
	};
	
	/**
	 * Per-path record; sizes stay -1 until the path is found in /proc/mounts, and mountPoint is
	 * only set on copies made by clone.
	 */
	public static class FsInfo {
		// 独立挂载点
		public String mountPoint = null;
		// 移动存储设备及位置标签
		public String labelForVolume = null;

		// 当前存储设备的挂载状态
		public boolean isMounted = false;

		// 文件系统类型
		public String fileSystem = null;
		
		// 总共存储空间
		public long totalSzie = -1;

		// 可用存储空间
		public long availableSize = -1;
		
		public FsInfo() {}
		
		public FsInfo(String label) {
			setLabel(label);
		}
		
		public void setFileSystem(String fsys) {
			fileSystem = fsys;
		}
		
		public void setMountStatus(boolean ism) {
			isMounted = ism;
		}
		
		/**
		 * Sizes are computed only when isMounted is already true, so setMountStatus(true) must
		 * come first. The casts to long avoid int overflow: 4096 * 1000000 is 4096000000, which is
		 * past the int maximum.
		 */
		public void setSize(int blkSize, int blkCount, int avaCount) {
			if(isMounted) {
				totalSzie = (long) blkSize * (long) blkCount;
				availableSize = (long) blkSize * (long) avaCount;
			} else {
				totalSzie = -1;
				availableSize = -1;
			}
		}
		
		public void setLabel(String lfv) {
			labelForVolume = lfv;
		}
		
		/**
		 * getExStorageInfo hands out this copy with its mountPoint filled in, so callers cannot
		 * change the stored record.
		 */
		protected FsInfo clone(String mp) {
			FsInfo res = new FsInfo();
			res.mountPoint = mp;
			res.isMounted = this.isMounted;
			res.totalSzie = this.totalSzie;
			res.availableSize = this.availableSize;
			res.labelForVolume = this.labelForVolume;
			res.fileSystem= this.fileSystem;
			return res;
		}
	}
	
	public ExternalStorageChecker() {
		initialize(false);
	}
	
	public ExternalStorageChecker(boolean isScanUnderDefault) {
		initialize(isScanUnderDefault);
	}
	
	/**
	 * Order matters: fstab entries are put unconditionally, the environment pass only adds absent
	 * keys so fstab labels survive, and the mount scan runs last because it updates only keys
	 * already present unless the flag is set.
	 */
	private void initialize(boolean isScanUnderDefault) {
		this.searchUnregisteredMountPointFlag = isScanUnderDefault;
		this.defaultExternalStorage = Environment.getExternalStorageDirectory();
		this.defaultExternalStorageState = Environment.getExternalStorageState();
		this.storagePaths = new HashMap<String,FsInfo>();
		getPathFromFstab();
		getPathFromEnvVal();
		checkMountedStorage();
	}

	public boolean isExistFstabFile() {
		return this.fstabExistStatus;
	}
	
	public String getDefaultStoragePath() {
		return this.defaultExternalStorage.toString();
	}
	
	public String getDefaultStorageStatus() {
		return this.defaultExternalStorageState;
	}
	
	public int count() {
		return this.storagePaths.size();
	}
	
	public int count(int condition) {
		// dsf means the default path is kept and usf means unmounted paths are kept; for example,
		// condition 3 clears both, so only mounted non-default paths count.
		boolean dsf = (condition & OMIT_DEFAULT_STORAGE) == GET_ALL_STORAGE ? true : false;
		boolean usf = (condition & OMIT_UNMOUNT_STORAGE) == GET_ALL_STORAGE ? true : false;
		int cnt = 0;
		String dPath = getDefaultStoragePath();
		for(Iterator<String> it = this.storagePaths.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			FsInfo fsi = this.storagePaths.get(key);
			if(key.equals(dPath)) {
				if(dsf) {
					if(fsi.isMounted)cnt ++;
					else if(usf)cnt ++;
				}
			} else {
				if(fsi.isMounted)cnt ++;
				else if(usf)cnt ++;
			}
		}
		return cnt;
	}
	
	public String[] getStoragePaths() {
		return getStoragePaths(GET_ALL_STORAGE);
	}
	
	/**
	 * Uses the same filter as count(int); the array order follows HashMap iteration and is
	 * unspecified.
	 */
	public String[] getStoragePaths(int condition) {
		boolean dsf = (condition & OMIT_DEFAULT_STORAGE) == GET_ALL_STORAGE ? true : false;
		boolean usf = (condition & OMIT_UNMOUNT_STORAGE) == GET_ALL_STORAGE ? true : false;
		ArrayList<String> tmp = new ArrayList<String>();
		String dPath = getDefaultStoragePath();
		
		for(Iterator<String> it = this.storagePaths.keySet().iterator(); it.hasNext(); ) {
			String path = it.next();
			FsInfo fsi = this.storagePaths.get(path);
			if(path.equals(dPath)) {
				if(dsf) {
					if(fsi.isMounted)tmp.add(path);
					else if(usf)tmp.add(path);
				}
			} else {
				if(fsi.isMounted)tmp.add(path);
				else if(usf)tmp.add(path);
			}
		}
		return tmp.toArray(new String[tmp.size()]);
	}
	
	/*
	 * 比较当前路径是否为外置存储器路径.
	 * 返回值语义为, 1 为是, 0 为否, -1 为无关
	 */
	private int comparePath(String fPath, String ePath) {
		int res = -1;
		
		// For ePath "/mnt/sdcard": "/mnt/sdcard" or "/mnt/sdcard/" gives 1, "/mnt/sdcard/a" gives
		// 0, and "/mnt/sdcard2" gives -1 because the character after the prefix is not a slash.
		if(fPath.indexOf(ePath) == 0) {
			if(fPath.length() == ePath.length()) return 1;
			String tmp = ePath + "/";
			if(fPath.indexOf(tmp) == 0) {
				res = fPath.length() == tmp.length() ? 1 : 0;
			}
		}
		
		return res;
	}
	
	/**
	 * An exact match falls through from case 1 into case 0, so the earlier candidates are cleared,
	 * that path is added and the loop stops. Otherwise every registered ancestor is collected, and
	 * the longest one wins. The result is null when nothing matches.
	 */
	public FsInfo getExStorageInfo(String path) {
		ArrayList<String> tmp = new ArrayList<String>();
		// 比较路径
		for(Iterator<String> it = this.storagePaths.keySet().iterator(); it.hasNext(); ) {
			String sPath = it.next();
			int res = comparePath(path, sPath);
			switch(res) {
				case 1:
					tmp.clear();
				case 0:
					tmp.add(sPath);
					break;
			}
			if(res == 1)break;
		}

		FsInfo info = null;
		int mlen = -1;
		String mPath = null;
		switch(tmp.size()) {
			case 0:
				info = null;
				break;
			case 1:
				info = this.storagePaths.get(tmp.get(0)).clone(tmp.get(0));
				break;
			default:
				// 取最长的匹配路径
				for(int t=0; t<tmp.size(); t++) {
					int l = tmp.get(t).length();
					if(l > mlen) {
						mlen = l;
						mPath = tmp.get(t);
					}
				}
				info = this.storagePaths.get(mPath).clone(mPath);
		}
		return info;
	}
	
	private boolean isUnregisteredMountPoint(String mountPoint, String defPath) {
		boolean res = false;
		// Only direct children of the default path qualify, and names starting with a dot are
		// excluded: with "/mnt/sdcard", "/mnt/sdcard/ext" is true, "/mnt/sdcard/a/b" is false and
		// "/mnt/sdcard/.secure" is false.
		if(mountPoint.indexOf(defPath + "/") == 0 && defPath.length() != mountPoint.length()) {
			String snd = mountPoint.substring(defPath.length() + 1);
			if(snd.indexOf("/") > 0 || snd.indexOf(".") == 0) {
				res = false;
			} else {
				res = true;
			}
		}
		return res;
	}
	
	private FsInfo getFilledFsInfo(FsInfo fsi, String path, String fsys) {
		// StatFs reads the live block counts for the path, and the record is marked mounted before
		// setSize so the sizes are actually computed.
		StatFs sfs = new StatFs(path);
		if(fsi == null) fsi = new FsInfo();
		fsi.setMountStatus(true);
		fsi.setSize(sfs.getBlockSize(), sfs.getBlockCount(), sfs.getAvailableBlocks());
		fsi.setFileSystem(fsys);
		return fsi;
	}
	
	private void checkMountedStorage() {
		BufferedReader bfr = null;
		String defPath = defaultExternalStorage.toString();
		try {
			bfr = new BufferedReader(new FileReader("/proc/mounts"));
			while(true) {
				String line = bfr.readLine();
				if(line == null)break;
				// Each /proc/mounts line is device, mount point, file system type and further
				// fields, so ele[1] is the path and ele[2] is the type.
				String[] ele = line.split("\\s+");
				if(this.storagePaths.containsKey(ele[1])) {
					FsInfo fsi = this.storagePaths.get(ele[1]);
					this.storagePaths.put(ele[1], getFilledFsInfo(fsi, ele[1], ele[2]));
				} else if(searchUnregisteredMountPointFlag) {
					if(isUnregisteredMountPoint(ele[1], defPath)) {
						this.storagePaths.put(ele[1], getFilledFsInfo(null, ele[1], ele[2]));
					}
				}
			}
		} catch(FileNotFoundException efnt) {
			// A read failure becomes an unchecked exception, which makes the constructor itself
			// throw.
			throw new RuntimeException(efnt);
		} catch(IOException eio) {
			throw new RuntimeException(eio);
		} finally {
			if(bfr != null)try {
				bfr.close();
			} catch(IOException eii) {
				
			}
		}
	}

	private void getPathFromEnvVal() {
		final Map<String, String> envs = System.getenv();
		for(Iterator<String> it = envs.keySet().iterator(); it.hasNext(); ) {
			final String key = it.next();
			// The table holds pairs of name pattern and separator, hence the step of 2. The first
			// matching pattern wins through the break. A separator splits a value such as
			// "/mnt/ext : /mnt/usb" into two paths, and empty pieces are skipped.
			for(int t = 0; t<EnvValKeywords.length; t+=2) {
				if(key.matches(EnvValKeywords[t])) {
					if(EnvValKeywords[t + 1] != null) {
						final String[] ele = envs.get(key).split(EnvValKeywords[t + 1]);
						for(String mp : ele) {
							if(mp.length() > 0) {
								if(!this.storagePaths.containsKey(mp))
									this.storagePaths.put(mp, new FsInfo());
							}
						}
					} else {
						final String mp = envs.get(key);
						if(mp.length() > 0) {
							if(!this.storagePaths.containsKey(mp))
								this.storagePaths.put(mp, new FsInfo());
						}
					}
					break;
				}
			}
		}
		String dsPath = this.defaultExternalStorage.toString();
		if(!this.storagePaths.containsKey(dsPath))this.storagePaths.put(dsPath, new FsInfo());
	}
	
	/**
	 * Each matching line replaces any existing record for its path with a fresh unmounted one
	 * carrying the label. The exist flag becomes true only after the whole file was read.
	 */
	public void getPathFromFstab() {
		try {
			BufferedReader bfr = new BufferedReader(new FileReader(pathOfFstab));
			Pattern patt = Pattern.compile(fstabMatchingPatt);
			Matcher mchr = null;
			while(true) {
				String line = bfr.readLine();
				if(line == null)break;
				mchr = patt.matcher(line);
				if(mchr.find()) {
					this.storagePaths.put(mchr.group(3), new FsInfo(mchr.group(2)));
				}
			}
			bfr.close();
			this.fstabExistStatus = true;
		} catch(FileNotFoundException efnt) {
			this.fstabExistStatus = false;
		} catch(IOException eit) {
			this.fstabExistStatus = false;
		}
	}
}
