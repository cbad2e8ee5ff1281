/*
 * Stand-in of the shop's PHP API for local runs and tests: the state every fresh server starts
 * with (three customers, their addresses, the catalog and the first customer's order history).
 */
package stubs.api;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

final class Seed {
    private static final String[] CATEGORIES = {
            "Pain & Fever", "Antibiotics", "Gastro Care", "Vitamins & Supplements", "Personal Care"};

    /** category, name, generic name, brand, unit, MRP, selling price, stock. */
    private static final Object[][] PRODUCTS = {
            {1, "Feverol 500 mg Tablet", "Paracetamol", "Meghna Pharma", "Strip", "12.00", "12.00", 240},
            {1, "Feverol Extra Tablet", "Paracetamol + Caffeine", "Meghna Pharma", "Strip", "25.00", "22.50", 180},
            {1, "Tolfen 200 mg Tablet", "Tolfenamic Acid", "Padma Labs", "Strip", "90.00", "81.00", 60},
            {1, "Ibucare 400 mg Tablet", "Ibuprofen", "Jamuna Healthcare", "Strip", "30.00", "28.00", 3},
            {1, "Naprox 500 mg Tablet", "Naproxen", "Padma Labs", "Strip", "120.00", "108.00", 45},
            {1, "Feverol Syrup 60 ml", "Paracetamol", "Meghna Pharma", "Bottle", "35.00", "35.00", 0},
            {2, "Amoxin 500 mg Capsule", "Amoxicillin", "Karnaphuli Pharma", "Strip", "140.00", "126.00", 80},
            {2, "Azimax 500 mg Tablet", "Azithromycin", "Jamuna Healthcare", "Strip", "350.00", "315.00", 50},
            {2, "Cefix 200 mg Capsule", "Cefixime", "Karnaphuli Pharma", "Strip", "420.00", "399.00", 30},
            {2, "Ciprolin 500 mg Tablet", "Ciprofloxacin", "Padma Labs", "Strip", "150.00", "150.00", 70},
            {2, "Flucon 150 mg Capsule", "Fluconazole", "Surma Drugs", "Strip", "60.00", "54.00", 25},
            {3, "Omeprol 20 mg Capsule", "Omeprazole", "Surma Drugs", "Strip", "70.00", "63.00", 300},
            {3, "Esoma 40 mg Tablet", "Esomeprazole", "Meghna Pharma", "Strip", "100.00", "95.00", 150},
            {3, "Antacid Plus Suspension 200 ml", "Aluminium Hydroxide + Magnesium Hydroxide",
                    "Jamuna Healthcare", "Bottle", "85.00", "80.00", 40},
            {3, "Oral Saline Sachet", "Oral Rehydration Salts", "Karnaphuli Pharma", "Sachet", "6.00", "6.00", 500},
            {3, "Domperid 10 mg Tablet", "Domperidone", "Padma Labs", "Strip", "25.00", "25.00", 90},
            {4, "Calcivit D Tablet", "Calcium Carbonate + Vitamin D3", "Surma Drugs", "Box", "300.00", "270.00", 35},
            {4, "Vita-C 250 mg Chewable Tablet", "Ascorbic Acid", "Meghna Pharma", "Strip", "20.00", "20.00", 220},
            {4, "Zincora 20 mg Tablet", "Zinc Sulphate", "Jamuna Healthcare", "Strip", "30.00", "27.00", 110},
            {4, "Ferrofol Capsule", "Ferrous Fumarate + Folic Acid", "Padma Labs", "Strip", "45.00", "42.00", 60},
            {4, "Multivit Gold Tablet", "Multivitamin + Minerals", "Karnaphuli Pharma", "Bottle", "450.00", "405.00", 18},
            {5, "Antiseptic Liquid 500 ml", "Chloroxylenol", "Surma Drugs", "Bottle", "220.00", "209.00", 40},
            {5, "Hand Sanitizer 250 ml", "Ethyl Alcohol 70%", "Meghna Pharma", "Bottle", "150.00", "135.00", 75},
            {5, "Digital Thermometer", null, "Jamuna Healthcare", "Piece", "350.00", "320.00", 12},
            {5, "Cotton Bandage 4 inch", null, "Padma Labs", "Piece", "40.00", "40.00", 100},
            {5, "Moisturizing Cream 50 g", "Glycerin + Paraffin", "Surma Drugs", "Tube", "180.00", "162.00", 28},
    };

    /** Status of the first customer's orders, oldest first: 8 delivered, 3 shipped, 3 pending, 2 of each other. */
    private static final String[] ORDER_PLAN = {
            "delivered", "delivered", "cancelled", "delivered", "delivered", "rejected", "delivered", "delivered",
            "delivered", "cancelled", "delivered", "rejected", "shipped", "shipped", "ready", "shipped",
            "processing", "ready", "confirmed", "processing", "confirmed", "pending", "pending", "pending"};
    private static final int PARTLY_PAID_ORDER = 15;

    private Seed() {
    }

    static void into(Shop shop) {
        customer(shop, 1, "Rahim Ahmed", "rahim", "01711000001", "Rahim@1234", false,
                "rahim.ahmed@example.com", "2024-02-11", "2025-05-02 09:41:00");
        customer(shop, 2, "Karim Hasan", "karim", "01711000002", "Temp@1234", true,
                "karim.hasan@example.com", "2025-04-28", null);
        customer(shop, 3, "Nadia Islam", "nadia", "01711000003", "Nadia@1234", false,
                "nadia.islam@example.com", "2024-11-03", "2025-04-20 18:05:00");
        address(shop, 1, "Home", "Rahim Ahmed", "01711000001", "House 12, Road 5", "Dhanmondi", "Dhaka", "1205",
                "Call before delivery.");
        address(shop, 2, "Office", "Karim Hasan", "01711000002", "Level 4, 27 Kawran Bazar", "Tejgaon", "Dhaka",
                "1215", null);
        for (int i = 0; i < CATEGORIES.length; i++) {
            Shop.Category category = new Shop.Category();
            category.id = i + 1;
            category.name = CATEGORIES[i];
            shop.categories.put(category.id, category);
        }
        for (Object[] row : PRODUCTS) {
            product(shop, row);
        }
        orders(shop);
    }

    private static void customer(Shop shop, int id, String name, String username, String phone, String password,
                                 boolean mustChangePassword, String email, String memberSince, String lastLoginAt) {
        Shop.Customer customer = new Shop.Customer();
        customer.id = id;
        customer.code = String.format("CUS-%05d", id);
        customer.name = name;
        customer.username = username;
        customer.phone = phone;
        customer.password = password;
        customer.mustChangePassword = mustChangePassword;
        customer.email = email;
        customer.memberSince = memberSince;
        customer.lastLoginAt = lastLoginAt;
        shop.customers.put(id, customer);
    }

    private static void address(Shop shop, int customerId, String label, String recipientName, String recipientPhone,
                                String line, String area, String city, String postalCode, String note) {
        Shop.Address address = new Shop.Address();
        address.id = shop.nextAddressId++;
        address.customerId = customerId;
        address.label = label;
        address.recipientName = recipientName;
        address.recipientPhone = recipientPhone;
        address.addressLine = line;
        address.area = area;
        address.city = city;
        address.postalCode = postalCode;
        address.note = note;
        address.isDefault = true;
        shop.addresses.put(address.id, address);
    }

    private static void product(Shop shop, Object[] row) {
        Shop.Product product = new Shop.Product();
        product.id = shop.products.size() + 1;
        product.categoryId = (Integer) row[0];
        product.name = (String) row[1];
        product.generic = (String) row[2];
        product.brand = (String) row[3];
        product.unit = (String) row[4];
        product.mrp = new BigDecimal((String) row[5]);
        product.price = new BigDecimal((String) row[6]);
        product.stock = (Integer) row[7];
        product.sku = String.format("SKU-%04d", product.id);
        product.description = product.name + (product.generic == null ? "" : " (" + product.generic + ")")
                + " by " + product.brand + ", sold per " + product.unit.toLowerCase() + ".";
        shop.products.put(product.id, product);
    }

    private static void orders(Shop shop) {
        Shop.Customer customer = shop.customers.get(1);
        Shop.Address home = shop.addresses.get(1);
        List<Shop.Product> catalog = new ArrayList<>(shop.products.values());
        LocalDateTime first = LocalDateTime.of(2025, 1, 4, 10, 15);
        for (int i = 0; i < ORDER_PLAN.length; i++) {
            Shop.Order order = shop.newOrder(customer, home, first.plusDays(5L * i).plusHours(i % 7));
            for (int k = 0; k <= i % 4; k++) {
                order.lines.add(Shop.line(catalog.get((i * 5 + k * 7) % catalog.size()), 1 + (i + k) % 3));
            }
            order.status = ORDER_PLAN[i];
            if (order.status.equals("delivered")) {
                order.paymentStatus = "paid";
                order.paid = shop.grandTotal(order);
            } else if (order.status.equals("cancelled") || order.status.equals("rejected")) {
                order.paymentStatus = "void";
            } else if (i == PARTLY_PAID_ORDER) {
                order.paymentStatus = "partial";
                order.paid = new BigDecimal("100.00");
            }
        }
    }
}
