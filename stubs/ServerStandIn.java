/*
 * Each handler reads the URL-encoded POST body into a map and always answers HTTP 200 with a JSON
 * object whose status is 1 on success, 0 on a refusal and 2 for an unknown login name. A mobile
 * needs a code from getCode before register, which removes that code on success. Login then issues
 * a token, and uploadData files readings only under that token's mobile. All state lives in memory
 * and is lost when the process ends.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the app's server, which can't be had here. It answers the four forms that the app
 * POSTs (res/values/strings.xml: login, getCode, register, uploadData) on 127.0.0.1:8086, keeps users,
 * SMS codes, tokens and readings in memory, and prints each SMS code on the console in place of the
 * SMS gateway. Run it alone with: java stubs/ServerStandIn.java
 */
public class ServerStandIn {
	public static final int PORT = 8086;
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	/** access_token -> mobile */
	public final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** mobile -> the code last sent to it */
	public final Map<String, String> codes = new ConcurrentHashMap<>();
	/** mobile -> its uploaded readings, each "deviceid examtime examdata" */
	public final Map<String, List<String>> readings = new ConcurrentHashMap<>();

	public ServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/getCode", e -> reply(e, getCode(form(e))));
		server.createContext("/register", e -> reply(e, register(form(e))));
		server.createContext("/login", e -> reply(e, login(form(e))));
		server.createContext("/uploadData", e -> reply(e, uploadData(form(e))));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String getCode(Map<String, String> form) {
		String mobile = form.getOrDefault("mobile", "");
		if (mobile.isEmpty()) return json(0, "请输入手机号");
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		System.out.println("SMS to " + mobile + ": 验证码 " + code);
		return json(1, "验证码已发送");
	}

	private String register(Map<String, String> form) {
		String mobile = form.getOrDefault("mobile", "");
		String password = form.getOrDefault("password", "");
		String code = codes.get(mobile);
		if (code == null || !code.equals(form.get("code"))) return json(0, "验证码错误");
		if (!password.equals(form.get("password1"))) return json(0, "两次输入密码不一致");
		if (passwords.putIfAbsent(mobile, password) != null) return json(0, "该手机号已注册");
		codes.remove(mobile);
		return json(1, "注册成功");
	}

	private String login(Map<String, String> form) {
		String password = passwords.get(form.getOrDefault("username", ""));
		if (password == null) return json(2, "用户名不存在");
		if (!password.equals(form.get("password"))) return json(0, "密码错误");
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, form.get("username"));
		return "{\"status\":1,\"msg\":\"登录成功\",\"access_token\":\"" + token + "\"}";
	}

	private String uploadData(Map<String, String> form) {
		String mobile = tokens.get(form.getOrDefault("access_token", ""));
		if (mobile == null) return json(0, "登录已失效,请重新登录");
		readings.computeIfAbsent(mobile, m -> new ArrayList<>())
				.add(form.get("deviceid") + " " + form.get("examtime") + " " + form.get("examdata"));
		return json(1, "上传成功");
	}

	private static String json(int status, String msg) {
		return "{\"status\":" + status + ",\"msg\":\"" + msg + "\"}";
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void reply(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		new ServerStandIn();
		System.out.println("Server stand-in listening on http://127.0.0.1:" + PORT);
	}
}
