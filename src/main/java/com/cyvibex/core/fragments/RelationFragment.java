package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Esta clase se usa para relacionar aplicaciones 
 */
public class RelationFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    // constantes para pasar parametros internos
    // ID publico de la aplicacion relacionada
    public static final String APP_RELATED_PUBLIC_ID = "APP_RELATED_PUBLIC_ID";

    // tipo de intent
    public static final String APP_RELATED = "APP_RELATED";

    private String mRelatedId;

    public static RelationFragment newInstance(JSONObject content, final AppFragment appFragment) {
        RelationFragment f = new RelationFragment();
        f.configure(content, appFragment);
        // A missing "relatedId" gives an empty string, not null.
        f.mRelatedId = f.getData().optString("relatedId");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Boolean createNavigableFragment() {
        // This fragment is never a page of its own; its only action is the broadcast in
        // startPendingIntent.
        return false;
    }

    /**
     * Crea el intent para cargar la aplicacion relacionada
     */
    @Override
    public void startPendingIntent(Activity activity) {
        // crear el intento para enviar
        final Intent intentRelatedApp = new Intent(APP_RELATED);
        // sendBroadcastSync runs the registered receivers before this method returns.
        intentRelatedApp.putExtra(APP_RELATED_PUBLIC_ID, mRelatedId);
        intentRelatedApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // enviar el intento con servicios de localbroadcast de android
        if (activity != null)
            LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intentRelatedApp);
    }
}
