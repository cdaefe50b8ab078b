// Stand-in for the unavailable Baidu map SDK: what BaiduMap.addOverlay keeps.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
