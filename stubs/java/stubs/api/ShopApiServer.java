/*
 * Stand-in of the shop's PHP API for local runs and tests. It serves, on 127.0.0.1 only, the JSON
 * endpoints the app calls under /api/v1/ (envelope {success, message, data}) and the invoice PDF,
 * from in-memory state that is freshly seeded on every start.
 */
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes each request by the path after /api/v1/ to a registered endpoint, answering 404 for an
 * unknown path and 405 with an Allow header for the wrong method. The handler then parses the
 * query and, for POST, the JSON body. Authentication and the endpoint's action run together while
 * holding the lock on the shop object, the same lock the test hooks take. The result is sent as
 * the success envelope, or rendered as an invoice PDF. An ApiException becomes a failure envelope
 * with its own status, and any other RuntimeException becomes a 500.
 */
public final class ShopApiServer {
    private static final String PREFIX = "/api/v1/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** What one request hands to an endpoint: the caller's session (null if the endpoint is public), query and body. */
    private record Call(Shop.Session session, Map<String, String> query, JsonObject body) {
        Shop.Customer customer() {
            return session.customer;
        }
    }

    private interface Action {
        JsonObject run(Call call);
    }

    private record Endpoint(String method, boolean auth, int status, String message, boolean pdf, Action action) {
    }

    private final Shop shop = new Shop();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    private ShopApiServer(int port) throws IOException {
        registerEndpoints();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "shop-api");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with freshly seeded state; port 0 picks a free port. */
    public static ShopApiServer start(int port) {
        try {
            return new ShopApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        ShopApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    /** Test hook: every access token issued so far is expired, so the app has to refresh. */
    public void expireAccessTokens() {
        synchronized (shop) {
            shop.expireAccessTokens();
        }
    }

    /** Test hook. */
    public void setProductPrice(int productId, double sellingPrice) {
        synchronized (shop) {
            shop.setProductPrice(productId, sellingPrice);
        }
    }

    /** Test hook: the product has no selling price yet, so the API sends it as null. */
    public void clearProductPrice(int productId) {
        synchronized (shop) {
            shop.existingProduct(productId).price = null;
        }
    }

    /** Test hook. */
    public void setProductStock(int productId, int stock) {
        synchronized (shop) {
            shop.setProductStock(productId, stock);
        }
    }

    private void registerEndpoints() {
        post("customer-auth/login.php", false, 200, "Login successful.", c -> shop.login(c.body()));
        get("customer-auth/me.php", "Session is valid.", c -> shop.me(c.customer()));
        post("customer-auth/refresh.php", false, 200, "Session refreshed.", c -> shop.refresh(c.body()));
        post("customer-auth/logout.php", true, 200, "Logged out successfully.", c -> shop.logout(c.session()));
        post("customer-auth/change-password.php", true, 200, "Password changed. Please sign in again.",
                c -> shop.changePassword(c.customer(), c.body()));
        get("customer-auth/profile.php", "Profile loaded.", c -> shop.profile(c.customer()));
        get("customer-dashboard/index.php", "Dashboard loaded.", c -> shop.dashboard(c.customer()));
        get("customer-categories/index.php", "Categories loaded.", c -> shop.categories());
        get("customer-products/index.php", "Products loaded.", c -> shop.products(c.query()));
        get("customer-products/show.php", "Product loaded.", c -> shop.product(c.query()));
        get("customer-cart/index.php", "Cart loaded.", c -> shop.cart(c.customer()));
        post("customer-cart/add.php", true, 200, "Product added to cart.", c -> shop.addToCart(c.customer(), c.body()));
        post("customer-cart/update.php", true, 200, "Cart item updated.", c -> shop.updateCart(c.customer(), c.body()));
        post("customer-cart/remove.php", true, 200, "Cart item removed.", c -> shop.removeFromCart(c.customer(), c.body()));
        post("customer-cart/clear.php", true, 200, "Cart cleared.", c -> shop.clearCart(c.customer()));
        post("customer-checkout/place-order.php", true, 201, "Order placed successfully.",
                c -> shop.placeOrder(c.customer()));
        get("customer-orders/index.php", "Orders loaded.", c -> shop.orders(c.customer(), c.query()));
        get("customer-orders/show.php", "Order loaded.", c -> shop.order(c.customer(), c.query()));
        endpoints.put("customer-orders/invoice-pdf.php",
                new Endpoint("GET", true, 200, null, true, c -> shop.order(c.customer(), c.query())));
        get("customer-addresses/index.php", "Addresses loaded.", c -> shop.addresses(c.customer()));
        post("customer-addresses/create.php", true, 201, "Delivery address added.",
                c -> shop.createAddress(c.customer(), c.body()));
        post("customer-addresses/update.php", true, 200, "Delivery address updated.",
                c -> shop.updateAddress(c.customer(), c.body()));
        post("customer-addresses/delete.php", true, 200, "Delivery address deleted.",
                c -> shop.deleteAddress(c.customer(), c.body()));
        post("customer-addresses/set-default.php", true, 200, "Default delivery address updated.",
                c -> shop.setDefaultAddress(c.customer(), c.body()));
    }

    private void get(String path, String message, Action action) {
        endpoints.put(path, new Endpoint("GET", true, 200, message, false, action));
    }

    private void post(String path, boolean auth, int status, String message, Action action) {
        endpoints.put(path, new Endpoint("POST", auth, status, message, false, action));
    }

    private void handle(HttpExchange exchange) {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath().startsWith(PREFIX) ? uri.getPath().substring(PREFIX.length()) : "";
            Endpoint endpoint = endpoints.get(path);
            try {
                if (endpoint == null) {
                    throw new Shop.ApiException(404, "Endpoint not found.");
                }
                if (!endpoint.method().equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Allow", endpoint.method());
                    throw new Shop.ApiException(405, "Method not allowed. Use " + endpoint.method() + ".");
                }
                Map<String, String> query = parseQuery(uri.getRawQuery());
                JsonObject body = endpoint.method().equals("POST") ? readBody(exchange) : new JsonObject();
                JsonObject data;
                synchronized (shop) {
                    Shop.Session session = endpoint.auth()
                            ? shop.authenticate(exchange.getRequestHeaders().getFirst("Authorization"))
                            : null;
                    data = endpoint.action().run(new Call(session, query, body));
                }
                if (endpoint.pdf()) {
                    JsonObject order = data.getAsJsonObject("order");
                    byte[] pdf = InvoicePdf.render(order);
                    String fileName = "invoice-" + order.get("order_number").getAsString() + ".pdf";
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
                    exchange.getResponseHeaders().set("Cache-Control", "no-store");
                    send(exchange, 200, "application/pdf", pdf);
                } else {
                    sendJson(exchange, endpoint.status(), true, endpoint.message(), data);
                }
            } catch (Shop.ApiException e) {
                sendJson(exchange, e.status, false, e.getMessage(), null);
            } catch (RuntimeException e) {
                sendJson(exchange, 500, false, "Internal server error: " + e, null);
            }
        } catch (IOException ignored) {
            // the client went away; nothing left to answer
        } finally {
            exchange.close();
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            throw new Shop.ApiException(400, "Request body is not valid JSON.");
        }
        throw new Shop.ApiException(400, "Request body must be a JSON object.");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            query.putIfAbsent(key, value);
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int status, boolean success, String message, JsonObject data)
            throws IOException {
        JsonObject envelope = Shop.obj("success", success, "message", message, "data", data);
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
