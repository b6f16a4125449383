// Stand-in for the app's back-end API server (the service behind apiservices/ApiInterface.kt),
// which is not available. It answers every ApiInterface call from api-data.json: users by phone,
// the clients each user may see, their jobs, print line items and transactions. Job sums, VAT,
// balances, payment status and counts are computed from those records; a job counts as paid once
// its transactions with status "paid" cover its total. Verification codes and new transactions
// are kept in memory only, and each code is printed on stdout as a text message would carry it.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each request passes through handle(), which is synchronized, and then route(). route() splits
 * the path into segments and picks a branch from their count and text. Every check that fails
 * throws a Failure, and handle() turns it into that status with an {"error": ...} body. Protected
 * calls first resolve the user from the bearer token, then the client from the client-id header,
 * and then check access. Job views are rebuilt on each request from the loaded data and from the
 * in-memory transactions. A payment posted to /transactions therefore changes later balances, due
 * sums and unpaid lists at once.
 */
public final class ApiServer {
    /**
     * serializeNulls keeps the pager's null from, to and page URLs in the JSON; without it they
     * would be dropped. Without disableHtmlEscaping, Gson would write the '=' in "?page=2" as an
     * escape sequence.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final int PER_PAGE = 15;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final JsonObject data;
    /**
     * POSTed payments are added to this copy, and every reader of transactions uses it, so the
     * parsed file data stays as it was loaded.
     */
    private final JsonArray transactions;
    /**
     * Holds one pending code per phone. A new request replaces the old code, and a successful
     * confirm removes it.
     */
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        // The data path is relative to the working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String dataPath = args.length > 1 ? args[1] : "stubs/server/api-data.json";
        ApiServer api = start(port, dataPath);
        System.out.println("API stand-in listening on http://127.0.0.1:" + api.port() + "/");
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port, read it back with port(). */
    public static ApiServer start(int port, String dataPath) throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of(dataPath), StandardCharsets.UTF_8)) {
            // A file whose top-level value is not an object makes getAsJsonObject throw here,
            // before the server starts.
            return new ApiServer(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    private ApiServer(int port, JsonObject data) throws IOException {
        this.data = data;
        this.transactions = data.getAsJsonArray("transactions").deepCopy();
        // The server binds to loopback only. Backlog 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // One context catches every path, and route() does all the dispatching.
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The verification code last issued for this phone and not yet used, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    private record Reply(int status, JsonElement body) {}

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Being synchronized makes requests and lastCode() take turns over codes and transactions. An
     * IOException from route() is not caught and leaves the exchange.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Failure f) {
            JsonObject error = new JsonObject();
            error.addProperty("error", f.getMessage());
            reply = new Reply(f.status, error);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject error = new JsonObject();
            error.addProperty("error", "Stand-in failure: " + e);
            reply = new Reply(500, error);
        }
        byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, so non-ASCII text is not
        // cut short.
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // The leading slash is dropped. The -1 limit keeps trailing empty segments, so
        // "/validate/0712/" gives ["validate", "0712", ""] and "/" gives [""], which falls through
        // to 404.
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/", -1);
        if (path[0].equals("validate") && (path.length == 2 || path.length == 3)) {
            requireMethod(method, "GET");
            // Retrofit turns an empty code into "validate/{phone}/".
            if (path.length == 2 || path[2].isEmpty()) return new Reply(200, issueCode(path[1]));
            return new Reply(200, confirm(path[1], path[2]));
        }
        if (path.length == 1 && path[0].equals("clients")) {
            requireMethod(method, "GET");
            JsonObject user = user(exchange);
            JsonArray visible = new JsonArray();
            for (JsonElement c : data.getAsJsonArray("clients")) {
                if (mayAccess(user, c.getAsJsonObject())) visible.add(clientView(c.getAsJsonObject()));
            }
            return new Reply(200, visible);
        }
        if (path.length == 1 && path[0].equals("dash")) {
            requireMethod(method, "GET");
            return new Reply(200, dashboard(client(exchange, user(exchange))));
        }
        if (path.length == 2 && path[0].equals("jobs")) {
            requireMethod(method, "GET");
            return new Reply(200, jobList(exchange, client(exchange, user(exchange)), path[1]));
        }
        if (path.length == 3 && path[0].equals("jobs") && path[2].equals("prints")) {
            requireMethod(method, "GET");
            JsonObject job = job(client(exchange, user(exchange)), path[1]);
            JsonArray items = new JsonArray();
            for (JsonObject item : printsOf(job)) items.add(printView(item));
            return new Reply(200, items);
        }
        // User and client are resolved before the method check, so any method on this path fails
        // authentication first. A method other than POST or GET then gets 405.
        if (path.length == 1 && path[0].equals("transactions")) {
            JsonObject user = user(exchange);
            JsonObject client = client(exchange, user);
            if (method.equals("POST")) return new Reply(201, record(exchange, user, client));
            requireMethod(method, "GET");
            JsonObject wrapper = new JsonObject();
            wrapper.add("data", transactionsOf(client));
            return new Reply(200, wrapper);
        }
        throw new Failure(404, "Not found");
    }

    private static void requireMethod(String method, String expected) {
        if (!method.equals(expected)) throw new Failure(405, "Method not allowed");
    }

    private JsonObject issueCode(String phone) {
        // This is called only for its check: an unknown phone gets a 404 and no code is stored.
        userByPhone(phone);
        // nextInt(10000) gives 0 to 9999, padded to four digits, so 42 becomes "0042".
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        System.out.println("[API stand-in] text message to " + phone + ": your verification code is " + code);
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "A verification code was sent to " + phone);
        return answer;
    }

    private JsonObject confirm(String phone, String code) {
        JsonObject user = userByPhone(phone);
        // A phone with no pending code compares against null and gets a 401. A wrong code leaves
        // the pending one in place, so the caller can retry; only a match removes it.
        if (!code.equals(codes.get(phone))) throw new Failure(401, "Invalid verification code");
        codes.remove(phone);
        // The copy keeps the added timestamp out of the loaded user record.
        JsonObject answer = user.deepCopy();
        answer.addProperty("mobile_verified_at", LocalDateTime.now().format(STAMP));
        return answer;
    }

    private JsonObject userByPhone(String phone) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("mobile").getAsString().equals(phone)) return u.getAsJsonObject();
        }
        throw new Failure(404, "No account uses the phone number " + phone);
    }

    private JsonObject user(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // The header must be exactly "Bearer " followed by a user's api_token. A missing or
        // unmatched token gets a 401.
        if (header != null && header.startsWith("Bearer ")) {
            String token = header.substring("Bearer ".length());
            for (JsonElement u : data.getAsJsonArray("users")) {
                if (u.getAsJsonObject().get("api_token").getAsString().equals(token)) return u.getAsJsonObject();
            }
        }
        throw new Failure(401, "Unauthenticated");
    }

    private JsonObject client(HttpExchange exchange, JsonObject user) {
        String id = exchange.getRequestHeaders().getFirst("Anim8-Client-ID");
        // A missing client header gets a 400, an unknown id a 404, and a client the user may not
        // see a 403.
        if (id == null || id.isEmpty()) throw new Failure(400, "No client selected");
        JsonObject client = byId(data.getAsJsonArray("clients"), id);
        if (client == null) throw new Failure(404, "Unknown client " + id);
        if (!mayAccess(user, client)) throw new Failure(403, "This client is not available to you");
        return client;
    }

    private static boolean mayAccess(JsonObject user, JsonObject client) {
        // contains() uses JsonElement equality, which is type-sensitive: the string "3" does not
        // match the number 3, so user ids here must share one JSON type.
        return client.getAsJsonArray("user_ids").contains(user.get("id"));
    }

    private static JsonObject byId(JsonArray records, String id) {
        for (JsonElement r : records) {
            // getAsString lets numeric and string ids both match the text ids taken from paths and
            // headers.
            if (r.getAsJsonObject().get("id").getAsString().equals(id)) return r.getAsJsonObject();
        }
        return null;
    }

    private List<JsonObject> jobsOf(JsonObject client) {
        List<JsonObject> jobs = new ArrayList<>();
        for (JsonElement j : data.getAsJsonArray("jobs")) {
            // Jobs are returned as computed views, because dashboard() and jobList() read balance
            // and payment_status, which exist only there.
            if (j.getAsJsonObject().get("client_id").equals(client.get("id"))) jobs.add(jobView(j.getAsJsonObject()));
        }
        return jobs;
    }

    private JsonObject job(JsonObject client, String id) {
        JsonObject job = byId(data.getAsJsonArray("jobs"), id);
        // A job that belongs to another client gets the same 404 as an unknown id.
        if (job == null || !job.get("client_id").equals(client.get("id"))) throw new Failure(404, "Unknown job " + id);
        return job;
    }

    private List<JsonObject> printsOf(JsonObject job) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement p : data.getAsJsonArray("prints")) {
            // Print items link to their job through mas_id, compared by JsonElement equality.
            if (p.getAsJsonObject().get("mas_id").equals(job.get("id"))) items.add(p.getAsJsonObject());
        }
        return items;
    }

    private static double itemAmount(JsonObject item) {
        // Both fields are read as text, so JSON numbers and numeric strings both parse; qty 3 and
        // unit_price "12.50" give 37.5.
        return Double.parseDouble(item.get("qty").getAsString()) * Double.parseDouble(item.get("unit_price").getAsString());
    }

    private static String money(double value) {
        // Locale.ROOT keeps the decimal point as "." whatever the default locale; 37.5 gives
        // "37.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static boolean isPaid(JsonObject transaction) {
        JsonElement status = transaction.get("status");
        // A missing or null status counts as unpaid, and "PAID" matches as well as "paid".
        return status != null && !status.isJsonNull() && status.getAsString().equalsIgnoreCase("paid");
    }

    private static JsonObject printView(JsonObject item) {
        JsonObject view = item.deepCopy();
        view.addProperty("amount", money(itemAmount(item)));
        return view;
    }

    /** The job with its client's details and its computed sums, balance and payment status. */
    private JsonObject jobView(JsonObject job) {
        double subTotal = 0;
        for (JsonObject item : printsOf(job)) subTotal += itemAmount(item);
        // Only VAT is rounded to cents. A sub-total of 12.34 at rate 0.2 gives 2.468, then 246.8
        // after ×100, which rounds to 247, so VAT is 2.47. The total adds the unrounded sub-total.
        double vat = Math.round(subTotal * data.get("vat_rate").getAsDouble() * 100) / 100.0;
        double total = subTotal + vat;
        double paid = 0;
        for (JsonElement t : transactions) {
            JsonObject transaction = t.getAsJsonObject();
            if (transaction.get("job_id").equals(job.get("id")) && isPaid(transaction)) {
                paid += Double.parseDouble(transaction.get("amount").getAsString());
            }
        }
        // An overpayment is clamped to 0. A total of 115 with 120 paid gives balance "0.00" and
        // status "paid".
        double balance = Math.max(0, total - paid);
        // The job's client must exist in the data. Otherwise client.get fails and the request ends
        // in a 500.
        JsonObject client = byId(data.getAsJsonArray("clients"), job.get("client_id").getAsString());
        JsonObject view = job.deepCopy();
        view.add("client_name", client.get("name"));
        view.add("client_company", client.get("company"));
        view.add("contact_tel", client.get("contact_tel"));
        view.addProperty("sub_total", money(subTotal));
        view.addProperty("vat", money(vat));
        view.addProperty("total", money(total));
        view.addProperty("payment_total", money(paid));
        view.addProperty("balance", money(balance));
        view.addProperty("payment_status", balance > 0 ? "pending" : "paid");
        return view;
    }

    private static long countStatus(List<JsonObject> jobs, String status) {
        return jobs.stream().filter(j -> j.get("status").getAsString().equals(status)).count();
    }

    private JsonObject clientView(JsonObject client) {
        List<JsonObject> jobs = jobsOf(client);
        JsonObject view = client.deepCopy();
        // user_ids is dropped so the list of who may access the client is not sent. The counts are
        // strings here, and "pending" counts jobs with status "in-progress".
        view.remove("user_ids");
        view.addProperty("completed", String.valueOf(countStatus(jobs, "completed")));
        view.addProperty("pending", String.valueOf(countStatus(jobs, "in-progress")));
        return view;
    }

    private JsonObject dashboard(JsonObject client) {
        List<JsonObject> jobs = jobsOf(client);
        double due = 0;
        // This sums the balances already formatted to two decimals. Unlike clientView, these
        // counts are JSON numbers.
        for (JsonObject job : jobs) due += Double.parseDouble(job.get("balance").getAsString());
        JsonObject dash = new JsonObject();
        dash.addProperty("balance_due", due);
        dash.addProperty("completed", countStatus(jobs, "completed"));
        dash.addProperty("total_jobs", jobs.size());
        dash.addProperty("in_progress", countStatus(jobs, "in-progress"));
        return dash;
    }

    private JsonObject jobList(HttpExchange exchange, JsonObject client, String type) {
        List<JsonObject> jobs = new ArrayList<>();
        for (JsonObject job : jobsOf(client)) {
            // The type is only checked inside the loop, so for a client with no jobs any type
            // returns an empty page instead of a 404.
            boolean wanted = switch (type) {
                case "completed", "in-progress" -> job.get("status").getAsString().equals(type);
                case "unpaid" -> job.get("payment_status").getAsString().equals("pending");
                default -> throw new Failure(404, "Unknown job list " + type);
            };
            if (wanted) jobs.add(job);
        }
        // This sorts by text order, newest first, which matches date order only for yyyy-MM-dd
        // values.
        jobs.sort(Comparator.comparing((JsonObject j) -> j.get("job_date").getAsString()).reversed());

        String query = exchange.getRequestURI().getQuery();
        int page = 1;
        // Only a query that starts with "page=" is read. "page=2&x=1" fails to parse and gets a
        // 400. Values below 1 become 1.
        if (query != null && query.startsWith("page=")) {
            try {
                page = Math.max(1, Integer.parseInt(query.substring(5)));
            } catch (NumberFormatException e) {
                throw new Failure(400, "page must be a number");
            }
        }
        // This is ceiling division with at least one page: 31 jobs give (31+14)/15 = 3, and 0 jobs
        // give 1.
        int lastPage = Math.max(1, (jobs.size() + PER_PAGE - 1) / PER_PAGE);
        // Page 3 of 31 jobs gives from 30 and to 31, shown 1-based as "31" to "31". A page past
        // the end leaves from ≥ to, so data is empty and from and to are null.
        int from = (page - 1) * PER_PAGE;
        int to = Math.min(jobs.size(), from + PER_PAGE);
        // The page URLs come from the request's Host header, so they point back at whatever
        // address the caller used.
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/jobs/" + type;

        JsonArray pageData = new JsonArray();
        for (int i = from; i < to; i++) pageData.add(jobs.get(i));
        JsonObject pager = new JsonObject();
        pager.addProperty("current_page", String.valueOf(page));
        pager.addProperty("first_page_url", url + "?page=1");
        pager.addProperty("from", from < to ? String.valueOf(from + 1) : null);
        pager.addProperty("last_page", String.valueOf(lastPage));
        pager.addProperty("last_page_url", url + "?page=" + lastPage);
        pager.addProperty("next_page_url", page < lastPage ? url + "?page=" + (page + 1) : null);
        pager.addProperty("path", url);
        pager.addProperty("per_page", String.valueOf(PER_PAGE));
        pager.addProperty("prev_page_url", page > 1 ? url + "?page=" + (page - 1) : null);
        pager.addProperty("to", from < to ? String.valueOf(to) : null);
        pager.addProperty("total", String.valueOf(jobs.size()));
        pager.add("data", pageData);
        JsonObject wrapper = new JsonObject();
        wrapper.add("jobs", pager);
        return wrapper;
    }

    private JsonArray transactionsOf(JsonObject client) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement t : transactions) {
            if (t.getAsJsonObject().get("client_id").equals(client.get("id"))) list.add(t.getAsJsonObject());
        }
        // Newest first, so rows of one payment_date sit together under one section header.
        list.sort(Comparator.comparing((JsonObject t) -> t.get("created_at").getAsString()).reversed());
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    /** Keeps a payment record from a ModelTransactionRequest body; only status "paid" settles the job. */
    private JsonObject record(HttpExchange exchange, JsonObject user, JsonObject client) throws IOException {
        JsonObject request;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            // An empty body parses to JsonNull, and getAsJsonObject then throws
            // IllegalStateException, so it gets a 400 as well.
            request = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new Failure(400, "The body is not a JSON object");
        }
        JsonElement clientId = request.get("client_id");
        // client_id is optional. When it is sent, it must equal the selected client's id, and that
        // comparison is type-sensitive.
        if (clientId != null && !clientId.isJsonNull() && !clientId.equals(client.get("id"))) {
            throw new Failure(422, "client_id does not match the selected client");
        }
        JsonElement jobId = request.get("job_id");
        if (jobId == null || jobId.isJsonNull()) throw new Failure(422, "job_id is required");
        // This is called only for its check: a job that is unknown or belongs to another client
        // gets a 404.
        job(client, jobId.getAsString());
        double amount;
        try {
            amount = Double.parseDouble(request.get("amount").getAsString());
        } catch (RuntimeException e) {
            throw new Failure(422, "amount must be a number");
        }

        LocalDateTime now = LocalDateTime.now();
        // New ids start at 9001 or at one above the highest existing id, so after 9004 comes 9005.
        // Every stored id must be readable by getAsInt.
        int nextId = 9001;
        for (JsonElement t : transactions) nextId = Math.max(nextId, t.getAsJsonObject().get("id").getAsInt() + 1);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", String.valueOf(nextId));
        transaction.add("client_id", client.get("id"));
        transaction.add("contact_id", user.get("id"));
        transaction.addProperty("job_id", jobId.getAsString());
        transaction.addProperty("amount", money(amount));
        // The status is copied as sent. A missing field is stored as JSON null, so isPaid() treats
        // the payment as unpaid.
        transaction.add("status", request.get("status"));
        transaction.addProperty("payment_type", "card");
        transaction.add("bank_transaction_id", request.get("bank_transaction_id"));
        transaction.add("app_transaction_id", request.get("app_transaction_id"));
        // The date and time use the server's local time zone.
        transaction.addProperty("payment_date", LocalDate.now().toString());
        transaction.addProperty("created_at", now.format(STAMP));
        transaction.addProperty("updated_at", now.format(STAMP));
        // Once appended, the record counts in every later job view and transaction list; it is
        // gone when the process restarts.
        transactions.add(transaction);
        return transaction;
    }
}
