package cn.telnolio.telnolio.util.network.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectServerTest {
	private HttpServer mHttp;
	private String mPrevious;

	@Before
	public void setUp() throws Exception {
		mPrevious = System.getProperty(ConnectServer.SERVER_PROPERTY);
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with what it received; any path under /fail answers 500.
		mHttp.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/fail") ? 500 : 200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		mHttp.start();
		System.setProperty(ConnectServer.SERVER_PROPERTY, "http://127.0.0.1:" + mHttp.getAddress().getPort());
	}

	@After
	public void tearDown() {
		mHttp.stop(0);
		if (mPrevious == null) System.clearProperty(ConnectServer.SERVER_PROPERTY);
		else System.setProperty(ConnectServer.SERVER_PROPERTY, mPrevious);
	}

	@Test
	public void requestsToOtherHostsReachTheSetServerWithPathQueryAndBody() {
		ConnectServer server = new ConnectServer();
		assertEquals("GET /api/Order?userId=1&pageIndex=0 null ",
				server.httpGet("http://cinema-api.example:7030/api/Order?userId=1&pageIndex=0"));
		assertEquals("POST /api/Order application/json; charset=UTF-8 {\"Remark\":\"米豆\"}",
				server.httpPost("https://api.service.example/api/Order", "{\"Remark\":\"米豆\"}"));
	}

	@Test
	public void failuresReturnNull() {
		ConnectServer server = new ConnectServer();
		assertNull(server.httpDelete("http://api.example/fail/1"));
		mHttp.stop(0);
		assertNull(server.httpGet("http://api.example/api/Order/1"));
	}
}
