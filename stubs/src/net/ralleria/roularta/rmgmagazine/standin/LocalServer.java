// Stand-in for the app's servers, which can't be had here: the content webservices, the
// downloads, the triplet login, the OAuth sign-in server with its user info (one user), and the
// Selligent and data-warehouse endpoints. It listens on a free loopback port and works from the
// data folder stubs/data, where "{base}" in a JSON file stands for the server's own address.
package net.ralleria.roularta.rmgmagazine.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Every request goes through handle, which checks paths given to setResponse first (an empty body
 * there answers 404), then the fixed routes, and answers 404 to anything else. JSON and HTML files
 * are read from the data folder with each {base} replaced by getBaseUrl(). The OAuth routes share
 * state: authorize stores each request's query under a fresh code, token removes that code on
 * first use and records the tokens it issues, userinfo accepts only a recorded access token, and
 * logout empties both token sets. Selligent bodies and warehouse URLs are kept in arrival order
 * for their getters.
 */
public class LocalServer {
    private final File data;
    private final HttpServer server;
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final List<String> selligentRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> warehouseCalls = Collections.synchronizedList(new ArrayList<>());

    /** Starts on the given loopback port, or on a free one for 0. */
    public LocalServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves this body at the path instead of the data folder's file, or nothing for null. */
    public void setResponse(String path, String body) {
        overrides.put(path, body == null ? "" : body);
    }

    /** The Selligent bulk requests received, each one's JSON body. */
    public List<String> getSelligentRequests() {
        return new ArrayList<>(selligentRequests);
    }

    /** The data-warehouse URLs called, as path and query. */
    public List<String> getWarehouseCalls() {
        return new ArrayList<>(warehouseCalls);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (overrides.containsKey(path)) {
                String body = overrides.get(path);
                send(exchange, body.isEmpty() ? 404 : 200, body.getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("covers") || path.equals("esingles") || path.equals("versioning")
                    || path.equals("extratabs") || path.equals("whatsnew")) {
                sendFile(exchange, new File(data, path + ".json"), "application/json");
            } else if (path.equals("splash")) {
                sendFile(exchange, new File(data, "splash.html"), "text/html");
            } else if (path.startsWith("pages/")) {
                sendFile(exchange, new File(data, path), "text/html");
            } else if (path.startsWith("images/")) {
                send(exchange, 200, placeholder(path), "image/png");
            } else if (path.startsWith("publications/")) {
                publication(exchange, path.split("/"));
            } else if (path.equals("login/triplet")) {
                tripletLogin(exchange);
            } else if (path.equals("oauth/authorize")) {
                authorize(exchange);
            } else if (path.equals("oauth/token")) {
                token(exchange);
            } else if (path.equals("oauth/logout")) {
                logout(exchange);
            } else if (path.equals("userinfo")) {
                userInfo(exchange);
            } else if (path.equals("selligent/events")) {
                selligentRequests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.startsWith("warehouse/")) {
                warehouseCalls.add(exchange.getRequestURI().toString());
                send(exchange, 200, new byte[0], "text/plain");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (JSONException | NoSuchAlgorithmException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", getBaseUrl());
        send(exchange, 200, text.getBytes(StandardCharsets.UTF_8), type);
    }

    /** A cover image: one solid colour that the file name picks. */
    private static byte[] placeholder(String path) throws IOException {
        BufferedImage image = new BufferedImage(150, 200, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** publications/KEY/twixl.zip zips the folder twixl, publications/KEY/N.zip the folder magazine/N. */
    private void publication(HttpExchange exchange, String[] parts) throws IOException {
        File folder = null;
        if (parts.length == 3 && parts[2].endsWith(".zip")) {
            String name = parts[2].substring(0, parts[2].length() - 4);
            File publication = new File(data, "publications/" + parts[1]);
            folder = name.equals("twixl") ? new File(publication, "twixl") : new File(publication, "magazine/" + name);
        }
        if (folder == null || !folder.isDirectory()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Path root = folder.toPath();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        send(exchange, 200, bytes.toByteArray(), "application/zip");
    }

    private void tripletLogin(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String number = form.getOrDefault("subscriptionNumber", "");
        String zipCode = form.getOrDefault("zipCode", "");
        String houseNumber = form.getOrDefault("houseNumber", "");
        JSONObject answer = new JSONObject().put("hasAccess", false);
        if (number.isEmpty() || zipCode.isEmpty() || houseNumber.isEmpty()) {
            answer.put("error", "Veuillez remplir les trois champs.");
        } else {
            JSONArray subscribers = new JSONArray(new String(Files.readAllBytes(new File(data, "subscribers.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < subscribers.length(); i++) {
                JSONObject subscriber = subscribers.getJSONObject(i);
                if (subscriber.getString("subscriptionNumber").equals(number) && subscriber.getString("zipCode").equals(zipCode)
                        && subscriber.getString("houseNumber").equalsIgnoreCase(houseNumber)) {
                    answer.put("hasAccess", true);
                }
            }
            if (!answer.getBoolean("hasAccess")) answer.put("error", "Ces données ne correspondent à aucun abonnement.");
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** Gives a code bound to the request's client, PKCE challenge and nonce, back on the redirect. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "invalid_request".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        // A real authorization server signs the user in before it issues a code, but this one
        // issues a code at once for any well-formed request, and every code belongs to the one
        // user in oauth-user.json.
        String code = UUID.randomUUID().toString();
        codes.put(code, query);
        redirect(exchange, redirect + "?code=" + code + "&state=" + query.getOrDefault("state", ""));
    }

    private void token(HttpExchange exchange) throws IOException, JSONException, NoSuchAlgorithmException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String nonce = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            Map<String, String> request = codes.remove(form.getOrDefault("code", ""));
            String verifier = form.getOrDefault("code_verifier", "");
            // The challenge is always computed with SHA-256 (the S256 method), and
            // code_challenge_method is ignored. PKCE servers also accept the plain method, where
            // the verifier itself is the challenge, but a plain challenge never matches here and
            // the exchange fails with invalid_grant.
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            if (request == null || !request.get("client_id").equals(form.get("client_id"))
                    || (request.containsKey("code_challenge") && !request.get("code_challenge").equals(challenge))) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            }
            nonce = request.get("nonce");
        } else if (!"refresh_token".equals(form.get("grant_type")) || !refreshTokens.contains(form.getOrDefault("refresh_token", ""))) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = form.containsKey("refresh_token") ? form.get("refresh_token") : UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);
        JSONObject user = user();
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", getBaseUrl().substring(0, getBaseUrl().length() - 1))
                .put("sub", user.getString("sub")).put("aud", form.get("client_id")).put("iat", now).put("exp", now + 3600)
                .put("name", user.getString("name")).put("email", user.getString("email"));
        if (nonce != null) claims.put("nonce", nonce);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".unsigned";
        JSONObject answer = new JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600)
                .put("refresh_token", refreshToken).put("id_token", idToken);
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** Ends the user's session: every token it gave stops working. */
    private void logout(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        accessTokens.clear();
        refreshTokens.clear();
        redirect(exchange, query.getOrDefault("post_logout_redirect_uri", getBaseUrl()) + "?state=" + query.getOrDefault("state", ""));
    }

    private void userInfo(HttpExchange exchange) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replace("Bearer ", ""))) {
            send(exchange, 401, new byte[0], "text/plain");
            return;
        }
        JSONObject user = user();
        JSONObject answer = new JSONObject().put("sub", user.getString("sub")).put("accessGranted", user.getBoolean("accessGranted"))
                .put("licenseStatus", user.getString("licenseStatus")).put("validations", user.getJSONArray("validations"));
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private JSONObject user() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(data, "oauth-user.json").toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, new byte[0], "text/plain");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
