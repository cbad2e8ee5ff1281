/*
 * Stand-in of the shop's PHP API for local runs and tests: renders an order, as shaped by
 * customer-orders/show.php, into an A4 invoice PDF with Apache PDFBox.
 */
package stubs.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;

final class InvoicePdf {
    private static final PDFont REGULAR = PDType1Font.HELVETICA;
    private static final PDFont BOLD = PDType1Font.HELVETICA_BOLD;
    private static final float LEFT = 50;
    private static final float RIGHT = 545;
    private static final float TOP = 790;
    private static final float BOTTOM = 60;
    private static final float[] COLUMNS = {LEFT, 340, 400, 470, RIGHT};

    private final PDDocument document;
    private PDPageContentStream content;
    private float y;

    private InvoicePdf(PDDocument document) {
        this.document = document;
    }

    static byte[] render(JsonObject order) {
        try (PDDocument document = new PDDocument()) {
            document.getDocumentInformation().setTitle("Invoice " + text(order, "order_number"));
            InvoicePdf pdf = new InvoicePdf(document);
            pdf.write(order);
            pdf.content.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(JsonObject order) throws IOException {
        newPage();
        JsonObject customer = order.getAsJsonObject("customer");
        JsonObject delivery = order.getAsJsonObject("delivery_details");
        JsonObject amounts = order.getAsJsonObject("amounts");

        cell(BOLD, 20, LEFT, "INVOICE", false);
        cell(REGULAR, 10, RIGHT, "Order #" + text(order, "order_number"), true);
        next(26);
        cell(REGULAR, 10, LEFT, "Order date: " + text(order, "order_date"), false);
        cell(REGULAR, 10, RIGHT, "Status: " + words(text(order, "status")), true);
        next(14);
        cell(REGULAR, 10, LEFT, "Payment: Cash on Delivery (" + words(text(order, "payment_status")) + ")", false);
        next(24);

        cell(BOLD, 11, LEFT, "Customer", false);
        cell(BOLD, 11, 300, "Deliver to", false);
        next(14);
        String address = text(delivery, "delivery_address");
        for (String part : new String[] {text(delivery, "area"), text(delivery, "city")}) {
            address += part.isEmpty() ? "" : ", " + part;
        }
        String postal = text(delivery, "postal_code");
        String[][] parties = {
                {text(customer, "name"), text(delivery, "recipient_name")},
                {"Customer ID: " + text(customer, "customer_code"), text(delivery, "recipient_phone")},
                {text(customer, "phone"), address},
                {"", postal.isEmpty() ? "" : "Postal code " + postal}};
        for (String[] row : parties) {
            cell(REGULAR, 10, LEFT, row[0], false);
            cell(REGULAR, 10, 300, fit(row[1], REGULAR, 10, RIGHT - 300), false);
            next(13);
        }
        next(14);

        tableHeader();
        for (JsonElement element : order.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            String quantity = new BigDecimal(text(item, "quantity")).stripTrailingZeros().toPlainString();
            String unit = text(item.getAsJsonObject("unit"), "name");
            cell(REGULAR, 10, LEFT, fit(text(item, "product_name"), REGULAR, 10, COLUMNS[1] - LEFT - 50), false);
            cell(REGULAR, 10, COLUMNS[1], quantity + (unit.isEmpty() ? "" : " " + unit), true);
            cell(REGULAR, 10, COLUMNS[2], text(item, "final_unit_price"), true);
            cell(REGULAR, 10, COLUMNS[3], text(item, "line_discount_total"), true);
            cell(REGULAR, 10, COLUMNS[4], text(item, "line_total"), true);
            if (next(15)) {
                tableHeader();
            }
        }
        rule();
        next(16);

        String discount = new BigDecimal(text(amounts, "item_discount_total"))
                .add(new BigDecimal(text(amounts.getAsJsonObject("order_discount"), "total"))).toPlainString();
        String[][] totals = {
                {"Subtotal (MRP)", text(amounts, "subtotal")},
                {"Discount", "-" + discount},
                {"Delivery charge", text(amounts, "delivery_charge")},
                {"Grand total", text(amounts, "grand_total")},
                {"Paid", text(amounts, "paid_amount")},
                {"Due", text(amounts, "due_amount")}};
        for (String[] row : totals) {
            PDFont font = row[0].equals("Grand total") ? BOLD : REGULAR;
            cell(font, 10, COLUMNS[3], row[0], true);
            cell(font, 10, RIGHT, "Tk " + row[1], true);
            next(14);
        }
        next(20);
        cell(REGULAR, 9, LEFT, "Amounts in Bangladeshi Taka (Tk). Thank you for your order.", false);
    }

    private void tableHeader() throws IOException {
        String[] titles = {"Item", "Qty", "Unit price", "Discount", "Line total"};
        for (int i = 0; i < titles.length; i++) {
            cell(BOLD, 10, COLUMNS[i], titles[i], i > 0);
        }
        next(5);
        rule();
        next(13);
    }

    private void newPage() throws IOException {
        if (content != null) {
            content.close();
        }
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        content = new PDPageContentStream(document, page);
        y = TOP;
    }

    /** Moves down; starts a new page (and says so) when the bottom margin is reached. */
    private boolean next(float height) throws IOException {
        y -= height;
        if (y >= BOTTOM) {
            return false;
        }
        newPage();
        return true;
    }

    private void rule() throws IOException {
        content.moveTo(LEFT, y);
        content.lineTo(RIGHT, y);
        content.stroke();
    }

    /** Writes one text at the current line, left-aligned at x or right-aligned to end at x. */
    private void cell(PDFont font, float size, float x, String value, boolean alignRight) throws IOException {
        String safe = printable(value);
        float start = alignRight ? x - width(safe, font, size) : x;
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(start, y);
        content.showText(safe);
        content.endText();
    }

    private static String fit(String value, PDFont font, float size, float maxWidth) throws IOException {
        String safe = printable(value);
        if (width(safe, font, size) <= maxWidth) {
            return safe;
        }
        while (!safe.isEmpty() && width(safe + "...", font, size) > maxWidth) {
            safe = safe.substring(0, safe.length() - 1);
        }
        return safe + "...";
    }

    private static float width(String value, PDFont font, float size) throws IOException {
        return font.getStringWidth(value) / 1000 * size;
    }

    /** The standard fonts cover Latin text only; anything else is shown as '?'. */
    private static String printable(String value) {
        StringBuilder out = new StringBuilder();
        value.codePoints().forEach(c -> out.append(c >= 0x20 && c < 0x7f ? (char) c : '?'));
        return out.toString();
    }

    private static String words(String value) {
        String spaced = value.replace('_', ' ');
        return spaced.isEmpty() ? "-" : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
