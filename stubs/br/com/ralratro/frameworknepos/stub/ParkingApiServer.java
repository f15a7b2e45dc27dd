/*
 * Reads the seed's establishments and tickets once at construction, where a numeric entrada
 * becomes that many minutes before startup, then passes each request to handle, which picks the
 * operation by path inside a lock on the server, so the in-memory maps and counters change one
 * request at a time. A RuntimeException while parsing or handling, such as a body that is not a
 * JSON object, gives status 400 with a failure envelope. Ticket queries, payments and statements
 * need the session that adduser or login last issued; a payment checks ticket, amount and card,
 * marks the ticket paid and keeps a receipt that the statement lists newest first.
 */
package br.com.ralratro.frameworknepos.stub;

import am4.almeidajr.stub.MallApiServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the parking API (NEPOS, the framework's base_url_nepos) and for the
 * framework-registration/metrics server (base_url_parkmonit); both base URLs point at this one
 * server (http://localhost:8091, res/values/strings_nepos.xml).
 *
 * NEPOS: every call is a POST whose JSON body is {"nepos":{...}} and whose reply is
 * {"nepos":{"response":true|false,...}}, as the framework's api/*Task classes build and parse them:
 * /adduser, /login, /consulta/estacionamento, /pagamento, /lista/transacoes. A user's password and
 * e-mail are the ones the framework derives from the CPF; the session is the pair token +
 * idUsuario of the last adduser/login, and a call with another pair answers sessaoInvalida=true.
 * The card travels in "pan" AES-encrypted with the session's key (numero|MM/yy|cvv) when "cript"
 * is true. Establishments and tickets come from parking-seed.json beside this file; users,
 * sessions, payments, registrations and metrics are kept in memory.
 *
 * Parkmonit: POST /api/v1/frameworks (registration, answers 200, or 403 for a garage whose
 * establishment is marked "bloqueada": true in the seed) and POST /api/v1/metricas
 * ("Authorization: Token trackingId", answers 200) are recorded.
 */
public class ParkingApiServer {

    private static final String TAG = ParkingApiServer.class.getSimpleName();

    private static final String DIR = "stubs/br/com/ralratro/frameworknepos/stub/";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final ZoneOffset ZONE = ZoneOffset.ofHours(-3);
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter SEED_DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** A NEPOS user, created by /adduser. */
    private static class Usuario {
        String idUsuario, nome, sobrenome, documento, celular, email, senha, token, key;
        final List<JsonObject> pagamentos = new ArrayList<>();
    }

    /** A parking ticket of the seed; paid once. */
    private static class Ticket {
        String numeroCartao, idNepos, idCardEstacionamento;
        int idEc, valor;
        LocalDateTime entrada;
        boolean pago;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<Integer, JsonObject> estabelecimentos = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Usuario> usuarios = new LinkedHashMap<>();
    private final List<JsonObject> registros = new ArrayList<>(), metricas = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int proximoUsuario = 1001, proximoRps = 1;
    private boolean verbose;

    public static ParkingApiServer start(int port) throws IOException {
        return new ParkingApiServer(port, find("parking-seed.json"));
    }

    /** With another seed file (same shape as parking-seed.json). */
    public static ParkingApiServer start(int port, Path seed) throws IOException {
        return new ParkingApiServer(port, seed);
    }

    public static void main(String[] args) throws IOException {
        Path seed = args.length > 1 ? Paths.get(args[1]) : find("parking-seed.json");
        ParkingApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091, seed);
        api.verbose = true;
        System.out.println(TAG + " listening on http://localhost:" + api.server.getAddress().getPort() + " ("
                + api.tickets.size() + " tickets from " + seed + ")");
    }

    private ParkingApiServer(int port, Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile),
                StandardCharsets.UTF_8)).getAsJsonObject();
        LocalDateTime inicio = agora();
        for (JsonElement e : seed.getAsJsonArray("estabelecimentos")) {
            estabelecimentos.put(e.getAsJsonObject().get("idEc").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("tickets")) {
            JsonObject t = e.getAsJsonObject();
            Ticket ticket = new Ticket();
            ticket.numeroCartao = t.get("numeroCartao").getAsString();
            ticket.idEc = t.get("idEc").getAsInt();
            ticket.idNepos = t.get("idNepos").getAsString();
            ticket.idCardEstacionamento = t.get("idCardEstacionamento").getAsString();
            ticket.valor = t.get("valor").getAsInt();
            JsonElement entrada = t.get("entrada");
            ticket.entrada = entrada.getAsJsonPrimitive().isNumber()
                    ? inicio.minusMinutes(entrada.getAsLong())
                    : LocalDateTime.parse(entrada.getAsString(), SEED_DATA_HORA);
            tickets.put(ticket.numeroCartao, ticket);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = MallApiServer.serve(server, TAG, this::handle);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The seed file, found the way the mall API replacement finds its own. */
    private static Path find(String name) throws IOException {
        return MallApiServer.find(DIR + name);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = falha("Método não aceito: " + exchange.getRequestMethod());
            } else {
                JsonObject body = JsonParser.parseString(ler(exchange.getRequestBody())).getAsJsonObject();
                synchronized (this) {
                    switch (path) {
                        case "/api/v1/frameworks":
                            reply = registrar(body);
                            status = reply.has("detail") ? 403 : 200;
                            break;
                        case "/api/v1/metricas":
                            reply = metrica(body, exchange.getRequestHeaders().getFirst("Authorization"));
                            break;
                        case "/adduser":
                            reply = adicionarUsuario(nepos(body));
                            break;
                        case "/login":
                            reply = login(nepos(body));
                            break;
                        case "/consulta/estacionamento":
                            reply = consultar(nepos(body));
                            break;
                        case "/pagamento":
                            reply = pagar(nepos(body));
                            break;
                        case "/lista/transacoes":
                            reply = transacoes(nepos(body));
                            break;
                        default:
                            status = 404;
                            reply = falha("Caminho não encontrado: " + path);
                    }
                }
            }
        } catch (RuntimeException e) {
            // a body that is not the expected JSON
            status = 400;
            reply = falha("Requisição inválida: " + e.getMessage());
        }
        byte[] data = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        if (verbose) {
            System.out.println(TAG + " POST " + path + " -> " + status + " " + GSON.toJson(reply));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String ler(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JsonObject nepos(JsonObject body) {
        if (!body.has("nepos") || !body.get("nepos").isJsonObject()) {
            throw new IllegalArgumentException("falta o objeto nepos");
        }
        return body.getAsJsonObject("nepos");
    }

    private static JsonObject envelope(JsonObject conteudo) {
        JsonObject main = new JsonObject();
        main.add("nepos", conteudo);
        return main;
    }

    private static JsonObject sucesso() {
        JsonObject conteudo = new JsonObject();
        conteudo.addProperty("response", true);
        return conteudo;
    }

    private static JsonObject falha(String mensagem) {
        JsonObject conteudo = new JsonObject();
        conteudo.addProperty("response", false);
        conteudo.addProperty("message", mensagem);
        return envelope(conteudo);
    }

    private static JsonObject sessaoInvalida() {
        JsonObject reply = falha("Sessão inválida");
        reply.getAsJsonObject("nepos").addProperty("sessaoInvalida", true);
        return reply;
    }

    private static String texto(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    // ---------------------------------------------------------------------------------------------
    // Parkmonit

    private JsonObject registrar(JsonObject body) {
        if (!body.has("garagem") || texto(body, "token").isEmpty()) {
            throw new IllegalArgumentException("garagem e token são obrigatórios");
        }
        registros.add(body);
        JsonObject reply = new JsonObject();
        JsonObject ec = estabelecimentos.get(body.get("garagem").getAsInt());
        if (ec != null && ec.has("bloqueada") && ec.get("bloqueada").getAsBoolean()) {
            reply.addProperty("detail", "Garagem bloqueada");
        } else {
            reply.addProperty("status", "ok");
        }
        return reply;
    }

    private JsonObject metrica(JsonObject body, String authorization) {
        if (authorization == null || !authorization.startsWith("Token ")) {
            throw new IllegalArgumentException("falta Authorization: Token");
        }
        body.addProperty("trackingId", authorization.substring("Token ".length()));
        metricas.add(body);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // NEPOS: users and sessions

    private JsonObject adicionarUsuario(JsonObject nepos) {
        JsonObject user = nepos.getAsJsonObject("user");
        String documento = texto(user, "documento"), email = texto(user, "email"), senha = texto(user, "senha");
        if (documento.isEmpty() || email.isEmpty() || senha.isEmpty() || texto(user, "nome").isEmpty()) {
            return falha("Nome, documento, e-mail e senha são obrigatórios");
        }
        for (Usuario u : usuarios.values()) {
            if (u.documento.equals(documento) || u.email.equalsIgnoreCase(email)) {
                return falha("Usuário já existe");
            }
        }
        Usuario u = new Usuario();
        u.idUsuario = String.valueOf(proximoUsuario++);
        u.nome = texto(user, "nome");
        u.sobrenome = texto(user, "sobrenome");
        u.documento = documento;
        u.celular = texto(user, "celular");
        u.email = email;
        u.senha = senha;
        usuarios.put(u.idUsuario, u);
        return sessao(u);
    }

    private JsonObject login(JsonObject nepos) {
        JsonObject user = nepos.getAsJsonObject("user");
        for (Usuario u : usuarios.values()) {
            if (u.email.equalsIgnoreCase(texto(user, "email")) && u.senha.equals(texto(user, "senha"))) {
                return sessao(u);
            }
        }
        return falha("E-mail ou senha inválidos");
    }

    /** A new session for the user: the previous token stops working. */
    private JsonObject sessao(Usuario u) {
        u.token = hex(16);
        u.key = hex(8);
        JsonObject conteudo = sucesso();
        conteudo.addProperty("token", u.token);
        conteudo.addProperty("key", u.key);
        conteudo.addProperty("idUsuario", u.idUsuario);
        return envelope(conteudo);
    }

    /** The user of the session in nepos.user, or null. */
    private Usuario usuario(JsonObject nepos) {
        JsonObject user = nepos.has("user") && nepos.get("user").isJsonObject() ? nepos.getAsJsonObject("user") : null;
        Usuario u = usuarios.get(texto(user, "idUsuario"));
        return u != null && u.token != null && u.token.equals(texto(user, "token")) ? u : null;
    }

    // ---------------------------------------------------------------------------------------------
    // NEPOS: tickets, payments, statement

    private JsonObject consultar(JsonObject nepos) {
        if (usuario(nepos) == null) {
            return sessaoInvalida();
        }
        Ticket ticket = tickets.get(texto(nepos, "numeroCartao").trim());
        if (ticket == null || ticket.idEc != nepos.get("idEc").getAsInt()) {
            return falha("Ticket não encontrado");
        }
        if (ticket.pago) {
            return falha("Ticket já pago");
        }
        JsonObject conteudo = sucesso();
        conteudo.addProperty("numeroCartao", ticket.numeroCartao);
        conteudo.addProperty("idNepos", ticket.idNepos);
        conteudo.addProperty("idCardEstacionamento", ticket.idCardEstacionamento);
        conteudo.addProperty("dataHoraEntrada", ticket.entrada.format(DATA_HORA));
        conteudo.addProperty("dataHoraValidar", agora().format(DATA_HORA));
        conteudo.addProperty("valorPagamento", ticket.valor);
        return envelope(conteudo);
    }

    private JsonObject pagar(JsonObject nepos) {
        Usuario u = usuario(nepos);
        if (u == null) {
            return sessaoInvalida();
        }
        Ticket ticket = tickets.get(texto(nepos, "numeroCartao"));
        if (ticket == null || ticket.idEc != nepos.get("idEc").getAsInt()
                || !ticket.idNepos.equals(texto(nepos, "idNepos"))
                || !ticket.idCardEstacionamento.equals(texto(nepos, "idCardEstacionamento"))) {
            return falha("Ticket não encontrado");
        }
        if (ticket.pago) {
            return falha("Ticket já pago");
        }
        if (!nepos.has("valorPagamento") || nepos.get("valorPagamento").getAsInt() != ticket.valor) {
            return falha("Valor do pagamento diferente do valor do ticket");
        }
        String cartao = texto(nepos, "pan");
        if (nepos.has("cript") && nepos.get("cript").getAsBoolean()) {
            cartao = decifrar(u.key, cartao);
        }
        String[] partes = cartao == null ? new String[0] : cartao.split("\\|");
        if (partes.length != 3 || !luhn(partes[0])) {
            return falha("Cartão inválido");
        }
        if (!validadeEmDia(partes[1])) {
            return falha("Cartão vencido");
        }
        if (!partes[2].matches("\\d{3,4}")) {
            return falha("Código de segurança inválido");
        }

        JsonObject ec = estabelecimentos.get(ticket.idEc);
        LocalDateTime pagamento = agora();
        Duration periodo = Duration.between(ticket.entrada, pagamento);
        String valor = String.format(new Locale("pt", "BR"), "%.2f", ticket.valor / 100.0);
        JsonObject recibo = new JsonObject();
        recibo.addProperty("nomeEstabelecimento", texto(ec, "nome"));
        recibo.addProperty("enderecoEstabelecimento", texto(ec, "endereco"));
        recibo.addProperty("cnpjEstabelecimento", texto(ec, "cnpj"));
        recibo.addProperty("ccm", texto(ec, "ccm"));
        recibo.addProperty("ieEstabelecimento", texto(ec, "ie"));
        recibo.addProperty("codAutorizacao", digitos(6));
        recibo.addProperty("tid", digitos(20));
        recibo.addProperty("codBarras", ticket.numeroCartao);
        recibo.addProperty("numeroCartao", ticket.numeroCartao);
        recibo.addProperty("serie", texto(ec, "serie"));
        recibo.addProperty("numeroRps", String.valueOf(proximoRps++));
        recibo.addProperty("operador", texto(ec, "operador"));
        recibo.addProperty("dataEntrada", ticket.entrada.format(DATA));
        recibo.addProperty("horaEntrada", ticket.entrada.format(HORA));
        recibo.addProperty("dataPagamento", pagamento.format(DATA));
        recibo.addProperty("horaPagamento", pagamento.format(HORA));
        recibo.addProperty("periodoTotal", String.format("%02dh%02dmin", periodo.toHours(), periodo.toMinutesPart()));
        recibo.addProperty("saidaAte", pagamento.plusMinutes(ec.has("toleranciaMinutos")
                ? ec.get("toleranciaMinutos").getAsInt() : 15).format(DATA_HORA));
        recibo.addProperty("valorPago", valor);
        recibo.addProperty("total", valor);
        recibo.addProperty("nomeGateway", texto(ec, "gateway"));
        recibo.addProperty("pan", "************" + partes[0].substring(partes[0].length() - 4));
        ticket.pago = true;
        recibo.addProperty("idEc", ticket.idEc);
        u.pagamentos.add(recibo);

        JsonObject conteudo = sucesso();
        for (Map.Entry<String, JsonElement> e : recibo.entrySet()) {
            conteudo.add(e.getKey(), e.getValue());
        }
        return envelope(conteudo);
    }

    private JsonObject transacoes(JsonObject nepos) {
        Usuario u = usuario(nepos);
        if (u == null) {
            return sessaoInvalida();
        }
        JsonObject parametros = nepos.getAsJsonObject("parametros");
        JsonArray lista = new JsonArray();
        for (int i = u.pagamentos.size() - 1; i >= 0; i--) {
            JsonObject recibo = u.pagamentos.get(i);
            if (parametros == null || recibo.get("idEc").getAsInt() == parametros.get("idEc").getAsInt()) {
                lista.add(recibo);
            }
        }
        JsonObject conteudo = sucesso();
        conteudo.add("transacoes", lista);
        return envelope(conteudo);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static LocalDateTime agora() {
        return LocalDateTime.now(ZONE).withSecond(0).withNano(0);
    }

    /** The card as the framework ciphers it: AES with the session key's bytes, upper-case hex. */
    private static String decifrar(String key, String hex) {
        try {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean luhn(String numero) {
        if (!numero.matches("\\d{13,19}")) {
            return false;
        }
        int soma = 0;
        for (int i = 0; i < numero.length(); i++) {
            int d = numero.charAt(numero.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            soma += d;
        }
        return soma % 10 == 0;
    }

    /** "MM/yy": valid through the end of that month. */
    private static boolean validadeEmDia(String validade) {
        if (!validade.matches("(0[1-9]|1[0-2])/\\d{2}")) {
            return false;
        }
        YearMonth mes = YearMonth.of(2000 + Integer.parseInt(validade.substring(3)), Integer.parseInt(validade.substring(0, 2)));
        return !mes.isBefore(YearMonth.from(agora()));
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private String digitos(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
