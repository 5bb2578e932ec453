/*
 * Wraps the showcase site's HTTP API as a process-wide singleton built on Ion. Every request is a
 * JSON POST under BASE_URL, and results come back through FutureCallback or, for categories, a
 * local broadcast. initInstance must run before getInstance returns anything and before any
 * request, since sContext is used for logging fields and several requests. Static state holds the
 * last search configuration, its results and cursor, and the time each app was last downloaded,
 * which getApp uses to skip a refetch. The URL helpers all parse site links with one shared regex.
 */
package com.cyvibex.core.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.cyvibex.core.tools.StringTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server
{
    /**
     * Action of the broadcast sent by getCategoriesAsync once a category load ends, whether it
     * succeeded or failed, and also when categories were already loaded.
     */
    public static final String SERVER_DID_LOAD_CATEGORIES = "SERVER_DID_LOAD_CATEGORIES";

    /**
     * Used as the message of the Exception handed to getApp callbacks, so the receiver can tell
     * the failure kinds apart by message.
     */
    public static final String SERVER_LOAD_APP_ERROR = "SERVER_LOAD_APP_ERROR";
    public static final String SERVER_LOAD_CONTENT_NOT_EXISTS = "SERVER_LOAD_CONTENT_NOT_EXISTS";
    public static final String SERVER_LOAD_APP_NOT_PARENT = "SERVER_LOAD_APP_NOT_PARENT";

    public static String SERVER_APP_URL = "https://www.showcase.example/";
    /**
     * Computed once when the class initializes, so assigning SERVER_APP_URL later does not change
     * BASE_URL.
     */
    public static String BASE_URL = SERVER_APP_URL + "api/v1/";

    /**
     * logAsync sends nothing while this is false.
     */
    public static Boolean LOG_VISITS = true;

    private static Server sInstance  = null;
    /**
     * Set only by the first initInstance call; contexts passed to later calls are ignored.
     */
    private static Context sContext = null;

    /**
     * Kept so that a new search can cancel the previous pending one.
     */
    private Future mSearch;
    private static SearchConfiguration sLastSearchConfiguration = null;
    /**
     * Replaced wholesale after each successful search; a failed search leaves the previous list
     * and cursor in place.
     */
    private static List<App> sLastSearchResult = new ArrayList<>();
    private static MatrixCursor sLastSearchResultCursor =
            new MatrixCursor(new String[]{BaseColumns._ID, "publicId", "title", "image", "color"});

    /**
     * Keys are ids from App.getPublicId, while getApp looks them up with every '@' removed from
     * the requested id, so a hit needs the stored id to lack '@' too.
     */
    private static HashMap<String, Date> sDownloadedApps = new HashMap<>();


    /**
     * Reachable only through initInstance, so the Ion settings below are applied once per process.
     */
    private Server( Context context )
    {
        sContext = context;

        // Turns off SPDY and Conscrypt on the shared default Ion instance, which affects every
        // later Ion.with request made through it.
        Ion.getDefault( sContext ).getHttpClient().getSSLSocketMiddleware().setSpdyEnabled( false );
        Ion.getDefault( sContext ).getConscryptMiddleware().enable( false );
    }


    /**
     * The first call creates the instance; later calls return it unchanged, whatever context they
     * pass.
     */
    public static Server initInstance( Context context )
    {
        if ( sInstance == null )
            sInstance = new Server( context );

        return sInstance;
    }


    /**
     * Returns null until initInstance has run.
     */
    public static Server getInstance()
    {
        return sInstance;
    }


    /**
     * True only when the whole string matches the site link pattern in getMatcher.
     */
    public Boolean isValidUrl( String url )
    {
        Matcher m = getMatcher( url );
        return m.matches();
    }


    public Boolean isGooglePlayRedirect( String url )
    {
        String  regex = "^https?://go.showcase.(example)/(\\w+?)$";
        Pattern pat = Pattern.compile( regex );

        return pat.matcher( url ).matches();
    }


    public String getDomain( String url )
    {
        Matcher m = getMatcher( url );
        if ( m.matches() )
            return m.group( 2 );

        return null;
    }


    public String getAppIdFromUrl( String url )
    {
        Matcher m = getMatcher( url );
        return m.matches() ? StringTools.removeAccents( m.group( 4 ) ) : "";
    }


    public List<App> getLastSearchResult()
    {
        return sLastSearchResult;
    }


    public Cursor getLastSearchResultAsCursor()
    {
        return sLastSearchResultCursor;
    }


    public SearchConfiguration getLastSearchConfiguration()
    {
        return sLastSearchConfiguration;
    }


    /**
     * Fast path: when the app is cached and was downloaded no more than 2000 ms ago, it is marked
     * recent and returned with no request. Otherwise the server is asked for it, with the cached
     * lastModificationDate so it can answer 204 when nothing changed.
     */
    public void getApp( String publicId, Context context, FutureCallback<App> callback )
    {
        App app = AppList.getInstance().getApp( publicId );


        Date lastDate = sDownloadedApps.get( publicId.replace( "@", "" ) );

        if ( app != null
             && lastDate != null
             && ( ( ( new Date().getTime() ) - lastDate.getTime() ) <= 2000 ) )
        {
            app.setRecent( true );
            callback.onCompleted( null, app );
        }
        else
        {
            String lastModificationDate = null;
            if ( app != null && app.getData() != null )
                lastModificationDate = app.getLastModificationDate();

            JsonObject data = new JsonObject();
            data.addProperty( "id", publicId );

            if ( lastModificationDate != null )
                data.addProperty( "lastModificationDate", lastModificationDate );

            // parentId is sent only for a non-empty user id.
            if ( Config.getInstance().getUserId() != null && !Config.getInstance().getUserId().isEmpty() )
                data.addProperty( "parentId", Config.getInstance().getUserId() );

            data = addLogValues( data );

            // Cancels any other Ion request still tied to this context before the new one starts.
            Ion.getDefault( context ).cancelAll( context );

            Ion.with( context )
                    .load( "POST", BASE_URL + "app" )
                    .setTimeout( 10000 )
                    .setJsonObjectBody( data )
                    .asJsonObject()
                    .withResponse()
                    .setCallback( ( e, result ) -> {
                        // A transport error or a missing response both map to the generic load
                        // error.
                        if ( e != null || result == null )
                        {
                            callback.onCompleted( new Exception( SERVER_LOAD_APP_ERROR ), null );
                            return;
                        }

                        // 204 means the cached copy is current: its timestamp is refreshed and it
                        // is saved again. With nothing cached, the callback receives a null app
                        // and no error.
                        if ( result.getHeaders().code() == 204 )
                        {
                            if ( app != null )
                            {
                                sDownloadedApps.put( app.getPublicId(), new Date() );

                                app.setRecent( true );

                                AppList.getInstance().saveAppInfo( app );
                            }

                            callback.onCompleted( null, app );
                        }
                        else if ( result.getHeaders().code() == 200 && result.getResult() != null )
                        {
                            // A 200 body may still carry a numeric "error" code instead of app
                            // data.
                            JsonObject r = result.getResult();

                            if ( r.has( "error" ) )
                            {
                                // -120 maps to content-not-exists and -140 to not-parent; any
                                // other code maps to the generic error.
                                switch ( r.get( "error" ).getAsInt() )
                                {
                                    case -120:
                                        callback.onCompleted( new Exception( SERVER_LOAD_CONTENT_NOT_EXISTS ), null );
                                        break;

                                    case -140:
                                        callback.onCompleted( new Exception( SERVER_LOAD_APP_NOT_PARENT ), null );
                                        break;

                                    default:
                                        callback.onCompleted( new Exception( SERVER_LOAD_APP_ERROR ), null );
                                }
                            }
                            else
                            {
                                // newApp is built even when a cached app exists, because its
                                // public id keys the download timestamp.
                                App newApp = new App( r.toString() );

                                sDownloadedApps.put( newApp.getPublicId(), new Date() );

                                if ( app != null )
                                {
                                    // The cached object is updated in place rather than replaced,
                                    // so any holders of that instance see the new data.
                                    app.setData( r.toString() );

                                    app.setRecent( true );
                                    AppList.getInstance().saveAppInfo( app );

                                    callback.onCompleted( null, app );
                                }
                                else
                                {
                                    AppList.getInstance().saveAppInfo( newApp );

                                    callback.onCompleted( null, newApp );
                                }
                            }
                        }
                        else
                            callback.onCompleted( new Exception( SERVER_LOAD_APP_ERROR ), null );
                    } );
        }
    }


    /**
     * Posts the user id plus the logging fields and hands the raw JSON array, or the error,
     * straight to the callback.
     */
    public void getNotifications( String userId, FutureCallback<JsonArray> callback )
    {
        JsonObject data = new JsonObject();
        data.addProperty( "userId", userId );
        data.addProperty( "device", "android" );

        data = addLogValues( data );

        Ion.with( sContext )
                .load( "POST", BASE_URL + "notifications" )
                .setJsonObjectBody( data )
                .asJsonArray()
                .setCallback( callback::onCompleted );
    }


    /**
     * Fire and forget: the response and any error are discarded.
     */
    public void logAsync( String publicId )
    {
        if ( LOG_VISITS )
        {
            JsonObject data = new JsonObject();
            data.addProperty( "contentId", publicId );

            data = addLogValues( data );

            Ion.with( sContext )
                    .load( "POST", BASE_URL + "log" )
                    .setJsonObjectBody( data )
                    .asString()
                    .setCallback( ( e, result ) -> {
                    } );
        }
    }


    /**
     * Records the configuration before sending and cancels the previous search with cancel(false).
     * The caller's object is changed, because parentId is overwritten with the current user id.
     */
    public void searchApp( SearchConfiguration searchConfig, Context context, FutureCallback<Boolean> callback )
    {
        sLastSearchConfiguration = searchConfig;

        if ( mSearch != null )
            mSearch.cancel( false );

        searchConfig.parentId = Config.getInstance().getUserId();

        mSearch = Ion.with( context )
                .load( "POST", BASE_URL + "search" )
                .setJsonObjectBody( searchConfig.toJson() )
                .asJsonArray()
                .setCallback( ( e, result ) -> {
                    // A fresh list and cursor are built per response and swapped into the static
                    // fields only after every element has been parsed.
                    List<App> results = new ArrayList<>();
                    MatrixCursor cursor =
                            new MatrixCursor(
                                    new String[]{BaseColumns._ID, "publicId", "title", "image", "color"} );

                    if ( e != null || result == null )
                    {
                        callback.onCompleted( e, false );
                    }
                    else
                    {
                        int cursorIndex = 0;
                        for ( JsonElement element : result )
                        {
                            App app = new App( element.toString() );

                            // With custom categories, a row shows the main category's id and
                            // color; otherwise it shows the main activity's icon and color. _ID is
                            // the 0-based position in the response.
                            if ( Config.getInstance().hasCustomCategories() )
                            {
                                Category category = app.getMainCategory();

                                cursor.addRow( new Object[]{
                                        cursorIndex, app.getPublicId(), app.getTitle(),
                                        category.getStringId(), category.getBackgroundColor() } );
                            }
                            else
                            {
                                Activity activity = app.getMainActivity();

                                cursor.addRow( new Object[]{
                                        cursorIndex, app.getPublicId(), app.getTitle(),
                                        activity.getIconName(), activity.getBackgroundColor() } );
                            }

                            cursorIndex++;

                            results.add( app );
                        }

                        sLastSearchResult = results;
                        sLastSearchResultCursor = cursor;

                        callback.onCompleted( null, true );
                    }
                } );
    }


    /**
     * Requests categories only while the list is empty; on failure the list stays empty, so the
     * next call retries. Either way the done broadcast is sent synchronously to local receivers.
     */
    public void getCategoriesAsync( String userId )
    {
        if ( CategoriesList.getInstance().isEmpty() )
        {
            JsonObject json = new JsonObject();
            json.addProperty( "userId", userId );

            Ion.with( sContext )
                    .load( "POST", BASE_URL + "categories" )
                    .setJsonObjectBody( json )
                    .asJsonArray()
                    .setCallback( ( e, result ) -> {
                        if ( e == null && result != null )
                        {
                            ArrayList<Category> categories = new ArrayList<>();

                            for ( JsonElement category : result )
                            {
                                JsonObject obj = category.getAsJsonObject();

                                // "name" is a localized object, flattened to one string through
                                // LocalizedString.toString.
                                LocalizedString name = new LocalizedString( obj.get( "name" ).getAsJsonObject() );

                                categories.add(
                                        new Category( obj.get( "id" ).getAsString(),
                                                name.toString(),
                                                obj.get( "color" ).getAsString()
                                        ) );
                            }

                            CategoriesList.getInstance().setCategories( categories );
                        }

                        Intent intent = new Intent( Server.SERVER_DID_LOAD_CATEGORIES );
                        LocalBroadcastManager.getInstance( sContext ).sendBroadcastSync( intent );
                    } );
        }
        else
        {
            Intent intent = new Intent( Server.SERVER_DID_LOAD_CATEGORIES );
            LocalBroadcastManager.getInstance( sContext ).sendBroadcastSync( intent );
        }
    }


    /**
     * Success is reported when the response's "error" field is false. Otherwise the server's
     * "message" becomes the exception text, or, with no message, the callback gets false with the
     * still-null error.
     */
    public void sendContactForm( JsonObject form, Context context, FutureCallback<Boolean> callback )
    {
        Ion.with( context )
                .load( "POST", BASE_URL + "form" )
                .setJsonObjectBody( form )
                .asJsonObject()
                .setCallback( ( e, result ) -> {
                    if ( e != null )
                    {
                        callback.onCompleted( e, false );
                        return;
                    }

                    if ( result.get( "error" ).getAsBoolean() == false )
                    {
                        callback.onCompleted( null, true );
                    }
                    else
                    {
                        if ( result.has( "message" ) )
                            callback.onCompleted( new Exception( result.get( "message" ).getAsString() ), false );
                        else
                            callback.onCompleted( e, false );
                    }
                } );
    }


    // =============================================================================================
    //
    //
    //  Private methods
    //
    //

    private Matcher getMatcher( String url )
    {
        String  regex = "^https?://(www.)?showcase.(example)/(\\w\\w/)?([@|-].+?)$";
        Pattern pat   = Pattern.compile( regex );

        return pat.matcher( url );
    }


    /**
     * Mutates and returns the same object, so existing keys with these names are overwritten; the
     * version suffix is always " - 1.0".
     */
    private JsonObject addLogValues( JsonObject data )
    {
        data.addProperty( "sdk", Build.VERSION.RELEASE );
        data.addProperty( "platform", "android" );

        data.addProperty( "version", sContext.getPackageName() + " - 1.0" );

        data.addProperty( "device", Build.MANUFACTURER + " " + Build.MODEL );

        return data;
    }


    /**
     * Mutable search options set by the caller and serialized by toJson for searchApp.
     */
    public static class SearchConfiguration
    {
        public enum Where
        {
            ALL,
            NAME,
            TAG
        }

        public enum Distance
        {
            D500,
            D1000,
            UNLIMITED
        }

        public Boolean beginning = false;
        public Where where = Where.ALL;
        public String text = "";
        public String parentId = "";

        public Distance distance = Distance.UNLIMITED;
        public Double lat = null;
        public Double lon = null;


        /**
         * "geo" is always sent, possibly empty; lat and lon are added only together, and dist only
         * when distance is not UNLIMITED, using the enum name such as "D500". A default
         * configuration yields {"text":"","options":{"beginning":false,"where":"ALL"},"geo":{}},
         * since an empty parentId is omitted.
         */
        public JsonObject toJson()
        {
            JsonObject data    = new JsonObject();
            JsonObject options = new JsonObject();
            JsonObject geo     = new JsonObject();

            data.addProperty( "text", this.text );

            if ( this.parentId != null && ! this.parentId.isEmpty() )
                data.addProperty( "parentId", this.parentId );

            options.addProperty( "beginning", this.beginning );
            options.addProperty( "where", this.where.toString() );

            if ( this.lat != null && this.lon != null )
            {
                geo.addProperty( "lat", this.lat );
                geo.addProperty( "lon", this.lon );
            }

            if ( ! this.distance.equals( Distance.UNLIMITED ) )
                geo.addProperty( "dist", this.distance.toString() );

            data.add( "options", options );
            data.add( "geo", geo );

            return data;
        }
    }
}
