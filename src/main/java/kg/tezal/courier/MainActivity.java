/*
 * Runs the whole courier app in one activity, which swaps between registration, login, the order
 * list, money and history screens by rebuilding views in code. The saved token in api decides
 * which screen appears and gates every request. After sign-in, one main-thread Handler drives two
 * repeating tasks while the activity is resumed: a location upload every 30 s and a poll of
 * available orders every 8 s, which starts or stops the alarm sound. An order moves from accepted
 * to picked_up to delivered. At picked_up, a camera photo is written to a cache file, scaled,
 * rotated, compressed and uploaded as Base64 before the order is marked delivered. The
 * ordersScreen flag lets the poll redraw the list only while the orders screen is showing.
 */
package kg.tezal.courier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import kg.tezal.core.AlertSound;
import kg.tezal.core.Api;
import kg.tezal.core.History;
import kg.tezal.core.Loc;
import kg.tezal.core.Push;
import kg.tezal.core.Support;
import kg.tezal.core.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The show* methods rebuild a screen from scratch, each replacing root and the content view;
 * request callbacks later fill the containers that the screen created.
 */
public class MainActivity extends Activity {
    Api api;
    LinearLayout root;
    /**
     * Points at the status line of the most recent orders screen and stays null until the first
     * one is built.
     */
    TextView locText = null;
    /**
     * Holds the last status text, so each rebuilt orders screen starts with it rather than the
     * default.
     */
    String locStatus = "📍 Локация ещё не определена";
    /**
     * Runs on the main thread and carries both the location loop and the alert loop, so their
     * callbacks can touch views directly.
     */
    final Handler locH = new Handler(Looper.getMainLooper());
    Runnable locR = null;
    Runnable alertR = null;
    boolean ordersScreen = false;
    /**
     * Holds the ids the courier accepted or dismissed. It lives only in memory, so it starts empty
     * again when a new activity instance is created.
     */
    final Set<String> ignoredOrders = new HashSet<>();
    /**
     * Holds the ids from the previous check, compared with the next response to detect a change.
     */
    final Set<String> knownAvailable = new HashSet<>();
    static final int REQ_PHOTO = 42;
    /**
     * The bitmap counts as a delivery photo only for the order whose id equals photoOrderId; the
     * two are set and cleared together.
     */
    String photoOrderId = null;
    Bitmap photoBitmap = null;

    static final String WARNING = "⚠️ ВНИМАНИЕ: если вы примете заказ и не доставите его, ваш аккаунт будет заблокирован НАВСЕГДА по ИНН. Зарегистрироваться заново с тем же ИНН будет невозможно.";

    /**
     * The FCM token is saved under the "courier" role whenever it arrives. The push channel and
     * permission are requested on every creation.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new Api(this);
        Push.ensureChannel(this);
        Push.requestPermission(this);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> Push.saveToken(this, "courier", t));
        if (api.get("token") != null) showOrders(); else showRegister();
    }

    /**
     * Both loops run only between onResume and onPause, so polling, location upload and the alarm
     * sound all stop when the activity leaves the foreground.
     */
    @Override protected void onResume() { super.onResume(); startLocationLoop(); startAlertLoop(); }
    @Override protected void onPause() { stopLocationLoop(); stopAlertLoop(); AlertSound.stop(); super.onPause(); }

    /** New-order alarm: polls available orders every 8 s while the app is open and signed in. */
    void startAlertLoop() {
        // Stopping first keeps a single alert runnable, even when login calls this on top of the
        // call made in onResume.
        stopAlertLoop();
        // Without a token nothing is scheduled, which is why login starts the loop itself.
        if (api == null || api.get("token") == null) return;
        // The runnable reposts itself after each poll. removeCallbacks breaks the chain because
        // alertR is the same instance that was posted.
        alertR = () -> { pollAvailable(); locH.postDelayed(alertR, 8000); };
        locH.post(alertR);
    }
    void stopAlertLoop() { if (alertR != null) locH.removeCallbacks(alertR); alertR = null; }

    void pollAvailable() {
        // The token is checked on every tick because logout or a 403 can clear it while the loop
        // is still scheduled; in that case the sound is stopped.
        if (api.get("token") == null) { AlertSound.stop(); return; }
        api.getObj("/api/courier/orders/available", api.get("token"), new Api.Cb() {
            public void ok(JSONObject o) { checkAvailable(o, true); }
            public void err(String m) { /* polling must not toast or sign the courier out */ }
        });
    }

    /** Rings while an available order is not ignored; rebuilds the list if the set of available orders changed. */
    void checkAvailable(JSONObject o, boolean refreshIfChanged) {
        // Collects the ids now available and picks one that is not ignored to ring for. The loop
        // overwrites firstNew, so it ends as the last non-ignored id in array order. Example:
        // orders [A,B,C] with B ignored gives now {A,B,C} and firstNew C.
        JSONArray arr = o.optJSONArray("orders");
        Set<String> now = new HashSet<>();
        String firstNew = null;
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            now.add(j.optString("id"));
            if (!ignoredOrders.contains(j.optString("id"))) firstNew = j.optString("id");
        }
        // Set equality ignores order: known {A,B} against now {B,A} is unchanged, while now {B,C}
        // is changed. knownAvailable is replaced even when no redraw follows.
        boolean changed = !now.equals(knownAvailable);
        knownAvailable.clear(); knownAvailable.addAll(now);
        // The sound rings while any non-ignored order is listed and stops once every listed order
        // is ignored or none are listed; the key passed is built from that order's id.
        if (firstNew != null) AlertSound.start(this, "courier-" + firstNew);
        else AlertSound.stop();
        // showOrders passes false, because it calls this method itself and a redraw would start a
        // new request.
        if (refreshIfChanged && changed && ordersScreen) showOrders();
    }

    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
        super.onRequestPermissionsResult(rc, p, g);
        // Only request code 77 is acted on. If permission was granted, location is sent at once
        // and the list refreshed; otherwise the status line explains why orders are hidden.
        if (rc == 77) { if (Loc.hasPermission(this)) sendLocation(true);
            else setLocStatus("📍 Включите локацию: без неё заказы не показываются. Заказы видны, только если магазин не дальше 3 км от вас."); }
    }
    /**
     * Stores the text even when no orders screen is showing, so the next showOrders displays it.
     */
    void setLocStatus(String s) { locStatus = s; if (locText != null) locText.setText(s); }

    // Sends the courier's location every 30 s while signed in.
    void startLocationLoop() { stopLocationLoop(); if (api == null || api.get("token") == null) return;
        // post runs the first send immediately; after that, each run schedules the next one 30 000
        // ms later.
        locR = () -> { sendLocation(false); locH.postDelayed(locR, 30_000); }; locH.post(locR); }
    void stopLocationLoop() { if (locR != null) locH.removeCallbacks(locR); locR = null; }

    void sendLocation(boolean refresh) {
        if (api.get("token") == null) return;
        // Without permission it asks again and shows the hint instead of fetching a position.
        if (!Loc.hasPermission(this)) { Loc.requestPermission(this); setLocStatus("📍 Включите локацию: без неё заказы не показываются. Заказы видны, только если магазин не дальше 3 км от вас."); return; }
        Loc.fetch(MainActivity.this, new Loc.Cb() {
            public void ok(Location l) {
                JSONObject body = Api.json();
                // Accuracy is rounded to whole metres and sent only when the fix has one, e.g.
                // 12.6 becomes 13. A failing put is swallowed and leaves a partial body.
                try { body.put("lat", l.getLatitude()); body.put("lng", l.getLongitude());
                    if (l.hasAccuracy()) body.put("accuracyM", Math.round(l.getAccuracy())); } catch (Exception ignored) {}
                api.post("/api/courier/location", body, api.get("token"), new Api.Cb() {
                    public void ok(JSONObject r) {
                        setLocStatus("📍 Ваша локация: " + Loc.fmt(l) + "\nЗаказы видны, только если магазин не дальше 3 км от вас.");
                        // refresh is true from the button, the permission grant and login. The
                        // timer passes false, so the list is not rebuilt every 30 s.
                        if (refresh) showOrders();
                    }
                    public void err(String m) { setLocStatus("📍 Локация не отправлена: " + m); }
                });
            }
            public void err(String m) { setLocStatus("📍 Включите локацию: " + m + "\nБез локации заказы не показываются."); }
        });
    }

    void showRegister() {
        // Every screen except the orders list clears ordersScreen, so the alert poll cannot
        // replace the visible screen with the list.
        ordersScreen = false;
        root = Ui.col(this); root.addView(Ui.title(this, "Tezal Курьер"));
        Ui.serverField(this, root, api);
        root.addView(Ui.text(this, "Регистрация по ID-карте. Кода подключения нет: оператор проверит вашу ID-карту и подключит вас."));
        EditText first = Ui.field(this, "Например: Нурлан");
        EditText last = Ui.field(this, "Например: Асанов");
        EditText inn = Ui.field(this, "14 цифр, как в ID-карте");
        EditText phone = Ui.field(this, "Например: +996 700 123 456");
        inn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        Ui.addLabeled(this, root, "Имя (как в ID-карте)", first);
        Ui.addLabeled(this, root, "Фамилия (как в ID-карте)", last);
        Ui.addLabeled(this, root, "ИНН", inn);
        Ui.addLabeled(this, root, "Телефон", phone);
        root.addView(Ui.warn(this, WARNING));
        root.addView(Ui.text(this, "ИНН видит только оператор. Покупатели и магазины ваш ИНН не видят."));
        // Posts without a token and with trimmed fields. On success, name and phone are kept
        // locally for the support form; no token is issued here, so the courier goes on to login.
        root.addView(Ui.btn(this, "Зарегистрироваться", v ->
            api.post("/api/courier/register", Api.json("firstName", first.getText().toString().trim(), "lastName", last.getText().toString().trim(), "inn", inn.getText().toString().trim(), "phone", phone.getText().toString().trim()), null, new Api.Cb() {
                public void ok(JSONObject r) {
                    api.put("courierName", first.getText().toString().trim() + " " + last.getText().toString().trim());
                    api.put("courierPhone", phone.getText().toString().trim());
                    Ui.toast(MainActivity.this, r.optString("note")); showLogin(); }
                public void err(String m) { Ui.toast(MainActivity.this, m); }
            })));
        root.addView(Ui.btn(this, "Уже зарегистрирован — войти", v -> showLogin()));
        // Support receives the current token, which can be null here, and a callback that returns
        // to this screen.
        root.addView(Ui.btn(this, "Техподдержка", v -> Support.show(MainActivity.this, api, "courier", api.get("token"), api.get("courierName"), api.get("courierPhone"), null, MainActivity.this::showRegister)));
        setContentView(Ui.scroll(this, root));
    }

    void showLogin() {
        ordersScreen = false;
        root = Ui.col(this); root.addView(Ui.title(this, "Вход курьера"));
        EditText phone = Ui.field(this, "Например: +996 700 123 456");
        EditText inn = Ui.field(this, "14 цифр");
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        // The INN field uses a numeric password variation, so the digits are masked.
        inn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Ui.addLabeled(this, root, "Телефон", phone);
        Ui.addLabeled(this, root, "ИНН", inn);
        root.addView(Ui.btn(this, "Войти", v ->
            api.post("/api/courier/login", Api.json("phone", phone.getText().toString().trim(), "inn", inn.getText().toString().trim()), null, new Api.Cb() {
                public void ok(JSONObject r) {
                    // The token is stored before showOrders because every later request reads it
                    // from api.
                    api.put("token", r.optString("token"));
                    api.put("courierPhone", phone.getText().toString().trim());
                    JSONObject c = r.optJSONObject("courier");
                    // When the server sends a courier profile, its name overwrites the one stored
                    // at registration.
                    if (c != null) api.put("courierName", c.optString("firstName") + " " + c.optString("lastName"));
                    showOrders();
                    // The loops are started here because onResume ran before a token existed and
                    // scheduled nothing.
                    sendLocation(true);
                    startLocationLoop();
                    startAlertLoop();
                }
                public void err(String m) { Ui.toast(MainActivity.this, m); }
            })));
        root.addView(Ui.btn(this, "← Регистрация", v -> showRegister()));
        root.addView(Ui.btn(this, "Техподдержка", v -> Support.show(MainActivity.this, api, "courier", api.get("token"), api.get("courierName"), api.get("courierPhone"), null, MainActivity.this::showLogin)));
        setContentView(Ui.scroll(this, root));
    }

    /**
     * Push registration is repeated on every redraw. ordersScreen is set so the poll can redraw
     * this screen when the set of available orders changes.
     */
    void showOrders() { Push.register(this, "courier"); ordersScreen = true;
        root = Ui.col(this); root.addView(Ui.title(this, "Готовые заказы"));
        // Rebinds locText to this screen's status view, so setLocStatus updates what is visible.
        locText = Ui.text(this, locStatus); root.addView(locText);
        root.addView(bigBtn("📍 Обновить локацию", v -> sendLocation(true)));
        root.addView(Ui.text(this, "🔔 Новый готовый заказ рядом (магазин до 3 км) — тот же звонок Tezal, что у магазина, с вибрацией, пока вы не примете заказ или не нажмёте «Не сейчас». Приложение должно быть открыто."));
        root.addView(bigBtn("🔔 Проверить звук нового заказа", v -> AlertSound.preview(this)));
        root.addView(bigBtn("💰 Мои деньги", v -> showMoney()));
        root.addView(bigBtn("🧾 История доставок", v -> showHistory()));
        // Logout stops the loops and the sound, then sets token and fcmToken to null before
        // showing login.
        root.addView(Ui.btn(this, "Выйти", v -> {
            stopLocationLoop(); stopAlertLoop(); AlertSound.stop();
            for (String k : new String[]{"token", "fcmToken"}) api.put(k, null);
            showLogin(); }));
        root.addView(bigBtn("Техподдержка", v -> Support.show(MainActivity.this, api, "courier", api.get("token"), api.get("courierName"), api.get("courierPhone"), null, MainActivity.this::showOrders)));
        root.addView(Ui.warn(this, WARNING));
        // orders and mine start as empty containers; the two requests below fill them when they
        // answer.
        LinearLayout orders = Ui.col(this); root.addView(orders);
        root.addView(Ui.text(this, "Мои заказы:")); LinearLayout mine = Ui.col(this); root.addView(mine);
        root.addView(Ui.btn(this, "Обновить", v -> showOrders()));
        setContentView(Ui.scroll(this, root));
        api.getObj("/api/courier/orders/available", api.get("token"), new Api.Cb() {
            public void ok(JSONObject r) {
                // Passes false to avoid recursion, but still updates the sound and the known set.
                checkAvailable(r, false);
                orders.removeAllViews();
                // The server may answer with locationRequired instead of a list. Its message is
                // shown, or a default text if it has none.
                if (r.optBoolean("locationRequired")) { orders.addView(Ui.warn(MainActivity.this, r.optString("message", "Включите локацию: без неё заказы не показываются."))); return; }
                JSONArray arr = r.optJSONArray("orders");
                if (arr == null || arr.length() == 0) { orders.addView(Ui.text(MainActivity.this, "Готовых заказов рядом нет (магазины дальше 3 км не показываются)")); return; }
                for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i);
                    orders.addView(Ui.btn(MainActivity.this, "📍 " + o.optDouble("distanceKm") + " км до магазина\n" + o.optString("storeName") + " " + Ui.ratingRu(o,"store") + " (" + o.optString("storeAddress") + ") → " + o.optString("address") + "\nПокупатель: " + Ui.ratingRu(o,"customer") + "\n" + o.optInt("total") + " сом, товаров: " + o.optInt("items") + "\n" + Ui.courierMoneyRu(o) + " — ПРИНЯТЬ", v -> confirmAccept(o)));
                    // "Not now" ignores that id, polls again so the sound stops at once, and
                    // redraws.
                    orders.addView(Ui.btn(MainActivity.this, "Не сейчас — выключить звук по этому заказу", v -> { ignoredOrders.add(o.optString("id")); pollAvailable(); showOrders(); })); } }
            public void err(String m) {
                // Only errors starting with "[403]" sign the courier out by clearing the token and
                // showing login; other errors just toast and keep the session.
                if (m.startsWith("[403]")) { api.put("token", null); Ui.toast(MainActivity.this, m); showLogin(); }
                else Ui.toast(MainActivity.this, m);
            } });
        // Errors for the courier's own orders are ignored, which leaves that section empty.
        api.getArr("/api/courier/orders/mine", api.get("token"), new Api.CbArr() {
            public void ok(JSONArray arr) {
                mine.removeAllViews();
                for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                    // A missing customer object is replaced by an empty one, so the later
                    // optString calls return "" instead of failing.
                    JSONObject custRaw = o.optJSONObject("customer"); JSONObject cust = custRaw == null ? new JSONObject() : custRaw;
                    String st = o.optString("status");
                    mine.addView(Ui.text(MainActivity.this, o.optString("id") + " • " + Ui.statusRu(st) + "\nМагазин: " + o.optString("storeName") + ", " + o.optString("storeAddress") + "\nМагазин: " + Ui.ratingRu(o,"store") + "\nПокупатель: " + cust.optString("address") + "\nПокупатель: " + Ui.ratingRu(o,"customer") + (cust.optString("phone").isEmpty() ? "" : " • " + cust.optString("phone")) + Ui.instructionRu(o) + "\n" + Ui.courierMoneyRu(o)));
                    if (st.equals("accepted")) {
                        // Uses "lat,lng" when the store coordinates exist and are not JSON null;
                        // otherwise it uses the store name and address as text.
                        mine.addView(bigBtn("🧭 Навигатор — в магазин", e -> openNavigator(o.has("storeLat") && !o.isNull("storeLat") ? o.optDouble("storeLat") + "," + o.optDouble("storeLng") : o.optString("storeName") + ", " + o.optString("storeAddress"))));
                        // org.json returns the text "null" for a JSON null, so a timestamp counts
                        // as set only when it is neither empty nor "null".
                        boolean handed = !o.optString("sellerHandoverAt").isEmpty() && !"null".equals(o.optString("sellerHandoverAt"));
                        boolean pickedUp = !o.optString("courierPickupAt").isEmpty() && !"null".equals(o.optString("courierPickupAt"));
                        // Pickup needs two sides, the courier's confirmation and the store's
                        // handover. If the courier has confirmed but the store has not, only a
                        // wait message shows; otherwise the pickup button appears, with a note
                        // when the store has already handed over.
                        if (pickedUp && !handed) mine.addView(Ui.warn(MainActivity.this, "✅ Вы подтвердили получение. Ждём, пока магазин нажмёт «Передать курьеру». Потом заказ будет в доставке."));
                        else { if (handed) mine.addView(Ui.warn(MainActivity.this, "Магазин передал пакеты. Подтвердите получение."));
                            mine.addView(bigBtn("📦 Получил пакеты от магазина", e -> api.post("/api/courier/orders/" + o.optString("id") + "/picked-up", Api.json(), api.get("token"), new Api.Cb() {
                                // A response status of "picked_up" means both sides are done; any
                                // other status means the store has not handed over yet.
                                public void ok(JSONObject r) { Ui.toast(MainActivity.this, "picked_up".equals(r.optString("status")) ? "Пакеты у вас. Теперь к покупателю." : "Вы подтвердили. Ждём магазин: «Передать курьеру»."); showOrders(); }
                                public void err(String m) { Ui.toast(MainActivity.this, m); }
                            }))); }
                    }
                    if (st.equals("picked_up")) {
                        mine.addView(bigBtn("🧭 Навигатор — к покупателю", e -> openNavigator(o.has("customerLat") && !o.isNull("customerLat") ? o.optDouble("customerLat") + "," + o.optDouble("customerLng") : cust.optString("address"))));
                        // Restore the photo from the cache file when it is not in memory.
                        if (photoBitmap == null) {
                            // The file name matches the one takePhoto gives the camera. The photo
                            // is restored only if the file is non-empty and decodes, and it is
                            // rotated like a fresh capture. With several picked_up orders, the
                            // first whose file loads claims photoBitmap, because later ones see it
                            // as non-null.
                            File leftover = new File(getCacheDir(), "delivery-" + o.optString("id") + ".jpg");
                            if (leftover.exists() && leftover.length() > 0) {
                                Bitmap b = decodeScaled(leftover, 1280);
                                if (b != null) { photoBitmap = rotateByExif(leftover, b); photoOrderId = o.optString("id"); }
                            }
                        }
                        // havePhoto needs the bitmap in memory to belong to this exact order.
                        boolean havePhoto = o.optString("id").equals(photoOrderId) && photoBitmap != null;
                        boolean serverHasPhoto = o.optBoolean("hasDeliveryPhoto");
                        mine.addView(Ui.text(MainActivity.this,
                            "📷 Сфотографируйте пакеты у двери покупателя. Без фото доставку отметить нельзя. Лица людей и документы не фотографируйте."));
                        if (havePhoto) {
                            ImageView iv = new ImageView(MainActivity.this);
                            iv.setImageBitmap(photoBitmap); iv.setAdjustViewBounds(true);
                            iv.setMaxHeight(Ui.dp(MainActivity.this, 360));
                            mine.addView(iv);
                            mine.addView(Ui.text(MainActivity.this, "Фото готово ✅ Можно переснять."));
                        } else if (serverHasPhoto) {
                            mine.addView(Ui.text(MainActivity.this, "Фото доставки уже загружено ✅"));
                            // If the server already holds a photo and there is none locally,
                            // Ui.deliveryPhoto shows the uploaded one.
                            Ui.deliveryPhoto(MainActivity.this, mine, api, o, api.get("token"));
                        }
                        mine.addView(bigBtn((havePhoto || serverHasPhoto) ? "📷 Переснять фото доставки" : "📷 Сфотографировать доставку",
                            e -> takePhoto(o.optString("id"))));
                        Button done = bigBtn("Доставлено покупателю", e -> deliverWithPhoto(o));
                        // The button stays disabled until a local photo or an uploaded one exists.
                        done.setEnabled(havePhoto || serverHasPhoto);
                        if (!done.isEnabled()) mine.addView(Ui.warn(MainActivity.this, "Кнопка «Доставлено» включится после фото."));
                        mine.addView(done);
                    }
                    // A delivered order gets a rating form prefilled with the courier's earlier
                    // votes, which are posted to the shared orders ratings endpoint.
                    if (st.equals("delivered")) Ui.ratingForm(MainActivity.this, mine, "Покупатель", "Магазин", Ui.myRating(o,"customer"), Ui.myRating(o,"store"),
                        (c,s) -> { JSONObject b = Api.json(); try { b.put("customerVote",c); b.put("storeVote",s);} catch(Exception e){}
                            api.post("/api/orders/" + o.optString("id") + "/ratings", b, api.get("token"), new Api.Cb() {
                                public void ok(JSONObject r) { Ui.toast(MainActivity.this,"Спасибо за оценку"); showOrders(); }
                                public void err(String m) { Ui.toast(MainActivity.this,m); } }); });
                } }
            public void err(String m) {} }); }

    String earningStatusRu(JSONObject d) {
        // An unknown or missing status returns "", which leaves the last line of the entry blank.
        switch (d.optString("earningStatus")) {
            case "pending_operator_check": return "⏳ Ожидание проверки оператора";
            case "approved_paid": return "✅ Отправлено на ваш MBank";
            case "approved_payout_pending": return "✅ Доставка подтверждена, перевод на MBank готовится";
            case "held": return "⛔ Заморожено оператором: " + d.optString("holdReason");
            default: return "";
        }
    }

    /** Courier delivery history, rendered by the shared History. */
    void showHistory() {
        ordersScreen = false;
        root = Ui.col(this);
        root.addView(Ui.title(this, "🧾 История доставок"));
        root.addView(Ui.muted(this, "Ваши заказы: магазин, покупатель, адрес, заработок за доставку.", 13.5f));
        LinearLayout box = Ui.col(this);
        box.addView(Ui.text(this, "Загружаем…"));
        root.addView(box);
        root.addView(Ui.btn(this, "Обновить", v -> showHistory()));
        root.addView(Ui.btn(this, "← К заказам", v -> showOrders()));
        setContentView(Ui.scroll(this, root));
        // The "Загружаем…" placeholder stays until the reply. History.render fills box on success;
        // on error, box is cleared and shows the warning.
        api.getObj("/api/courier/history", api.get("token"), new Api.Cb() {
            public void ok(JSONObject o) {
                History.render(MainActivity.this, box, o, "courier",
                    "Доставок пока нет. Примите готовый заказ рядом — он появится здесь.");
            }
            public void err(String m) { box.removeAllViews(); box.addView(Ui.warn(MainActivity.this, m)); }
        });
    }

    /**
     * Like history, this screen shows a placeholder that the reply replaces, and clears
     * ordersScreen so polling leaves it in place.
     */
    void showMoney() { ordersScreen = false;
        root = Ui.col(this);
        root.addView(Ui.title(this, "💰 Мои деньги"));
        LinearLayout box = Ui.col(this); root.addView(box);
        box.addView(Ui.text(this, "Загружаем…"));
        root.addView(Ui.btn(this, "Обновить", v -> showMoney()));
        root.addView(Ui.btn(this, "← К заказам", v -> showOrders()));
        setContentView(Ui.scroll(this, root));
        api.getObj("/api/courier/money", api.get("token"), new Api.Cb() {
            public void ok(JSONObject o) { box.removeAllViews();
                // Totals come from the nested balance object; today's earnings, the amount
                // awaiting check and the amount sent come from the top level.
                JSONObject b = o.optJSONObject("balance");
                box.addView(Ui.title(MainActivity.this, "⏳ Ожидание проверки оператора: " + o.optInt("awaitingOperatorCheck") + " сом"));
                box.addView(Ui.text(MainActivity.this, "Заработал сегодня: " + o.optInt("earnedToday") + " сом\n" +
                    "Заработал всего: " + b.optInt("earnedTotal") + " сом (доставок: " + b.optInt("deliveredCount") + ")\n" +
                    "✅ Подтверждено, перевод готовится: " + b.optInt("payableBalance") + " сом\n" +
                    "✅ Отправлено на ваш MBank: " + o.optInt("sentToMbankTotal") + " сом" +
                    (b.optInt("heldBalance") > 0 ? "\n⛔ Заморожено оператором: " + b.optInt("heldBalance") + " сом" : "")));
                // The fee shown falls back to 100 when the response has no deliveryFee.
                box.addView(Ui.text(MainActivity.this, "Как вы получаете деньги:\n• Товары всегда оплачены через MBank — деньги у покупателя не берите.\n• Сразу после доставки оператор проверяет статус и фото.\n• Оператор сразу переводит ваш заработок " + o.optInt("deliveryFee", 100) + " сом на ваш MBank по номеру телефона."));
                JSONArray d = o.optJSONArray("deliveries");
                box.addView(Ui.title(MainActivity.this, "История доставок"));
                if (d == null || d.length() == 0) box.addView(Ui.text(MainActivity.this, "Доставок пока нет"));
                else for (int i = 0; i < d.length(); i++) { JSONObject x = d.optJSONObject(i);
                    box.addView(Ui.text(MainActivity.this, x.optString("orderId") + " • " + x.optString("storeName") + " → " + x.optString("address") + "\n💰 Заработал: " + x.optInt("earning") + " сом • MBank\n" + earningStatusRu(x))); }
                JSONArray tx = o.optJSONArray("transactions");
                if (tx != null && tx.length() > 0) { box.addView(Ui.title(MainActivity.this, "Выплаты на MBank"));
                    for (int i = 0; i < tx.length(); i++) { JSONObject t = tx.optJSONObject(i);
                        // Only transactions of type "payout" are listed. The timestamp has "T"
                        // replaced by a space and is cut to 16 characters, so
                        // "YYYY-MM-DDTHH:MM:SS" shows as "YYYY-MM-DD HH:MM"; shorter strings are
                        // kept whole.
                        if (t.optString("type").equals("payout"))
                            box.addView(Ui.text(MainActivity.this, "💸 Отправлено на ваш MBank: " + t.optInt("amount") + " сом\n" + t.optString("at").replace("T", " ").substring(0, Math.min(16, t.optString("at").length())))); } } }
            public void err(String m) { box.removeAllViews(); box.addView(Ui.warn(MainActivity.this, m)); } }); }

    // Камера пишет фото в кэш приложения через content://kg.tezal.courier.photos/
    void takePhoto(String orderId) {
        // The order id is kept both in the field and in api storage, so onActivityResult can
        // recover it in a new process. A bitmap held for another order is dropped, so a cancelled
        // or failed capture cannot count it as this order's photo; its cache file stays.
        if (!orderId.equals(photoOrderId)) photoBitmap = null;
        photoOrderId = orderId;
        api.put("photoOrderId", orderId);
        File dir = getCacheDir();
        // Each order gets one file name, so a retake overwrites the same path and the cache
        // restore in showOrders finds it.
        File img = new File(dir, "delivery-" + orderId + ".jpg");
        Uri uri = Uri.parse("content://kg.tezal.courier.photos/" + img.getName());
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Uri также передаётся через ClipData, чтобы выданные права на него применились
        i.setClipData(ClipData.newRawUri("", uri));
        // If no app handles the capture intent, the courier gets a toast instead of a crash.
        try { startActivityForResult(i, REQ_PHOTO); }
        catch (ActivityNotFoundException e) { Ui.toast(MainActivity.this, "Камера не найдена на телефоне"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for any other request code are ignored.
        if (req != REQ_PHOTO) return;
        // Восстанавливаем orderId, если процесс успел убить Android (low-memory) пока открыта камера
        if (photoOrderId == null) photoOrderId = api.get("photoOrderId");
        // A cancelled capture keeps the bitmap already held for this order, if any.
        if (res != RESULT_OK) { Ui.toast(MainActivity.this, "Фото не сделано. Доставку без фото отметить нельзя."); return; }
        File f = new File(getCacheDir(), "delivery-" + photoOrderId + ".jpg");
        // Reads back the file named from photoOrderId, the same name takePhoto passed to the
        // camera.
        Bitmap raw = decodeScaled(f, 1280);
        if (raw == null) { Ui.toast(MainActivity.this, "Не удалось прочитать фото. Сфотографируйте ещё раз."); return; }
        photoBitmap = rotateByExif(f, raw);
        Ui.toast(MainActivity.this, "Фото готово ✅ Теперь нажмите «Доставлено покупателю».");
        // The redraw shows the preview and enables the "Delivered" button for that order.
        showOrders();
    }

    /** Декодирует с прореживанием (inSampleSize), затем уменьшает так, чтобы большая сторона не превышала maxSide */
    Bitmap decodeScaled(File f, int maxSide) {
        BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), info);
        // Sample sizes go up in powers of two. Example: 4000x3000 with maxSide 1280 tries 1
        // (4000), 2 (2000), then 4 (1000) and stops, so the image decodes near 1000x750. If the
        // bounds cannot be read, outWidth is -1, the sample stays 1 and the decode below returns
        // null.
        int sample = 1;
        int w = info.outWidth, h = info.outHeight;
        while (Math.max(w, h) / sample > maxSide) sample *= 2;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        if (b == null) return null;
        int bw = b.getWidth(), bh = b.getHeight();
        // Scales further only if the decoded image is still too large, keeping the aspect ratio:
        // 2000x1500 gives k = 0.64 and 1280x960.
        if (Math.max(bw, bh) > maxSide) {
            float k = (float) maxSide / Math.max(bw, bh);
            b = Bitmap.createScaledBitmap(b, Math.round(bw * k), Math.round(bh * k), true);
        }
        return b;
    }

    /** камера пишет EXIF-ориентацию, а не пишет в пиксели, это надо применять вручную */
    Bitmap rotateByExif(File f, Bitmap b) {
        try {
            // Only the 90, 180 and 270 orientations rotate; any other value, or a failure reading
            // EXIF, returns the bitmap unchanged.
            int ori = new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int deg = ori == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : ori == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : ori == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (deg == 0) return b;
            Matrix m = new Matrix();
            m.postRotate(deg);
            return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        } catch (Exception e) { return b; }
    }

    /**
     * Compresses to JPEG at quality 80, 65, 50, 35 and 20, stopping at the first result of at most
     * 1800 KiB (1 843 200 bytes). After quality 20 it stops even if the result is larger. The
     * Base64 text has no line breaks. photoBitmap must be non-null, which both callers check
     * first.
     */
    String photoBase64() {
        int q = 80;
        byte[] data;
        do { ByteArrayOutputStream os = new ByteArrayOutputStream();
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, q, os);
            data = os.toByteArray();
            q -= 15;
        } while (data.length > (1800 * 1024) && q >= 20);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    void deliverWithPhoto(JSONObject o) {
        String orderId = o.optString("id");
        // If the server has a photo and none is held locally for this order, the upload is skipped.
        if (o.optBoolean("hasDeliveryPhoto") && (photoBitmap == null || !orderId.equals(photoOrderId))) { markDelivered(orderId); return; } // уже загружено
        // A photo held for a different order does not count.
        if (photoBitmap == null || !orderId.equals(photoOrderId)) {
            Ui.toast(MainActivity.this, "Сначала сфотографируйте доставку 📷"); return;
        }
        Ui.toast(MainActivity.this, "Загружаем фото…");
        // The photo is uploaded first; the delivered call is made only after the upload succeeds.
        api.post("/api/courier/orders/" + orderId + "/delivery-photo", Api.json("photoBase64", photoBase64()), api.get("token"), new Api.Cb() {
            public void ok(JSONObject r) { markDelivered(orderId); }
            public void err(String m) { Ui.toast(MainActivity.this, "Фото не загрузилось: " + m); } });
    }

    void markDelivered(String orderId) {
        api.post("/api/courier/orders/" + orderId + "/delivered", Api.json(), api.get("token"), new Api.Cb() {
            // After success, the cache file is deleted and the photo state is cleared in memory
            // and in storage, so the restore step in showOrders cannot bring the old photo back.
            public void ok(JSONObject r) { new File(getCacheDir(), "delivery-" + orderId + ".jpg").delete();
                      photoBitmap = null; photoOrderId = null; api.put("photoOrderId", null);
                JSONObject earning = r.optJSONObject("earning");
                // The earned amount is added only when the response has an earning object.
                Ui.toast(MainActivity.this, "Доставлено ✅ Фото сохранено." + (earning != null ? " Вы заработали " + earning.optInt("amount") + " сом." : "")); showOrders(); }
            public void err(String m) { Ui.toast(MainActivity.this, m); } });
    }

    /**
     * Wraps Ui.btn with 22-unit text, extra padding and a 150 minimum height.
     */
    Button bigBtn(String text, View.OnClickListener click) { Button b = Ui.btn(this, text, click); b.setTextSize(22); b.setPadding(24, 36, 24, 36); b.setMinHeight(150); return b; }

    void openNavigator(String target) {
        // Rejects null, blank text and text made only of commas and spaces, e.g. ", " built from
        // an empty store name and address.
        if (target == null || target.replace(",", "").trim().isEmpty()) { Ui.toast(MainActivity.this, "Адрес не указан"); return; }
        String q = Uri.encode(target.trim());
        // Tries a geo: URI with the target as the query first. If no app handles it, it opens a
        // web maps directions URL; if that also fails, it shows a toast.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + q))); return; }
        catch (ActivityNotFoundException e) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + q))); }
            catch (ActivityNotFoundException e2) { Ui.toast(MainActivity.this, "Не удалось открыть навигатор: " + target); }
        }
    }

    void confirmAccept(JSONObject o) {
        // The dialog repeats the warning. On acceptance the id is ignored so the alarm stops
        // ringing for it, and an error also redraws because the order may be gone. "Not now"
        // ignores the id and polls at once to update the sound.
        new AlertDialog.Builder(this)
            .setTitle("Принять заказ?")
            .setMessage("📍 " + o.optDouble("distanceKm") + " км до магазина\n" + o.optString("storeName") + " → " + o.optString("address") + "\n\n" + WARNING)
            .setPositiveButton("Принимаю, доставлю", (d, w) ->
                api.post("/api/courier/orders/" + o.optString("id") + "/accept", Api.json(), api.get("token"), new Api.Cb() {
                    public void ok(JSONObject r) { ignoredOrders.add(o.optString("id")); AlertSound.stop(); Ui.toast(MainActivity.this, "Заказ ваш. Доставьте его."); showOrders(); }
                    public void err(String m) { Ui.toast(MainActivity.this, m); showOrders(); } }))
            .setNegativeButton("Не сейчас", (d, w) -> { ignoredOrders.add(o.optString("id")); pollAvailable(); })
            .show();
    }
}
