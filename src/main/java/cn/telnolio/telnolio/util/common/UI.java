package cn.telnolio.telnolio.util.common;

import android.widget.LinearLayout;

/**
 * 界面尺寸适配<br/>
 * Sizes are given for a 480x800 design and scaled to the screen (dmw x dmh): widths and left/right
 * margins by dmw / 480, heights and top margins by dmh / 800.
 */
public class UI {

	private static final int DESIGN_WIDTH = 480;
	private static final int DESIGN_HEIGHT = 800;

	private static int w(int dmw, int size) {
		return size * dmw / DESIGN_WIDTH;
	}

	private static int h(int dmh, int size) {
		return size * dmh / DESIGN_HEIGHT;
	}

	// 宽度适配, 高度自适应
	public static LinearLayout.LayoutParams getLinearLayoutPararmW(int dmw, int dmh, int width) {
		return new LinearLayout.LayoutParams(w(dmw, width), LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	// 正方形: 宽高都按宽度适配
	public static LinearLayout.LayoutParams getLinearLayoutPararmW2(int dmw, int dmh, int width) {
		return new LinearLayout.LayoutParams(w(dmw, width), w(dmw, width));
	}

	// 宽高适配
	public static LinearLayout.LayoutParams getLinearLayoutPararmWH(int dmw, int dmh, int width, int height) {
		return new LinearLayout.LayoutParams(w(dmw, width), h(dmh, height));
	}

	// 宽高适配, 左边距与上边距
	public static LinearLayout.LayoutParams getLinearLayoutPararmWHLT(int dmw, int dmh, int width, int height, int left, int top) {
		LinearLayout.LayoutParams params = getLinearLayoutPararmWH(dmw, dmh, width, height);
		params.setMargins(w(dmw, left), h(dmh, top), 0, 0);
		return params;
	}

	// 宽高适配, 右边距与上边距
	public static LinearLayout.LayoutParams getLinearLayoutPararmWHRT(int dmw, int dmh, int width, int height, int right, int top) {
		LinearLayout.LayoutParams params = getLinearLayoutPararmWH(dmw, dmh, width, height);
		params.setMargins(0, h(dmh, top), w(dmw, right), 0);
		return params;
	}

	// 高度适配, 宽度填满
	public static LinearLayout.LayoutParams getLinearLayoutPararmH_WFILL(int dmw, int dmh, int height) {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h(dmh, height));
	}

	// 正方形: 边长取宽高适配后的较小者, 使其在屏幕内放得下
	public static LinearLayout.LayoutParams getSquareLinearLayoutPararmWH3(int dmw, int dmh, int width, int height) {
		int side = Math.min(w(dmw, width), h(dmh, height));
		return new LinearLayout.LayoutParams(side, side);
	}
}
