/*
 * Answers /api/chats/<id>/messages and serves files from the uploads folder. The token check runs
 * before the path check, so a bad token gets 401 even on an unknown path. Message ids come from
 * one counter shared by all chats, starting at 1. GET returns the newest `limit` messages (50 by
 * default), oldest first. Any error while handling an /api request is answered with 400 and the
 * error message as a JSON string.
 */
package com.elbetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ElbeTix server, which is not in this repository: the calls the app makes, on a
 * loopback port chosen at start. Messages are kept per chat in memory; /api needs the Bearer token
 * the stub was started with. /uploads/<path> serves the files of a folder without a token, with a
 * Content-Length, or chunked for files over the size the app's media cache downloads whole.
 * Given a PKCS12 key store (password "fixtures"), it serves https.
 */
public final class ServerStub {
  /** Files larger than this are sent chunked (MediaCache downloads up to 20 MiB whole). */
  public static final long STREAMED_OVER = 20L * 1024 * 1024;
  private static final Pattern MESSAGES = Pattern.compile("^/api/chats/([^/]+)/messages$");

  private final HttpServer server;
  private final String token;
  private final File uploads;
  private final Map<String, JSONArray> chats = new HashMap<>();
  private int nextId;

  public ServerStub(String token, File uploads) throws Exception {
    this(token, uploads, null);
  }

  public ServerStub(String token, File uploads, File keyStore) throws Exception {
    this.token = token;
    this.uploads = uploads;
    InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    if (keyStore == null) {
      server = HttpServer.create(loopback, 0);
    } else {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(keyStore)) { keys.load(in, "fixtures".toCharArray()); }
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(keys, "fixtures".toCharArray());
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(factory.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(loopback, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls));
      server = https;
    }
    server.createContext("/api/", this::api);
    server.createContext("/uploads/", this::upload);
    server.start();
  }

  public String url() {
    return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void api(HttpExchange exchange) throws IOException {
    try {
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, "{\"error\":\"unauthorized\"}");
        return;
      }
      Matcher m = MESSAGES.matcher(exchange.getRequestURI().getPath());
      if (!m.matches()) { send(exchange, 404, "{\"error\":\"not found\"}"); return; }
      synchronized (chats) {
        JSONArray messages = chats.computeIfAbsent(m.group(1), id -> new JSONArray());
        if ("GET".equals(exchange.getRequestMethod())) {
          int limit = Integer.parseInt(query(exchange, "limit", "50"));
          JSONArray out = new JSONArray();
          for (int i = Math.max(0, messages.length() - limit); i < messages.length(); i++) out.put(messages.get(i));
          send(exchange, 200, out.toString());
        } else if ("POST".equals(exchange.getRequestMethod())) {
          JSONObject message = new JSONObject(read(exchange.getRequestBody()));
          message.put("id", String.valueOf(++nextId));
          message.put("createdAt", Instant.now().toString());
          messages.put(message);
          send(exchange, 201, message.toString());
        } else {
          send(exchange, 405, "{\"error\":\"method not allowed\"}");
        }
      }
    } catch (Exception e) {
      send(exchange, 400, JSONObject.quote(String.valueOf(e.getMessage())));
    }
  }

  private void upload(HttpExchange exchange) throws IOException {
    File file = new File(uploads, exchange.getRequestURI().getPath().substring("/uploads/".length()));
    if (!file.getCanonicalPath().startsWith(uploads.getCanonicalPath()) || !file.isFile()) {
      send(exchange, 404, "not found");
      return;
    }
    String type = Files.probeContentType(file.toPath());
    exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
    // 0 makes the exchange chunked
    exchange.sendResponseHeaders(200, file.length() > STREAMED_OVER ? 0 : file.length());
    try (OutputStream out = exchange.getResponseBody()) {
      Files.copy(file.toPath(), out);
    }
  }

  private static String query(HttpExchange exchange, String name, String fallback) {
    String q = exchange.getRequestURI().getQuery();
    if (q != null) for (String pair : q.split("&")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
    return fallback;
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    in.transferTo(buffer);
    return buffer.toString(StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
