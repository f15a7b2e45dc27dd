package am4.almeidajr.stub;

import am4.almeidajr.util.Constants;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stands in for the mall REST API: the hosts the app's code names (shoppings.example,
 * api.mall.example, api.example, api.shoppings.example, api.shopping-app.example,
 * backend.example, shopping-api.example, mall-api.example, api.mall-promos.example) are one
 * service here, on this machine. util.VolleyConnection sends every request to ws_base_url
 * (http://localhost:8090) with the path and query the code names, so requests are routed by
 * method and path only.
 *
 * The malls and their content come from mall-seed.json beside this file, loaded at start; what
 * the app sends (customers, preferences, pins, contract acceptance, push info, notification
 * state, contact messages, measurements, Parse installations) is kept in memory. The customer is
 * the one of the "Authorization: Bearer" token; the guest token (Constants.TOKEN_GUEST) is taken
 * on the paths the app calls with it. A failure answers an HTTP error status with a JSON object
 * holding "error" (VolleyConnection adds "code"). Pictures point at /img/..., which serves one
 * placeholder PNG.
 */
public class MallApiServer {

    private static final String TAG = MallApiServer.class.getSimpleName();

    /** Where the seed and the placeholder picture lie, from the project's directory. */
    private static final String DIR = "stubs/am4/almeidajr/stub/";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter SCHEDULE_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final String[] WEEK_DAYS = {"Segunda", "Terça", "Quarta", "Quinta", "Sexta", "Sábado", "Domingo"};
    /** Seed keys holding a date: a number there is days from the start day, at 10:00. */
    private static final Set<String> DATE_KEYS = Set.of("created_at", "date_from", "date_to", "published_date",
            "sent_date", "promotion_deadline");

    private enum Auth { NONE, GUEST, USER }

    private interface Action {
        Object run(Call call);
    }

    private static class Route {
        final Pattern method, path;
        final Auth auth;
        final Action action;

        Route(String method, String path, Auth auth, Action action) {
            this.method = Pattern.compile(method);
            this.path = Pattern.compile(path.replace("{}", "([^/]+)") + "/?");
            this.auth = auth;
            this.action = action;
        }
    }

    /** One request: the path's groups, the JSON body and the token's customer (null for a guest). */
    private static class Call {
        final String method;
        final Matcher path;
        final JsonObject body;
        final Customer customer;
        int status = 200;

        Call(String method, Matcher path, JsonObject body, Customer customer) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.customer = customer;
        }

        String arg(int group) {
            return path.group(group);
        }

        int id(int group) {
            try {
                return Integer.parseInt(path.group(group));
            } catch (NumberFormatException e) {
                throw new ApiError(404, "Não encontrado: " + path.group(group));
            }
        }
    }

    /** A reply that is not JSON. */
    private static class Raw {
        final String type;
        final byte[] data;

        Raw(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Customer {
        int id;
        String name, email, gender, birthday, document, password, token;
        boolean newsletter, ignoreNews, ignorePush;
        Integer shoppingId;
        final List<Integer> interests = new ArrayList<>();
        final Set<Integer> contracts = new HashSet<>(), pinnedNews = new HashSet<>(), pinnedSales = new HashSet<>(),
                brands = new HashSet<>();
        final List<String> coupons = new ArrayList<>();
        final List<JsonObject> inbox = new ArrayList<>();
        JsonObject push;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final byte[] placeholder;
    private final JsonObject seed;
    private final Map<Integer, JsonObject> shoppings = new LinkedHashMap<>(), stores = new LinkedHashMap<>(),
            news = new LinkedHashMap<>(), sales = new LinkedHashMap<>(), movies = new LinkedHashMap<>();
    private final List<JsonObject> promotions = new ArrayList<>(), notifications = new ArrayList<>();
    private final Map<Integer, Customer> customers = new LinkedHashMap<>();
    private final List<JsonObject> measurements = new ArrayList<>(), contacts = new ArrayList<>();
    private final Map<String, JsonObject> parseObjects = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private boolean verbose;

    public static MallApiServer start(int port) throws IOException {
        return new MallApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        MallApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        api.verbose = true;
        System.out.println(TAG + " listening on " + api.base + " (" + api.shoppings.size() + " malls, "
                + api.customers.size() + " customers from " + find("mall-seed.json") + ")");
    }

    private MallApiServer(int port) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(find("mall-seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject();
        placeholder = Files.readAllBytes(find("placeholder.png"));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        load();
        routes();
        executor = serve(server, TAG, this::handle);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getBaseUrl() {
        return base;
    }

    /** Starts the server with the handler for every path, on daemon threads named after the tag; their executor. */
    public static ExecutorService serve(HttpServer server, String tag, HttpHandler handler) {
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, tag);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", handler);
        server.start();
        return executor;
    }

    /** A file of stubs/ (this folder's name, or a path from the project's root), found from the working directory
     *  or this class's directory upwards. */
    public static Path find(String name) throws IOException {
        if (name.indexOf('/') < 0) {
            name = DIR + name;
        }
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(MallApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | SecurityException | NullPointerException e) {
            // the working directory is enough
        }
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                if (Files.isRegularFile(dir.resolve(name))) {
                    return dir.resolve(name);
                }
            }
        }
        throw new IOException(name + " not found from " + starts);
    }

    // ---------------------------------------------------------------------------------------------
    // Seed

    private void load() {
        prepare(seed);
        for (JsonElement m : seed.getAsJsonArray("shoppings")) {
            JsonObject mall = m.getAsJsonObject();
            int id = mall.get("id").getAsInt();
            shoppings.put(id, mall);
            index(mall, "stores", stores, id, null);
            index(mall, "news", news, id, "News");
            index(mall, "sales", sales, id, "Sale");
            index(mall, "movies", movies, id, null);
            for (JsonObject p : objects(mall, "promotions")) {
                p.addProperty("shopping_id", id);
                promotions.add(p);
            }
            for (JsonObject n : objects(mall, "notifications")) {
                n.addProperty("shopping_id", id);
                notifications.add(n);
            }
        }
        for (JsonObject seeded : objects(seed, "customers")) {
            Customer customer = new Customer();
            customer.id = seeded.get("id").getAsInt();
            customer.token = text(seeded, "auth_token");
            customer.password = text(seeded, "password");
            customer.shoppingId = seeded.has("shopping_id") ? seeded.get("shopping_id").getAsInt() : null;
            fill(customer, seeded, true);
            for (JsonElement e : array(seeded, "interests")) customer.interests.add(e.getAsInt());
            for (JsonElement e : array(seeded, "contracts")) customer.contracts.add(e.getAsInt());
            for (JsonElement e : array(seeded, "coupons")) customer.coupons.add(e.getAsString());
            welcome(customer);
        }
    }

    /** Seed dates given in days become dates; "/img/..." pictures become URLs of this server. */
    private void prepare(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement item = array.get(i);
                if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString() && item.getAsString().startsWith("/img/")) {
                    array.set(i, new JsonPrimitive(base + item.getAsString()));
                } else {
                    prepare(item);
                }
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (DATE_KEYS.contains(entry.getKey()) && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    entry.setValue(new JsonPrimitive(LocalDate.now().plusDays(value.getAsLong()).atTime(10, 0).format(SERVER_DATE)));
                } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().startsWith("/img/")) {
                    entry.setValue(new JsonPrimitive(base + value.getAsString()));
                } else {
                    prepare(value);
                }
            }
        }
    }

    private static void index(JsonObject mall, String key, Map<Integer, JsonObject> into, int shoppingId, String kind) {
        for (JsonObject item : objects(mall, key)) {
            item.addProperty("shopping_id", shoppingId);
            if (kind != null) item.addProperty("kind", kind);
            into.put(item.get("id").getAsInt(), item);
        }
    }

    /** A new customer's inbox: every notification of the seed, unread. */
    private void welcome(Customer customer) {
        for (JsonObject n : notifications) {
            JsonObject copy = n.deepCopy();
            copy.addProperty("already_read", 0);
            customer.inbox.add(copy);
        }
        customers.put(customer.id, customer);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        String type = "application/json; charset=utf-8";
        byte[] data;
        try {
            Object reply = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (!matcher.matches()) continue;
                pathKnown = true;
                if (!route.method.matcher(method).matches()) continue;
                String body = readBody(exchange.getRequestBody());
                synchronized (this) {
                    Call call = new Call(method, matcher, parseBody(body), authorize(route.auth,
                            exchange.getRequestHeaders().getFirst("Authorization")));
                    reply = route.action.run(call);
                    status = call.status;
                }
                if (reply instanceof Raw) {
                    type = ((Raw) reply).type;
                    data = ((Raw) reply).data;
                } else {
                    data = GSON.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
                }
                send(exchange, status, type, data, method, path);
                return;
            }
            throw pathKnown ? new ApiError(405, "Método não aceito: " + method + " " + path)
                    : new ApiError(404, "Caminho não encontrado: " + path);
        } catch (ApiError e) {
            status = e.status;
            data = GSON.toJson(obj("error", e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            data = GSON.toJson(obj("error", "Erro interno: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, status, type, data, method, path);
    }

    private void send(HttpExchange exchange, int status, String type, byte[] data, String method, String path)
            throws IOException {
        if (verbose) System.out.println(TAG + ": " + method + " " + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject parseBody(String body) {
        if (body.trim().isEmpty()) return new JsonObject();
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) return element.getAsJsonObject();
        } catch (RuntimeException e) {
            // answered below
        }
        throw new ApiError(400, "Corpo da requisição inválido");
    }

    /** The customer of the Bearer token; null for the guest token where the route takes it. */
    private Customer authorize(Auth auth, String header) {
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        Customer customer = null;
        if (token != null) {
            for (Customer c : customers.values()) {
                if (token.equals(c.token)) customer = c;
            }
        }
        if (auth == Auth.NONE) return customer;
        if (token == null || token.isEmpty()) throw new ApiError(403, "Token ausente");
        if (customer == null && !(auth == Auth.GUEST && token.equals(Constants.TOKEN_GUEST))) {
            throw new ApiError(403, auth == Auth.USER && token.equals(Constants.TOKEN_GUEST)
                    ? "Acesso restrito a clientes cadastrados" : "Token inválido");
        }
        return customer;
    }

    // ---------------------------------------------------------------------------------------------
    // Routes

    private void on(String method, String path, Auth auth, Action action) {
        routes.add(new Route(method, path, auth, action));
    }

    private void routes() {
        // customer
        on("POST", "/api/customer", Auth.NONE, this::signUp);
        on("GET", "/api/customer", Auth.USER, c -> user(c.customer));
        on("PUT", "/api/customer", Auth.USER, this::updateCustomer);
        on("PUT", "/api/customer/preferences/shopping", Auth.USER, this::chooseShopping);
        on("GET", "/api/customer/preferences/interests", Auth.USER, c -> obj("interests", GSON.toJsonTree(c.customer.interests)));
        on("PUT", "/api/customer/preferences/interests", Auth.USER, this::saveInterests);
        on("GET", "/api/customer/(check|save)Contract/{}/{}", Auth.GUEST, this::contract);
        on("GET", "/api/customer/notifications", Auth.USER, this::notifications);
        on("PUT", "/api/customer/notification/(read|discard)", Auth.USER, this::markNotification);
        on("PUT|DELETE", "/api/customer/pin/(news|sale)", Auth.USER, this::pin);
        on("PUT|DELETE", "/api/customer/preferences/brand", Auth.USER, this::pin);
        on("POST", "/api/customer/push/info", Auth.GUEST, this::pushInfo);
        on("GET", "/api/customer/push/info", Auth.USER, c -> c.customer.push != null ? c.customer.push : new JsonObject());
        on("POST", "/api/measurement", Auth.GUEST, this::measure);
        // malls
        on("GET", "/api/shoppings", Auth.GUEST, c -> obj("shoppings", list(shoppings.values(), this::shoppingJson)));
        on("GET", "/api/interests", Auth.GUEST, c -> interests());
        on("GET", "/api/shopping/{}/home", Auth.GUEST, c -> home(mall(c.id(1))));
        on("GET", "/api/shopping/{}/about", Auth.GUEST, c -> about(mall(c.id(1))));
        on("GET", "/api/shopping/{}/stores", Auth.GUEST, c -> storeList(c, mall(c.id(1))));
        on("GET", "/api/shopping/{}/restaurants", Auth.GUEST, c -> restaurantList(c, mall(c.id(1))));
        on("GET", "/api/shopping/{}/services", Auth.GUEST, c -> obj("services", sorted(mall(c.id(1)), "services", "name")));
        on("GET", "/api/shopping/{}/floors", Auth.GUEST, c -> obj("maps", array(mall(c.id(1)), "floors")));
        on("GET", "/api/shopping/{}/cinema", Auth.GUEST, c -> obj("movies", list(of(movies, mall(c.id(1))), this::movieCard)));
        on("GET", "/api/shopping/{}/cinema/banners", Auth.GUEST, c -> obj("banners", array(mall(c.id(1)), "banners")));
        on("GET", "/api/shopping/{}/blog/posts", Auth.GUEST, c -> blog(mall(c.id(1))));
        on("GET", "/api/shopping/{}/sales", Auth.GUEST, c -> obj("sales", list(current(of(sales, mall(c.id(1)))),
                s -> offer(s, c.customer, "Sale", false))));
        on("GET", "/api/shopping/{}/news/orderby/{}/order/{}", Auth.GUEST, this::newsList);
        on("POST", "/api/search", Auth.GUEST, this::search);
        // one item
        on("GET", "/api/cinema/movie/{}", Auth.GUEST, c -> movie(c.id(1)));
        on("GET", "/api/(news|event)/{}", Auth.GUEST, this::newsItem);
        on("GET", "/api/news/{}/related", Auth.GUEST, this::relatedNews);
        on("GET", "/api/sale/{}", Auth.GUEST, c -> offer(item(sales, c.id(1), "Promoção"), c.customer, "Sale", false));
        on("GET", "/api/store/{}", Auth.GUEST, c -> store(item(stores, c.id(1), "Loja"), c.customer));
        on("GET", "/api/restaurant/{}", Auth.GUEST, this::restaurant);
        on("GET", "/api/store/{}/related", Auth.GUEST, this::relatedToStore);
        // promotions
        on("GET", "/api/promotionsegment(-v2)?/{}", Auth.GUEST, this::promotionSegments);
        on("GET", "/api/promotionlist(-v2)?/{}(?:/([^/]+))?", Auth.GUEST, this::promotionList);
        on("GET", "/api/mycoupons/{}/{}", Auth.GUEST, this::myCoupons);
        on("POST", "/api/button/info", Auth.GUEST, c -> seed.getAsJsonObject("button"));
        // contact
        on("GET", "/api/contact/subjects", Auth.GUEST, c -> obj("subjects", seed.getAsJsonArray("contact_subjects")));
        on("POST", "/api/contact", Auth.GUEST, this::contact);
        // what the app asks of its server besides the REST API
        on("GET", "/img/.+", Auth.NONE, c -> new Raw("image/png", placeholder));
        on("GET", "/cinema/ingressos/{}", Auth.NONE, this::ticketPage);
        on("GET", "/store/apps/details", Auth.NONE, c -> html("<html><body><div itemprop=\"softwareVersion\"> "
                + text(seed, "store_version") + " </div></body></html>"));
        on("POST", "/parse/classes/{}", Auth.NONE, this::parseSave);
        on("PUT|GET", "/parse/classes/{}/{}", Auth.NONE, this::parseSave);
    }

    // ---------------------------------------------------------------------------------------------
    // Customer

    private Object signUp(Call c) {
        Customer customer = new Customer();
        fill(customer, c.body, true);
        customer.password = required(c.body, "password");
        customer.id = customers.keySet().stream().max(Integer::compare).orElse(0) + 1;
        customer.token = hex(20);
        welcome(customer);
        return user(customer);
    }

    private Object updateCustomer(Call c) {
        fill(c.customer, c.body, false);
        if (text(c.body, "password") != null && !text(c.body, "password").isEmpty()) {
            c.customer.password = text(c.body, "password");
        }
        return user(c.customer);
    }

    /** Checks and copies the profile fields of a sign-up (all) or an update (those sent). */
    private void fill(Customer customer, JsonObject body, boolean all) {
        String name = all ? required(body, "name") : text(body, "name");
        String email = all ? required(body, "email") : text(body, "email");
        if (name != null && name.trim().isEmpty()) throw new ApiError(400, "Nome obrigatório");
        if (email != null) {
            if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Email inválido");
            for (Customer other : customers.values()) {
                if (other != customer && other.email.equalsIgnoreCase(email.trim())) {
                    throw new ApiError(400, "Email já cadastrado");
                }
            }
        }
        String document = text(body, "document");
        if (document != null && !digits(document).isEmpty()) {
            for (Customer other : customers.values()) {
                if (other != customer && digits(document).equals(digits(other.document))) {
                    throw new ApiError(400, "Cpf já cadastrado");
                }
            }
        }
        String birthday = text(body, "birthday");
        if (birthday != null && !birthday.isEmpty()) {
            try {
                birthday = birthday.contains("/") ? LocalDate.parse(birthday, DateTimeFormatter.ofPattern("dd/MM/uuuu")
                        .withResolverStyle(ResolverStyle.STRICT)).toString()
                        : LocalDate.parse(birthday.substring(0, Math.min(10, birthday.length()))).toString();
            } catch (RuntimeException e) {
                throw new ApiError(400, "Data de nascimento inválida");
            }
        }
        if (name != null) customer.name = name.trim();
        if (email != null) customer.email = email.trim();
        if (document != null) customer.document = document;
        if (birthday != null) customer.birthday = birthday.isEmpty() ? null : birthday;
        if (body.has("gender") || all) customer.gender = gender(text(body, "gender"));
        customer.newsletter = flag(body, "newsletter", customer.newsletter);
        customer.ignoreNews = flag(body, "ignore_shopping_news", customer.ignoreNews);
        customer.ignorePush = flag(body, "ignore_shopping_push", customer.ignorePush);
    }

    /** The customer as the app's User model reads it. */
    private JsonObject user(Customer customer) {
        JsonObject user = new JsonObject();
        user.addProperty("id", customer.id);
        user.addProperty("name", customer.name);
        user.addProperty("email", customer.email);
        user.addProperty("gender", customer.gender);
        user.addProperty("birthday", customer.birthday == null ? null : customer.birthday + "T00:00:00+0000");
        user.addProperty("document", customer.document);
        user.addProperty("auth_token", customer.token);
        user.add("social_id", JsonNull.INSTANCE);
        user.add("url_image", JsonNull.INSTANCE);
        user.addProperty("newsletter", customer.newsletter);
        user.addProperty("ignore_shopping_news", customer.ignoreNews);
        user.addProperty("ignore_shopping_push", customer.ignorePush);
        user.add("shopping", customer.shoppingId == null ? JsonNull.INSTANCE : shoppingJson(shoppings.get(customer.shoppingId)));
        return user;
    }

    private Object chooseShopping(Call c) {
        c.customer.shoppingId = mall(number(c.body, "shopping_id")).get("id").getAsInt();
        return status("ok");
    }

    private Object saveInterests(Call c) {
        List<Integer> chosen = new ArrayList<>();
        for (JsonElement e : array(c.body, "interests")) {
            int id = e.getAsInt();
            if (objects(seed, "interests").stream().noneMatch(i -> i.get("interest_id").getAsInt() == id)) {
                throw new ApiError(400, "Interesse inválido: " + id);
            }
            if (!chosen.contains(id)) chosen.add(id);
        }
        c.customer.interests.clear();
        c.customer.interests.addAll(chosen);
        JsonArray reply = new JsonArray();
        reply.add(status("ok"));
        return reply;
    }

    /** The interests grouped by interest_group_id, each group an array. */
    private JsonObject interests() {
        JsonObject groups = new JsonObject();
        for (JsonObject interest : objects(seed, "interests")) {
            String group = text(interest, "interest_group_id");
            if (!groups.has(group)) groups.add(group, new JsonArray());
            groups.getAsJsonArray(group).add(interest);
        }
        return groups;
    }

    /** checkContract answers whether the customer accepted the term; saveContract records it. */
    private Object contract(Call c) {
        Customer customer = pathCustomer(c, 2);
        int term = c.id(3);
        if (objects(seed, "terms").stream().noneMatch(t -> t.get("id").getAsInt() == term)) {
            throw new ApiError(404, "Termo não encontrado: " + term);
        }
        if (c.arg(1).equals("save")) customer.contracts.add(term);
        JsonObject reply = obj("contrato_aceito", customer.contracts.contains(term) ? "s" : "n");
        if (c.arg(1).equals("save")) reply.addProperty("status", "ok");
        return reply;
    }

    /** The customer named in the path; a customer's token must be that customer's. */
    private Customer pathCustomer(Call c, int group) {
        Customer customer = customers.get(c.id(group));
        if (customer == null) throw new ApiError(404, "Cliente não encontrado: " + c.arg(group));
        if (c.customer != null && c.customer != customer) throw new ApiError(403, "Token de outro cliente");
        return customer;
    }

    /** The inbox of the customer's mall (all malls before one is chosen), newest first. */
    private Object notifications(Call c) {
        JsonArray reply = new JsonArray();
        c.customer.inbox.stream()
                .filter(n -> c.customer.shoppingId == null || n.get("shopping_id").getAsInt() == c.customer.shoppingId)
                .sorted(Comparator.comparing((JsonObject n) -> text(n, "sent_date")).reversed())
                .forEach(n -> {
                    JsonObject item = pick(n, "id", "type", "entity_id", "shopping_id", "already_read", "title", "message");
                    item.addProperty("sent_date", text(n, "sent_date").substring(0, 16));
                    reply.add(item);
                });
        return reply;
    }

    private Object markNotification(Call c) {
        int id = number(c.body, "notification_id");
        JsonObject notification = c.customer.inbox.stream().filter(n -> n.get("id").getAsInt() == id).findFirst()
                .orElseThrow(() -> new ApiError(404, "Notificação não encontrada: " + id));
        if (c.arg(1).equals("read")) {
            notification.addProperty("already_read", 1);
        } else {
            c.customer.inbox.remove(notification);
        }
        return status("ok");
    }

    /** Pins a news item, an event or a sale, or makes a store a favourite (PUT); DELETE undoes it. */
    private Object pin(Call c) {
        Set<Integer> pins;
        int id;
        if (c.path.groupCount() == 0) {
            id = number(c.body, c.body.has("store_id") ? "store_id" : "brand_id");
            item(stores, id, "Loja");
            pins = c.customer.brands;
        } else if (c.arg(1).equals("news")) {
            id = number(c.body, "news_id");
            item(news, id, "Notícia");
            pins = c.customer.pinnedNews;
        } else {
            id = number(c.body, "sale_id");
            item(sales, id, "Promoção");
            pins = c.customer.pinnedSales;
        }
        if (c.method.equals("PUT")) {
            pins.add(id);
            return status("ok");
        }
        pins.remove(id);
        return status("removed");
    }

    private Object pushInfo(Call c) {
        Customer customer = customers.get(number(c.body, "customerId"));
        if (customer == null) throw new ApiError(404, "Cliente não encontrado: " + text(c.body, "customerId"));
        customer.push = c.body.deepCopy();
        return status("ok");
    }

    private Object measure(Call c) {
        required(c.body, "event");
        measurements.add(c.body.deepCopy());
        return status("ok");
    }

    /** What the app last sent to push/info for the customer, or null; read by the tests. */
    public synchronized JsonObject pushInfoOf(int customerId) {
        Customer customer = customers.get(customerId);
        return customer == null || customer.push == null ? null : customer.push.deepCopy();
    }

    /** The usage metrics received so far; read by the tests. */
    public synchronized List<JsonObject> measurements() {
        return new ArrayList<>(measurements);
    }

    private Object contact(Call c) {
        for (String key : new String[]{"name", "email", "message"}) required(c.body, key);
        int subject = number(c.body, "contact_subject_id");
        if (objects(seed, "contact_subjects").stream().noneMatch(s -> s.get("id").getAsInt() == subject)) {
            throw new ApiError(400, "Assunto inválido: " + subject);
        }
        mall(number(c.body, "shopping_id"));
        contacts.add(c.body.deepCopy());
        return status("Mensagem enviada com sucesso!");
    }

    // ---------------------------------------------------------------------------------------------
    // Malls

    private JsonObject mall(int id) {
        JsonObject mall = shoppings.get(id);
        if (mall == null) throw new ApiError(404, "Shopping não encontrado: " + id);
        return mall;
    }

    private JsonObject shoppingJson(JsonObject mall) {
        return pick(mall, "id", "name", "shopping_picture", "logo", "latitude", "longitude", "description", "phone",
                "email", "domain", "appPromoLinkAndroid", "appPromoLinkGooglePlay");
    }

    /** The home card: today's opening hours of the mall, weather and place. */
    private JsonObject home(JsonObject mall) {
        JsonObject home = pick(mall, "weather", "weather_icon", "latitude", "longitude", "location", "logo",
                "appPromoLinkAndroid", "appPromoLinkGooglePlay");
        home.addProperty("shopping_id", mall.get("id").getAsInt());
        JsonArray hours = new JsonArray();
        LocalDate today = LocalDate.now();
        String[] range = hours(mall, "mall", today.getDayOfWeek().getValue() - 1);
        if (range != null) {
            JsonObject day = new JsonObject();
            day.addProperty("hour_from", today + "T" + range[0] + ":00");
            day.addProperty("hour_to", today + "T" + range[1] + ":00");
            hours.add(day);
        }
        home.add("business_hours", hours);
        return home;
    }

    private JsonObject about(JsonObject mall) {
        JsonObject content = shoppingJson(mall);
        JsonArray openingHours = new JsonArray();
        openingHours.add(weekText(mall, "mall"));
        openingHours.add(weekText(mall, "food_court"));
        content.add("opening_hours", openingHours);
        JsonObject about = new JsonObject();
        about.add("content", content);
        about.add("pictures", array(mall, "pictures"));
        about.add("address", mall.has("address") ? mall.get("address") : new JsonObject());
        about.add("social_networks", mall.has("social_networks") ? mall.get("social_networks") : new JsonObject());
        return about;
    }

    /** From and to ("10:00", "22:00") of one week day (0 = Monday), or null when closed. */
    private static String[] hours(JsonObject mall, String kind, int day) {
        JsonObject hours = mall.getAsJsonObject("hours");
        if (hours == null || !hours.has(kind) || hours.getAsJsonArray(kind).get(day).isJsonNull()) return null;
        return hours.getAsJsonArray(kind).get(day).getAsString().split("-");
    }

    /** The week's hours, days with the same hours together: "Segunda a Sábado: 10h às 22h". */
    private static String weekText(JsonObject mall, String kind) {
        List<String> lines = new ArrayList<>();
        for (int first = 0, last; first < 7; first = last + 1) {
            String[] range = hours(mall, kind, first);
            last = first;
            while (last < 6 && Objects.deepEquals(hours(mall, kind, last + 1), range)) last++;
            String days = WEEK_DAYS[first] + (last == first ? "" : (last == first + 1 ? " e " : " a ") + WEEK_DAYS[last]);
            lines.add(days + ": " + (range == null ? "fechado" : hour(range[0]) + " às " + hour(range[1])));
        }
        return String.join("\n", lines);
    }

    private static String hour(String time) {
        return time.endsWith(":00") ? time.substring(0, time.length() - 3) + "h" : time.replace(':', 'h');
    }

    private static List<JsonObject> of(Map<Integer, JsonObject> items, JsonObject mall) {
        int id = mall.get("id").getAsInt();
        return items.values().stream().filter(i -> i.get("shopping_id").getAsInt() == id).collect(Collectors.toList());
    }

    private static JsonObject item(Map<Integer, JsonObject> items, int id, String what) {
        JsonObject item = items.get(id);
        if (item == null) throw new ApiError(404, what + " não encontrada: " + id);
        return item;
    }

    /** Stores by initial letter: [{"A": [...]}, {"B": [...]}]. */
    private Object storeList(Call c, JsonObject mall) {
        return obj("stores", groups(c, mall, 1, s -> {
            String initial = normalize(text(s, "name")).substring(0, 1).toUpperCase(Locale.ROOT);
            return Character.isLetter(initial.charAt(0)) ? initial : "#";
        }));
    }

    /** Restaurants by category, the featured ones in the carousel. */
    private Object restaurantList(Call c, JsonObject mall) {
        JsonObject reply = obj("restaurants", groups(c, mall, 2, s -> text(s, "category") != null ? text(s, "category") : "Outros"));
        reply.add("carrousel", list(of(stores, mall).stream().filter(s -> s.get("type").getAsInt() == 2 && bool(s, "featured"))
                .collect(Collectors.toList()), s -> store(s, c.customer)));
        reply.addProperty("title", text(mall, "gastronomy_title") != null ? text(mall, "gastronomy_title") : "Gastronomia");
        reply.addProperty("message", text(mall, "gastronomy_message") != null ? text(mall, "gastronomy_message") : "");
        return reply;
    }

    private JsonArray groups(Call c, JsonObject mall, int type, Function<JsonObject, String> key) {
        Map<String, JsonArray> groups = new TreeMap<>();
        of(stores, mall).stream().filter(s -> s.get("type").getAsInt() == type).sorted(byName())
                .forEach(s -> groups.computeIfAbsent(key.apply(s), k -> new JsonArray()).add(store(s, c.customer)));
        JsonArray reply = new JsonArray();
        groups.forEach((name, items) -> reply.add(obj(name, items)));
        return reply;
    }

    /** A store or restaurant as the Stores and Gastronomy models read it. */
    private JsonObject store(JsonObject s, Customer customer) {
        int id = s.get("id").getAsInt();
        JsonObject store = pick(s, "id", "name", "logo", "description", "site", "phone");
        store.add("segments", segments(s));
        store.addProperty("is_pinned", customer != null && customer.brands.contains(id) ? 1 : 0);
        store.addProperty("channel", "store_" + id);
        List<JsonObject> related = related(id);
        store.addProperty("news", related.stream().filter(n -> "1".equals(text(n, "type"))).count());
        store.addProperty("events", related.stream().filter(n -> "2".equals(text(n, "type"))).count());
        store.addProperty("sales", related.stream().filter(n -> "Sale".equals(text(n, "kind"))).count());
        return store;
    }

    private Object restaurant(Call c) {
        JsonObject s = item(stores, c.id(1), "Loja");
        if (s.get("type").getAsInt() != 2) throw new ApiError(404, "Restaurante não encontrado: " + c.arg(1));
        return store(s, c.customer);
    }

    /** The current news, events and sales of a store: "Sale" or "News" as the store screens read them. */
    private Object relatedToStore(Call c) {
        item(stores, c.id(1), "Loja");
        return list(related(c.id(1)), n -> offer(n, c.customer, "Sale".equals(text(n, "kind")) ? "Sale" : "News", false));
    }

    private List<JsonObject> related(int storeId) {
        List<JsonObject> items = new ArrayList<>(news.values());
        items.addAll(sales.values());
        return current(items).stream().filter(n -> n.has("store_id") && n.get("store_id").getAsInt() == storeId)
                .collect(Collectors.toList());
    }

    /** Items whose date_to is not past. */
    private static List<JsonObject> current(List<JsonObject> items) {
        String now = LocalDate.now().atStartOfDay().format(SERVER_DATE);
        return items.stream().filter(n -> text(n, "date_to") == null || text(n, "date_to").compareTo(now) >= 0)
                .collect(Collectors.toList());
    }

    /** A news item, event or sale as the Offer model reads it; isoDates for the item screens. */
    private JsonObject offer(JsonObject n, Customer customer, String type, boolean isoDates) {
        int id = n.get("id").getAsInt();
        JsonObject offer = pick(n, "id", "name", "description", "logo", "created_at", "date_from", "date_to");
        offer.addProperty("type", type);
        boolean sale = "Sale".equals(text(n, "kind"));
        offer.addProperty("is_pinned", customer != null && (sale ? customer.pinnedSales : customer.pinnedNews).contains(id) ? 1 : 0);
        offer.addProperty("featured", bool(n, "featured"));
        offer.add("segments", segments(n));
        if (isoDates) {
            for (String key : new String[]{"created_at", "date_from", "date_to"}) {
                if (text(offer, key) != null) offer.addProperty(key, text(offer, key).replace(' ', 'T'));
            }
        }
        return offer;
    }

    /** The mall's current news and events, ordered by date (publication, or start of an event) or name. */
    private Object newsList(Call c) {
        Comparator<JsonObject> order;
        if (c.arg(2).equals("date")) {
            order = Comparator.comparing(n -> text(n, "2".equals(text(n, "type")) ? "date_from" : "created_at"));
        } else if (c.arg(2).equals("name")) {
            order = byName();
        } else {
            throw new ApiError(400, "Ordenação inválida: " + c.arg(2));
        }
        if (c.arg(3).equals("desc")) {
            order = order.reversed();
        } else if (!c.arg(3).equals("asc")) {
            throw new ApiError(400, "Ordem inválida: " + c.arg(3));
        }
        return list(current(of(news, mall(c.id(1)))).stream().sorted(order).collect(Collectors.toList()),
                n -> offer(n, c.customer, text(n, "type"), false));
    }

    /** /news/{id} answers news only and /event/{id} events only (the news screen asks one, then the other). */
    private Object newsItem(Call c) {
        boolean event = c.arg(1).equals("event");
        JsonObject n = news.get(c.id(2));
        if (n == null || !text(n, "type").equals(event ? "2" : "1")) {
            throw new ApiError(404, (event ? "Evento" : "Notícia") + " não encontrada: " + c.arg(2));
        }
        return offer(n, c.customer, text(n, "type"), true);
    }

    /** Other current news and events of the same mall, those of the same store first, newest first. */
    private Object relatedNews(Call c) {
        JsonObject n = item(news, c.id(1), "Notícia");
        List<JsonObject> others = current(of(news, shoppings.get(n.get("shopping_id").getAsInt())));
        others.remove(n);
        others.sort(Comparator.comparing((JsonObject o) -> Objects.equals(o.get("store_id"), n.get("store_id")) && n.has("store_id"))
                .thenComparing(o -> text(o, "created_at")).reversed());
        return list(others.subList(0, Math.min(5, others.size())), o -> offer(o, c.customer, text(o, "type"), false));
    }

    private Object blog(JsonObject mall) {
        JsonObject reply = new JsonObject();
        reply.add("link_blog", mall.has("link_blog") ? mall.get("link_blog") : JsonNull.INSTANCE);
        List<JsonObject> posts = objects(mall, "blog");
        posts.sort(Comparator.comparing((JsonObject p) -> text(p, "published_date")).reversed());
        reply.add("posts", GSON.toJsonTree(posts));
        return reply;
    }

    /** Words (all of them, case and accents aside) in the name, description or segments of the mall's items. */
    private Object search(Call c) {
        JsonObject mall = mall(number(c.body, "shopping_id"));
        String[] words = normalize(text(c.body, "words") == null ? "" : text(c.body, "words")).trim().split("\\s+");
        JsonArray results = new JsonArray();
        if (words[0].isEmpty()) return results;
        List<JsonObject> items = new ArrayList<>(of(stores, mall));
        items.addAll(current(of(news, mall)));
        items.addAll(current(of(sales, mall)));
        items.addAll(of(movies, mall));
        for (JsonObject item : items) {
            String haystack = normalize(text(item, "name") + " " + Objects.toString(text(item, "description"), "") + " "
                    + String.join(" ", strings(item, "segments")));
            boolean all = true;
            for (String word : words) all &= haystack.contains(word);
            if (!all || results.size() == 30) continue;
            JsonObject result = pick(item, "id", "name", "logo");
            if (item.has("sessions")) {
                result.addProperty("entity_class", "CinemaMovie");
                result.addProperty("entity_type", 1);
                result.addProperty("logo", text(item, "banner"));
            } else if (item.has("kind")) {
                result.addProperty("entity_class", text(item, "kind"));
                result.addProperty("entity_type", "Sale".equals(text(item, "kind")) ? 1 : Integer.parseInt(text(item, "type")));
            } else {
                result.addProperty("entity_class", "Store");
                result.addProperty("entity_type", item.get("type").getAsInt());
            }
            result.add("link", JsonNull.INSTANCE);
            results.add(result);
        }
        return results;
    }

    // ---------------------------------------------------------------------------------------------
    // Cinema

    /** A movie of the cinema list: its next session and the 3D flag as text. */
    private JsonObject movieCard(JsonObject m) {
        JsonObject card = pick(m, "name", "room", "type", "banner");
        card.addProperty("movie_id", m.get("id").getAsInt());
        card.addProperty("schedule", nextSession(m));
        card.addProperty("is_3d", String.valueOf(bool(m, "is_3d")));
        return card;
    }

    private JsonObject movie(int id) {
        JsonObject m = item(movies, id, "Filme");
        JsonObject movie = pick(m, "id", "name", "description", "room", "trailer", "is_3d", "type", "rating", "genre",
                "director", "cast", "duration", "banner");
        movie.addProperty("movieUrl", base + "/cinema/ingressos/" + id);
        movie.addProperty("proxSchedule", nextSession(m));
        JsonArray schedule = new JsonArray();
        for (int i = 0; i < 7; i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            JsonObject entry = new JsonObject();
            entry.addProperty("date", day.format(SCHEDULE_DATE));
            entry.addProperty("hours", String.join("  ", strings(m, "sessions")));
            entry.addProperty("week_day", WEEK_DAYS[day.getDayOfWeek().getValue() - 1]);
            schedule.add(entry);
        }
        movie.add("schedule", schedule);
        return movie;
    }

    /** Today's next session, else tomorrow's first. */
    private static String nextSession(JsonObject m) {
        List<String> sessions = strings(m, "sessions");
        String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        return sessions.stream().filter(s -> s.compareTo(now) > 0).findFirst()
                .orElse(sessions.isEmpty() ? "" : sessions.get(0));
    }

    /** The ticket page the movie screen opens (movieUrl). */
    private Object ticketPage(Call c) {
        JsonObject m = item(movies, c.id(1), "Filme");
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Ingressos</title></head><body><h1>")
                .append(text(m, "name")).append("</h1><p>").append(text(m, "room")).append("</p><ul>");
        for (JsonElement day : movie(c.id(1)).getAsJsonArray("schedule")) {
            JsonObject entry = day.getAsJsonObject();
            page.append("<li>").append(text(entry, "week_day")).append(" ").append(text(entry, "date")).append(": ")
                    .append(text(entry, "hours")).append("</li>");
        }
        return html(page.append("</ul></body></html>").toString());
    }

    // ---------------------------------------------------------------------------------------------
    // Promotions

    /** -v2 lists the segments that have promotions; the first version all segments of the mall. */
    private Object promotionSegments(Call c) {
        JsonObject mall = mall(c.id(2));
        int id = mall.get("id").getAsInt();
        JsonArray segments = new JsonArray();
        for (JsonObject segment : objects(mall, "promotion_segments")) {
            if (c.arg(1) == null || promotions.stream().anyMatch(p -> p.get("shopping_id").getAsInt() == id
                    && text(p, "segment_id").equals(text(segment, "id")))) {
                segments.add(segment);
            }
        }
        return obj("segments", segments);
    }

    /** The mall's promotions, of one segment when the path names one, soonest deadline first. */
    private Object promotionList(Call c) {
        JsonObject mall = mall(c.id(2));
        String segment = c.arg(3);
        if (segment != null && objects(mall, "promotion_segments").stream().noneMatch(s -> text(s, "id").equals(segment))) {
            throw new ApiError(404, "Segmento não encontrado: " + segment);
        }
        return obj("promotions", list(promotions.stream()
                .filter(p -> p.get("shopping_id").getAsInt() == mall.get("id").getAsInt())
                .filter(p -> segment == null || text(p, "segment_id").equals(segment))
                .sorted(Comparator.comparing(p -> text(p, "promotion_deadline")))
                .collect(Collectors.toList()), MallApiServer::ticket));
    }

    private Object myCoupons(Call c) {
        JsonObject mall = mall(c.id(1));
        Customer customer = pathCustomer(c, 2);
        return obj("mycoupons", list(promotions.stream()
                .filter(p -> p.get("shopping_id").getAsInt() == mall.get("id").getAsInt())
                .filter(p -> customer.coupons.contains(text(p, "promotion_id")))
                .collect(Collectors.toList()), MallApiServer::ticket));
    }

    private static JsonObject ticket(JsonObject p) {
        JsonObject ticket = pick(p, "promotion_id", "promotion_name", "promotion_amount", "promotion_banner", "store_name",
                "store_logo", "originalPrice", "promotionPrice", "promotionPercentage");
        ticket.addProperty("promotion_deadline", text(p, "promotion_deadline").replace(' ', 'T') + "Z");
        return ticket;
    }

    // ---------------------------------------------------------------------------------------------
    // Parse installations (MyApplication points Parse at /parse/ of this server)

    private Object parseSave(Call c) {
        String className = c.arg(1);
        JsonObject object = c.path.groupCount() > 1 ? parseObjects.get(className + "/" + c.arg(2)) : null;
        if (c.path.groupCount() > 1 && object == null) return parseError(c, 404, 101, "Object not found.");
        if (c.method.equals("GET")) return object;
        if (object == null && className.equals("_Installation") && c.body.has("installationId")) {
            for (JsonObject known : parseObjects.values()) {
                if (known.get("installationId") != null && known.get("installationId").equals(c.body.get("installationId"))) {
                    object = known;
                }
            }
        }
        if (object == null && className.equals("_Installation") && !c.body.has("installationId") && !c.body.has("deviceToken")) {
            return parseError(c, 400, 135, "at least one ID field (deviceToken, installationId) must be specified in this operation");
        }
        String now = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(LocalDateTime.now(ZoneOffset.UTC));
        JsonObject reply = new JsonObject();
        if (object == null) {
            object = new JsonObject();
            object.addProperty("objectId", hex(5));
            object.addProperty("createdAt", now);
            parseObjects.put(className + "/" + text(object, "objectId"), object);
            // In this stub a creation answers 201 with only Content-Type set, unlike Parse, which
            // also sends the new object's URL in a Location header.
            c.status = 201;
        }
        if (c.method.equals("POST")) {
            reply.addProperty("objectId", text(object, "objectId"));
            reply.addProperty("createdAt", text(object, "createdAt"));
        }
        for (Map.Entry<String, JsonElement> change : c.body.entrySet()) {
            JsonElement value = change.getValue();
            String op = value.isJsonObject() ? text(value.getAsJsonObject(), "__op") : null;
            if (op == null) {
                object.add(change.getKey(), value);
            } else if (op.equals("Delete")) {
                object.remove(change.getKey());
            } else if (op.equals("Increment")) {
                double old = object.has(change.getKey()) ? object.get(change.getKey()).getAsDouble() : 0;
                object.addProperty(change.getKey(), old + value.getAsJsonObject().get("amount").getAsDouble());
            } else {
                JsonArray list = object.has(change.getKey()) && object.get(change.getKey()).isJsonArray()
                        ? object.getAsJsonArray(change.getKey()) : new JsonArray();
                for (JsonElement e : array(value.getAsJsonObject(), "objects")) {
                    if (op.equals("Remove") || op.equals("AddUnique")) while (list.remove(e)) { }
                    if (!op.equals("Remove")) list.add(e);
                }
                object.add(change.getKey(), list);
            }
        }
        object.addProperty("updatedAt", now);
        reply.addProperty("updatedAt", now);
        return reply;
    }

    /** A failure as Parse answers it: the code the Parse SDK acts on, with its message. */
    private static Object parseError(Call c, int status, int code, String message) {
        c.status = status;
        JsonObject error = obj("code", code);
        error.addProperty("error", message);
        return error;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    private static JsonObject status(String status) {
        return obj("status", status);
    }

    private static Raw html(String page) {
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static <T> JsonArray list(Iterable<T> items, Function<T, JsonObject> json) {
        JsonArray array = new JsonArray();
        for (T item : items) array.add(json.apply(item));
        return array;
    }

    /** The keys of the source, JSON null where it has none. */
    private static JsonObject pick(JsonObject source, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) o.add(key, source.has(key) ? source.get(key).deepCopy() : JsonNull.INSTANCE);
        return o;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : array(o, key)) items.add(e.getAsJsonObject());
        return items;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> items = new ArrayList<>();
        for (JsonElement e : array(o, key)) items.add(e.getAsString());
        return items;
    }

    private static JsonArray sorted(JsonObject mall, String key, String by) {
        List<JsonObject> items = objects(mall, key);
        items.sort(byName(by));
        return GSON.toJsonTree(items).getAsJsonArray();
    }

    private static Comparator<JsonObject> byName() {
        return byName("name");
    }

    private static Comparator<JsonObject> byName(String key) {
        Collator collator = Collator.getInstance(new Locale("pt", "BR"));
        return (a, b) -> collator.compare(String.valueOf(text(a, key)), String.valueOf(text(b, key)));
    }

    /** The seed's segment names as [{"name": ...}]. */
    private static JsonArray segments(JsonObject item) {
        JsonArray segments = new JsonArray();
        for (String name : strings(item, "segments")) segments.add(obj("name", name));
        return segments;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static String required(JsonObject body, String key) {
        String value = text(body, key);
        if (value == null || value.trim().isEmpty()) throw new ApiError(400, "Campo obrigatório: " + key);
        return value;
    }

    private static int number(JsonObject body, String key) {
        try {
            return Integer.parseInt(required(body, key).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Número inválido em " + key + ": " + text(body, key));
        }
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    /** "1"/"0", true/false; the current value when absent. */
    private static boolean flag(JsonObject body, String key, boolean current) {
        String value = text(body, key);
        return value == null ? current : value.equals("1") || value.equalsIgnoreCase("true");
    }

    /** "m", "f" or "" from what the forms send ("Masculino", "Feminino", "Não desejo informar"). */
    private static String gender(String label) {
        String value = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        return value.startsWith("m") ? "m" : value.startsWith("f") ? "f" : "";
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }
}
