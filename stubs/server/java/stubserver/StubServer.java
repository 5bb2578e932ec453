// Stand-in for the two servers the app talks to, the showcase API and the incidence API: one HTTP
// server on 127.0.0.1 that answers from the JSON files in stubs/server/data and keeps changes in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Sends all requests through one synchronized handler. POSTs whose path is one of the two API
 * prefixes plus a last segment go to showcase or incidence by that segment, and GETs serve PDFs
 * and generated PNGs. Apps, users and owners are parsed once at construction. After that, create,
 * addNote, suggestion and addPhoto change them in place, so later replies see earlier writes. A
 * token issued by create is tied to an incidence id and later checked by addPhoto. The photo bytes
 * that addPhoto stores are served back through the photo GET path.
 */
public class StubServer {
    /**
     * Relative path, resolved against the process's working directory, so the constructor only
     * finds the files when run from the directory that holds stubs/.
     */
    private static final File DATA = new File("stubs/server/data");
    /**
     * Both keep their leading and trailing slash, because handle compares the whole path to prefix
     * plus last segment; incidenceUrl drops the leading slash to append INCIDENCE to a URL that
     * already ends in one.
     */
    private static final String SHOWCASE = "/api/v1/", INCIDENCE = "/gi/api/v1/";
    /**
     * Applied in image: any requested side is capped at MAX_SIZE, and a side that is missing or
     * zero becomes DEFAULT_SIZE.
     */
    private static final int MAX_SIZE = 2000, DEFAULT_SIZE = 64;

    private final HttpServer mServer;
    /**
     * Keyed by the last path segment alone, without the API prefix. A body is recorded before its
     * endpoint is looked up, so names that end in 404 are listed too.
     */
    private final Map<String, List<String>> mRequests = new HashMap<>();
    /**
     * Uploaded bytes by photo id, exactly as received; the GET path serves one only when
     * photoExists finds that id on some incidence.
     */
    private final Map<String, byte[]> mPhotos = new HashMap<>();
    /**
     * Incidence id to its latest token. Each newToken call replaces the entry, so an older token
     * stops matching in addPhoto.
     */
    private final Map<String, String> mTokens = new HashMap<>();
    private JsonArray mApps;
    private JsonObject mUsers, mOwners;

    private StubServer() throws IOException {
        // Port 0 lets the system choose a free port, and showcaseUrl reads back the port actually
        // bound. The backlog of 0 asks for the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
        mApps = JsonParser.parseString(read("apps.json").replace("{SERVER}", showcaseUrl())).getAsJsonArray();
        mUsers = JsonParser.parseString(read("users.json")).getAsJsonObject();
        mOwners = JsonParser.parseString(read("owners.json")).getAsJsonObject();
        // Copies each contents key into its entry as "id", so a content object returned by app
        // carries its own id.
        for (JsonElement app : mApps)
            for (Map.Entry<String, JsonElement> c : app.getAsJsonObject().getAsJsonObject("contents").entrySet())
                c.getValue().getAsJsonObject().addProperty("id", c.getKey());
    }

    /**
     * Builds and starts the server in one step, turning the checked IOException into an unchecked
     * one for callers.
     */
    public static StubServer start() {
        try {
            StubServer s = new StubServer();
            s.mServer.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String showcaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public String incidenceUrl() {
        return showcaseUrl() + INCIDENCE.substring(1);
    }

    /**
     * Takes the same lock as handle and returns a copy, so a caller can iterate while requests
     * keep arriving. An unknown name gives an empty list.
     */
    public synchronized List<String> requests(String name) {
        return new ArrayList<>(mRequests.getOrDefault(name, new ArrayList<>()));
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Synchronized, so requests are handled one at a time and the JSON trees and maps are never
     * changed concurrently.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (method.equals("POST")) {
                // Read as raw bytes because addPhoto's multipart body is split on bytes, while the
                // other endpoints use the UTF-8 text.
                byte[] body = ex.getRequestBody().readAllBytes();
                String text = new String(body, StandardCharsets.UTF_8);
                // For "/gi/api/v1/create" the name is "create"; SHOWCASE + "create" differs from
                // the path, so the request falls through to the INCIDENCE test.
                String name = path.substring(path.lastIndexOf('/') + 1);
                JsonElement reply = null;
                // Exact equality, so a deeper path such as "/api/v1/a/search" matches neither
                // prefix and gets 404.
                if (path.equals(SHOWCASE + name)) {
                    mRequests.computeIfAbsent(name, k -> new ArrayList<>()).add(text);
                    // A body that is not a JSON object throws here and is answered with 500.
                    reply = showcase(name, JsonParser.parseString(text).getAsJsonObject());
                } else if (path.equals(INCIDENCE + name)) {
                    mRequests.computeIfAbsent(name, k -> new ArrayList<>()).add(text);
                    reply = incidence(name, text, body, ex.getRequestHeaders().getFirst("Content-Type"));
                }
                // JsonNull means "unchanged" and becomes 204 with no body; null means an unknown
                // endpoint and becomes 404.
                if (reply == JsonNull.INSTANCE)
                    send(ex, 204, null, null);
                else if (reply != null)
                    send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                else
                    send(ex, 404, null, null);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                // "/gi/api/v1/photo/ph12/100/80" splits into gi, api, v1, photo, ph12, 100, 80, so
                // parts[4] is the photo id and the numbers after it give the size.
                String[] parts = path.substring(1).split("/");
                // The \w+ test keeps slashes and dots out of the name that is joined onto the pdf
                // folder.
                if (path.startsWith("/resource/pdf/") && parts.length == 3 && parts[2].matches("\\w+")
                        && new File(DATA, "pdf/" + parts[2] + ".pdf").isFile())
                    send(ex, 200, "application/pdf", Files.readAllBytes(new File(DATA, "pdf/" + parts[2] + ".pdf").toPath()));
                else if (path.matches("/resource/(thumbnail|thumbnail_shadow|image|image_custom_blur)/[^/]+(/.*)?"))
                    send(ex, 200, "image/png", image(parts, 2, null));
                else if (path.startsWith(INCIDENCE + "photo/") && parts.length >= 5 && photoExists(parts[4]))
                    send(ex, 200, "image/png", image(parts, 4, mPhotos.get(parts[4])));
                else
                    send(ex, 404, null, null);
            } else {
                send(ex, 405, null, null);
            }
        } catch (Exception e) {
            // Any exception, including malformed JSON, becomes a 500 whose body is the exception's
            // text.
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        // HEAD keeps its status and Content-Type but sends no body; a length of -1 tells
        // HttpServer that none follows.
        boolean none = body == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none)
            ex.getResponseBody().write(body);
        ex.close();
    }

    // ---------------------------------------------------------------- showcase

    private JsonElement showcase(String name, JsonObject b) {
        // A name not listed here returns null, which handle turns into 404.
        switch (name) {
            case "app":
                return app(b);
            case "search":
                return search(b);
            case "categories":
            case "notifications":
                // A missing userId, an unknown user or a user without that key all give an empty
                // array rather than an error.
                JsonObject user = mUsers.getAsJsonObject(str(b, "userId"));
                return user != null && user.has(name) ? user.get(name) : new JsonArray();
            case "log":
            case "registerPush":
                // These are only acknowledged; besides being recorded in mRequests, nothing is
                // stored.
                return new JsonObject();
            case "form":
                return form(b);
        }
        return null;
    }

    private JsonElement app(JsonObject b) {
        // An id starting with "-" is looked up as a content key: "-c7" finds the app whose
        // contents hold "c7". Any other id is compared to publicId with a leading "@" removed, so
        // "@shop" and "shop" both match. The loop does not stop, so the last match wins.
        String id = str(b, "id");
        JsonObject found = null;
        for (JsonElement e : mApps) {
            JsonObject app = e.getAsJsonObject();
            if (id.startsWith("-") ? app.getAsJsonObject("contents").has(id.substring(1)) : str(app, "publicId").equals(id.replaceFirst("^@", "")))
                found = app;
        }
        // -120 is returned for an unknown id; -140 is returned when a given parentId disagrees
        // with the app's.
        if (found == null)
            return error(-120);
        String parent = str(b, "parentId");
        if (!parent.isEmpty() && !parent.equals(str(found, "parentId")))
            return error(-140);
        // A matching lastModificationDate yields 204. Otherwise the stored object is returned as
        // is; handle only serialises it.
        if (b.has("lastModificationDate") && str(b, "lastModificationDate").equals(str(found, "lastModificationDate")))
            return JsonNull.INSTANCE;
        return found;
    }

    private JsonArray search(JsonObject b) {
        String text = norm(str(b, "text")), parent = str(b, "parentId");
        JsonObject options = b.has("options") ? b.getAsJsonObject("options") : new JsonObject();
        JsonObject geo = b.has("geo") ? b.getAsJsonObject("geo") : new JsonObject();
        boolean beginning = options.has("beginning") && options.get("beginning").getAsBoolean();
        // where defaults to ALL. TAG leaves the name out and NAME leaves the tags out of the
        // fields that are searched.
        String where = options.has("where") ? str(options, "where") : "ALL";
        boolean near = geo.has("lat") && geo.has("lon");
        // D500 limits results to 0.5 km and D1000 to 1 km; any other or missing value means no
        // limit.
        double max = str(geo, "dist").equals("D500") ? 0.5 : str(geo, "dist").equals("D1000") ? 1 : Double.MAX_VALUE;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : mApps) {
            JsonObject app = e.getAsJsonObject();
            if (!parent.isEmpty() && !parent.equals(str(app, "parentId")))
                continue;
            List<String> fields = new ArrayList<>();
            if (!where.equals("TAG"))
                fields.add(str(app, "name"));
            if (!where.equals("NAME") && app.has("tags"))
                app.getAsJsonArray("tags").forEach(t -> fields.add(t.getAsString()));
            // With beginning set, a space is put before the field so the text must start a word:
            // "caf" matches "Le Café" as " le cafe". Empty text matches every app.
            if (!text.isEmpty() && fields.stream().noneMatch(f -> beginning ? (" " + norm(f)).contains(" " + text) : norm(f).contains(text)))
                continue;
            // Works on a copy, so the added distance never ends up in mApps.
            JsonObject copy = app.deepCopy();
            if (near) {
                JsonObject g = geolocation(app);
                // An app without a geolocation gets distance MAX_VALUE. It survives only when
                // there is no limit, and then gets no distance property.
                double d = g == null ? Double.MAX_VALUE : km(geo.get("lat").getAsDouble(), geo.get("lon").getAsDouble(), g.get("lat").getAsDouble(), g.get("lon").getAsDouble());
                if (d > max)
                    continue;
                if (g != null)
                    copy.addProperty("distance", d);
            }
            found.add(copy);
        }
        // Near searches sort by distance, with apps that have no distance last; other searches
        // sort by normalised name.
        found.sort(near ? Comparator.comparingDouble(a -> a.has("distance") ? a.get("distance").getAsDouble() : Double.MAX_VALUE)
                : Comparator.comparing(a -> norm(str(a, "name"))));
        JsonArray result = new JsonArray();
        found.forEach(result::add);
        return result;
    }

    private JsonObject form(JsonObject b) {
        // The body's keys are content ids. The first key that names a content of kind "cf" and
        // holds an object decides the reply; other keys are skipped.
        for (Map.Entry<String, JsonElement> entry : b.entrySet()) {
            JsonObject content = null;
            for (JsonElement app : mApps)
                if (app.getAsJsonObject().getAsJsonObject("contents").has(entry.getKey()))
                    content = app.getAsJsonObject().getAsJsonObject("contents").getAsJsonObject(entry.getKey());
            if (content == null || !str(content, "kind").equals("cf") || !entry.getValue().isJsonObject())
                continue;
            JsonObject data = content.getAsJsonObject("data"), sent = entry.getValue().getAsJsonObject();
            // The reply says the form has changed when the sent version differs from the stored
            // one.
            if (!str(data, "version").equals(str(sent, "version")))
                return formError("The form has changed, please open it again");
            List<JsonObject> inputs = new ArrayList<>();
            // Only items whose kind is a single one of these letters take a value. The length
            // check drops multi-letter substrings such as "st", and values are matched to these
            // items by position.
            for (JsonElement item : data.getAsJsonArray("items"))
                if ("ostiy".contains(str(item.getAsJsonObject(), "kind")) && str(item.getAsJsonObject(), "kind").length() == 1)
                    inputs.add(item.getAsJsonObject());
            JsonArray values = sent.has("values") && sent.get("values").isJsonArray() ? sent.getAsJsonArray("values") : new JsonArray();
            if (values.size() != inputs.size())
                return formError("Expected " + inputs.size() + " values, got " + values.size());
            for (int i = 0; i < inputs.size(); i++) {
                JsonObject item = inputs.get(i);
                JsonElement v = values.get(i);
                String kind = str(item, "kind"), title = str(item, "title");
                boolean mandatory = item.has("mandatory") && item.get("mandatory").getAsBoolean();
                // For "i" only the JSON type is checked; the array's contents are not looked at.
                if (kind.equals("i")) {
                    if (!v.isJsonArray())
                        return formError(title + ": wrong value");
                } else if (kind.equals("y")) {
                    if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean())
                        return formError(title + ": wrong value");
                    // A mandatory "y" item must be sent as true, not just as a boolean.
                    if (mandatory && !v.getAsBoolean())
                        return formError(title + " is required");
                } else {
                    if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString())
                        return formError(title + ": wrong value");
                    String s = v.getAsString().trim();
                    if (mandatory && s.isEmpty())
                        return formError(title + " is required");
                    if (kind.equals("o") && !s.isEmpty()) {
                        boolean multi = item.has("multiselect") && item.get("multiselect").getAsBoolean();
                        // Multiselect values are joined with ", ": "Red, Blue" is read as two
                        // choices, each of which must be among the item's options.
                        List<String> chosen = multi ? Arrays.asList(s.split(", ")) : Arrays.asList(s);
                        List<String> allowed = new ArrayList<>();
                        item.getAsJsonArray("items").forEach(o -> allowed.add(o.getAsString()));
                        if (!allowed.containsAll(chosen))
                            return formError(title + ": unknown option");
                        // A maxSelection below 1 sets no cap, while minSelection is applied as
                        // given.
                        if (multi && item.has("maxSelection") && item.get("maxSelection").getAsInt() >= 1 && chosen.size() > item.get("maxSelection").getAsInt())
                            return formError(title + ": at most " + item.get("maxSelection").getAsInt() + " options");
                        if (multi && item.has("minSelection") && chosen.size() < item.get("minSelection").getAsInt())
                            return formError(title + ": at least " + item.get("minSelection").getAsInt() + " options");
                    }
                }
            }
            // Checked only after all values pass, so a value error is reported first.
            if (data.has("geoRequired") && data.get("geoRequired").getAsBoolean() && (!sent.has("geo") || sent.get("geo").isJsonNull()))
                return formError("Your location is required");
            JsonObject ok = new JsonObject();
            ok.addProperty("error", false);
            return ok;
        }
        // Also returned for an empty body or one where no key names a "cf" content.
        return formError("Unknown form");
    }

    /**
     * Form replies carry a boolean error and a message, unlike the numeric error objects of the
     * other endpoints.
     */
    private static JsonObject formError(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject geolocation(JsonObject app) {
        JsonArray addresses = app.has("addresses") ? app.getAsJsonArray("addresses") : new JsonArray();
        // Only the first address counts; an app whose first address has no geolocation is treated
        // as having none.
        return addresses.size() > 0 && addresses.get(0).getAsJsonObject().has("geolocation")
                ? addresses.get(0).getAsJsonObject().getAsJsonObject("geolocation") : null;
    }

    // ---------------------------------------------------------------- incidences

    private JsonElement incidence(String name, String text, byte[] body, String contentType) throws Exception {
        // defaults and types take a form-encoded owner id and no session hash; addPhoto is
        // authorised by its token instead; the remaining four need a valid hash.
        switch (name) {
            case "defaults":
            case "types":
                JsonObject owner = mOwners.getAsJsonObject(formField(text, "id"));
                // An unknown owner gives error 100; otherwise the owner's stored element is
                // returned as is.
                return owner == null ? error(100) : owner.get(name);
            case "addPhoto":
                return addPhoto(multipart(body, contentType));
            case "create":
            case "incidences":
            case "addNote":
            case "suggestion":
                break;
            default:
                return null;
        }
        JsonObject b = JsonParser.parseString(text).getAsJsonObject();
        // ownerFromHash returns only ids present in mOwners, so the owner lookup below cannot
        // miss.
        String ownerId = ownerFromHash(str(b, "hash"));
        if (ownerId == null)
            return error(101);
        JsonObject owner = mOwners.getAsJsonObject(ownerId);
        JsonArray incidences = owner.getAsJsonArray("incidences");
        JsonObject reply = new JsonObject();
        switch (name) {
            case "create":
                return create(owner, b);
            case "incidences":
                // Results follow the order of ids and unknown ids are dropped. With creationDate
                // 1000, a staff note at 5000 and lastUpdate 3000, changed is true; without
                // lastUpdate every result is changed.
                long lastUpdate = b.has("lastUpdate") ? b.get("lastUpdate").getAsLong() : 0;
                JsonArray result = new JsonArray();
                for (JsonElement id : b.getAsJsonArray("ids"))
                    for (JsonElement i : incidences)
                        if (str(i.getAsJsonObject(), "id").equals(id.getAsString())) {
                            JsonObject copy = i.getAsJsonObject().deepCopy();
                            copy.addProperty("changed", lastChange(copy) > lastUpdate);
                            result.add(copy);
                        }
                reply.add("incidences", result);
                break;
            case "addNote":
                JsonObject incidence = null;
                for (JsonElement i : incidences)
                    if (str(i.getAsJsonObject(), "id").equals(str(b, "id")))
                        incidence = i.getAsJsonObject();
                // Error 102 is returned for an unknown incidence, 110 when the public may not
                // respond, and 106 for a blank note.
                if (incidence == null)
                    return error(102);
                if (!incidence.get("publicUserCanRespond").getAsBoolean())
                    return error(110);
                if (str(b, "note").trim().isEmpty())
                    return error(106);
                JsonObject note = new JsonObject();
                note.addProperty("text", str(b, "note"));
                note.addProperty("date", System.currentTimeMillis());
                // fromApp makes lastChange skip this note, so a user's own note does not mark the
                // incidence changed.
                note.addProperty("fromApp", true);
                note.add("state", incidence.get("state").deepCopy());
                incidence.getAsJsonArray("publicNotes").add(note);
                break;
            case "suggestion":
                if (str(b, "text").trim().isEmpty())
                    return error(106);
                if (!owner.has("suggestions"))
                    owner.add("suggestions", new JsonArray());
                // The whole body is stored except the hash.
                JsonObject suggestion = b.deepCopy();
                suggestion.remove("hash");
                owner.getAsJsonArray("suggestions").add(suggestion);
        }
        // addNote and suggestion answer with an empty object.
        return reply;
    }

    private JsonObject create(JsonObject owner, JsonObject b) {
        JsonObject type = null;
        for (JsonElement t : owner.getAsJsonArray("types"))
            if (str(t.getAsJsonObject(), "id").equals(str(b, "type")))
                type = t.getAsJsonObject();
        JsonObject geo = b.has("geo") ? b.getAsJsonObject("geo") : null;
        // The type is checked before the coordinates: an unknown type gives 104, and missing
        // coordinates give 105.
        if (type == null)
            return error(104);
        if (geo == null || !geo.has("lat") || !geo.has("lon"))
            return error(105);
        double lat = geo.get("lat").getAsDouble(), lon = geo.get("lon").getAsDouble();
        JsonObject defaults = owner.getAsJsonObject("defaults"), center = defaults.getAsJsonObject("location");
        int radius = defaults.has("radius") ? defaults.get("radius").getAsInt() : 0;
        // radius is in metres, so kilometres are scaled by 1000: with radius 5000, a point 6.2 km
        // from the centre gives 6200 > 5000 and error 105. A radius that is zero or missing sets
        // no limit.
        if (radius > 0 && km(lat, lon, center.get("latitude").getAsDouble(), center.get("longitude").getAsDouble()) * 1000 > radius)
            return error(105);
        JsonArray incidences = owner.getAsJsonArray("incidences");
        // The new number is one above the highest existing one, so the first incidence of an empty
        // list gets 1.
        int number = 0;
        for (JsonElement i : incidences)
            number = Math.max(number, i.getAsJsonObject().get("number").getAsInt());
        JsonObject sender = b.has("sender") ? b.getAsJsonObject("sender") : new JsonObject();
        JsonObject user = new JsonObject(), address = new JsonObject(), location = new JsonObject();
        user.addProperty("name", str(sender, "name"));
        user.addProperty("email", str(sender, "email"));
        user.addProperty("phoneNumber", str(sender, "phone"));
        location.addProperty("latitude", lat);
        location.addProperty("longitude", lon);
        address.addProperty("street", str(geo, "address"));
        address.add("geolocation", location);
        // Starts from the owner's newIncidence template and then sets the fields the app supplied.
        JsonObject incidence = owner.getAsJsonObject("newIncidence").deepCopy();
        String id = "inc" + UUID.randomUUID().toString().substring(0, 8);
        incidence.addProperty("id", id);
        incidence.add("type", type.deepCopy());
        incidence.addProperty("number", number + 1);
        incidence.addProperty("creationDate", System.currentTimeMillis());
        incidence.addProperty("notes", str(b, "notes"));
        incidence.add("user", user);
        incidence.add("address", address);
        incidence.add("photos", new JsonArray());
        incidence.add("publicNotes", new JsonArray());
        incidences.add(incidence);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        // The token is both returned and stored against the new id; addPhoto expects its SHA-1.
        reply.addProperty("token", newToken(id));
        return reply;
    }

    private JsonObject addPhoto(Map<String, byte[]> parts) throws Exception {
        // The client sends the SHA-1 hex of its token, not the token, so each stored token is
        // hashed for comparison. The upload is rejected with 103 when nothing matches or the image
        // part is missing or empty.
        String token = new String(parts.getOrDefault("token", new byte[0]), StandardCharsets.UTF_8).trim();
        byte[] image = parts.get("image");
        for (Map.Entry<String, String> t : mTokens.entrySet())
            if (hex("SHA-1", t.getValue()).equals(token) && image != null && image.length > 0)
                for (JsonElement o : mOwners.asMap().values())
                    for (JsonElement i : o.getAsJsonObject().getAsJsonArray("incidences"))
                        if (str(i.getAsJsonObject(), "id").equals(t.getKey())) {
                            String photoId = "ph" + UUID.randomUUID().toString().substring(0, 8);
                            mPhotos.put(photoId, image);
                            JsonObject photo = new JsonObject();
                            photo.addProperty("id", photoId);
                            i.getAsJsonObject().getAsJsonArray("photos").add(photo);
                            JsonObject reply = new JsonObject();
                            // A successful upload replaces the incidence's token, so the next
                            // upload must use the token from this reply.
                            reply.addProperty("token", newToken(t.getKey()));
                            return reply;
                        }
        return error(103);
    }

    private String newToken(String incidenceId) {
        // A random UUID without dashes: 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(incidenceId, token);
        return token;
    }

    private static long lastChange(JsonObject incidence) {
        // Only creationDate and notes not sent from the app count.
        long last = incidence.get("creationDate").getAsLong();
        for (JsonElement n : incidence.getAsJsonArray("publicNotes"))
            if (!n.getAsJsonObject().get("fromApp").getAsBoolean())
                last = Math.max(last, n.getAsJsonObject().get("date").getAsLong());
        return last;
    }

    private boolean photoExists(String id) {
        for (JsonElement o : mOwners.asMap().values())
            for (JsonElement i : o.getAsJsonObject().getAsJsonArray("incidences"))
                for (JsonElement p : i.getAsJsonObject().getAsJsonArray("photos"))
                    if (str(p.getAsJsonObject(), "id").equals(id))
                        return true;
        return false;
    }

    /**
     * The owner id of a session hash made the app's way, checked against this minute and the one
     * before; null when it does not decode or match.
     */
    private String ownerFromHash(String hash) {
        // Tries the current minute, then the previous one, so a hash made just before a minute
        // boundary still decodes.
        for (int minute = 0; minute < 2; minute++) {
            // The key depends on UTC minute, year, hour, month and day, so both sides must agree
            // on the clock to the minute.
            SimpleDateFormat format = new SimpleDateFormat("mmyhhMMdd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = format.format(new Date(System.currentTimeMillis() - minute * 60000L));
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The key is the UTF-8 bytes of the 32-character MD5 hex string, so AES runs with
                // a 32-byte key.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex("MD5", date).getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
                JsonObject o = JsonParser.parseString(new String(cipher.doFinal(Base64.getDecoder().decode(hash)), StandardCharsets.UTF_8)).getAsJsonObject();
                String id = str(o, "id");
                // The decrypted JSON must hold a known owner id and a hash equal to SHA-1 of id,
                // date and one digit from 0 to 9; with an unknown id no digit is tried.
                for (int digit = 0; digit < 10 && mOwners.has(id); digit++)
                    if (hex("SHA-1", id + "+" + date + "+" + digit).equals(str(o, "hash")))
                        return id;
            } catch (Exception e) {
                // not made with this minute's key
            }
        }
        return null;
    }

    private static String formField(String body, String name) throws Exception {
        // Takes the first matching pair; a missing field or one without "=" gives "", which
        // matches no owner.
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], "UTF-8").equals(name))
                return kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
        }
        return "";
    }

    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        // The boundary may be quoted: "multipart/form-data; boundary=XyZ" gives the separator
        // "--XyZ". Without one the map is empty and addPhoto answers 103.
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find())
            return parts;
        byte[] separator = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, separator, 0);
        while (at >= 0) {
            // The +2 skips the CRLF after the separator. The part body runs from after the blank
            // line to two bytes before the next separator, which drops the trailing CRLF.
            int start = at + separator.length + 2, next = indexOf(body, separator, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            // Stops at the closing separator, which has no next separator after it, or at a part
            // without a blank line.
            if (next < 0 || headEnd < 0 || headEnd > next)
                break;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1));
            // Parts without a name are skipped; with a repeated name the later part wins.
            if (name.find())
                parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- images

    /**
     * A PNG sized by the numeric path parts after parts[nameIndex] (the last two are width and
     * height, one is both): the stored photo scaled, or a plain colour taken from the name.
     */
    private static byte[] image(String[] parts, int nameIndex, byte[] photo) throws IOException {
        List<Integer> numbers = new ArrayList<>();
        for (int i = nameIndex + 1; i < parts.length; i++)
            if (parts[i].matches("\\d{1,9}"))
                numbers.add(Integer.parseInt(parts[i]));
        int n = numbers.size();
        int w = n == 0 ? DEFAULT_SIZE : numbers.get(Math.max(n - 2, 0)), h = n == 0 ? DEFAULT_SIZE : numbers.get(n - 1);
        w = w == 0 ? DEFAULT_SIZE : Math.min(w, MAX_SIZE);
        h = h == 0 ? DEFAULT_SIZE : Math.min(h, MAX_SIZE);
        int[] pixels = new int[w * h];
        BufferedImage source = null;
        try {
            source = photo == null ? null : ImageIO.read(new ByteArrayInputStream(photo));
        } catch (Exception e) {
            // not an image: drawn plain below
        }
        // The low 24 bits of the name's hash give the colour, so a given name always draws the
        // same colour.
        Arrays.fill(pixels, parts[nameIndex].hashCode() & 0xFFFFFF);
        // A decoded photo is scaled by nearest-pixel sampling over the whole target; if decoding
        // fails, source stays null and the plain fill remains.
        for (int y = 0; source != null && y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = source.getRGB(x * source.getWidth() / w, y * source.getHeight() / h);
        return png(w, h, pixels);
    }

    private static byte[] png(int w, int h, int[] pixels) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The zlib stream must be closed before raw is read, because closing writes the end of the
        // stream.
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            // Each row starts with a zero filter byte, followed by three bytes per pixel.
            byte[] row = new byte[1 + w * 3];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = pixels[y * w + x];
                    row[1 + x * 3] = (byte) (p >> 16);
                    row[2 + x * 3] = (byte) (p >> 8);
                    row[3 + x * 3] = (byte) p;
                }
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // 8-bit RGB (colour type 2). The last three header bytes stay zero, which selects the
        // standard compression, filter and no interlace.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        // The CRC covers the type and data but not the length; the int cast keeps its 32 bits.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject error(int code) {
        JsonObject o = new JsonObject();
        // Numeric error codes are reported in the normal 200 reply, not as an HTTP status.
        o.addProperty("error", code);
        return o;
    }

    private static String str(JsonObject o, String key) {
        // A missing, null or non-primitive value gives "", so callers can compare without null
        // checks; numbers come back as text.
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static String norm(String s) {
        // NFD splits accents from letters and they are then removed: "Café " becomes "cafe".
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        // Haversine distance on a sphere of radius 6371 km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String hex(String algorithm, String text) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
            s.append(String.format("%02x", b));
        return s.toString();
    }
}
