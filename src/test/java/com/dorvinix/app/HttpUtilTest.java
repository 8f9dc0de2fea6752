/*
 * Checks HttpUtil against real sockets: ServerStandIn for a served and an unserved path, and a
 * bare JDK HttpServer for a body whose Content-Type names no charset. isNotHttp is checked with
 * plain strings and needs no server.
 */
package com.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvinix.http.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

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
			// A path that ServerStandIn does not serve gives null rather than an error body.
			assertNull(HttpUtil.doGet("http://127.0.0.1:" + ServerStandIn.PORT + "/missing"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void bodyWithoutACharsetIsReadAsUtf8() throws Exception {
		byte[] body = "{\"status\":1,\"msg\":\"注册成功\"}".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", e -> {
			// text/html with no charset parameter, so the Chinese text only survives if the body
			// is decoded as UTF-8.
			e.getResponseHeaders().set("Content-Type", "text/html");
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		plain.start();
		try {
			String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
			assertEquals(new String(body, StandardCharsets.UTF_8), HttpUtil.doGet(url));
			assertEquals(new String(body, StandardCharsets.UTF_8), HttpUtil.doPost(url, List.of()));
		} finally {
			// stop(0) closes at once without waiting for open exchanges.
			plain.stop(0);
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
