/*
 * Sends incidence reports, suggestions and replies to a remote JSON API through Ion, and fetches
 * types, incidences and defaults from it, reporting most outcomes as local broadcasts named by the
 * action constants below. One shared instance must be configured with a context and a config
 * before any request, because every call reads both. Creating an incidence posts its data first,
 * then uploads its photos one at a time, each upload using the token from the previous response,
 * while mIncidence and mUploadPhotos carry the chain's progress between callbacks. Most request
 * bodies carry a session hash built from the owner id and the current UTC time.
 */
package com.belrenia.core.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.belrenia.core.model.crypt.AES256Cipher;
import com.belrenia.core.model.crypt.Hash;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    /**
     * PHOTO_URL is computed once at class initialisation, so reassigning BASE_URL later does not
     * change PHOTO_URL.
     */
    public static String BASE_URL = "https://www.app-backend.example/api/v1/";
    public static String PHOTO_URL = BASE_URL + "photo/";

    /**
     * Intent actions sent through LocalBroadcastManager; receivers register for them to learn each
     * request's outcome, and only SERVER_SENDING_INCIDENCE_STATUS carries an extra ("status").
     */
    public static final String SERVER_DID_SEND_INCIDENCE = "SERVER_DID_SEND_INCIDENCE";
    public static final String SERVER_SEND_INCIDENCE_ERROR = "SERVER_SEND_INCIDENCE_ERROR";
    public static final String SERVER_SEND_INCIDENCE_PHOTO_ERROR = "SERVER_SEND_INCIDENCE_PHOTO_ERROR";
    public static final String SERVER_DID_LOAD_INCIDENCES = "SERVER_DID_LOAD_INCIDENCES";
    public static final String SERVER_LOAD_INCIDENCES_ERROR = "SERVER_LOAD_INCIDENCES_ERROR";
    public static final String SERVER_DID_LOAD_DEFAULTS = "SERVER_DID_LOAD_DEFAULTS";
    public static final String SERVER_LOAD_DEFAULTS_ERROR = "SERVER_LOAD_DEFAULTS_ERROR";
    public static final String SERVER_DID_REPLY = "SERVER_DID_REPLY";
    public static final String SERVER_REPLY_ERROR = "SERVER_REPLY_ERROR";
    public static final String SERVER_DID_LOAD_TYPES = "SERVER_DID_LOAD_TYPES";
    public static final String SERVER_LOAD_TYPES_ERROR = "SERVER_LOAD_TYPES_ERROR";
    public static final String SERVER_SUGGESTION_ERROR = "SERVER_SUGGESTION_ERROR";
    public static final String SERVER_DID_SEND_SUGGESTION = "SERVER_DID_SEND_SUGGESTION";
    public static final String SERVER_REPLY_ERROR_DISABLED = "SERVER_REPLY_ERROR_DISABLED";
    public static final String SERVER_SENDING_INCIDENCE_STATUS = "SERVER_SENDING_INCIDENCE_STATUS";

    private static final Server sInstance = new Server();
    /**
     * Static and set by configure; every Ion request and every broadcast below uses it.
     */
    private static Context sContext;
    private Config mConfig;
    /**
     * Incidence whose photos are being uploaded; mUploadPhotos is both the count already uploaded
     * and the index of the next photo to send.
     */
    private Incidence mIncidence = null;
    private int mUploadPhotos = 0;


    private Server() {
    }

    /**
     * A null config keeps the previously stored one, while the context is always replaced.
     */
    public void configure(Context context, Config config) {
        sContext = context;

        if (config != null)
            mConfig = config;
    }

    public static Server getInstance() {
        return sInstance;
    }

    public Config getConfig() {
        return mConfig;
    }

    public void createIncidenceAsync(Incidence incidence) {
        // Resets upload progress so the photo chain for this incidence starts at the first photo.
        mIncidence = incidence;
        mUploadPhotos = 0;

        try {
            JsonObject data = new JsonObject();
            // The type is a JSON object whose "id" is sent; any exception while building the body,
            // such as a missing type, lands in the catch below and broadcasts the send error.
            data.addProperty("type", incidence.getType().get("id").getAsString());
            data.addProperty("notes", incidence.getNotes());
            data.addProperty("deviceId", mConfig.getPushRegistrationId());


            JsonObject geo = new JsonObject();
            geo.addProperty("lat", incidence.getLatitude());
            geo.addProperty("lon", incidence.getLongitude());
            geo.addProperty("address", incidence.getAddress());

            data.add("geo", geo);


            JsonObject sender = new JsonObject();
            sender.addProperty("name", incidence.getName());
            sender.addProperty("email", incidence.getEmail());
            sender.addProperty("phone", incidence.getPhone());

            data.add("sender", sender);
            // generateSessionHash may throw, which is handled by the outer catch.
            data.addProperty("hash", generateSessionHash());

            data = addLogValues(data);


            Ion.with(sContext)
                    .load("POST", BASE_URL + "create")
                    .setJsonObjectBody(data)
                    .asJsonObject()
                    .setCallback((e, result) -> {
                        // On success the returned token starts the photo chain and the returned id
                        // is stored so that getIncidencesAsync can request this incidence later.
                        if (e == null && result != null) {
                            if (result.has("error")) {
                                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_ERROR));
                            } else {
                                sendIncidencePhotos(result.get("token").getAsString());
                                saveIdentifier(result.get("id").getAsString());
                            }

                        } else {
                            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_ERROR));
                        }
                    });
        } catch (Exception e) {
            // Reached only for failures before the request is issued, such as building the body or
            // the hash.
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_ERROR));
        }
    }

    /**
     * Adds the "log" object to the given body and returns that same object.
     */
    private JsonObject addLogValues(JsonObject data) {
        JsonObject log = new JsonObject();
        log.addProperty("sdk", Build.VERSION.RELEASE);
        log.addProperty("platform", "android");

        // The version string is the package name followed by " - 1".
        String version = sContext.getPackageName() + " - " + String.valueOf(1);

        log.addProperty("version", version);
        log.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL);

        data.add("log", log);

        return data;
    }

    public void sendSuggestionAsync(String name, String email, String phone, String text) {
        try {
            JsonObject suggestion = new JsonObject();
            suggestion.addProperty("name", name);
            suggestion.addProperty("email", email);
            suggestion.addProperty("phone", phone);
            suggestion.addProperty("text", text);
            suggestion.addProperty("hash", generateSessionHash());

            Ion.with(sContext)
                    .load("POST", BASE_URL + "suggestion")
                    .setJsonObjectBody(suggestion)
                    .asJsonObject()
                    .setCallback((e, result) -> {
                        // A transport failure is detected only through a null result; a response
                        // with an "error" key also counts as failure.
                        if (result == null || result.has("error")) {
                            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SUGGESTION_ERROR));
                        } else {
                            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_DID_SEND_SUGGESTION));
                        }
                    });
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SUGGESTION_ERROR));
        }
    }

    public void getTypesAsync() {
        // The owner id is sent as a form body parameter, and the returned array replaces the Types
        // contents before the success broadcast, so receivers read the new list.
        Ion.with(sContext)
                .load("POST", BASE_URL + "types")
                .setBodyParameter("id", mConfig.getOwnerId())
                .asJsonArray()
                .setCallback((e, result) -> {
                    if (e == null && result != null) {
                        Types.getInstance().setTypes(result);
                        LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_DID_LOAD_TYPES));
                    } else {
                        LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_LOAD_TYPES_ERROR));
                    }
                });
    }

    public void getIncidencesAsync() {
        try {
            // Gson turns the stored identifier collection into a JSON array of ids.
            JsonArray ids = new GsonBuilder().create().toJsonTree(Preferences.getInstance().getAllIncidencesIdentifiers()).getAsJsonArray();

            // With no stored ids no request is made: the list is cleared and success is broadcast
            // at once.
            if (ids.size() > 0) {
                JsonObject data = new JsonObject();
                data.add("ids", ids);
                data.addProperty("hash", generateSessionHash());
                data.addProperty("lastUpdate", Preferences.getInstance().getLastUpdateDate());

                Ion.with(sContext)
                        .load("POST", BASE_URL + "incidences")
                        .setJsonObjectBody(data)
                        .asJsonObject()
                        .setCallback((e, result) -> {
                            // A response lacking "incidences" is treated as an error, like a null
                            // result or an "error" key.
                            if (result == null || result.has("error") || !result.has("incidences")) {
                                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_LOAD_INCIDENCES_ERROR));
                            } else {
                                Incidences.getInstance().setIncidences(result.get("incidences").getAsJsonArray());
                                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_DID_LOAD_INCIDENCES));
                                // The check date is updated only on success, after receivers have
                                // been notified.
                                Preferences.getInstance().updateCheckDate();
                            }
                        });
            } else {
                Incidences.getInstance().setIncidences(new JsonArray());
                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_DID_LOAD_INCIDENCES));
            }
        } catch (Exception e) {
            // On any exception the list is cleared before the error is broadcast, so receivers see
            // no incidences.
            Incidences.getInstance().setIncidences(new JsonArray());
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_LOAD_INCIDENCES_ERROR));
        }
    }

    /**
     * Reports through the callback instead of a broadcast: the exception argument is always null
     * and the boolean tells success; defaults are saved before the callback runs.
     */
    public void getDefaults(final FutureCallback<Boolean> callback) {
        Ion.with(sContext)
                .load("POST", BASE_URL + "defaults")
                .setBodyParameter("id", mConfig.getOwnerId())
                .asJsonObject()
                .setCallback((e, result) -> {
                    if (e == null && result != null && !result.has("error")) {
                        Preferences.getInstance().setDefaults(new Defaults(result));
                        callback.onCompleted(null, true);
                    } else {
                        callback.onCompleted(null, false);
                    }
                });
    }

    public void reply(Incidence incidence, String note) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("note", note);
            data.addProperty("id", incidence.getId());
            data.addProperty("hash", generateSessionHash());

            Ion.with(sContext)
                    .load("POST", BASE_URL + "addNote")
                    .setJsonObjectBody(data)
                    .asJsonObject()
                    .setCallback((e, result) -> {
                        // For error 110 two broadcasts are sent in order,
                        // SERVER_REPLY_ERROR_DISABLED and then SERVER_REPLY_ERROR.
                        if (result == null || result.has("error")) {
                            // error code 110: replies are disabled for this incidence
                            if (result != null && result.get("error").getAsInt() == 110) {
                                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_REPLY_ERROR_DISABLED));
                            }
                            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_REPLY_ERROR));
                        } else {
                            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_DID_REPLY));
                        }
                    });
        } catch (Exception ex) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_REPLY_ERROR));
        }
    }

    /**
     * Each call reports progress, then either uploads the photo at mUploadPhotos and recurses from
     * the upload's callback, or, once every photo is sent, clears the chain state and broadcasts
     * success.
     */
    private void sendIncidencePhotos(String token) {
        try {
            //send broadcast

            Intent intent = new Intent(SERVER_SENDING_INCIDENCE_STATUS);
            // Progress is 40 plus 40 per uploaded photo, e.g. 40 before the first, 80 after one,
            // 120 after two; the value is not capped.
            intent.putExtra("status", 40+((mUploadPhotos*40)));
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(intent);


            if (mUploadPhotos < mIncidence.getPhotos().size()) {
                String filepath = mIncidence.getPhotos().get(mUploadPhotos);

                Uri uri = Uri.parse(filepath);
                // Content URIs are resolved to a file path through the MediaStore DATA column;
                // other URIs, such as file URIs, use their path part.
                if ("content".equals(uri.getScheme())) {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = sContext.getContentResolver().query(uri, filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();
                        filepath = cursor.getString(0);
                    } finally {
                        cursor.close();
                    }
                } else {
                    filepath = uri.getPath();
                }

                // A random UUID serves as the temp file prefix, so concurrent uploads get distinct
                // files.
                String enc = UUID.randomUUID().toString();

                Bitmap b = BitmapFactory.decodeFile(filepath);

                // scale down so the longest side fits in 1000px
                float ratio = Math.min (1000 / ((float)b.getWidth()), 1000 / ((float)b.getHeight()));
                // Example: 4000x3000 gives ratio min(0.25, 0.333) = 0.25 and 1000x750, while
                // 500x400 gives ratio 2 and 1000x800, so smaller images are enlarged.
                int width = Math.round(ratio * b.getWidth());
                int height = Math.round(ratio * b.getHeight());

                Bitmap out = Bitmap.createScaledBitmap(b, width, height, true);

                // createTempFile appends the suffix as given, so the name ends in "jpg" with no
                // dot before it.
                File file = File.createTempFile(enc, "jpg", sContext.getCacheDir());
                FileOutputStream fOut = new FileOutputStream(file);

                // Encodes as JPEG at quality 75 into the temp file, which is then flushed and
                // closed before the upload reads it.
                out.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
                fOut.flush();
                fOut.close();

                // Both bitmaps are recycled once written, as only the file is needed afterwards.
                b.recycle();
                out.recycle();

                Ion.with(sContext)
                        .load("POST", BASE_URL + "addPhoto")
                        .setMultipartParameter("token", Hash.sha1(token))
                        .setMultipartFile("image", file)
                        .asJsonObject()
                        .setCallback((e, result) -> {
                            // The temp file is deleted whatever the outcome.
                            file.delete();
                            if (e == null && result != null) {
                                if (result.has("error")) {
                                    // A server-reported error broadcasts the incidence send error
                                    // and a transport failure the photo error; either way the
                                    // chain stops and mIncidence stays set until the next
                                    // createIncidenceAsync.
                                    LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_ERROR));
                                } else {
                                    // Incremented before recursing, so the next call reports the
                                    // higher progress and picks the next photo.
                                    mUploadPhotos++;
                                    sendIncidencePhotos(result.get("token").getAsString());
                                }
                            } else {
                                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_PHOTO_ERROR));
                            }
                        });
            } else {
                // Also reached on the first call for an incidence with no photos, which broadcasts
                // status 40 and then success.
                mIncidence = null;
                mUploadPhotos = 0;

                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_DID_SEND_INCIDENCE));
            }
        } catch (Exception ex) {
            // Covers failures such as the cursor query, bitmap decoding or writing the temp file.
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_PHOTO_ERROR));
        }
    }

    private void saveIdentifier(String id) {
        Preferences.getInstance().addIncidenceIdentifier(id);
    }

    /**
     * Builds the hash as a JSON object with the owner id and the SHA-1 of a pin, then passes its
     * text to AES256Cipher.AES_Encode with the MD5 of the formatted date as second argument.
     */
    private String generateSessionHash() throws Exception {
        // Pattern fields are minutes, year, 12-hour hour, month and day, formatted in UTC so every
        // device yields the same text at the same moment.
        SimpleDateFormat sdf = new SimpleDateFormat("mmyhhMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = sdf.format(new Date(System.currentTimeMillis()));

        // The pin is owner id, date and one random digit from 0 to 9 joined by "+", e.g.
        // "7+<date>+3" for owner id 7.
        String pin = mConfig.getOwnerId() + "+" + date + "+" + String.valueOf((int)(Math.random()*10));
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", mConfig.getOwnerId());
            obj.put("hash", Hash.sha1(pin));
        } catch (JSONException e) {
            // A JSON failure is rethrown as a plain Exception, which every caller catches and
            // turns into its own error broadcast.
            throw new Exception(SERVER_SEND_INCIDENCE_ERROR);
        }

        return AES256Cipher.AES_Encode(obj.toString(), Hash.md5(date));
    }
}
