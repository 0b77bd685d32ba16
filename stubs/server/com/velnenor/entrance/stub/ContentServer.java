/*
 * Stand-in for the content server the app syncs from (root, aggregator, services, lists, details,
 * features, action dialogs, startup dialog, operator, UDL), for the usage-log server and for the
 * release notes that the update center's rows link to (release_notes/*.xml). It is a
 * plain http server on 127.0.0.1 (JDK com.sun.net.httpserver) that serves the files of a content
 * folder (default stubs/content/), started in-process by the start command and by tests.
 *
 * A path maps to a file of the folder: "/" is the root document root.json, a path with an
 * extension is served as it is (images, html), any other path is served from "<path>.json". In
 * JSON files the token {{BASE}} becomes this server's address, so every link the app follows
 * leads back here. Lists (paths under /list/) carry "Cache-Control: max-age=N". The startup
 * dialog answers 204 when the client's last_id is already the current dialog's id. /udl answers
 * the personal-data state, which the POSTs to /udl/allow and /udl/disallow change. POSTs to /log
 * or /log/ (usage logs) are accepted. Every request is recorded so tests can read it, and a test
 * can make a path fail with a server error.
 */
package com.velnenor.entrance.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer implements AutoCloseable {
    public static final String BASE_TOKEN = "{{BASE}}";
    public static final String UDL_ALLOWED_TOKEN = "{{UDL_ALLOWED}}";
    public static final File DEFAULT_CONTENT_DIR = new File("stubs/content");
    /** The list lifetime sent unless a test sets another. */
    public static final int DEFAULT_LIST_MAX_AGE = 3600;
    /** How long start() waits for a given port that another process still holds. */
    private static final long BIND_WAIT_MILLIS = 60_000;

    private static final Pattern ID_PATTERN = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    /** One request as the server received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, String query, Map<String, List<String>> headers,
                String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** @return the last value of the header, its name compared ignoring case, or null. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)
                        && !e.getValue().isEmpty()) {
                    return e.getValue().get(e.getValue().size() - 1);
                }
            }
            return null;
        }

        /** @return the decoded value of the query parameter, or null. */
        public String param(String name) {
            if (query == null) {
                return null;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (key.equals(name)) {
                    return eq < 0 ? "" : decode(pair.substring(eq + 1));
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    private final File mContentDir;
    private final int mRequestedPort;
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<>());
    private volatile int mListMaxAge = DEFAULT_LIST_MAX_AGE;
    private volatile boolean mPersonalDataAllowed;
    private final java.util.Set<String> mFailingPaths =
            java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    private HttpServer mServer;

    /** A server for the default content folder on a free port. */
    public ContentServer() {
        this(DEFAULT_CONTENT_DIR, 0);
    }

    /**
     * @param contentDir the folder to serve.
     * @param port the port to listen on, 0 for a free one.
     */
    public ContentServer(File contentDir, int port) {
        mContentDir = contentDir;
        mRequestedPort = port;
    }

    /**
     * A server for the default content folder on the port of the given URL, e.g. the app's root
     * URL setting (string resource entrance_root_url, "http://127.0.0.1:8080/").
     */
    public static ContentServer forRootUrl(String rootUrl) {
        return new ContentServer(DEFAULT_CONTENT_DIR, URI.create(rootUrl).getPort());
    }

    public synchronized void start() throws IOException {
        if (mServer != null) {
            return;
        }
        InetSocketAddress address =
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mRequestedPort);
        long giveUp = System.currentTimeMillis() + BIND_WAIT_MILLIS;
        HttpServer server;
        while (true) {
            try {
                server = HttpServer.create(address, 0);
                break;
            } catch (BindException e) {
                // A given port may still be held by another run on this machine.
                if (mRequestedPort == 0 || System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        server.createContext("/", new Handler());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        mServer = server;
    }

    @Override
    public void close() {
        stop();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** @return the base address, e.g. "http://127.0.0.1:8080" (no trailing slash). */
    public synchronized String url() {
        if (mServer == null) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** @return the root document's URL, the value the app's root URL setting must hold. */
    public String rootUrl() {
        return url() + "/";
    }

    /** @return all requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** @return the requests received so far for the path (without query), oldest first. */
    public List<Request> requests(String path) {
        List<Request> result = new ArrayList<>();
        for (Request r : requests()) {
            if (r.path.equals(path)) {
                result.add(r);
            }
        }
        return result;
    }

    public void clearRequests() {
        mRequests.clear();
    }

    /** Sets the max-age in seconds sent with lists from now on. */
    public void setListMaxAge(int seconds) {
        mListMaxAge = seconds;
    }

    /** Makes requests for the path (without query) answer 500 from now on. */
    public void setFailing(String path) {
        mFailingPaths.add(path);
    }

    public boolean isPersonalDataAllowed() {
        return mPersonalDataAllowed;
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                URI uri = exchange.getRequestURI();
                String path = uri.getPath();
                String body = readAll(exchange.getRequestBody());
                Map<String, List<String>> headers = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                    headers.put(e.getKey(), new ArrayList<>(e.getValue()));
                }
                Request request = new Request(exchange.getRequestMethod(), path,
                        uri.getRawQuery(), headers, body);
                mRequests.add(request);
                if (mFailingPaths.contains(path)) {
                    exchange.sendResponseHeaders(500, -1);
                } else if ("POST".equals(request.method)) {
                    handlePost(exchange, request);
                } else {
                    handleGet(exchange, request);
                }
            } finally {
                exchange.close();
            }
        }
    }

    private void handlePost(HttpExchange exchange, Request request) throws IOException {
        if ("/udl/allow".equals(request.path)) {
            mPersonalDataAllowed = true;
        } else if ("/udl/disallow".equals(request.path)) {
            mPersonalDataAllowed = false;
        } else if (!"/log".equals(request.path) && !"/log/".equals(request.path)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, -1);
    }

    private void handleGet(HttpExchange exchange, Request request) throws IOException {
        String path = "/".equals(request.path) ? "/root" : request.path;
        if (path.contains("..")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean json = !name.contains(".");
        File file = new File(mContentDir, json ? path + ".json" : path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (json) {
            String text = new String(data, StandardCharsets.UTF_8)
                    .replace(BASE_TOKEN, url())
                    .replace(UDL_ALLOWED_TOKEN, Boolean.toString(mPersonalDataAllowed));
            if ("/startup_dialog".equals(path) && isDialogSeen(text, request.param("last_id"))) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            data = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
        }
        if (path.startsWith("/list/")) {
            exchange.getResponseHeaders().set("Cache-Control", "max-age=" + mListMaxAge);
        } else {
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static boolean isDialogSeen(String dialogJson, String lastId) {
        Matcher m = ID_PATTERN.matcher(dialogJson);
        return lastId != null && m.find() && m.group(1).equals(lastId);
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }
}
