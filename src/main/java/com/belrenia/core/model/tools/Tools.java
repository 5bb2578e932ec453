/*
 * Two stateless helpers: one formats a millisecond timestamp as a day/month/year hour:minute
 * string, and one checks a coordinate against a configured center and radius. The radius check
 * reads the shared Defaults from the Preferences singleton. When the point is outside the radius,
 * it shows an alert on the given activity and reports failure.
 */
package com.belrenia.core.model.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;

import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Tools {


    /**
     * Any failure in formatting is caught and yields an empty string.
     */
    public static String timestampToString(long timestamp){
        String dateString = "";
        try {

            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getTimeZone("GMT");
            calendar.setTimeInMillis(timestamp);
            // Add timezone offset
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date date = calendar.getTime();
            dateString = sdf.format(date);
        }catch (Exception e){

        }
        return dateString;
    }

    /**
     * Returns true when no defaults are loaded or when points outside the radius are allowed.
     * Otherwise the caller gets false only after the alert has been shown.
     */
    public static Boolean checkRadiusLocation(double lat, double lng, final Activity activity){

        Defaults defaults = Preferences.getInstance().getDefaults();
        if (defaults!=null) {
            if (defaults.admitOuterRadius() == false) {

                Location appLocation=new Location("");
                appLocation.setLatitude(defaults.getLocationLatitude());
                appLocation.setLongitude(defaults.getLocationLongitude());

                Location userLocation=new Location("");
                userLocation.setLatitude(lat);
                userLocation.setLongitude(lng);

                // distanceTo returns meters as a float. The cast drops the fraction, so 150.9 m
                // becomes 150. A distance equal to the radius still passes.
                int distance=(int)appLocation.distanceTo(userLocation);

                if (distance>defaults.getRadius()){
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(R.string.incidence_invalid_position);
                    alert.setMessage(R.string.incidence_out_of_radius);
                    alert.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                        dialog.dismiss();
                    });
                    alert.show();
                    return false;
                }else{
                    return true;
                }

            }else{
                return true;
            }
        }else{
            return true;
        }


    }
}
