/*
 * Builds the app's views in code and turns the server's order fields into Russian texts.
 */
package kg.tezal.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

public class Ui {
    public interface Votes { void send(int a, int b); }

    public static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        return l;
    }

    public static TextView title(Context c, String s) { TextView t = text(c, s); t.setTextSize(22); t.setTypeface(Typeface.DEFAULT_BOLD); return t; }

    public static TextView text(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(16); t.setPadding(0, dp(c, 6), 0, dp(c, 6));
        return t;
    }

    public static TextView muted(Context c, String s, float size) { TextView t = text(c, s); t.setTextSize(size); t.setTextColor(Color.GRAY); return t; }

    public static TextView warn(Context c, String s) {
        TextView t = text(c, s);
        t.setTextColor(Color.rgb(150, 30, 0)); t.setBackgroundColor(Color.rgb(255, 240, 200));
        t.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        return t;
    }

    public static EditText field(Context c, String hint) { EditText e = new EditText(c); e.setHint(hint); e.setSingleLine(true); return e; }

    public static void addLabeled(Context c, LinearLayout root, String label, View v) { root.addView(muted(c, label, 14)); root.addView(v); }

    public static Button btn(Context c, String s, View.OnClickListener click) { Button b = new Button(c); b.setText(s); b.setAllCaps(false); b.setOnClickListener(click); return b; }

    public static ScrollView scroll(Context c, View v) { ScrollView s = new ScrollView(c); s.addView(v); return s; }

    public static void toast(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_LONG).show(); }

    /** The server address field; each change is saved, an empty field goes back to the default. */
    public static void serverField(Context c, LinearLayout root, Api api) {
        EditText e = field(c, api.base());
        e.setText(api.get("server"));
        e.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
            public void onTextChanged(CharSequence s, int a, int b, int n) {}
            public void afterTextChanged(Editable s) { String v = s.toString().trim(); api.put("server", v.isEmpty() ? null : v); }
        });
        addLabeled(c, root, "Адрес сервера", e);
    }

    public static String statusRu(String s) {
        switch (s) {
            case "ready": return "Готов, ждёт курьера";
            case "accepted": return "Принят вами, заберите в магазине";
            case "picked_up": return "В доставке";
            case "delivered": return "Доставлен";
            default: return s;
        }
    }

    /** The average of who's ratings on the order with their count, e.g. "⭐ 4.5 (12)". */
    public static String ratingRu(JSONObject o, String who) {
        int n = o.optInt(who + "RatingCount");
        return n == 0 ? "⭐ нет оценок" : String.format(Locale.US, "⭐ %.1f (%d)", o.optDouble(who + "Rating"), n);
    }

    /** The courier's own earlier vote for who on this order, 0 if none. */
    public static int myRating(JSONObject o, String who) { return o.optInt(who + "Vote", 0); }

    public static String courierMoneyRu(JSONObject o) { return "💰 Ваш заработок: " + o.optInt("deliveryFee") + " сом"; }

    public static String instructionRu(JSONObject o) {
        String s = o.optString("instruction");
        return s.isEmpty() || "null".equals(s) ? "" : "\n📝 " + s;
    }

    /** Shows the photo the courier uploaded for the order, fetched from the server. */
    public static void deliveryPhoto(Activity a, LinearLayout box, Api api, JSONObject o, String token) {
        ImageView iv = new ImageView(a);
        iv.setAdjustViewBounds(true); iv.setMaxHeight(dp(a, 360));
        box.addView(iv);
        api.getObj("/api/orders/" + o.optString("id") + "/delivery-photo", token, new Api.Cb() {
            public void ok(JSONObject r) { byte[] b = Base64.decode(r.optString("photoBase64"), Base64.DEFAULT); iv.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length)); }
            public void err(String m) {}
        });
    }

    /** Two 1–5 votes prefilled with the earlier ones, and a button that sends them. */
    public static void ratingForm(Context c, LinearLayout box, String labelA, String labelB, int myA, int myB, Votes cb) {
        RatingBar a = stars(c, myA), b = stars(c, myB);
        addLabeled(c, box, labelA, a);
        addLabeled(c, box, labelB, b);
        box.addView(btn(c, "Оценить", v -> cb.send(Math.round(a.getRating()), Math.round(b.getRating()))));
    }

    static RatingBar stars(Context c, int v) {
        RatingBar r = new RatingBar(c);
        r.setNumStars(5); r.setStepSize(1); r.setRating(v);
        r.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return r;
    }
}
