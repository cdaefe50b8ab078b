package cn.telnolio.telnolio.util.common;

import android.os.Environment;

/**
 * 配置: storage paths
 */
public class CONFIG {

	// 外部存储根目录
	public static final String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();

	// 更新包下载目录
	public static final String UPDATE_APK_FILE_PATH = SD_CARD + "/TelnoLio";
}
