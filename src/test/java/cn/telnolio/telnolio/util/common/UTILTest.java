package cn.telnolio.telnolio.util.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UTILTest {
	@Test
	public void md5IsLowercaseHexOfUtf8() {
		// The cache keys and the cinema platform's validCode (upper-cased by TicketUtil) rest on it.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", UTIL.MD5("abc"));
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", UTIL.MD5("中文"));
	}
}
