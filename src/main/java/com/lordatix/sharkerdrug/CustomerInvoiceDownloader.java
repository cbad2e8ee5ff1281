/*
 * Downloads one order's invoice PDF on a shared background thread and writes it to a content URI
 * chosen by the caller. Each request sends the access token as a bearer header and does not follow
 * redirects. The reply must have status 200, a PDF content type, a size within the limit and a PDF
 * file header before anything is written. Every failure, local or remote, becomes a user-facing
 * message. The outcome is posted to the main thread through the Callback.
 */
package com.lordatix.sharkerdrug;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CustomerInvoiceDownloader {

    /**
     * Each download posts one of these to the main thread once its work ends.
     */
    public interface Callback {
        void onSuccess();

        void onError(String errorMessage);
    }

    // Served by the same API that issued the access token.
    private static final String INVOICE_ENDPOINT =
            "customer-orders/invoice-pdf.php?id=";

    /**
     * These time limits apply separately to opening the connection and to each blocking read.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes caps the PDF held in memory; 8 * 1024 = 8,192 bytes caps
     * an error body.
     */
    private static final int MAX_PDF_BYTES = 15 * 1024 * 1024;
    private static final int MAX_ERROR_BYTES = 8 * 1024;

    /**
     * A single thread means downloads queue up and run one at a time, in the order they were
     * requested.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();

    private static final Handler MAIN_HANDLER =
            new Handler(Looper.getMainLooper());

    private CustomerInvoiceDownloader() {
    }

    public static void download(
            Context context,
            int orderId,
            String accessToken,
            Uri destinationUri,
            Callback callback
    ) {
        // The application context is captured because the work runs after this call returns and
        // only needs the content resolver.
        Context appContext = context.getApplicationContext();

        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;

            try {
                // Validation happens inside the try, so bad input reaches the caller through
                // onError on the main thread like any other failure.
                if (orderId <= 0) {
                    throw new Exception("Invalid order ID.");
                }

                if (accessToken.trim().isEmpty()) {
                    throw new Exception(
                            "Your session has expired. Please sign in again."
                    );
                }

                // The id is appended as a number, so order 42 requests the endpoint with id=42.
                URL url = new URL(VolleyApiClient.baseUrl() + INVOICE_ENDPOINT + orderId);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // Redirects are not followed. The bearer token goes only to the API's host, and a
                // 3xx reply falls into the non-200 branch.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty(
                        "Authorization",
                        "Bearer " + accessToken
                );
                connection.setRequestProperty(
                        "Accept",
                        "application/pdf"
                );
                connection.setRequestProperty(
                        "Cache-Control",
                        "no-store"
                );

                // getResponseCode sends the request and reads the status line; an IOException here
                // lands in the catch below.
                int statusCode = connection.getResponseCode();

                if (statusCode != 200) {
                    String message;

                    // The known statuses get fixed messages; any other code, including a 3xx, uses
                    // the server's JSON message if there is one.
                    switch (statusCode) {
                        case 401:
                            message =
                                    "Your session has expired. Please sign in again.";
                            break;

                        case 403:
                            message =
                                    "You do not have permission to download this document.";
                            break;

                        case 404:
                            message =
                                    "Order not found.";
                            break;

                        default:
                            message =
                                    readErrorMessage(connection);
                            break;
                    }

                    throw new Exception(message);
                }

                String contentType =
                        connection.getContentType();

                // A prefix match, lower-cased with Locale.US, accepts values like application/pdf
                // with parameters appended and any letter case.
                if (
                        contentType == null
                                || !contentType
                                .toLowerCase(Locale.US)
                                .startsWith("application/pdf")
                ) {
                    throw new Exception(
                            "The server did not return a valid PDF response."
                    );
                }

                // getContentLength returns -1 when the length is unknown, which passes this early
                // check and leaves the limit to the read loop.
                int expectedLength =
                        connection.getContentLength();

                if (expectedLength > MAX_PDF_BYTES) {
                    throw new Exception(
                            "The PDF exceeds the maximum supported size."
                    );
                }

                byte[] pdfBytes;

                try (
                        InputStream input =
                                connection.getInputStream();
                        ByteArrayOutputStream output =
                                new ByteArrayOutputStream()
                ) {
                    byte[] buffer =
                            new byte[8192];

                    int bytesRead;

                    // The limit is checked before each write: with 15,728,000 bytes buffered and
                    // 8,192 just read, the total 15,736,192 exceeds 15,728,640, so the download
                    // fails before the chunk is stored.
                    while ((bytesRead = input.read(buffer)) != -1) {
                        if (
                                output.size() + bytesRead
                                        > MAX_PDF_BYTES
                        ) {
                            throw new Exception(
                                    "The PDF exceeds the maximum supported size."
                            );
                        }

                        output.write(
                                buffer,
                                0,
                                bytesRead
                        );
                    }

                    pdfBytes =
                            output.toByteArray();
                }

                // Requires at least 8 bytes that begin with the PDF header, so an HTML or JSON
                // body sent with a PDF content type is rejected.
                if (
                        pdfBytes.length < 8
                                || pdfBytes[0] != '%'
                                || pdfBytes[1] != 'P'
                                || pdfBytes[2] != 'D'
                                || pdfBytes[3] != 'F'
                                || pdfBytes[4] != '-'
                ) {
                    throw new Exception(
                            "The downloaded document is not a valid PDF."
                    );
                }

                // Mode "w" writes the destination from the start; openOutputStream may return
                // null, which is handled inside the block.
                try (
                        OutputStream outputStream =
                                appContext.getContentResolver().openOutputStream(
                                        destinationUri,
                                        "w"
                                )
                ) {
                    if (outputStream == null) {
                        throw new Exception(
                                "Unable to open the selected save location."
                        );
                    }

                    outputStream.write(
                            pdfBytes
                    );

                    outputStream.flush();
                }

                // Success is posted only after the bytes have been written and flushed.
                MAIN_HANDLER.post(
                        callback::onSuccess
                );
            } catch (Exception exception) {
                // Exceptions with no usable message fall back to a generic text.
                String message =
                        exception.getMessage();

                if (
                        message == null
                                || message.trim().isEmpty()
                ) {
                    message =
                            "Unable to download the PDF.";
                }

                String finalMessage =
                        message;

                MAIN_HANDLER.post(
                        () -> callback.onError(finalMessage)
                );
            } finally {
                // Runs on both success and failure, releasing the connection once the outcome has
                // been posted.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Returns the message field of the server's JSON error body, or the generic text when there is
     * no error stream, the body is not JSON, the field is blank or reading fails.
     */
    private static String readErrorMessage(
            HttpURLConnection connection
    ) {
        try {
            InputStream errorStream =
                    connection.getErrorStream();

            if (errorStream == null) {
                return "Unable to download the PDF.";
            }

            // Listing the existing errorStream variable makes the try block close it too.
            try (
                    errorStream;
                    ByteArrayOutputStream output =
                            new ByteArrayOutputStream()
            ) {
                byte[] buffer =
                        new byte[1024];

                int bytesRead;

                while ((bytesRead = errorStream.read(buffer)) != -1) {
                    // Bytes past the cap are dropped: with 8,000 bytes kept and 1,024 read, only
                    // 192 are written and the next pass stops. A JSON body cut off this way fails
                    // to parse and yields the generic text.
                    int remaining =
                            MAX_ERROR_BYTES - output.size();

                    if (remaining <= 0) {
                        break;
                    }

                    output.write(
                            buffer,
                            0,
                            Math.min(bytesRead, remaining)
                    );
                }

                String body =
                        new String(
                                output.toByteArray(),
                                StandardCharsets.UTF_8
                        );

                String message =
                        new JSONObject(body).optString(
                                "message",
                                ""
                        );

                return message.trim().isEmpty()
                        ? "Unable to download the PDF."
                        : message;
            }
        } catch (Exception exception) {
            return "Unable to download the PDF.";
        }
    }
}
