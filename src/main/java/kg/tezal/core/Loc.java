/*
 * The courier's position from LocationManager: the newest last known fix of the enabled providers,
 * or else one fresh fix.
 */
package kg.tezal.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class Loc {
    public interface Cb { void ok(Location l); void err(String m); }

    public static boolean hasPermission(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks with request code 77, which MainActivity.onRequestPermissionsResult acts on. */
    public static void requestPermission(Activity a) {
        a.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 77);
    }

    public static void fetch(Activity a, Cb cb) {
        LocationManager lm = a.getSystemService(LocationManager.class);
        try {
            List<String> providers = lm.getProviders(true);
            if (providers.isEmpty()) { cb.err("геолокация выключена в настройках"); return; }
            Location best = null;
            for (String p : providers) { Location l = lm.getLastKnownLocation(p); if (l != null && (best == null || l.getTime() > best.getTime())) best = l; }
            if (best != null) { cb.ok(best); return; }
            lm.requestSingleUpdate(providers.get(0), cb::ok, Looper.getMainLooper());
        } catch (SecurityException e) { cb.err("нет разрешения на геолокацию"); }
    }

    public static String fmt(Location l) {
        return String.format(Locale.US, "%.5f, %.5f", l.getLatitude(), l.getLongitude()) + (l.hasAccuracy() ? " (±" + Math.round(l.getAccuracy()) + " м)" : "");
    }
}
