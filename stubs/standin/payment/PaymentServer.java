// Stand-in for the payment server (an outside service, not rebuilt): a plain HTTP server on
// 127.0.0.1 speaking the SDK's form/multipart requests and {"Result":{"Error":...}} replies. It
// checks the one account's credentials, keeps in memory every transaction, reversal, linked card,
// signature and e-mail it was sent, and answers history, lookups and reversals from them.
// A terminal or another payment app that took a payment reports it through hostPayment /
// hostReversal / hostLinkCard, as their own host link would.
package standin.payment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer {
    public static final int AUTH_FAILED = 1, VALIDATION = 2, NOT_FOUND = 5, DUPLICATE = 6, NOT_ALLOWED = 7,
            DECLINED = 5006, CANCELLATION_TIMEOUT = 5021;

    private final String email, password;
    private final int accountID;
    private HttpServer http;
    private long rrnSeq = 100000000000L;
    private int cardSeq = 0, scheduleSeq = 0;

    /** A cancel later than this after the payment is refused with 5021 (a return still works). */
    public volatile long cancelWindowMillis = 24L * 3600 * 1000;
    /** The next this many EMV confirmations get a busy answer that carries no error code. */
    public volatile int busyConfirms = 0;
    /** Every call's path, in order. */
    public final List<String> calls = new ArrayList<>();
    public final Map<String, JSONObject> transactions = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> linkedCards = new LinkedHashMap<>();
    public final Map<String, byte[]> signatures = new HashMap<>();
    public final List<JSONObject> outbox = new ArrayList<>();

    public PaymentServer(String email, String password, int accountID) {
        this.email = email;
        this.password = password;
        this.accountID = accountID;
    }

    /** Starts listening on a free port of 127.0.0.1 and returns the base URL. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    // ---- requests ----

    private static class Request {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String name) { return fields.get(name); }

        BigDecimal amount() {
            try { return new BigDecimal(fields.get("Amount")); } catch (RuntimeException e) { return null; }
        }

        int integer(String name) {
            try { return Integer.parseInt(fields.get(name)); } catch (RuntimeException e) { return 0; }
        }

        boolean flag(String name) { return "true".equals(fields.get(name)); }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] body;
        try {
            synchronized (this) { calls.add(path); }
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = reply(fail(AUTH_FAILED, "Invalid credentials")).getBytes(StandardCharsets.UTF_8);
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("Image/")) {
                synchronized (this) { body = signatures.get(path.substring(6)); }
                if (body == null) { status = 404; body = new byte[0]; }
            } else {
                body = reply(dispatch(path, parse(exchange))).getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        String given = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return given.equals(email + ":" + password);
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String raw = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (head < 0 || nameAt < 0 || nameAt > head) continue;
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                byte[] data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, head).contains("filename=")) request.files.put(name, data);
                else request.fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
        } else if (raw.length() > 0) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                request.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return request;
    }

    private static String reply(JSONObject result) throws JSONException {
        return new JSONObject().put("Result", result).toString();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Error", new JSONObject().put("Code", 0).put("Message", ""));
    }

    private static JSONObject fail(int code, String message, String... validation) throws JSONException {
        JSONObject result = new JSONObject().put("Error", new JSONObject().put("Code", code).put("Message", message));
        if (validation.length > 0) {
            JSONArray list = new JSONArray();
            for (String v : validation) list.put(new JSONObject().put("Message", v));
            result.put("Validation", list);
        }
        return result;
    }

    private synchronized JSONObject dispatch(String path, Request r) throws JSONException {
        switch (path) {
            case "Account/Auth": return auth();
            case "Payment/Submit": return submit(r, false);
            case "Payment/SubmitOffline": return submit(r, true);
            case "Payment/ResubmitByRRN": return resubmit(r);
            case "Payment/EmvConfirm": return emvConfirm(r);
            case "Payment/Adjust": case "Reverse/Adjust": return adjust(r);
            case "Payment/Fiscal": return fiscal(r);
            case "Payment/Status": case "Payment/FiscalInfo": case "Payment/Fiscalize": return status(path, r);
            case "Payment/Prepare": return prepare(r);
            case "Reverse/Submit": case "Reverse/SubmitCNP": case "Reverse/SubmitOrphan": return reverse(path, r);
            case "Report/History": return history(r);
            case "LinkedCard/Create": return createCard(r);
            case "LinkedCard/Read": return ok().put("LinkedCards", new JSONArray(linkedCards.values()));
            case "LinkedCard/Delete": return linkedCards.remove(r.integer("LinkedCardID")) == null ? fail(NOT_FOUND, "No such card") : ok();
            case "Balance/Inquiry": return balance(r);
            case "Schedule/Steps": return steps(r);
            case "Schedule/Submit": return schedule(r);
            case "Schedule/Adjust": return r.files.containsKey("Signature") ? ok() : fail(VALIDATION, "Validation failed", "Signature is required");
            case "Notification/Email": return email(r);
            default: return fail(NOT_FOUND, "Unknown call " + path);
        }
    }

    private JSONObject auth() throws JSONException {
        JSONArray options = new JSONArray();
        for (int id : new int[]{1, 2, 3, 4, 7, 8, 9, 10, 30})
            options.put(new JSONObject().put("Id", id).put("AcquirerCode", "BANK").put("AcquirerName", "Stand-in bank"));
        JSONObject account = new JSONObject().put("ID", accountID).put("Email", email).put("Name", "Stand-in shop")
                .put("PaymentOptions", options).put("LinkedCards", new JSONArray(linkedCards.values()))
                .put("Format", new JSONObject().put("CurrencySign", "RUB").put("CurrencyE", 2));
        JSONArray products = new JSONArray().put(new JSONObject().put("Code", "PHONE").put("Title", "Phone top-up").put("State", 1)
                .put("FieldsDesc", new JSONArray().put(new JSONObject().put("Code", "Phone").put("Title", "Phone").put("IsPrepareId", true))));
        return ok().put("Account", account).put("ProductsDesc", products).put("Client", new JSONObject().put("TaxID", "7700000000"));
    }

    private static boolean isCard(int inputType) {
        return inputType >= 1 && inputType <= 4;
    }

    private JSONObject newTransaction(String id, BigDecimal amount, String currency, int inputType, String operation) throws JSONException {
        JSONObject t = new JSONObject().put("ID", id == null ? UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH) : id)
                .put("Amount", amount).put("AmountEff", amount).put("Currency", currency).put("InputType", inputType)
                .put("RRN", String.valueOf(++rrnSeq)).put("Created", System.currentTimeMillis()).put("State", "Approved")
                .put("Operation", operation).put("SignatureRequired", isCard(inputType) && inputType != 4)
                .put("TerminalName", "T" + accountID).put("CanCancelCNP", isCard(inputType))
                .put("Result", new JSONObject().put("Code", 0).put("Message", ""));
        transactions.put(t.getString("ID"), t);
        return t;
    }

    private JSONObject submit(Request r, boolean offline) throws JSONException {
        List<String> errors = new ArrayList<>();
        BigDecimal amount = r.amount();
        int inputType = r.integer("InputType");
        if (amount == null || amount.signum() <= 0) errors.add("Amount must be positive");
        if (r.get("Currency") == null || r.get("Currency").length() != 3) errors.add("Currency is required");
        if (inputType == 0) errors.add("InputType is required");
        if (isCard(inputType) && r.get("ReaderData") == null && r.get("LinkedCardID") == null) errors.add("Card data is required");
        if (r.get("LinkedCardID") != null && !linkedCards.containsKey(r.integer("LinkedCardID"))) errors.add("Unknown linked card");
        if (!errors.isEmpty()) return fail(VALIDATION, "Validation failed", errors.toArray(new String[0]));
        String id = r.get("TransactionID");
        if (id != null && transactions.containsKey(id)) return fail(DUPLICATE, "Duplicate transaction");
        if (offline && r.get("Invoice") != null)
            for (JSONObject t : transactions.values())
                if (r.get("Invoice").equals(t.optString("Invoice"))) return fail(DUPLICATE, "Duplicate invoice");
        JSONObject t = newTransaction(id, amount, r.get("Currency"), inputType, "Payment");
        receipt(t, r).put("Description", r.get("Description")).put("Invoice", r.get("Invoice")).put("ReaderType", r.get("ReaderType"))
                .put("LinkedCardID", r.get("LinkedCardID")).put("Offline", offline).put("CreatedOffline", r.get("Created"));
        JSONObject result = ok().put("Transaction", t);
        if (!offline && (inputType == 3 || inputType == 4)) {
            if (!r.flag("SingleStepEMV")) t.put("State", "InProcess");
            result.put("EMVOnlineProcessingResult", "8A023030");
        }
        return result;
    }

    private JSONObject receipt(JSONObject t, Request r) throws JSONException {
        t.put("ReceiptEmail", r.get("ReceiptEmail")).put("ReceiptPhone", r.get("ReceiptPhone")).put("ExtID", r.get("ExtID"))
                .put("ProductCode", r.get("ProductCode"));
        if (r.get("AuxData") != null) t.put("AuxData", new JSONObject(r.get("AuxData")));
        if (r.files.containsKey("Image")) signatures.put(t.getString("ID") + "-image", r.files.get("Image"));
        return t;
    }

    private JSONObject findBy(String key, String value) {
        for (JSONObject t : transactions.values())
            if (value != null && value.equals(t.optString(key, null))) return t;
        return null;
    }

    private JSONObject resubmit(Request r) throws JSONException {
        JSONObject t = findBy("RRN", r.get("RRN") == null ? null : r.get("RRN").trim());
        if (t == null) return fail(NOT_FOUND, "No transaction with RRN " + r.get("RRN"));
        receipt(t, r);
        return ok().put("Transaction", t);
    }

    private JSONObject emvConfirm(Request r) throws JSONException {
        if (busyConfirms > 0) {
            busyConfirms--;
            return new JSONObject().put("Error", new JSONObject().put("Message", "Busy, try again"));
        }
        JSONObject t = transactions.get(r.get("TransactionID"));
        if (t == null) return fail(NOT_FOUND, "No such transaction").put("Critical", true);
        if (r.integer("EMVResult") == 1) {
            t.put("State", "Approved");
            return ok().put("Transaction", t);
        }
        t.put("State", "Declined").put("AmountEff", 0).put("Result", new JSONObject().put("Code", DECLINED).put("Message", "Declined by card"));
        return fail(DECLINED, "Declined by card").put("Critical", false);
    }

    private JSONObject adjust(Request r) throws JSONException {
        JSONObject t = transactions.get(r.get("TransactionID"));
        if (t == null) return fail(NOT_FOUND, "No such transaction");
        if (r.files.containsKey("Signature")) {
            signatures.put(t.getString("ID"), r.files.get("Signature"));
            t.put("SignatureURL", "Image/" + t.getString("ID"));
        }
        t.put("ReceiptEmail", r.get("ReceiptEmail")).put("ReceiptPhone", r.get("ReceiptPhone"));
        return ok().put("Transaction", t);
    }

    private JSONObject fiscal(Request r) throws JSONException {
        JSONObject t = transactions.get(r.get("TransactionID"));
        if (t == null) return fail(NOT_FOUND, "No such transaction");
        JSONObject fiscal = new JSONObject();
        for (String key : new String[]{"PrinterID", "Shift", "CVC", "DocID", "FDN", "FDM", "FS", "FDT"}) fiscal.put(key, r.get(key));
        t.put("Fiscal", fiscal.put("Status", "Done"));
        return ok();
    }

    private JSONObject status(String path, Request r) throws JSONException {
        JSONObject t = transactions.get(r.get("TransactionID"));
        if (t == null) return fail(NOT_FOUND, "No such transaction");
        if (path.endsWith("Fiscalize") && !t.has("Fiscal")) t.put("Fiscal", new JSONObject().put("Status", "Queued"));
        if (path.endsWith("FiscalInfo")) return t.has("Fiscal") ? ok().put("Fiscal", t.get("Fiscal")) : fail(NOT_ALLOWED, "Not fiscalized");
        return ok().put("Transaction", t).put("State", t.getString("State"));
    }

    private JSONObject prepare(Request r) throws JSONException {
        if (!"PHONE".equals(r.get("ProductCode"))) return fail(NOT_FOUND, "No such product");
        JSONObject attachments = r.get("Attachments") == null ? new JSONObject() : new JSONObject(r.get("Attachments"));
        if (!attachments.has("Phone")) return fail(VALIDATION, "Validation failed", "Phone is required");
        String phone = attachments.getString("Phone").replaceAll("[^0-9]", "");
        return ok().put("PreparedFields", new JSONArray().put(new JSONObject().put("Code", "Phone").put("Value", phone))
                .put(new JSONObject().put("Code", "Operator").put("Value", phone.length() == 11 ? "Mobile" : "Unknown")));
    }

    private JSONObject reverse(String path, Request r) throws JSONException {
        BigDecimal amount = r.amount();
        if (amount == null || amount.signum() <= 0) return fail(VALIDATION, "Validation failed", "Amount must be positive");
        String action = path.endsWith("CNP") ? (r.flag("Partial") ? "Return" : "Cancel") : r.get("Action");
        if (path.endsWith("Orphan")) {
            if (r.get("ReaderData") == null && isCard(r.integer("InputType"))) return fail(VALIDATION, "Validation failed", "Card data is required");
            return ok().put("Transaction", receipt(newTransaction(null, amount, "RUB", r.integer("InputType"), action), r));
        }
        JSONObject original = transactions.get(r.get("TransactionID"));
        if (original == null) return fail(NOT_FOUND, "No such transaction");
        if (path.endsWith("CNP") && !original.optBoolean("CanCancelCNP")) return fail(NOT_ALLOWED, "Card is required");
        if (amount.compareTo(new BigDecimal(original.getString("AmountEff"))) > 0) return fail(VALIDATION, "Validation failed", "Amount exceeds the payment");
        if ("Cancel".equals(action) && System.currentTimeMillis() - original.getLong("Created") >= cancelWindowMillis)
            return fail(CANCELLATION_TIMEOUT, "Cancellation time is over");
        return ok().put("Transaction", receipt(reversal(original, amount, action, original.getInt("InputType")), r));
    }

    private JSONObject reversal(JSONObject original, BigDecimal amount, String action, int inputType) throws JSONException {
        original.put("AmountEff", new BigDecimal(original.getString("AmountEff")).subtract(amount));
        if (new BigDecimal(original.getString("AmountEff")).signum() == 0) original.put("State", "Reversed");
        return newTransaction(null, amount, original.getString("Currency"), inputType, action).put("ParentID", original.getString("ID"));
    }

    private JSONObject history(Request r) throws JSONException {
        List<JSONObject> all = new ArrayList<>(transactions.values());
        java.util.Collections.reverse(all);
        JSONArray done = new JSONArray(), inProcess = new JSONArray();
        int page = r.integer("Page"), index = 0;
        for (JSONObject t : all) {
            boolean match = r.get("TransactionID") != null ? r.get("TransactionID").equals(t.getString("ID"))
                    : r.get("Invoice") != null ? r.get("Invoice").equals(t.optString("Invoice"))
                    : r.get("RRN") != null ? r.get("RRN").trim().equals(t.getString("RRN"))
                    : index++ / 10 == page;
            if (match) ("InProcess".equals(t.getString("State")) ? inProcess : done).put(t);
        }
        return ok().put("Transactions", done).put("InProcessTransactions", inProcess);
    }

    private JSONObject card(String readerData, String panMasked) throws JSONException {
        JSONObject card = new JSONObject().put("ID", ++cardSeq).put("PANMasked", panMasked).put("BIN", panMasked.substring(0, 6))
                .put("Status", 3).put("State", 1).put("Balance", 0).put("ReaderData", readerData);
        linkedCards.put(cardSeq, card);
        return card;
    }

    /** The masked PAN a card read stands for: its "maskedPAN" field, or its digits with the first six and last four shown. */
    private static String mask(String readerData) {
        try {
            return new JSONObject(readerData).getString("maskedPAN");
        } catch (JSONException e) {
            // not a decoded card: read its digits
        }
        String digits = readerData.replaceAll("[^0-9]", "") + "0000000000";
        return digits.substring(0, 6) + "******" + digits.substring(digits.length() - 14, digits.length() - 10);
    }

    private JSONObject createCard(Request r) throws JSONException {
        if (r.get("ReaderData") == null) return fail(VALIDATION, "Validation failed", "Card data is required");
        if (r.integer("PosID") != accountID) return fail(NOT_ALLOWED, "Wrong POS");
        return ok().put("LinkedCards", new JSONArray().put(card(r.get("ReaderData"), mask(r.get("ReaderData")))));
    }

    private JSONObject balance(Request r) throws JSONException {
        for (JSONObject card : linkedCards.values())
            if (card.getString("ReaderData").equals(r.get("ReaderData"))) {
                JSONObject t = newTransaction(null, BigDecimal.ZERO, "RUB", r.integer("InputType"), "Balance").put("Balance", card.get("Balance"));
                return ok().put("Transaction", t);
            }
        return fail(NOT_FOUND, "Unknown card");
    }

    private static Date date(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try { return text == null ? null : format.parse(text); } catch (java.text.ParseException e) { return null; }
    }

    /** The dates the schedule pays on: from StartDate by the repeat step, up to RepeatCount dates or EndDate. */
    private static List<Date> dates(Request r) throws JSONException {
        List<Date> dates = new ArrayList<>();
        String repeat = r.get("RepeatType");
        if ("arbitraryDates".equals(repeat)) {
            JSONArray days = new JSONArray(r.get("ArbitraryDays"));
            for (int i = 0; i < days.length(); i++) dates.add(date(days.getString(i)));
            return dates;
        }
        Date start = date(r.get("StartDate")), end = date(r.get("EndDate"));
        if (start == null) return dates;
        int field = "weekly".equals(repeat) ? Calendar.WEEK_OF_YEAR : "annual".equals(repeat) ? Calendar.YEAR : Calendar.MONTH;
        int step = "quarterly".equals(repeat) ? 3 : 1;
        int count = "delayedOnce".equals(repeat) ? 1 : "BY_QUANTITY".equals(r.get("EndType")) ? r.integer("RepeatCount") : 120;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(start);
        for (int i = 0; i < count && (end == null || !"AT_DAY".equals(r.get("EndType")) || !c.getTime().after(end)); i++) {
            dates.add(c.getTime());
            c.add(field, step);
        }
        return dates;
    }

    private JSONObject steps(Request r) throws JSONException {
        BigDecimal amount = r.amount();
        List<Date> dates = dates(r);
        if (amount == null || amount.signum() <= 0 || dates.isEmpty())
            return fail(VALIDATION, "Validation failed", amount == null || amount.signum() <= 0 ? "Amount must be positive" : "The schedule has no dates");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray steps = new JSONArray();
        for (Date d : dates) steps.put(new JSONObject().put("DateTry", format.format(d)).put("Amount", amount));
        return ok().put("Steps", steps).put("Amount", amount.multiply(BigDecimal.valueOf(dates.size())));
    }

    private JSONObject schedule(Request r) throws JSONException {
        JSONObject steps = steps(r);
        if (steps.getJSONObject("Error").getInt("Code") != 0) return steps;
        if (r.get("ReaderData") == null) return fail(VALIDATION, "Validation failed", "Card data is required");
        JSONObject schedule = new JSONObject().put("ID", ++scheduleSeq).put("Description", r.get("Description"))
                .put("Steps", steps.get("Steps")).put("Amount", steps.get("Amount")).put("RepeatType", r.get("RepeatType"));
        return ok().put("Schedule", schedule);
    }

    private JSONObject email(Request r) throws JSONException {
        if (r.get("Email") == null || !r.get("Email").contains("@")) return fail(VALIDATION, "Validation failed", "Email is invalid");
        outbox.add(new JSONObject().put("Email", r.get("Email")).put("Subject", r.get("Subject")).put("Body", r.get("Body"))
                .put("Attachments", new JSONArray(r.files.keySet())));
        return ok();
    }

    // ---- the host link of terminals and payment apps ----

    /** A card payment a terminal or payment app approved; returns the transaction. */
    public synchronized JSONObject hostPayment(BigDecimal amount, String currency, int inputType, String description) throws JSONException {
        return newTransaction(null, amount, currency, inputType, "Payment").put("Description", description).put("CanCancelCNP", false);
    }

    /** A cancel or return of an earlier payment, named by ID or RRN; null when there is none or the amount is too high. */
    public synchronized JSONObject hostReversal(String idOrRrn, BigDecimal amount, String action) throws JSONException {
        JSONObject original = transactions.containsKey(idOrRrn) ? transactions.get(idOrRrn) : findBy("RRN", idOrRrn);
        if (original == null || (amount != null && amount.compareTo(new BigDecimal(original.getString("AmountEff"))) > 0)) return null;
        return reversal(original, amount == null ? new BigDecimal(original.getString("AmountEff")) : amount, action, original.getInt("InputType"));
    }

    /** A card a payment app linked to the account. */
    public synchronized JSONObject hostLinkCard(String panMasked) throws JSONException {
        return card(UUID.randomUUID().toString(), panMasked);
    }
}
