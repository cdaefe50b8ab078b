package cn.telnolio.telnolio.util.others;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonUtilTest {
	@Test
	public void distanceIsGreatCircleKm() {
		// The cinemas within 4 km count as near.
		assertEquals(111.19, CommonUtil.distanceOfTwoPoints(0, 0, 1, 0), 0.01);
		// Beijing to Shanghai, latitude first as the cinemas' "lat,lng" gives it.
		assertEquals(1067.3, CommonUtil.distanceOfTwoPoints(39.9042, 116.4074, 31.2304, 121.4737), 0.1);
	}
}
