// Stand-in for the unavailable Baidu location SDK: the options the code sets. openGps and isNeedAddress are
// used; the mode, coordinate type (Android's own WGS84 is passed on), product name and scan span
// are kept for nothing: each start() gives one fix.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	boolean openGps;
	boolean needAddress;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setProdName(String prodName) {
	}

	public void setScanSpan(int scanSpan) {
	}
}
