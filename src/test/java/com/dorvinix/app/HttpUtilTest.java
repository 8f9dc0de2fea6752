package com.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvinix.http.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	@Test
	public void doGetReturnsTheBodyOnlyOn200() throws Exception {
		ServerStandIn server = new ServerStandIn();
		try {
			assertEquals("{\"status\":2,\"msg\":\"用户名不存在\"}", HttpUtil.doGet("http://127.0.0.1:" + ServerStandIn.PORT + "/login"));
			assertNull(HttpUtil.doGet("http://127.0.0.1:" + ServerStandIn.PORT + "/missing"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void isNotHttpRejectsNullAndErrorCodes() {
		assertTrue(HttpUtil.isNotHttp("{\"status\":1}"));
		assertFalse(HttpUtil.isNotHttp(null));
		assertFalse(HttpUtil.isNotHttp("404"));
		assertFalse(HttpUtil.isNotHttp("500"));
		assertFalse(HttpUtil.isNotHttp("505"));
	}
}
