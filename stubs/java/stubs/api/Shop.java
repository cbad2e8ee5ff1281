/*
 * Stand-in of the shop's PHP API for local runs and tests: the in-memory state and the rules of
 * every endpoint. ShopApiServer holds this object's lock around every call, so nothing here
 * synchronizes on its own.
 */
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class Shop {
    static final long ACCESS_TTL_SECONDS = 3600;
    static final long REFRESH_TTL_SECONDS = 30L * 24 * 3600;
    static final String[] STATUSES = {
            "pending", "confirmed", "processing", "ready", "shipped", "delivered", "cancelled", "rejected"};
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] LABELS = {"Home", "Office", "Shop", "Other"};
    private static final String PHONE_PATTERN = "^\\+?[0-9][0-9 \\-]{5,28}[0-9]$";
    private static final int MAX_QUANTITY = 1000;
    private static final int RECENT_ORDERS = 5;
    private static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An error answered as {success:false, message} with the given HTTP status. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Customer {
        int id;
        String name, username, phone, email, code, password, memberSince, lastLoginAt;
        String status = "active";
        boolean mustChangePassword;
    }

    static final class Session {
        Customer customer;
        String accessToken, refreshToken;
        long accessExpiresAt, refreshExpiresAt;
    }

    static final class Address {
        int id, customerId;
        String label, recipientName, recipientPhone, addressLine, area, city, postalCode, note;
        boolean isDefault;
    }

    static final class Category {
        int id;
        String name;
    }

    static final class Product {
        int id, categoryId, stock;
        String name, generic, brand, sku, unit, description;
        String imageUrl = "";
        BigDecimal mrp, price;
    }

    static final class CartItem {
        int id, customerId, productId, quantity;
        BigDecimal addedPrice, addedMrp;
    }

    static final class Line {
        int productId, quantity;
        String name, generic, unit;
        BigDecimal mrp, price;
    }

    static final class Order {
        int id;
        Customer customer;
        String number, placedAt, status, paymentStatus;
        Address delivery;
        final List<Line> lines = new ArrayList<>();
        BigDecimal deliveryCharge = ZERO;
        BigDecimal paid = ZERO;
    }

    final Map<Integer, Customer> customers = new LinkedHashMap<>();
    final Map<Integer, Address> addresses = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    final Map<Integer, CartItem> cartItems = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    int nextAddressId = 1;
    int nextCartItemId = 1;
    int nextOrderId = 1;

    Shop() {
        Seed.into(this);
    }

    // ---- customer-auth ----

    JsonObject login(JsonObject body) {
        String identifier = text(body, "identifier");
        String password = raw(body, "password");
        if (identifier == null || password == null || password.isEmpty()) {
            throw invalid("Phone or username and password are required.");
        }
        Customer customer = customers.values().stream()
                .filter(c -> identifier.equals(c.phone) || identifier.equalsIgnoreCase(c.username))
                .findFirst().orElse(null);
        if (customer == null || !customer.password.equals(password)) {
            throw new ApiException(401, "Invalid phone/username or password.");
        }
        if (!"active".equals(customer.status)) {
            throw new ApiException(403, "This account is not active.");
        }
        customer.lastLoginAt = LocalDateTime.now().format(STAMP);
        Session session = new Session();
        session.customer = customer;
        renew(session);
        sessions.add(session);
        JsonObject data = tokens(session);
        data.add("customer", customerBrief(customer));
        return data;
    }

    Session authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7) || header.substring(7).isBlank()) {
            throw new ApiException(401, "Authentication required.");
        }
        String token = header.substring(7).trim();
        for (Session session : sessions) {
            if (session.accessToken.equals(token)) {
                if (System.currentTimeMillis() >= session.accessExpiresAt) {
                    throw new ApiException(401, "Access token has expired.");
                }
                return session;
            }
        }
        throw new ApiException(401, "Invalid access token.");
    }

    JsonObject me(Customer customer) {
        return obj("customer", customerBrief(customer), "must_change_password", customer.mustChangePassword);
    }

    JsonObject refresh(JsonObject body) {
        String token = text(body, "refresh_token");
        if (token == null) {
            throw new ApiException(400, "refresh_token is required.");
        }
        Session session = sessions.stream().filter(s -> s.refreshToken.equals(token)).findFirst().orElse(null);
        if (session == null) {
            throw new ApiException(401, "Invalid or revoked refresh token.");
        }
        if (System.currentTimeMillis() >= session.refreshExpiresAt) {
            sessions.remove(session);
            throw new ApiException(401, "Refresh token has expired. Please sign in again.");
        }
        renew(session);
        return tokens(session);
    }

    JsonObject logout(Session session) {
        sessions.remove(session);
        return obj("session_revoked", true);
    }

    JsonObject changePassword(Customer customer, JsonObject body) {
        String current = raw(body, "current_password");
        String next = raw(body, "new_password");
        String confirm = raw(body, "confirm_password");
        if (current == null || current.isEmpty()) {
            throw invalid("Current password is required.");
        }
        if (!customer.password.equals(current)) {
            throw invalid("Current password is incorrect.");
        }
        int bytes = next == null ? 0 : next.getBytes(StandardCharsets.UTF_8).length;
        if (bytes < 8 || bytes > 72) {
            throw invalid("New password must contain 8 to 72 UTF-8 bytes.");
        }
        if (!next.equals(confirm)) {
            throw invalid("Passwords do not match.");
        }
        if (next.equals(current)) {
            throw invalid("New password must be different from the current password.");
        }
        customer.password = next;
        customer.mustChangePassword = false;
        int before = sessions.size();
        sessions.removeIf(s -> s.customer == customer);
        return obj("password_changed", true, "revoked_sessions", before - sessions.size());
    }

    JsonObject profile(Customer customer) {
        Address address = defaultAddress(customer.id);
        return obj(
                "customer", obj("id", customer.id, "customer_code", customer.code, "name", customer.name,
                        "phone", customer.phone, "email", customer.email,
                        "address", address == null ? null : formatAddress(address),
                        "member_since", customer.memberSince),
                "customer_account", obj("username", customer.username, "status", customer.status,
                        "last_login_at", customer.lastLoginAt,
                        "must_change_password", customer.mustChangePassword),
                "default_delivery_address", address == null ? null : addressJson(address),
                "profile_permissions", obj("can_change_password", true));
    }

    /** Test hook: every access token issued so far is expired from now on. */
    void expireAccessTokens() {
        long past = System.currentTimeMillis() - 1;
        sessions.forEach(s -> s.accessExpiresAt = past);
    }

    // ---- dashboard, catalog ----

    JsonObject dashboard(Customer customer) {
        List<Order> mine = ordersOf(customer);
        JsonObject breakdown = new JsonObject();
        for (String status : STATUSES) {
            breakdown.addProperty(status, 0);
        }
        BigDecimal ordered = ZERO;
        BigDecimal paid = ZERO;
        BigDecimal due = ZERO;
        for (Order order : mine) {
            breakdown.addProperty(order.status, breakdown.get(order.status).getAsInt() + 1);
            if (!isVoid(order)) {
                ordered = ordered.add(grandTotal(order));
            }
            paid = paid.add(order.paid);
            due = due.add(dueAmount(order));
        }
        JsonArray recent = new JsonArray();
        mine.stream().limit(RECENT_ORDERS).forEach(o -> recent.add(orderSummary(o)));
        return obj(
                "customer", customerBrief(customer),
                "overview", obj("total_orders", mine.size(), "total_ordered_amount", money(ordered),
                        "total_spent", money(paid), "total_due", money(due),
                        "cart_items", cartOf(customer).size()),
                "order_status_breakdown", breakdown,
                "recent_orders", recent);
    }

    JsonObject categories() {
        JsonArray array = new JsonArray();
        for (Category category : categories.values()) {
            long count = products.values().stream().filter(p -> p.categoryId == category.id).count();
            array.add(obj("id", category.id, "name", category.name, "product_count", count));
        }
        return obj("categories", array);
    }

    JsonObject products(Map<String, String> query) {
        int page = queryInt(query, "page", 1, 1, Integer.MAX_VALUE);
        int perPage = queryInt(query, "per_page", 20, 1, 100);
        int categoryId = queryInt(query, "category_id", 0, 0, Integer.MAX_VALUE);
        String search = query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<Product> matches = products.values().stream()
                .filter(p -> categoryId == 0 || p.categoryId == categoryId)
                .filter(p -> search.isEmpty() || String.join(" ", p.name, Objects.toString(p.generic, ""), p.brand, p.sku)
                        .toLowerCase(Locale.ROOT).contains(search))
                .toList();
        JsonArray array = new JsonArray();
        page(matches, page, perPage).forEach(p -> array.add(productJson(p)));
        return obj("products", array, "pagination", pagination(page, perPage, matches.size()));
    }

    JsonObject product(Map<String, String> query) {
        Product product = products.get(requiredId(query));
        if (product == null) {
            throw new ApiException(404, "Product not found.");
        }
        return obj("product", productJson(product));
    }

    /** Test hook. */
    void setProductPrice(int productId, double sellingPrice) {
        if (sellingPrice < 0) {
            throw new IllegalArgumentException("Price must not be negative.");
        }
        existingProduct(productId).price = BigDecimal.valueOf(sellingPrice).setScale(2, RoundingMode.HALF_UP);
    }

    /** Test hook. */
    void setProductStock(int productId, int stock) {
        if (stock < 0) {
            throw new IllegalArgumentException("Stock must not be negative.");
        }
        existingProduct(productId).stock = stock;
    }

    // ---- cart, checkout ----

    JsonObject cart(Customer customer) {
        List<CartItem> items = cartOf(customer);
        JsonArray array = new JsonArray();
        boolean priceChanges = false;
        boolean stockIssues = false;
        for (CartItem item : items) {
            Product product = products.get(item.productId);
            array.add(cartItemJson(item));
            priceChanges |= item.addedPrice.compareTo(product.price) != 0;
            stockIssues |= item.quantity > product.stock;
        }
        return obj("items", array, "summary", cartSummary(items),
                "has_price_changes", priceChanges, "has_stock_issues", stockIssues,
                "can_checkout", !items.isEmpty() && !priceChanges && !stockIssues);
    }

    JsonObject addToCart(Customer customer, JsonObject body) {
        int productId = positiveId(body, "product_id");
        int quantity = quantity(body);
        Product product = products.get(productId);
        if (product == null) {
            throw new ApiException(404, "Product not found.");
        }
        CartItem item = cartOf(customer).stream().filter(i -> i.productId == productId).findFirst().orElse(null);
        int held = item == null ? 0 : item.quantity;
        checkStock(product, held + quantity, held);
        if (item == null) {
            item = new CartItem();
            item.id = nextCartItemId++;
            item.customerId = customer.id;
            item.productId = productId;
            cartItems.put(item.id, item);
        }
        item.quantity = held + quantity;
        stampPrice(item, product);
        return obj("item", cartItemJson(item), "summary", cartSummary(cartOf(customer)));
    }

    JsonObject updateCart(Customer customer, JsonObject body) {
        CartItem item = ownCartItem(customer, positiveId(body, "cart_item_id"));
        int quantity = quantity(body);
        Product product = products.get(item.productId);
        checkStock(product, quantity, 0);
        item.quantity = quantity;
        stampPrice(item, product);
        return obj("item", cartItemJson(item), "summary", cartSummary(cartOf(customer)));
    }

    JsonObject removeFromCart(Customer customer, JsonObject body) {
        CartItem item = ownCartItem(customer, positiveId(body, "cart_item_id"));
        cartItems.remove(item.id);
        return obj("removed_item_id", item.id, "summary", cartSummary(cartOf(customer)));
    }

    JsonObject clearCart(Customer customer) {
        List<CartItem> items = cartOf(customer);
        items.forEach(i -> cartItems.remove(i.id));
        return obj("removed_items", items.size(), "summary", cartSummary(List.of()));
    }

    JsonObject placeOrder(Customer customer) {
        List<CartItem> items = cartOf(customer);
        if (items.isEmpty()) {
            throw invalid("Your cart is empty.");
        }
        Address address = defaultAddress(customer.id);
        if (address == null) {
            throw invalid("Add a delivery address before placing an order.");
        }
        for (CartItem item : items) {
            Product product = products.get(item.productId);
            if (item.addedPrice.compareTo(product.price) != 0) {
                throw invalid("The price of " + product.name + " has changed. Review your cart.");
            }
            if (item.quantity > product.stock) {
                throw invalid("Only " + product.stock + " unit(s) of " + product.name + " are in stock.");
            }
        }
        Order order = newOrder(customer, address, LocalDateTime.now());
        for (CartItem item : items) {
            Product product = products.get(item.productId);
            order.lines.add(line(product, item.quantity));
            product.stock -= item.quantity;
            cartItems.remove(item.id);
        }
        return obj("order", orderJson(order));
    }

    // ---- orders ----

    JsonObject orders(Customer customer, Map<String, String> query) {
        int page = queryInt(query, "page", 1, 1, Integer.MAX_VALUE);
        int perPage = queryInt(query, "per_page", 20, 1, 100);
        List<Order> mine = ordersOf(customer);
        JsonArray array = new JsonArray();
        page(mine, page, perPage).forEach(o -> array.add(orderSummary(o)));
        return obj("orders", array, "pagination", pagination(page, perPage, mine.size()));
    }

    JsonObject order(Customer customer, Map<String, String> query) {
        Order order = orders.get(requiredId(query));
        if (order == null || order.customer != customer) {
            throw new ApiException(404, "Order not found.");
        }
        return obj("order", orderJson(order));
    }

    Order newOrder(Customer customer, Address address, LocalDateTime placedAt) {
        Order order = new Order();
        order.id = nextOrderId++;
        order.customer = customer;
        order.placedAt = placedAt.withNano(0).format(STAMP);
        order.number = String.format("ORD-%s-%05d", placedAt.format(DateTimeFormatter.BASIC_ISO_DATE), order.id);
        order.status = "pending";
        order.paymentStatus = "unpaid";
        order.delivery = copy(address);
        orders.put(order.id, order);
        return order;
    }

    static Line line(Product product, int quantity) {
        Line line = new Line();
        line.productId = product.id;
        line.name = product.name;
        line.generic = product.generic;
        line.unit = product.unit;
        line.price = product.price;
        line.mrp = product.mrp.max(product.price);
        line.quantity = quantity;
        return line;
    }

    BigDecimal grandTotal(Order order) {
        BigDecimal total = order.deliveryCharge;
        for (Line line : order.lines) {
            total = total.add(line.price.multiply(BigDecimal.valueOf(line.quantity)));
        }
        return total;
    }

    // ---- addresses ----

    JsonObject addresses(Customer customer) {
        JsonArray array = new JsonArray();
        addressesOf(customer.id).stream()
                .sorted(Comparator.comparing((Address a) -> !a.isDefault).thenComparingInt(a -> a.id))
                .forEach(a -> array.add(addressJson(a)));
        Address current = defaultAddress(customer.id);
        return obj("addresses", array, "total", array.size(),
                "default_address_id", current == null ? null : current.id);
    }

    JsonObject createAddress(Customer customer, JsonObject body) {
        Address address = readAddress(body);
        address.id = nextAddressId++;
        address.customerId = customer.id;
        address.isDefault = defaultAddress(customer.id) == null;
        addresses.put(address.id, address);
        return obj("address", addressJson(address));
    }

    JsonObject updateAddress(Customer customer, JsonObject body) {
        Address old = ownAddress(customer, positiveId(body, "id"));
        Address address = readAddress(body);
        address.id = old.id;
        address.customerId = old.customerId;
        address.isDefault = old.isDefault;
        addresses.put(address.id, address);
        return obj("address", addressJson(address));
    }

    JsonObject deleteAddress(Customer customer, JsonObject body) {
        Address address = ownAddress(customer, positiveId(body, "id"));
        addresses.remove(address.id);
        if (address.isDefault) {
            addressesOf(customer.id).stream().findFirst().ifPresent(a -> a.isDefault = true);
        }
        Address current = defaultAddress(customer.id);
        return obj("deleted_id", address.id, "default_address_id", current == null ? null : current.id);
    }

    JsonObject setDefaultAddress(Customer customer, JsonObject body) {
        Address address = ownAddress(customer, positiveId(body, "id"));
        addressesOf(customer.id).forEach(a -> a.isDefault = a == address);
        return obj("address", addressJson(address));
    }

    // ---- JSON shapes ----

    private static JsonObject tokens(Session session) {
        return obj("access_token", session.accessToken, "token_type", "Bearer",
                "expires_in", ACCESS_TTL_SECONDS,
                "refresh_token", session.refreshToken, "refresh_expires_in", REFRESH_TTL_SECONDS,
                "must_change_password", session.customer.mustChangePassword);
    }

    private static JsonObject customerBrief(Customer customer) {
        return obj("id", customer.id, "customer_code", customer.code, "name", customer.name,
                "phone", customer.phone, "username", customer.username);
    }

    private JsonObject productJson(Product product) {
        boolean discounted = product.price != null && product.mrp.compareTo(product.price) > 0;
        BigDecimal saving = discounted ? product.mrp.subtract(product.price) : ZERO;
        int percent = discounted
                ? Math.max(1, saving.multiply(BigDecimal.valueOf(100)).divide(product.mrp, 0, RoundingMode.HALF_UP).intValue())
                : 0;
        Category category = categories.get(product.categoryId);
        return obj("id", product.id, "name", product.name, "generic_name", product.generic,
                "brand_manufacturer", product.brand, "sku", product.sku, "status", "active",
                "description", product.description, "image_url", product.imageUrl,
                "category", obj("id", category.id, "name", category.name),
                "unit", obj("name", product.unit),
                "pricing", obj("mrp", money(product.mrp), "selling_price", product.price == null ? null : money(product.price),
                        "discount_amount", money(saving), "discount_percent", percent,
                        "discount_label", discounted ? percent + "% OFF" : null, "has_discount", discounted),
                "stock", obj("available_quantity", quantityText(product.stock), "is_available", product.stock > 0,
                        "stock_status", product.stock == 0 ? "out_of_stock" : product.stock <= 5 ? "low_stock" : "in_stock"),
                "can_add_to_cart", product.stock > 0);
    }

    private JsonObject cartItemJson(CartItem item) {
        Product product = products.get(item.productId);
        BigDecimal quantity = BigDecimal.valueOf(item.quantity);
        BigDecimal gross = product.mrp.max(product.price).multiply(quantity);
        BigDecimal total = product.price.multiply(quantity);
        boolean priceChanged = item.addedPrice.compareTo(product.price) != 0;
        boolean enoughStock = item.quantity <= product.stock;
        return obj("id", item.id, "product_id", product.id, "product_name", product.name,
                "quantity", quantityText(item.quantity),
                "product", obj("id", product.id, "name", product.name, "generic_name", product.generic,
                        "sku", product.sku, "image_url", product.imageUrl, "status", "active",
                        "unit", obj("name", product.unit)),
                "added_pricing", obj("unit_price", money(item.addedPrice), "mrp", money(item.addedMrp)),
                "current_pricing", obj("unit_price", money(product.price), "mrp", money(product.mrp)),
                "price_changed", priceChanged,
                "stock", obj("available_quantity", quantityText(product.stock), "has_enough_stock", enoughStock),
                "line_totals", obj("subtotal", money(gross), "discount", money(gross.subtract(total)),
                        "total", money(total)),
                "line_total", money(total),
                "can_checkout", !priceChanged && enoughStock);
    }

    private JsonObject cartSummary(List<CartItem> items) {
        BigDecimal gross = ZERO;
        BigDecimal total = ZERO;
        int units = 0;
        for (CartItem item : items) {
            Product product = products.get(item.productId);
            BigDecimal quantity = BigDecimal.valueOf(item.quantity);
            gross = gross.add(product.mrp.max(product.price).multiply(quantity));
            total = total.add(product.price.multiply(quantity));
            units += item.quantity;
        }
        return obj("total_items", items.size(), "total_quantity", quantityText(units),
                "subtotal", money(gross), "discount_total", money(gross.subtract(total)),
                "grand_total", money(total));
    }

    private JsonObject orderSummary(Order order) {
        return obj("id", order.id, "order_number", order.number, "order_date", order.placedAt,
                "status", order.status, "payment_mode", "cod", "payment_status", order.paymentStatus,
                "item_count", order.lines.size(), "grand_total", money(grandTotal(order)),
                "amounts", amounts(order));
    }

    private JsonObject orderJson(Order order) {
        JsonObject json = orderSummary(order);
        Address delivery = order.delivery;
        json.add("customer", obj("id", order.customer.id, "name", order.customer.name,
                "customer_code", order.customer.code, "phone", order.customer.phone));
        json.add("delivery_details", obj("label", delivery.label, "recipient_name", delivery.recipientName,
                "recipient_phone", delivery.recipientPhone, "delivery_address", delivery.addressLine,
                "area", delivery.area, "city", delivery.city, "postal_code", delivery.postalCode,
                "delivery_note", delivery.note));
        JsonArray items = new JsonArray();
        int index = 1;
        for (Line line : order.lines) {
            BigDecimal quantity = BigDecimal.valueOf(line.quantity);
            BigDecimal total = line.price.multiply(quantity);
            items.add(obj("id", index++, "product_id", line.productId, "product_name", line.name,
                    "generic_name", line.generic, "unit", obj("name", line.unit),
                    "quantity", quantityText(line.quantity), "mrp", money(line.mrp),
                    "final_unit_price", money(line.price),
                    "line_discount_total", money(line.mrp.subtract(line.price).multiply(quantity)),
                    "line_total", money(total)));
        }
        json.add("items", items);
        return json;
    }

    private JsonObject amounts(Order order) {
        BigDecimal subtotal = ZERO;
        BigDecimal discount = ZERO;
        for (Line line : order.lines) {
            BigDecimal quantity = BigDecimal.valueOf(line.quantity);
            subtotal = subtotal.add(line.mrp.multiply(quantity));
            discount = discount.add(line.mrp.subtract(line.price).multiply(quantity));
        }
        return obj("subtotal", money(subtotal), "item_discount_total", money(discount),
                "order_discount", obj("total", money(ZERO)),
                "delivery_charge", money(order.deliveryCharge), "grand_total", money(grandTotal(order)),
                "paid_amount", money(order.paid), "due_amount", money(dueAmount(order)));
    }

    private static JsonObject addressJson(Address address) {
        return obj("id", address.id, "label", address.label, "recipient_name", address.recipientName,
                "recipient_phone", address.recipientPhone, "address_line", address.addressLine,
                "area", address.area, "city", address.city, "postal_code", address.postalCode,
                "delivery_note", address.note, "full_address", formatAddress(address),
                "is_default", address.isDefault);
    }

    private static JsonObject pagination(int page, int perPage, int total) {
        int last = Math.max(1, (total + perPage - 1) / perPage);
        return obj("current_page", page, "per_page", perPage, "total", total, "last_page", last,
                "has_next_page", page < last, "has_previous_page", page > 1);
    }

    // ---- lookups and rules ----

    Product existingProduct(int productId) {
        Product product = products.get(productId);
        if (product == null) {
            throw new IllegalArgumentException("No product " + productId);
        }
        return product;
    }

    private List<CartItem> cartOf(Customer customer) {
        return cartItems.values().stream().filter(i -> i.customerId == customer.id).toList();
    }

    private CartItem ownCartItem(Customer customer, int id) {
        CartItem item = cartItems.get(id);
        if (item == null || item.customerId != customer.id) {
            throw new ApiException(404, "Cart item not found.");
        }
        return item;
    }

    private static void checkStock(Product product, int wanted, int held) {
        if (product.stock <= 0) {
            throw invalid(product.name + " is out of stock.");
        }
        if (wanted > product.stock) {
            throw invalid("Only " + product.stock + " unit(s) of " + product.name + " are available"
                    + (held > 0 ? "; your cart already holds " + held + "." : "."));
        }
    }

    private static void stampPrice(CartItem item, Product product) {
        item.addedPrice = product.price;
        item.addedMrp = product.mrp;
    }

    private List<Order> ordersOf(Customer customer) {
        return orders.values().stream().filter(o -> o.customer == customer)
                .sorted(Comparator.comparingInt((Order o) -> o.id).reversed()).toList();
    }

    private static boolean isVoid(Order order) {
        return order.status.equals("cancelled") || order.status.equals("rejected");
    }

    private BigDecimal dueAmount(Order order) {
        return isVoid(order) ? ZERO : grandTotal(order).subtract(order.paid).max(ZERO);
    }

    private List<Address> addressesOf(int customerId) {
        return addresses.values().stream().filter(a -> a.customerId == customerId).toList();
    }

    private Address defaultAddress(int customerId) {
        return addressesOf(customerId).stream().filter(a -> a.isDefault).findFirst().orElse(null);
    }

    private Address ownAddress(Customer customer, int id) {
        Address address = addresses.get(id);
        if (address == null || address.customerId != customer.id) {
            throw new ApiException(404, "Delivery address not found.");
        }
        return address;
    }

    private static Address readAddress(JsonObject body) {
        Address address = new Address();
        String label = text(body, "label");
        if (label != null) {
            address.label = List.of(LABELS).stream().filter(label::equalsIgnoreCase).findFirst()
                    .orElseThrow(() -> invalid("Label must be one of Home, Office, Shop or Other."));
        }
        address.recipientName = field(body, "recipient_name", "Recipient name", 100, true);
        address.recipientPhone = field(body, "recipient_phone", "Recipient phone", 30, true);
        if (!address.recipientPhone.matches(PHONE_PATTERN)) {
            throw invalid("Enter a valid recipient phone number.");
        }
        address.addressLine = field(body, "address_line", "Full address", 255, true);
        address.area = field(body, "area", "Area", 100, false);
        address.city = field(body, "city", "City", 100, false);
        address.postalCode = field(body, "postal_code", "Postal code", 20, false);
        address.note = field(body, "delivery_note", "Delivery note", 255, false);
        return address;
    }

    private static Address copy(Address source) {
        Address address = new Address();
        address.id = source.id;
        address.customerId = source.customerId;
        address.label = source.label;
        address.recipientName = source.recipientName;
        address.recipientPhone = source.recipientPhone;
        address.addressLine = source.addressLine;
        address.area = source.area;
        address.city = source.city;
        address.postalCode = source.postalCode;
        address.note = source.note;
        return address;
    }

    private static String formatAddress(Address address) {
        StringBuilder text = new StringBuilder(address.addressLine);
        for (String part : new String[] {address.area, address.city}) {
            if (part != null) {
                text.append(", ").append(part);
            }
        }
        if (address.postalCode != null) {
            text.append(" - ").append(address.postalCode);
        }
        return text.toString();
    }

    private static void renew(Session session) {
        long now = System.currentTimeMillis();
        session.accessToken = newToken();
        session.refreshToken = newToken();
        session.accessExpiresAt = now + ACCESS_TTL_SECONDS * 1000;
        session.refreshExpiresAt = now + REFRESH_TTL_SECONDS * 1000;
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    // ---- input and output helpers ----

    static ApiException invalid(String message) {
        return new ApiException(422, message);
    }

    /** The value as sent, or null when missing or JSON null. */
    private static String raw(JsonObject body, String key) {
        JsonElement element = body.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive()) {
            throw invalid(key + " must be a single value.");
        }
        return element.getAsString();
    }

    /** The trimmed value, or null when missing, JSON null or blank. */
    private static String text(JsonObject body, String key) {
        String value = raw(body, key);
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static String field(JsonObject body, String key, String name, int maxLength, boolean required) {
        String value = text(body, key);
        if (value == null && required) {
            throw invalid(name + " is required.");
        }
        if (value != null && value.length() > maxLength) {
            throw invalid(name + " must be at most " + maxLength + " characters.");
        }
        return value;
    }

    private static BigDecimal number(JsonObject body, String key) {
        String value = text(body, key);
        if (value == null) {
            throw invalid(key + " is required.");
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw invalid(key + " must be a number.");
        }
    }

    private static boolean isWhole(BigDecimal value) {
        return value.signum() == 0 || value.stripTrailingZeros().scale() <= 0;
    }

    private static int positiveId(JsonObject body, String key) {
        BigDecimal value = number(body, key);
        if (value.signum() <= 0 || !isWhole(value) || value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            throw invalid(key + " must be a positive whole number.");
        }
        return value.intValueExact();
    }

    private static int quantity(JsonObject body) {
        BigDecimal value = number(body, "quantity");
        if (value.signum() <= 0 || !isWhole(value)) {
            throw invalid("Quantity must be a whole number of at least 1.");
        }
        if (value.compareTo(BigDecimal.valueOf(MAX_QUANTITY)) > 0) {
            throw invalid("Quantity cannot exceed " + MAX_QUANTITY + ".");
        }
        return value.intValueExact();
    }

    private static int queryInt(Map<String, String> query, String key, int fallback, int min, int max) {
        String value = query.get(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            int number = Integer.parseInt(value.trim());
            if (number >= min && number <= max) {
                return number;
            }
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw invalid(key + " must be a whole number "
                + (max == Integer.MAX_VALUE ? "of at least " + min : "from " + min + " to " + max) + ".");
    }

    private static int requiredId(Map<String, String> query) {
        int id = queryInt(query, "id", 0, 1, Integer.MAX_VALUE);
        if (id == 0) {
            throw invalid("id is required.");
        }
        return id;
    }

    private static <T> List<T> page(List<T> all, int page, int perPage) {
        int from = (int) Math.min(all.size(), (long) (page - 1) * perPage);
        return all.subList(from, Math.min(all.size(), from + perPage));
    }

    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String quantityText(int quantity) {
        return quantity + ".000";
    }

    /** Builds a JSON object from alternating keys and values (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            JsonElement element;
            if (value == null) {
                element = JsonNull.INSTANCE;
            } else if (value instanceof JsonElement json) {
                element = json;
            } else if (value instanceof String text) {
                element = new JsonPrimitive(text);
            } else if (value instanceof Number number) {
                element = new JsonPrimitive(number);
            } else {
                element = new JsonPrimitive((Boolean) value);
            }
            object.add((String) keysAndValues[i], element);
        }
        return object;
    }
}
