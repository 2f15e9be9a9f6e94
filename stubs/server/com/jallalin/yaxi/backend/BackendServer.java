// Stands in for the drivers' backend (legacy API of Yaxi and API 2 of YaxiApi): HTTPS on loopback, state in memory.
package com.jallalin.yaxi.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every path of Yaxi and YaxiApi from its state. Back-office operations are the public
 * methods; each one that reaches the phone returns the push message (as PubnubService delivers it).
 */
public class BackendServer implements HttpHandler {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final double COMMISSION = 0.10;
    private static final int OFFER_SECONDS = 30;
    private static BackendServer shared;

    static class Fare {
        String id, type, description;
        double base, perKm, perMinute;
        Map<String, JsonObject> requirements = new LinkedHashMap<>();
    }

    static class Driver {
        String id, idEnc, saferId, fareId, latLng, reference, installedApps;
        JsonObject profile;
        boolean verified, available, hasImage, hasUnverifiedImage;
        Map<String, String> requirements = new HashMap<>();
        Map<String, byte[]> images = new HashMap<>();
        List<Double> payments = new ArrayList<>();
        Block block;
    }

    static class Trip {
        String id, customId, paymentMethod, driverId, venueId, passengerRating, claim, commission;
        JsonObject offer;
        int status = 1, rings, calls;
        JsonArray steps = new JsonArray();
        Double amount;
        long endedAt;
        boolean cancelled;
        Set<String> offeredTo = new HashSet<>(), rejectedBy = new HashSet<>();
    }

    static class Block {
        String id, driverId, type, title, reason;
        long end;
        Boolean accepted;
    }

    private final Map<String, Fare> fares = new LinkedHashMap<>();
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final Map<String, Block> blocks = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<String> emails = new ArrayList<>();
    private int nextId = 1000;
    private HttpsServer server;
    private String baseUrl;

    /**
     * One running instance per JVM (class loader), for tests and runs, on a free port.
     */
    public static synchronized BackendServer shared() throws Exception {
        if (shared == null) shared = start(0);
        return shared;
    }

    /**
     * Port 0 picks a free one. Keys from -Dyaxi.backend.keystore (default target/server/keystore.p12).
     */
    public static BackendServer start(int port) throws Exception {
        System.setProperty("sun.net.httpserver.nodelay", "true");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("yaxi.backend.keystore", "target/server/keystore.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        // Inside Robolectric (Conscrypt installed) the JDK's TLS resets every connection.
        SSLContext ssl = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider())
                : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        BackendServer backend = new BackendServer();
        backend.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        backend.server.createContext("/", backend);
        backend.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        backend.server.start();
        int bound = backend.server.getAddress().getPort();
        backend.baseUrl = "https://localhost" + (bound == 443 ? "" : ":" + bound) + "/";
        return backend;
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        String fare = backend.createFare("taxi", "Taxi", 10, 8, 2);
        backend.addRequirement(fare, "Licencia", "photo", true);
        backend.addRequirement(fare, "Número de unidad", "text", false);
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- back office

    public synchronized String createFare(String type, String description, double base, double perKm, double perMinute) {
        Fare f = new Fare();
        f.id = id();
        f.type = type;
        f.description = description;
        f.base = base;
        f.perKm = perKm;
        f.perMinute = perMinute;
        fares.put(f.id, f);
        return f.id;
    }

    /**
     * kind: text, photo or document.
     */
    public synchronized String addRequirement(String fareId, String name, String kind, boolean mandatory) {
        Fare f = fares.get(fareId);
        String id = id();
        f.requirements.put(id, json("id", id, "name", name, "hint", name, "mandatory", mandatory,
                "order", f.requirements.size(), "kind", kind, "bucket", "document".equals(kind) ? "docs" : "fotos"));
        return id;
    }

    /**
     * A driver made by the back office, unverified until verifyDriver.
     */
    public synchronized String createDriver(String name, String lastName, String phone, String plates, String fareId) {
        Driver d = newDriver(json("name", name, "lastName", lastName, "phoneNumber", phone, "car", json("plates", plates)));
        d.fareId = fareId;
        return d.id;
    }

    public synchronized void verifyDriver(String driverId) {
        Driver d = drivers.get(driverId);
        d.verified = true;
        d.hasImage |= d.hasUnverifiedImage;
        d.hasUnverifiedImage = false;
    }

    public synchronized void setMigrationId(String driverId, String saferId) {
        drivers.get(driverId).saferId = saferId;
    }

    /**
     * paymentMethod: cash or electronic.
     */
    public synchronized String createTrip(String passenger, String phone, String route, String streetNumber,
                                          String neighborhood, double lat, double lng, String paymentMethod) {
        Trip t = new Trip();
        t.id = id();
        t.customId = "YX-" + t.id;
        t.paymentMethod = paymentMethod;
        t.offer = json("id", t.id, "custom_id", t.customId, "traveler_name", passenger, "traveler_phone", phone,
                "route", route, "streetNumber", streetNumber, "neighborhood", neighborhood, "comment", "",
                "origin_geo", lat + "," + lng, "payment_method", paymentMethod, "time_on_screen", OFFER_SECONDS,
                "relative_expiration", OFFER_SECONDS);
        trips.put(t.id, t);
        return t.id;
    }

    /**
     * Makes the trip a fixed-price one to the destination given (same price for every car).
     */
    public synchronized void fixPrice(String tripId, String address, String neighborhood, double lat, double lng, String price) {
        JsonObject offer = trips.get(tripId).offer;
        for (Map.Entry<String, JsonElement> e : json("destination_address", address, "destination_geo", lat + "," + lng,
                "dest_streetNumber", "", "dest_neighborhood", neighborhood, "dest_subLocality", "",
                "price_compacto", price, "price_amplio", price).entrySet()) offer.add(e.getKey(), e.getValue());
    }

    /**
     * The push message of the offer, for an available driver.
     */
    public synchronized String offerTrip(String tripId, String driverId) {
        Trip t = trips.get(tripId);
        Driver d = drivers.get(driverId);
        if (!d.available || t.driverId != null || t.cancelled)
            throw new IllegalStateException("trip " + tripId + " can't be offered to " + driverId);
        t.offeredTo.add(driverId);
        return json("type", "trip", "contents", tripJson(t, d)).toString();
    }

    /**
     * The push message of the cancellation, for the driver who has the trip.
     */
    public synchronized String cancelTrip(String tripId) {
        Trip t = trips.get(tripId);
        t.cancelled = true;
        t.status = 16;
        return json("type", "cancel", "contents", tripJson(t, drivers.get(t.driverId))).toString();
    }

    /**
     * The push message of a change the passenger made to the trip's comment.
     */
    public synchronized String updateTrip(String tripId, String comment) {
        Trip t = trips.get(tripId);
        t.offer.addProperty("comment", comment);
        return json("type", "trip_update", "contents", tripJson(t, drivers.get(t.driverId))).toString();
    }

    /**
     * The trip waits at the venue for the first driver there who asks (getVenueTripId).
     */
    public synchronized void queueAtVenue(String tripId, String venueId) {
        trips.get(tripId).venueId = venueId;
    }

    /**
     * type: standard, new_debt_block or new_fare (its choice offered until answered; rejected, it
     * stays a fare block); returns the block's push message.
     */
    public synchronized String blockDriver(String driverId, String type, String title, String reason, int minutes) {
        Block b = new Block();
        b.id = id();
        b.driverId = driverId;
        b.type = type;
        b.title = title;
        b.reason = reason;
        b.end = System.currentTimeMillis() + minutes * 60000L;
        blocks.put(b.id, b);
        drivers.get(driverId).block = b;
        JsonObject contents = json("block_reason", reason, "block_title", title, "block_type", type,
                "block_end_utc", utc(b.end));
        if ("new_fare".equals(type)) contents.add("new_fare", json(
                "accept_button", json("description", "Aceptar", "callback_url", baseUrl + "driver/block_response/" + b.id),
                "reject_button", json("description", "Rechazar", "callback_url", baseUrl + "driver/block_response/" + b.id)));
        return json("type", "block", "contents", contents).toString();
    }

    public synchronized String endBlock(String driverId) {
        drivers.get(driverId).block = null;
        return json("type", "end_block", "contents", new JsonObject()).toString();
    }

    /**
     * A payment made with the driver's reference.
     */
    public synchronized void addPayment(String driverId, double amount) {
        drivers.get(driverId).payments.add(amount);
    }

    public synchronized double balance(String driverId) {
        Driver d = drivers.get(driverId);
        double balance = 0;
        for (double p : d.payments) balance += p;
        for (Trip t : trips.values()) {
            if (d.id.equals(t.driverId) && t.endedAt > 0) balance += movement(t);
        }
        return round(balance);
    }

    /**
     * Snapshot of a trip: driver_id, status, taximeter_price, amount, rating, claim, rings, calls,
     * rejections.
     */
    public synchronized JsonObject tripState(String tripId) {
        Trip t = trips.get(tripId);
        return json("driver_id", t.driverId, "status", t.status, "taximeter_price", price(t), "amount", t.amount,
                "rating", t.passengerRating, "claim", t.claim, "rings", t.rings, "calls", t.calls,
                "rejections", t.rejectedBy.size());
    }

    /**
     * The driver as the app reads it plus available, last_location, block, block_accepted,
     * requirements, images, installed_apps.
     */
    public synchronized JsonObject driverState(String driverId) {
        Driver d = drivers.get(driverId);
        JsonObject requirements = new JsonObject();
        for (Map.Entry<String, String> e : d.requirements.entrySet()) requirements.addProperty(e.getKey(), e.getValue());
        return json("driver", driverJson(d), "available", d.available, "last_location", d.latLng,
                "block", d.block == null ? null : d.block.title, "block_accepted", d.block == null ? null : d.block.accepted,
                "requirements", requirements, "images", new JsonPrimitive(d.images.keySet().toString()),
                "installed_apps", d.installedApps);
    }

    /**
     * Debt e-mails sent, as "address url".
     */
    public synchronized List<String> sentEmails() {
        return new ArrayList<>(emails);
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String body = read(ex.getRequestBody());
            boolean get = "GET".equals(ex.getRequestMethod());
            String raw = get ? ex.getRequestURI().getRawQuery() : body;
            int code = 200;
            JsonObject answer;
            synchronized (this) {
                if (path.startsWith("images/")) {
                    byte[] image = null;
                    for (Driver d : drivers.values()) {
                        if (d.images.containsKey(path.substring(7))) image = d.images.get(path.substring(7));
                    }
                    send(ex, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
                    return;
                } else if (path.equals("2/drivers/register_driver_from_phone")) {
                    answer = requirements(new JsonParser().parse(body).getAsJsonArray());
                } else if (path.equals("token")) {
                    // moved: a 307 keeps the method and the form (NetClient.requestToken follows it)
                    ex.getResponseHeaders().set("Location", baseUrl + "oauth/token");
                    send(ex, 307, "text/plain", new byte[0]);
                    return;
                } else if (path.equals("oauth/token")) {
                    // unsigned: a new token and the form's fields as read
                    JsonObject fields = new JsonObject();
                    for (Map.Entry<String, String> e : params(body).entrySet()) fields.addProperty(e.getKey(), e.getValue());
                    answer = json("status", "success", "token", id(), "fields", fields);
                } else if (raw == null || !signed(raw)) {
                    code = 401;
                    answer = error("Solicitud rechazada", "Firma inválida");
                } else {
                    answer = route(path, params(raw));
                }
            }
            if (answer == null) {
                code = 404;
                answer = error("No encontrado", path);
            }
            send(ex, code, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    private JsonObject route(String path, Map<String, String> p) throws Exception {
        String uuid = p.containsKey("uuid") ? p.get("uuid") : p.get("device_id");
        Driver d = drivers.get(p.containsKey("driver_id") ? p.get("driver_id") : devices.get(uuid));
        if (d != null && uuid != null) devices.put(uuid, d.id);
        Trip t = trips.get(p.get("trip_id"));
        if (path.startsWith("driver/block_response/")) {
            Block b = blocks.get(path.substring(22));
            if (b == null || d == null || !b.driverId.equals(d.id)) return error("Bloqueo", "Bloqueo desconocido");
            b.accepted = Boolean.parseBoolean(p.get("accepted"));
            if (b.accepted && "new_fare".equals(b.type)) d.block = null;
            return ok();
        }
        if (path.equals("driver/launching_info") && p.containsKey("safer_id")) {
            for (Driver m : drivers.values()) {
                if (m.saferId != null && m.saferId.equals(p.get("safer_id"))) d = m;
            }
        }
        if (path.equals("driver/register_from_phone")) return register(p);
        if (path.equals("driver/debt_email") || path.equals("2/debt/send_email")) {
            String email = p.containsKey("email") ? p.get("email") : p.get("email_address");
            if (email == null || !email.contains("@")) return error("Correo", "Correo inválido");
            emails.add(email + " " + p.get("url"));
            return ok();
        }
        if (d == null) return error("Conductor no encontrado", "No existe el conductor " + p.get("driver_id"));
        if (path.equals("driver/venue_trip")) {
            for (Trip v : trips.values()) {
                if (p.get("venue_id").equals(v.venueId) && v.driverId == null && !v.cancelled) {
                    v.driverId = d.id;
                    v.status = 3;
                    return json("status", "success", "trip_id", v.id);
                }
            }
            return error("Sitio", "No hay viajes en este sitio");
        }
        switch (path) {
            case "driver/login":
            case "driver/profile":
                return json("status", "success", "driver", driverJson(d));
            case "driver/launching_info":
                return launchingInfo(d);
            case "2/drivers/launching_info":
                return json("status", "success", "has_trip", currentTrip(d) != null, "priority", balance(d.id) < 0 ? 0 : 1,
                        "update_phone", d.installedApps == null, "display_no_show_timer", true,
                        "app_ver", json("android", json("current_ver", "77", "url", baseUrl + "app")));
            case "driver/upload_image":
                d.images.put(p.get("filename"), Base64.getMimeDecoder().decode(p.get("image")));
                if (p.get("filename").equals(d.idEnc + ".jpg")) d.hasUnverifiedImage = true;
                return ok();
            case "driver/change_availability":
                boolean available = Boolean.parseBoolean(p.get("available"));
                if (available && !d.verified) return error("Cuenta", "Tu cuenta aún no está verificada");
                if (available && blocked(d)) return error(d.block.title, d.block.reason);
                d.available = available;
                return json("status", "success", "message", available ? "Disponible" : "No disponible");
            case "2/drivers/location":
                d.latLng = p.get("latlng");
                return ok();
            case "2/drivers/installed_apps":
                d.installedApps = p.get("app_list");
                return ok();
            case "driver/balance":
                return json("status", "success", "balance", String.format(Locale.US, "%.2f", balance(d.id)));
            case "driver/account_statement":
                return statement(d, p.get("from"), p.get("to"));
            case "driver/invite_promo":
                int invited = 0;
                String plates = d.profile.getAsJsonObject("car").get("plates").getAsString();
                for (Driver m : drivers.values()) {
                    if (plates.equalsIgnoreCase(str(m.profile, "recommended_by"))) invited++;
                }
                return json("status", "success", "html", "<html><body><h1>Invita conductores</h1><p>Código: " + plates
                        + "</p><p>Conductores registrados con tu código: " + invited + "</p></body></html>");
            case "driver/history":
                JsonArray history = new JsonArray();
                for (Trip h : trips.values()) {
                    if (d.id.equals(h.driverId) && h.endedAt > 0) history.add(json("street", str(h.offer, "route"),
                            "number", str(h.offer, "streetNumber"), "meter_price", String.valueOf(h.amount),
                            "dateInMillis", h.endedAt, "rating", h.passengerRating, "trip_custom_id", h.customId,
                            "paymentMethod", h.paymentMethod, "comission", h.commission, "canBeDisputed", h.claim == null,
                            "disputeStatus", h.claim == null ? "UNKNOW" : "CHECKING"));
                }
                return json("status", "success", "trips", history);
            case "driver/payment_reference":
                if (d.reference == null) d.reference = "REF" + d.id + id();
                return json("status", "success", "bank_info", bankInfo(d));
        }
        if (t == null) return error("Viaje", "Viaje no disponible");
        if (path.equals("driver/take_trip")) {
            if (Boolean.parseBoolean(p.get("reject"))) {
                t.rejectedBy.add(d.id);
                return json("status", "success", "taken", false);
            }
            if (blocked(d)) return error(d.block.title, d.block.reason);
            if (t.cancelled) return error("Viaje", "El viaje fue cancelado");
            if (!t.offeredTo.contains(d.id) && t.venueId == null) return error("Viaje", "Viaje no disponible");
            if (t.driverId == null) {
                t.driverId = d.id;
                t.status = 3;
            }
            return json("status", "success", "taken", d.id.equals(t.driverId));
        }
        if (!d.id.equals(t.driverId)) return error("Viaje", "Viaje no disponible");
        switch (path) {
            case "driver/update_status":
                t.status = Integer.parseInt(p.get("status"));
                steps(t, p.get("steps"));
                // a taximeter trip ends here, with the price the steps give
                if (t.endedAt == 0 && price(t) != null && tripJson(t, d).get("virtual_taximeter").getAsBoolean()) end(t, price(t));
                return json("status", "success", "trip", json("id", t.id, "status", t.status, "taximeter_price", price(t)));
            case "driver/end_trip":
                if (t.endedAt > 0) return error("Viaje", "El viaje ya terminó");
                steps(t, p.get("steps"));
                end(t, Double.parseDouble(p.get("amount")));
                return json("status", "success", "commission", t.commission);
            case "driver/rate_passenger":
                t.passengerRating = p.get("rating");
                return ok();
            case "driver/claim":
                if (t.claim != null) return error("Reclamo", "Ya hay un reclamo para el viaje " + t.customId);
                t.claim = p.get("reason") + ": " + p.get("comment");
                if (Boolean.parseBoolean(p.get("no_show"))) t.status = 18;
                return json("status", "success", "title", "Reclamo registrado",
                        "message", "Registramos tu reclamo \"" + p.get("reason") + "\" del viaje " + t.customId);
            case "2/trips/ring_doorbell":
                t.rings++;
                return ok();
            case "2/drivers/report_driver_call":
                t.calls++;
                return ok();
        }
        return null;
    }

    private JsonObject register(Map<String, String> p) {
        if (p.get("phone") == null || p.get("phone").isEmpty() || p.get("car_plates") == null)
            return error("Registro", "Faltan el teléfono o las placas");
        for (Driver m : drivers.values()) {
            JsonObject car = m.profile.getAsJsonObject("car");
            if (p.get("phone").equals(str(m.profile, "phoneNumber"))
                    || (car != null && p.get("car_plates").equalsIgnoreCase(str(car, "plates"))))
                return error("Registro", "Ya existe un conductor con ese teléfono o placas");
        }
        Driver d = newDriver(json("name", p.get("name"), "lastName", p.get("last_name"), "phoneNumber", p.get("phone"),
                "IMEI", p.get("imei"), "recommended_by", p.get("recommended_by"), "mRut", p.get("rut"),
                "car", json("model", p.get("car_model"), "plates", p.get("car_plates"), "color", p.get("car_color"),
                        "year", p.get("car_year"), "isCarOwner", Boolean.parseBoolean(p.get("car_owner")))));
        d.latLng = p.get("lat") + "," + p.get("lng");
        if (p.get("device_id") != null) devices.put(p.get("device_id"), d.id);
        JsonArray list = new JsonArray();
        for (Fare f : fares.values()) {
            JsonArray requirements = new JsonArray();
            for (JsonObject r : f.requirements.values()) {
                JsonObject copy = new JsonParser().parse(r.toString()).getAsJsonObject();
                if (!"text".equals(str(r, "kind"))) copy.addProperty("filename", d.idEnc + "_" + str(r, "id") + ".jpg");
                requirements.add(copy);
            }
            list.add(json("id", f.id, "description", f.description, "requirements", requirements));
        }
        return json("status", "success", "driver_id", d.id, "id_enc", d.idEnc, "fares_requirements", list,
                "message", json("title", "Registro recibido", "body", "Hola " + p.get("name")
                        + ", tu número de conductor es " + d.id + ". Revisaremos tus datos y te avisaremos."));
    }

    /**
     * The FilledRequirements of one driver: the fare chosen and its values; every mandatory one
     * must have a value, and a photo or document its uploaded image.
     */
    private JsonObject requirements(JsonArray filled) {
        if (filled.size() == 0) return ok();
        JsonObject first = filled.get(0).getAsJsonObject();
        Driver d = drivers.get(str(first, "driver_id"));
        Fare f = fares.get(str(first, "fare_id"));
        if (d == null || f == null || !d.idEnc.equals(str(first, "id_enc"))) return error("Registro", "Datos de registro inválidos");
        Map<String, String> values = new HashMap<>();
        for (JsonElement e : filled) {
            values.put(str(e.getAsJsonObject(), "requirement_id"), str(e.getAsJsonObject(), "value"));
        }
        List<String> missing = new ArrayList<>();
        for (JsonObject r : f.requirements.values()) {
            String value = values.get(str(r, "id"));
            boolean image = !"text".equals(str(r, "kind"));
            if (r.get("mandatory").getAsBoolean() && (value == null || value.isEmpty() || (image && !d.images.containsKey(value))))
                missing.add(str(r, "name"));
        }
        if (!missing.isEmpty()) return error("Registro", "Faltan requisitos: " + missing);
        d.fareId = f.id;
        d.requirements.putAll(values);
        return ok();
    }

    private JsonObject launchingInfo(Driver d) {
        double balance = balance(d.id);
        JsonObject info = json("status", "success", "driver_id", d.id, "display_no_show_timer", true,
                "no_show_timer", 5 * 60000, "send_phone_list", d.installedApps == null,
                "priority", balance < 0 ? 0 : 1, "priority_message", balance < 0 ? "Saldo negativo: " + balance : null);
        boolean venue = false;
        for (Trip t : trips.values()) venue |= t.venueId != null && t.driverId == null && !t.cancelled;
        info.addProperty("venue_qr", venue);
        if (d.reference != null) info.add("bank_info", bankInfo(d));
        Trip current = currentTrip(d);
        if (current != null) info.add("current_trip", tripJson(current, d));
        if (blocked(d)) {
            Block b = d.block;
            JsonObject block = json("blockMessage", b.reason, "blockTitle", b.title, "isBlocked", true, "blockTime", 0,
                    "initBlock", utc(b.end).replace(' ', 'T') + "Z",
                    "blockType", "new_debt_block".equals(b.type) ? "DEBT_BLOCK" : "new_fare".equals(b.type) ? "FARE_BLOCK" : "STANDAR_BLOCK");
            if ("new_debt_block".equals(b.type)) {
                if (d.reference == null) d.reference = "REF" + d.id + id();
                block.addProperty("debtAmount", String.format(Locale.US, "%.2f", Math.max(0, -balance)));
                block.addProperty("reference", d.reference);
                block.addProperty("printable_url", baseUrl + "driver/debt/" + b.id);
            }
            if ("new_fare".equals(b.type) && b.accepted == null) {
                String url = baseUrl + "driver/block_response/" + b.id;
                block.add("acceptButtonUrl", new JsonPrimitive(url));
                block.add("rejectButtonUrl", new JsonPrimitive(url));
                block.add("acceptButtonText", new JsonPrimitive("Aceptar"));
                block.add("rejectButtonText", new JsonPrimitive("Rechazar"));
            }
            info.add("block", block);
        }
        return info;
    }

    private JsonObject statement(Driver d, String from, String to) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        long start = format.parse(from).getTime(), end = format.parse(to).getTime();
        StringBuilder html = new StringBuilder("<html><body><h1>Estado de cuenta</h1><table>"
                + "<tr><th>Viaje</th><th>Fecha</th><th>Pago</th><th>Monto</th><th>Comisión</th><th>Movimiento</th></tr>");
        double total = 0;
        for (Trip t : trips.values()) {
            if (d.id.equals(t.driverId) && t.endedAt >= start && t.endedAt <= end) {
                total += movement(t);
                html.append(String.format(Locale.US, "<tr><td>%s</td><td>%s</td><td>%s</td><td>%.2f</td><td>%s</td><td>%.2f</td></tr>",
                        t.customId, utc(t.endedAt), t.paymentMethod, t.amount, t.commission, movement(t)));
            }
        }
        html.append(String.format(Locale.US, "</table><p>Total del periodo: %.2f</p><p>Saldo: %.2f</p></body></html>", total, balance(d.id)));
        return json("status", "success", "html", html.toString());
    }

    // ---------------------------------------------------------------- state helpers

    private Driver newDriver(JsonObject profile) {
        Driver d = new Driver();
        d.id = id();
        d.idEnc = Integer.toHexString(("yaxi" + d.id).hashCode());
        d.profile = profile;
        drivers.put(d.id, d);
        return d;
    }

    private JsonObject driverJson(Driver d) {
        JsonObject j = new JsonParser().parse(d.profile.toString()).getAsJsonObject();
        j.addProperty("id", d.id);
        j.addProperty("idEnc", d.idEnc);
        j.addProperty("isVerified", d.verified);
        j.addProperty("hasImage", d.hasImage);
        j.addProperty("hasUnverifiedImage", d.hasUnverifiedImage);
        j.addProperty("photoURL", d.hasImage ? baseUrl + "images/" + d.idEnc + ".jpg" : "");
        Fare f = fares.get(d.fareId);
        if (f != null) {
            String desc = String.format(Locale.US, "%s: $%.2f + $%.2f/km + $%.2f/min", f.description, f.base, f.perKm, f.perMinute);
            j.add("fares", json("type", f.type, "dayFareDesc", desc, "dayFareInitTime", "6", "dayFareEndTime", "22",
                    "nightFareDesc", desc, "nightFareInitTime", "22", "nightFareEndTime", "6"));
        }
        List<String> missing = new ArrayList<>();
        if (f != null) {
            for (JsonObject r : f.requirements.values()) {
                if (r.get("mandatory").getAsBoolean() && !d.requirements.containsKey(str(r, "id"))) missing.add(str(r, "name"));
            }
        }
        j.add("registrationMessage", d.verified ? json("title", "Cuenta verificada", "message", "Ya puedes recibir viajes")
                : json("title", "Cuenta en revisión", "message", f == null ? "Elige una tarifa y completa tus requisitos"
                : missing.isEmpty() ? "Estamos revisando tus documentos" : "Faltan requisitos: " + missing));
        return j;
    }

    private JsonObject bankInfo(Driver d) {
        return json("bankName", "Banco Yaxi", "accountNumber", String.format("0000%08d", Integer.parseInt(d.id)),
                "amount", String.format(Locale.US, "%.2f", Math.max(0, -balance(d.id))), "paymentId", d.reference,
                "store", "Tiendas de conveniencia");
    }

    /**
     * The trip as Utils.parseJsonTrip reads it, with the minutes to the pickup at 30 km/h from
     * the driver's last location.
     */
    private JsonObject tripJson(Trip t, Driver d) {
        JsonObject j = new JsonParser().parse(t.offer.toString()).getAsJsonObject();
        j.addProperty("status", t.status);
        j.addProperty("time_to_passenger", d == null || d.latLng == null ? 0
                : (int) Math.ceil(km(d.latLng, t.offer.get("origin_geo").getAsString()) * 2));
        Fare f = d == null ? null : fares.get(d.fareId);
        j.addProperty("virtual_taximeter", f != null && f.perKm > 0);
        return j;
    }

    private static boolean blocked(Driver d) {
        return d.block != null && d.block.end > System.currentTimeMillis();
    }

    private Trip currentTrip(Driver d) {
        for (Trip t : trips.values()) {
            if (d.id.equals(t.driverId) && t.endedAt == 0 && !t.cancelled && t.status != 18) return t;
        }
        return null;
    }

    private static void end(Trip t, double amount) {
        t.amount = round(amount);
        t.commission = String.format(Locale.US, "%.2f", t.amount * COMMISSION);
        t.endedAt = System.currentTimeMillis();
        t.status = 10;
    }

    private void steps(Trip t, String steps) {
        if (steps != null && steps.startsWith("[")) t.steps = new JsonParser().parse(steps).getAsJsonArray();
    }

    /**
     * Base fare plus distance and time from the first traveling step (9) to the arrival (15 or
     * later); null until the steps reach the arrival.
     */
    private Double price(Trip t) {
        Fare f = fares.get(t.driverId == null ? null : drivers.get(t.driverId).fareId);
        if (f == null) return null;
        String last = null;
        double km = 0;
        long start = 0, end = 0;
        boolean arrived = false;
        for (JsonElement e : t.steps) {
            JsonObject s = e.getAsJsonObject();
            int status = s.get("status_id").getAsInt();
            if (status != 9 && last == null) continue;
            String latLng = s.get("status_trip_lat").getAsString() + "," + s.get("status_trip_lng").getAsString();
            long time = parseUtc(s.get("status_timestamp").getAsString());
            if (last == null) start = time;
            else km += km(last, latLng);
            last = latLng;
            end = time;
            arrived |= status >= 15;
        }
        return arrived ? round(f.base + f.perKm * km + f.perMinute * (end - start) / 60000.0) : null;
    }

    /**
     * Balance change of an ended trip: cash leaves the commission owed, electronic the amount less it.
     */
    private static double movement(Trip t) {
        double commission = Double.parseDouble(t.commission);
        return "electronic".equals(t.paymentMethod) ? t.amount - commission : -commission;
    }

    private static double km(String a, String b) {
        String[] p = a.split(","), q = b.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(p[0])), lat2 = Math.toRadians(Double.parseDouble(q[0]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(q[1]) - Double.parseDouble(p[1]));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private String id() {
        return String.valueOf(++nextId);
    }

    // ---------------------------------------------------------------- protocol helpers

    /**
     * YaxiRequestInterceptor's rule on the decoded pairs: sorted, values URL-encoded, "+" as %20,
     * "&apikey=" and its key, SHA-1.
     */
    private static boolean signed(String raw) throws Exception {
        String signature = null;
        Map<String, String> params = new HashMap<>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("signature")) signature = value;
            else params.put(kv[0], value);
        }
        List<String> names = new ArrayList<>(params.keySet());
        Collections.sort(names);
        StringBuilder s = new StringBuilder();
        for (String name : names) {
            s.append(s.length() == 0 ? "" : "&").append(name).append('=').append(URLEncoder.encode(params.get(name), "UTF-8"));
        }
        Field key = Class.forName("com.jallalin.yaxi.driver.api2.YaxiRequestInterceptor").getDeclaredField("API_KEY");
        key.setAccessible(true);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(
                (s.toString().replace("+", "%20") + "&apikey=" + key.get(null)).getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(signature);
    }

    private static Map<String, String> params(String raw) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            params.put(kv[0], value);
        }
        return params;
    }

    static JsonObject json(Object... nameValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            if (v != null) o.add((String) nameValues[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject ok() {
        return json("status", "success");
    }

    private static JsonObject error(String title, String message) {
        return json("status", "error", "title", title, "message", message);
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static long parseUtc(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException(text);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        // a refused request may have left body bytes behind (see YaxiRequestInterceptor's form signing)
        if (code == 401) ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
