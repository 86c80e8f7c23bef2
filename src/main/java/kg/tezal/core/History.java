/*
 * Fills a box with the delivery history that the server sends as {"orders": [...]}.
 */
package kg.tezal.core;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class History {
    public static void render(Context c, LinearLayout box, JSONObject o, String role, String emptyText) {
        box.removeAllViews();
        JSONArray arr = o.optJSONArray("orders");
        if (arr == null || arr.length() == 0) { box.addView(Ui.text(c, emptyText)); return; }
        for (int i = 0; i < arr.length(); i++) { JSONObject x = arr.optJSONObject(i);
            String at = x.optString("deliveredAt").replace("T", " ");
            box.addView(Ui.text(c, x.optString("id") + " • " + Ui.statusRu(x.optString("status")) + "\nМагазин: " + x.optString("storeName")
                + "\nПокупатель: " + x.optString("customerName") + ", " + x.optString("address")
                + ("courier".equals(role) ? "\n💰 Заработал: " + x.optInt("earning") + " сом" : "")
                + "\n" + at.substring(0, Math.min(16, at.length()))));
        }
    }
}
