// Stand-in for the card-payment back-end ("CardPayment" service: getconfig, the card conversation
// of the miura/* and datecs/* paths, signature, finalize, abort, refund) and for the merchant API's
// payment calls (payment lookup, refundable check, health-log upload), and for the analytics
// collectors (events counted per collector). A card conversation asks the
// reader for one more command, then approves or declines from what it received: no card data, or
// an amount above the issuer's limit, is declined; above the signature limit the approval asks for the
// cardholder's signature; the instalments asked for are split over the amount. Approved payments are
// kept for refunds. getconfig answers with the merchant's tip style and instalment plan.
// Register it with add(server) on a PaymentsServer.
package paymentsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CardPaymentHandler implements HttpHandler {
    /** The issuer declines larger amounts (in cents). */
    public static final long ISSUER_LIMIT = 100000;
    /** Larger amounts want the cardholder's signature (in cents). */
    public static final long SIGNATURE_LIMIT = 5000;

    /** An approved payment, as the lookup and the refund see it. */
    public static final class Payment {
        public final String uuid;
        public final String apiReference;
        public final long amount;
        public volatile long refunded;
        public volatile boolean finalized;
        public volatile boolean signed;
        public volatile int installments;

        public Payment(String uuid, String apiReference, long amount) {
            this.uuid = uuid;
            this.apiReference = apiReference;
            this.amount = amount;
        }
    }

    private final OAuthHandler oauth;
    /** Approved payments by their card payment UUID. */
    public final Map<String, Payment> payments = new ConcurrentHashMap<>();
    /** The references of each card conversation still open, by its context. */
    private final Map<String, String> conversations = new ConcurrentHashMap<>();
    /** The instalments each open card conversation asked for, by its context. */
    private final Map<String, Integer> installmentsAsked = new ConcurrentHashMap<>();
    /** The merchant's instalment plan: the numbers of instalments offered from the minimum amount (in cents); none when null. */
    public volatile int[] installmentOptions;
    public volatile long installmentMinimum;
    public volatile int uploads;
    public volatile String lastUpload, lastRefund;
    /** The batches the analytics collectors received. */
    public final java.util.List<String> analyticsBatches = new java.util.concurrent.CopyOnWriteArrayList<>();

    public CardPaymentHandler(OAuthHandler oauth) {
        this.oauth = oauth;
    }

    /** Serves the card-payment service and the merchant API's payment calls on the server. */
    public static CardPaymentHandler add(PaymentsServer server) {
        CardPaymentHandler handler = new CardPaymentHandler(server.oauth);
        server.add("/cardpayment/", handler);
        server.add("/api/resources/payment/", handler);
        server.add("/api/resources/mobile/user-data-uploads", handler);
        server.add("/mobile/analytics/", handler);
        server.mobileService.addService("CardPayment", server.url("/cardpayment/"));
        return handler;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = PaymentsServer.body(exchange);
        if (path.startsWith("/mobile/analytics/")) {
            analyticsBatches.add(body);
            PaymentsServer.send(exchange, 200, "{}");
        } else if (oauth.merchantOf(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            PaymentsServer.send(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else if (path.endsWith("/cardpayment/getconfig")) {
            PaymentsServer.send(exchange, 200, "{\"RESPONSE_CODE\":200,\"PAYLOAD\":{\"ACCOUNT_TYPE_SELECTION\":false,"
                    + "\"GRATUITY_TYPE\":\"EXTRA_AMOUNT\",\"GRATUITY_MIN_PA_VERSION\":\"1.0.0\""
                    + (installmentOptions == null ? "" : ",\"INSTALLMENT_CONFIG\":{\"MIN_AMOUNT\":" + installmentMinimum
                    + ",\"OPTIONS\":" + java.util.Arrays.toString(installmentOptions) + "}") + "}}");
        } else if (path.matches(".*/(miura|datecs)/(iz0|contactless|swipe|chip)")) {
            PaymentsServer.send(exchange, 200, converse(body, path.contains("/datecs/")));
        } else if (path.matches(".*/(miura|datecs)/signature")) {
            Payment payment = byReference(body);
            // Signed when the points hold at least one stroke of [x, y, time] points.
            if (payment != null) payment.signed = Pattern.compile("\"SIGNATURE_POINTS\"\\s*:\\s*\\[\\s*\\[\\s*\\[").matcher(body).find();
            PaymentsServer.send(exchange, payment == null ? 404 : 200, payment == null ? "{}"
                    : "{\"RESPONSE_CODE\":200,\"PAYLOAD\":{\"CARD_PAYMENT_UUID\":\"" + payment.uuid + "\"}}");
        } else if (path.matches(".*/(miura|datecs)/finalize")) {
            Payment payment = byReference(body);
            if (payment != null) payment.finalized = true;
            PaymentsServer.send(exchange, 200, "{\"RESPONSE_CODE\":200}");
        } else if (path.matches(".*/(miura|datecs)/abort")) {
            Payment payment = byReference(body);
            if (payment != null) payments.remove(payment.uuid);
            PaymentsServer.send(exchange, 200, "{\"RESPONSE_CODE\":200}");
        } else if (path.endsWith("/cardpayment/refund")) {
            refund(exchange, body);
        } else if (path.contains("/resources/payment/card/refundable/")) {
            Payment payment = payments.get(path.substring(path.lastIndexOf('/') + 1));
            PaymentsServer.send(exchange, payment == null ? 404 : 200,
                    "{\"isRefundable\":" + (payment != null && payment.refunded == 0) + "}");
        } else if (path.endsWith("/resources/payment/card")) {
            String reference = PaymentsServer.form(exchange.getRequestURI().getRawQuery()).get("apiReference");
            Payment payment = payments.values().stream().filter(p -> p.apiReference.equals(reference)).findFirst().orElse(null);
            PaymentsServer.send(exchange, payment == null ? 404 : 200, payment == null ? "{}"
                    : "{\"amount\":" + payment.amount + ",\"cardPaymentUUID\":\"" + payment.uuid + "\",\"date\":\""
                    + Instant.now().toString().replaceAll("\\.\\d+Z$", "Z") + "\",\"cardType\":\"VISA\","
                    + "\"cardPaymentEntryMode\":\"CHIP\",\"panLastDigits\":\"0010\",\"referenceNumber\":\"R-"
                    + payment.uuid + "\"}");
        } else if (path.endsWith("/user-data-uploads")) {
            lastUpload = body;
            uploads++;
            PaymentsServer.send(exchange, 200, "{}");
        } else {
            PaymentsServer.send(exchange, 404, "{}");
        }
    }

    /** One step of the card conversation; the context tells the first step from the second. */
    private String converse(String body, boolean datecs) {
        String context = field(body, "CONVERSATION_CONTEXT");
        String state = field(body, "EMV_PROTOCOL_STATE");
        Matcher references = Pattern.compile("\"REFERENCES\"\\s*:\\s*(\\{[^{}]*\\})").matcher(body);
        if ("RESPONSE_FROM_READER".equals(state) && (context == null || !context.startsWith("online-"))) {
            String online = "online-" + UUID.randomUUID();
            // The purchase's references (the app's, the tip) are kept for the approval.
            if (references.find()) conversations.put(online, references.group(1));
            installmentsAsked.put(online, installments(body, 1));
            return "{\"RESPONSE_CODE\":200,\"PAYLOAD\":{\"EMV_PROTOCOL_STATE\":\"ISSUE_READER_COMMAND\","
                    + "\"CONVERSATION_CONTEXT\":\"" + online + "\",\"EMV_COMMANDS\":[{\"HEX\":\""
                    // The issuer's answer to the card: for a Miura reader an APDU in [01 00 length:2][APDU][XOR],
                    // for a Datecs reader a Crone command (1153: online authorisation done) as the back-end writes
                    // it: code, status, length, data, no sequence or checksum.
                    + (datecs ? "0481000004" + "8A023030" : "0100000C" + "00A4040007A0000000031010" + "04") + "\"}]}}";
        }
        Matcher amount = Pattern.compile("\"AMOUNT\"\\s*:\\s*(\\d+)").matcher(body);
        long value = amount.find() ? Long.parseLong(amount.group(1)) : 0;
        boolean cardData = Pattern.compile("\"(RESPONSE_PAYLOADS|SWIPE_DATA)\"\\s*:\\s*(\\[\\s*\"|\")[0-9A-Fa-f]").matcher(body).find();
        if (!cardData || value <= 0 || value > ISSUER_LIMIT) {
            return "{\"RESPONSE_CODE\":200,\"PAYLOAD\":{\"EMV_PROTOCOL_STATE\":\"COMMUNICATION_FINISHED\","
                    + "\"EMV_CONVERSATION_RESULT\":\"TRANSACTION_DECLINED\",\"ERROR_MESSAGE_TITLE_TEXT_KEY\":\"payment_declined_title\","
                    + "\"ERROR_MESSAGE_BODY_TEXT_KEY\":\"payment_declined_text\"}}";
        }
        String reference = field(body, "apiReference");
        String kept = context == null ? null : conversations.remove(context);
        Payment payment = new Payment(UUID.randomUUID().toString(), reference == null ? "" : reference, value);
        Integer asked = context == null ? null : installmentsAsked.remove(context);
        payment.installments = installments(body, asked == null ? 1 : asked);
        payments.put(payment.uuid, payment);
        return "{\"RESPONSE_CODE\":200,\"PAYLOAD\":{\"EMV_PROTOCOL_STATE\":\"COMMUNICATION_FINISHED\","
                + "\"EMV_CONVERSATION_RESULT\":\"TRANSACTION_APPROVED\",\"CARD_PAYMENT_UUID\":\"" + payment.uuid + "\","
                + "\"AMOUNT\":" + value + ",\"AUTHORIZATION_CODE\":\"A" + payment.uuid.substring(0, 5).toUpperCase() + "\","
                + "\"CARD_TYPE\":\"VISA\",\"CARD_LAST_DIGITS\":\"0010\",\"MASKED_PAN\":\"************0010\","
                + "\"CARD_PAYMENT_ENTRY_MODE\":\"CHIP\",\"SIGNATURE_REQUIRED\":" + (value > SIGNATURE_LIMIT) + ","
                + (payment.installments > 1 ? "\"NR_OF_INSTALLMENTS\":" + payment.installments + ",\"INSTALLMENT_AMOUNT\":"
                + value / payment.installments + "," : "")
                + "\"REFERENCES\":" + (kept != null ? kept : "{\"apiReference\":" + PaymentsServer.quote(reference) + "}") + "}}";
    }

    /** The number of instalments the request asks for, else the given one. */
    private static int installments(String body, int otherwise) {
        Matcher installments = Pattern.compile("\"NR_INSTALLMENTS\"\\s*:\\s*(\\d+)").matcher(body);
        return installments.find() ? Integer.parseInt(installments.group(1)) : otherwise;
    }

    private void refund(HttpExchange exchange, String body) throws IOException {
        lastRefund = body;
        Payment payment = payments.get(String.valueOf(field(body, "CARD_PAYMENT_UUID")));
        Matcher amount = Pattern.compile("\"REFUND_AMOUNT\"\\s*:\\s*(\\d+)").matcher(body);
        long value = amount.find() ? Long.parseLong(amount.group(1)) : 0;
        String error = payment == null ? "#RefundFailed"
                : payment.refunded > 0 ? "#AlreadyRefunded"
                : value > payment.amount ? "#RefundAmountExceedOriginalAmount"
                : null;
        if (error != null) {
            PaymentsServer.send(exchange, 400, "{\"RESULT\":\"" + error + "\"}");
            return;
        }
        payment.refunded = value;
        PaymentsServer.send(exchange, 200, "{\"AMOUNT\":-" + value + ",\"CARD_PAYMENT_UUID\":\"" + payment.uuid
                + "\",\"CARD_TYPE\":\"VISA\",\"MASKED_PAN\":\"************0010\"}");
    }

    private Payment byReference(String body) {
        String reference = field(body, "apiReference");
        return payments.values().stream().filter(p -> p.apiReference.equals(reference)).findFirst().orElse(null);
    }

    /** The first string value of a key anywhere in the JSON text. */
    private static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}
