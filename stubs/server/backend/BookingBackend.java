// Stand-in for the booking backend used by the app's start and tests (not a real server).
// It keeps two accounts, a few slots and their bookings in memory and answers the routes of
// QR4ServicesAPI and QR4GestorAPI on 127.0.0.1, with the JSON keys the app's models read.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

public class BookingBackend {

    private static final String CLIENT_EMAIL = "cliente@example.com";
    private static final String CLIENT_PASSWORD = "cliente123";
    private static final String STAFF_EMAIL = "staff@example.com";
    private static final String STAFF_PASSWORD = "staff123";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static final Pattern SLOT_MEMBERS = Pattern.compile("slots-reserved/(\\d{1,9})/");
    private static final Pattern SET_SHARED = Pattern.compile("slots-ticketing-reserved/(\\d{1,9})/set-shared/");
    private static final Pattern BOOKING = Pattern.compile("bookings/(\\d{1,9})/");
    private static final Pattern MEDIA =
            Pattern.compile("/media/(place-\\d{1,9}|report-(?:bookings|amount)-\\d{4}-\\d{2}-\\d{2})\\.png");

    private static class Account {
        int id;
        String email, password, firstName, lastName, dni, deviceToken;
        boolean staff;
    }

    private static class Slot {
        int id;
        String place;
        LocalDateTime from, to;
    }

    private static class Booking {
        int id, enumeration;
        Slot slot;
        Account owner;
        String memberDni, memberType, memberFullName, typeTitle, price, notes, code, qrCode, documentNumber;
        boolean ticket, cancellable, shared;
    }

    /** Ends a request with an HTTP error status and a {"detail": ...} body. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<Slot> slots = new ArrayList<>();
    private final List<Booking> bookings = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;
    private int nextId = 1;
    /** The Accept-Language of the request being answered: "eu" gets Basque messages. */
    private String language;

    private BookingBackend(int port) throws IOException {
        images.put("place", png(0xE0902C));
        images.put("report-bookings", png(0x2C6FE0));
        images.put("report-amount", png(0x2CA05A));
        seed(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a backend on the given port (0 picks a free one) and returns it running. */
    public static BookingBackend start(int port) {
        try {
            return new BookingBackend(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Base URL with its trailing slash, as the app's Constants.API expects. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The FCM registration_id last stored for that account, or null. */
    public synchronized String deviceToken(String email) {
        Account a = find(email);
        return a == null ? null : a.deviceToken;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BookingBackend backend = start(port);
        System.out.println("Booking backend at " + backend.url());
        System.out.println("Client: " + CLIENT_EMAIL + " / " + CLIENT_PASSWORD);
        System.out.println("Staff:  " + STAFF_EMAIL + " / " + STAFF_PASSWORD);
        // The server threads do the work; this thread just waits until the process is killed.
        Thread.currentThread().join();
    }

    // ---- Starting data ----

    private void seed(LocalDateTime now) {
        Account client = account(CLIENT_EMAIL, CLIENT_PASSWORD, "Ana", "García", "12345678Z", false);
        account(STAFF_EMAIL, STAFF_PASSWORD, "Luis", "Martín", "87654321X", true);

        LocalDate today = now.toLocalDate();
        LocalDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        LocalDateTime later = hour.plusHours(2);
        if (!later.toLocalDate().equals(today)) {
            later = today.atTime(23, 59, 59);
        }
        Slot current = slot("Piscina cubierta", hour, hour.plusHours(2));
        Slot tonight = slot("Frontón municipal", later, later.plusHours(1));
        Slot tomorrow = slot("Auditorio", today.plusDays(1).atTime(10, 0), today.plusDays(1).atTime(12, 0));
        Slot yesterday = slot("Pista de atletismo", today.minusDays(1).atTime(18, 0), today.minusDays(1).atTime(20, 0));

        booking(tonight, client, "12345678Z", "Adulto", "Ana García", "Entrada adulto", "12.50", null);
        booking(tonight, client, "11111111H", "Infantil", "Pablo García", "Entrada infantil", "6.00", null);
        booking(tomorrow, client, "12345678Z", "Adulto", "Ana García", "Entrada adulto", "12.50", null);

        Booking concert = booking(tomorrow, client, "12345678Z", "Adulto", "Ana García", "Entrada concierto", "15.00", null);
        concert.ticket = true;
        concert.cancellable = true;
        Booking match = booking(tonight, client, "12345678Z", "Adulto", "Ana García", "Entrada partido", "10.00", null);
        match.ticket = true;
        match.documentNumber = "12345678Z";
        Booking race = booking(yesterday, client, "12345678Z", "Adulto", "Ana García", "Entrada carrera", "8.00", null);
        race.ticket = true;

        booking(current, null, "22222222J", "Adulto", "Marta López", "Entrada adulto", "12.50", "Paga en taquilla");
        booking(current, null, "33333333P", "Infantil", "Jon Etxeberria", "Entrada infantil", "6.00", null);
        booking(yesterday, null, "44444444A", "Jubilado", "Carmen Ruiz", "Entrada jubilado", "4.00", null);
        booking(yesterday, null, "55555555K", "Adulto", "Iker Sanz", "Invitación", "gratis", null);
    }

    private Account account(String email, String password, String firstName, String lastName, String dni,
                            boolean staff) {
        Account a = new Account();
        a.id = nextId++;
        a.email = email;
        a.password = password;
        a.firstName = firstName;
        a.lastName = lastName;
        a.dni = dni;
        a.staff = staff;
        accounts.add(a);
        return a;
    }

    private Slot slot(String place, LocalDateTime from, LocalDateTime to) {
        Slot s = new Slot();
        s.id = nextId++;
        s.place = place;
        s.from = from;
        s.to = to;
        slots.add(s);
        return s;
    }

    private Booking booking(Slot slot, Account owner, String memberDni, String memberType, String memberFullName,
                            String typeTitle, String price, String notes) {
        Booking b = new Booking();
        b.id = nextId++;
        b.slot = slot;
        b.owner = owner;
        b.memberDni = memberDni;
        b.memberType = memberType;
        b.memberFullName = memberFullName;
        b.typeTitle = typeTitle;
        b.price = price;
        b.notes = notes;
        b.enumeration = (int) bookings.stream().filter(o -> o.slot == slot).count() + 1;
        b.code = String.format("RES-%04d", b.id);
        b.qrCode = String.format("ENT-%04d", b.id);
        bookings.add(b);
        return b;
    }

    // ---- Routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Fail f) {
            send(ex, f.status, obj("detail", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, obj("detail", "Error interno"));
        } finally {
            ex.close();
        }
    }

    private synchronized void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        language = ex.getRequestHeaders().getFirst("Accept-Language");
        Matcher m = MEDIA.matcher(path);
        if (method.equals("GET") && m.matches()) {
            image(ex, m.group(1));
        } else if (path.startsWith("/api/clients/")) {
            send(ex, 200, client(ex, method, path.substring("/api/clients/".length())));
        } else if (path.startsWith("/api/staff/")) {
            send(ex, 200, staff(ex, method, path.substring("/api/staff/".length())));
        } else {
            throw notFound();
        }
    }

    private Object client(HttpExchange ex, String method, String route) throws IOException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        Matcher m;
        if (post && route.equals("login/")) {
            return login(body(ex), false);
        } else if (post && route.equals("register/")) {
            return register(body(ex));
        } else if (post && route.equals("recover-password/")) {
            return recover(body(ex));
        } else if (post && route.equals("logout/")) {
            return logout(ex, false);
        } else if (post && route.equals("device/register/")) {
            return device(ex, false);
        } else if (get && route.equals("master-data/")) {
            auth(ex, false);
            return obj("status", 1, "results", obj("booking_url", url() + "booking/"));
        } else if (get && route.equals("slots-reserved/")) {
            return reservations(auth(ex, false));
        } else if (get && (m = SLOT_MEMBERS.matcher(route)).matches()) {
            return members(auth(ex, false), Integer.parseInt(m.group(1)));
        } else if (get && route.equals("slots-ticketing-reserved/")) {
            return tickets(auth(ex, false));
        } else if (get && (m = SET_SHARED.matcher(route)).matches()) {
            return share(auth(ex, false), Integer.parseInt(m.group(1)));
        } else if (method.equals("DELETE") && (m = BOOKING.matcher(route)).matches()) {
            return delete(auth(ex, false), Integer.parseInt(m.group(1)));
        }
        throw notFound();
    }

    private Object staff(HttpExchange ex, String method, String route) throws IOException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        Matcher m;
        if (post && route.equals("login/")) {
            return login(body(ex), true);
        } else if (post && route.equals("logout/")) {
            return logout(ex, true);
        } else if (post && route.equals("device/register/")) {
            return device(ex, true);
        } else if (get && route.equals("bookings")) {
            auth(ex, true);
            return staffBookings(query(ex.getRequestURI().getRawQuery()));
        } else if (get && route.equals("bookings/ticketing-report")) {
            auth(ex, true);
            return report(query(ex.getRequestURI().getRawQuery()));
        } else if (get && (m = BOOKING.matcher(route)).matches()) {
            auth(ex, true);
            Booking b = findBooking(Integer.parseInt(m.group(1)));
            if (b == null) {
                throw notFound();
            }
            return staffView(b);
        }
        throw notFound();
    }

    // ---- Accounts and sessions ----

    private Object login(JsonObject body, boolean staff) {
        Account a = find(str(body, "email"));
        if (a == null || a.staff != staff || !a.password.equals(str(body, "password"))) {
            throw new Fail(400, "Email o contraseña incorrectos");
        }
        return user(a, newSession(a));
    }

    private Object logout(HttpExchange ex, boolean staff) {
        auth(ex, staff);
        sessions.remove(token(ex));
        return obj();
    }

    private Object device(HttpExchange ex, boolean staff) throws IOException {
        Account a = auth(ex, staff);
        JsonObject body = body(ex);
        String id = str(body, "registration_id");
        if (id == null || id.isEmpty()) {
            throw new Fail(400, "Falta registration_id");
        }
        a.deviceToken = id;
        return obj("registration_id", id, "name", str(body, "name"));
    }

    private Object register(JsonObject body) {
        String email = str(body, "email");
        String password = str(body, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return obj("status", 0, "mensaje", "Faltan el email o la contraseña");
        }
        if (find(email) != null) {
            return obj("status", 0, "mensaje", "Este email ya está registrado");
        }
        Account a = account(email.trim(), password, str(body, "first_name"), str(body, "last_name"),
                str(body, "dni"), false);
        return obj("status", 1, "results", user(a, newSession(a)), "mensaje", "Registro completado");
    }

    private Object recover(JsonObject body) {
        Account a = find(str(body, "email"));
        if (a == null || a.staff) {
            return obj("status", 0, "mensaje", "No hay ninguna cuenta con ese email");
        }
        return obj("status", 1, "mensaje", "Te hemos enviado un email para recuperar tu contraseña");
    }

    private Account find(String email) {
        if (email == null) {
            return null;
        }
        for (Account a : accounts) {
            if (a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private String newSession(Account a) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), a);
        return token.toString();
    }

    private String token(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Token ") ? header.substring(6).trim() : null;
    }

    /** The account behind the request's token; 401 unless it is live and of the right kind. */
    private Account auth(HttpExchange ex, boolean staff) {
        String token = token(ex);
        Account a = token == null ? null : sessions.get(token);
        if (a == null || a.staff != staff) {
            throw new Fail(401, "Token no válido");
        }
        return a;
    }

    private Object user(Account a, String token) {
        return obj("email", a.email, "token", token, "user_id", a.id, "dni", a.dni);
    }

    // ---- Client bookings and tickets ----

    private List<Booking> owned(Account a, boolean ticket) {
        List<Booking> result = new ArrayList<>();
        for (Booking b : sorted(bookings)) {
            if (b.owner == a && b.ticket == ticket) {
                result.add(b);
            }
        }
        return result;
    }

    private Object reservations(Account a) {
        Map<Slot, List<Booking>> bySlot = new LinkedHashMap<>();
        for (Booking b : owned(a, false)) {
            bySlot.computeIfAbsent(b.slot, k -> new ArrayList<>()).add(b);
        }
        List<Object> results = new ArrayList<>();
        for (Map.Entry<Slot, List<Booking>> e : bySlot.entrySet()) {
            Slot s = e.getKey();
            results.add(obj("id", s.id, "code", e.getValue().get(0).code, "place_title", s.place,
                    "date", DAY.format(s.from), "from_time", TIME.format(s.from), "to_time", TIME.format(s.to),
                    "bookings_reserved", e.getValue().size()));
        }
        return list(results, "No tienes reservas", "Ez daukazu erreserbarik");
    }

    private Object members(Account a, int slotId) {
        Slot slot = null;
        for (Slot s : slots) {
            if (s.id == slotId) {
                slot = s;
            }
        }
        if (slot == null) {
            throw notFound();
        }
        List<Object> members = new ArrayList<>();
        for (Booking b : owned(a, false)) {
            if (b.slot == slot) {
                members.add(obj("id", b.id, "member_dni", b.memberDni, "member_type", b.memberType));
            }
        }
        return obj("status", 1, "results", obj("id", slot.id, "bookings_reserved", members));
    }

    private Object delete(Account a, int id) {
        Booking b = findBooking(id);
        if (b == null || b.owner != a) {
            return obj("status", 0, "mensaje", "No se ha encontrado la reserva");
        }
        if (b.ticket && !b.cancellable) {
            return obj("status", 0, "mensaje", "Esta entrada no se puede cancelar");
        }
        bookings.remove(b);
        return obj("status", 1, "mensaje", b.ticket ? "Entrada cancelada" : "Reserva eliminada");
    }

    private Object tickets(Account a) {
        List<Object> results = new ArrayList<>();
        for (Booking b : owned(a, true)) {
            Slot s = b.slot;
            results.add(obj("id", b.id, "is_cancellable", b.cancellable, "document_number", b.documentNumber,
                    "is_shared", b.shared, "qr_code", b.qrCode, "from_time", TIME.format(s.from),
                    "to_time", TIME.format(s.to), "date", DAY.format(s.from),
                    "place_image", url() + "media/place-" + s.id + ".png", "place_title", s.place));
        }
        return list(results, "No tienes entradas", "Ez daukazu sarrerarik");
    }

    private Object share(Account a, int id) {
        Booking b = findBooking(id);
        if (b == null || b.owner != a || !b.ticket) {
            throw notFound();
        }
        b.shared = true;
        return obj("status", 1);
    }

    private Object list(List<Object> results, String emptyMessage, String emptyMessageBasque) {
        return results.isEmpty()
                ? obj("status", 1, "results", results, "mensaje", "eu".equals(language) ? emptyMessageBasque : emptyMessage)
                : obj("status", 1, "results", results);
    }

    // ---- Staff ----

    private Object staffBookings(Map<String, String> query) {
        LocalDateTime now = LocalDateTime.now();
        LocalDate day = query.containsKey("slot__from_datetime__date")
                ? date(query.get("slot__from_datetime__date")) : null;
        List<Object> results = new ArrayList<>();
        for (Booking b : sorted(bookings)) {
            LocalDateTime from = b.slot.from;
            if (query.containsKey("coming") && from.isBefore(now)
                    || query.containsKey("today") && !from.toLocalDate().equals(now.toLocalDate())
                    || query.containsKey("now") && (from.isAfter(now) || !now.isBefore(b.slot.to))
                    || day != null && !from.toLocalDate().equals(day)) {
                continue;
            }
            results.add(staffView(b));
        }
        return obj("count", results.size(), "results", results);
    }

    private Object staffView(Booking b) {
        return obj("id", b.id, "from_datetime", STAMP.format(b.slot.from), "to_datetime", STAMP.format(b.slot.to),
                "enumeration_title", String.valueOf(b.enumeration), "booking_type_title", b.typeTitle,
                "booking_type_price", b.price, "member_full_name", b.memberFullName, "notes", b.notes);
    }

    private Object report(Map<String, String> query) {
        LocalDate day = date(query.get("date"));
        return obj("bookings_filename", url() + "media/report-bookings-" + day + ".png",
                "bookings_amount_filename", url() + "media/report-amount-" + day + ".png");
    }

    private Booking findBooking(int id) {
        for (Booking b : bookings) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    private static List<Booking> sorted(List<Booking> list) {
        List<Booking> copy = new ArrayList<>(list);
        copy.sort(Comparator.comparing((Booking b) -> b.slot.from).thenComparingInt(b -> b.id));
        return copy;
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text == null ? "" : text);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Fecha no válida");
        }
    }

    // ---- Images ----

    private void image(HttpExchange ex, String name) throws IOException {
        String kind = name.startsWith("place-") ? "place"
                : name.startsWith("report-bookings-") ? "report-bookings" : "report-amount";
        write(ex, 200, "image/png", images.get(kind));
    }

    /** A 64x64 PNG filled with one colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- HTTP and JSON helpers ----

    private static Fail notFound() {
        return new Fail(404, "No encontrado");
    }

    private JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // Reported below like any other body that is not a JSON object.
        }
        throw new Fail(400, "JSON no válido");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** Query flags without a value (?coming) map to "". */
    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        try {
            for (String part : raw.split("&")) {
                if (part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                String key = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "Consulta no válida");
        }
        return query;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        write(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void write(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
