package kg.tezal.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One test a job of ../shared/JOBS.md, through MainActivity against stubs/server.py. */
public class JobsTest extends AppTest {
    boolean ringing() { return shadowOf(app.getSystemService(Vibrator.class)).isVibrating(); }

    /** Takes the courier's order A-101 through accept and both sides of the pickup, on the server. */
    void pickedUp() throws Exception {
        signIn();
        String token = api.get("token");
        call("POST", "/api/courier/orders/A-101/accept", token, null);
        call("POST", "/api/courier/orders/A-101/picked-up", token, null);
        call("POST", "/api/store/orders/A-101/handover", "store-s1", null);
        click("Обновить");
        until(() -> screen().contains("Сфотографировать доставку"));
    }

    /** The camera writes a 2000x1000 JPEG turned by EXIF through the photo provider; waits for the button it enables. */
    void photograph() throws Exception {
        click("Сфотографировать доставку");
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://kg.tezal.courier.photos/delivery-A-101.jpg", uri.toString());
        try (OutputStream os = a.getContentResolver().openOutputStream(uri)) { ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", os); }
        ExifInterface exif = new ExifInterface(new File(a.getCacheDir(), "delivery-A-101.jpg").getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        until(() -> screen().contains("Доставлено покупателю") && find("Доставлено покупателю").isEnabled());
    }

    @Test public void startShowsRegistrationOrOrdersBySavedToken() {
        launch();
        assertTrue(screen().contains("Tezal Курьер"));
        assertTrue(api.get("fcmToken").startsWith("device-"));
        signIn();
        launch();
        assertTrue(screen().contains("Готовые заказы"));
    }

    @Test public void serverFieldPointsTheAppAtTheServer() {
        api.put("server", null);
        launch();
        fill("http://localhost:8080", url);
        assertEquals(url, api.get("server"));
        click("Зарегистрироваться");
        until(() -> toast() != null);
        assertEquals("[400] Заполните имя, фамилию, ИНН и телефон", toast());
    }

    @Test public void registerShowsNoteThenLoginAndRefusesBadInn() {
        launch();
        fill("Например: Нурлан", "Нурлан"); fill("Например: Асанов", "Асанов");
        fill("14 цифр, как в ID-карте", "1234"); fill("Например: +996 700 123 456", "+996 700 123 456");
        click("Зарегистрироваться");
        until(() -> toast() != null);
        assertEquals("[400] ИНН — это 14 цифр, как в ID-карте", toast());
        fill("1234", "12345678901234");
        click("Зарегистрироваться");
        until(() -> screen().contains("Вход курьера"));
        assertTrue(toast().startsWith("Заявка принята"));
        assertEquals("Нурлан Асанов", api.get("courierName"));
    }

    @Test public void loginSavesTokenAndListsNearbyOrders() {
        launch();
        click("Уже зарегистрирован");
        fill("+996 700 123 456", "+996700111222"); fill("14 цифр", "99999999999999");
        click("Войти");
        until(() -> toast() != null);
        assertEquals("[401] Неверный телефон или ИНН", toast());
        signIn();
        assertEquals("Азамат Беков", api.get("courierName"));
        until(() -> screen().contains("A-102") || screen().contains("Токтогула"));
        assertTrue(screen().contains("ул. Киевская, 77") && screen().contains("ул. Токтогула, 95"));
        assertFalse(screen().contains("ул. Ахунбаева"));
    }

    @Test public void locationIsSentOnceThePermissionIsGranted() {
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        signIn();
        until(() -> screen().contains("Отправьте локацию"));
        assertTrue(screen().contains("📍 Включите локацию: без неё"));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(77, new String[0], new int[0]);
        until(() -> screen().contains("ПРИНЯТЬ"));
        assertTrue(screen().contains("📍 Ваша локация: 42.87700, 74.60000 (±13 м)"));
    }

    @Test public void alarmRingsUntilEachOrderIsSilenced() {
        signIn();
        until(this::ringing);
        click("Не сейчас — выключить");
        until(() -> screen().contains("ПРИНЯТЬ"));
        assertTrue(ringing());
        click("ул. Токтогула, 95");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> !ringing());
    }

    @Test public void acceptMovesTheOrderUnderMine() {
        signIn();
        click("ул. Киевская, 77, кв. 5\nПокупатель");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> screen().contains("A-101 • Принят вами") && screen().contains("ул. Токтогула, 95"));
        assertFalse(screen().contains("→ ул. Киевская"));
    }

    @Test public void pickupNeedsTheStoresHandoverInEitherOrder() throws Exception {
        signIn();
        String token = api.get("token");
        call("POST", "/api/courier/orders/A-101/accept", token, null);
        call("POST", "/api/courier/orders/A-102/accept", token, null);
        call("POST", "/api/store/orders/A-102/handover", "store-s1", null);
        click("Обновить");
        until(() -> screen().contains("Магазин передал пакеты"));
        click("Получил пакеты от магазина");
        until(() -> screen().contains("Вы подтвердили получение"));
        assertEquals("Вы подтвердили. Ждём магазин: «Передать курьеру».", toast());
        click("Получил пакеты от магазина");
        until(() -> toast().startsWith("Пакеты у вас"));
        call("POST", "/api/store/orders/A-101/handover", "store-s1", null);
        click("Обновить");
        until(() -> screen().contains("A-101 • В доставке") && screen().contains("A-102 • В доставке"));
    }

    @Test public void navigatorOpensGeoThenWebMapsAndRefusesAnEmptyTarget() throws Exception {
        signIn();
        call("POST", "/api/courier/orders/A-101/accept", api.get("token"), null);
        click("Обновить");
        until(() -> screen().contains("Навигатор — в магазин"));
        click("Навигатор — в магазин");
        assertEquals("geo:0,0?q=42.8765%2C74.6045", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=%D0%BF%D1%80.%20%D0%A7%D1%83%D0%B9%2C%20120");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new android.content.pm.ResolveInfo());
        a.openNavigator("пр. Чуй, 120");
        assertEquals(web, shadowOf(a).getNextStartedActivity().getData());
        a.openNavigator(" , ");
        assertEquals("Адрес не указан", toast());
    }

    @Test public void photoIsScaledTurnedPreviewedAndRestoredFromCache() throws Exception {
        pickedUp();
        photograph();
        Bitmap b = ((BitmapDrawable) preview().getDrawable()).getBitmap();
        assertEquals(500, b.getWidth());
        assertEquals(1000, b.getHeight());
        launch();
        until(() -> screen().contains("Фото готово ✅ Можно переснять."));
    }

    ImageView preview() { for (View v : views(a.getWindow().getDecorView())) if (v instanceof ImageView) return (ImageView) v; return null; }

    @Test public void deliveredUploadsThePhotoAndShowsTheEarning() throws Exception {
        pickedUp();
        photograph();
        click("Доставлено покупателю");
        until(() -> toast().startsWith("Доставлено"));
        assertEquals("Доставлено ✅ Фото сохранено. Вы заработали 100 сом.", toast());
        assertFalse(new File(a.getCacheDir(), "delivery-A-101.jpg").exists());
        until(() -> screen().contains("A-101 • Доставлен"));
    }

    @Test public void deliveredIsRefusedWithoutAPhoto() throws Exception {
        pickedUp();
        a.deliverWithPhoto(new JSONObject().put("id", "A-101"));
        assertEquals("Сначала сфотографируйте доставку 📷", toast());
        a.markDelivered("A-101");
        until(() -> toast().startsWith("[400]"));
        assertEquals("[400] Сначала загрузите фото доставки", toast());
        photograph();
        a.takePhoto("A-102");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        a.deliverWithPhoto(new JSONObject().put("id", "A-102"));
        assertEquals("Сначала сфотографируйте доставку 📷", toast());
    }

    @Test public void ratingsOfADeliveredOrderAreSent() throws Exception {
        signIn();
        until(() -> screen().contains("Оценить"));
        List<RatingBar> bars = bars();
        bars.get(0).setRating(4); bars.get(1).setRating(2);
        click("Оценить");
        until(() -> "Спасибо за оценку".equals(toast()) && !bars().isEmpty() && bars().get(0) != bars.get(0));
        assertEquals(4, bars().get(0).getRating(), 0);
        assertEquals(2, bars().get(1).getRating(), 0);
    }

    List<RatingBar> bars() {
        List<RatingBar> out = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView())) if (v instanceof RatingBar) out.add((RatingBar) v);
        return out;
    }

    @Test public void moneyShowsBalancesDeliveriesAndPayouts() {
        signIn();
        click("Мои деньги");
        until(() -> screen().contains("Ожидание проверки оператора: 100 сом"));
        String s = screen();
        assertTrue(s.contains("Заработал всего: 420 сом (доставок: 4)\n✅ Подтверждено, перевод готовится: 100 сом\n✅ Отправлено на ваш MBank: 100 сом\n⛔ Заморожено оператором: 120 сом"));
        assertTrue(s.contains("B-092 • Ош Базар Фрукты → ул. Логвиненко, 21\n💰 Заработал: 120 сом • MBank\n⛔ Заморожено оператором: на фото нет пакетов"));
        assertTrue(s.contains("💸 Отправлено на ваш MBank: 100 сом\n2026-11-02 20:00"));
    }

    @Test public void historyListsTheDeliveries() {
        signIn();
        click("История доставок");
        until(() -> screen().contains("A-093 • Доставлен"));
        assertTrue(screen().contains("Магазин: Ош Базар Фрукты\nПокупатель: Айгуль, ул. Логвиненко, 21\n💰 Заработал: 120 сом\n2026-11-04 18:45"));
    }

    @Test public void supportSendsAMessageAndGoesBack() {
        signIn();
        click("Техподдержка");
        click("Отправить");
        assertEquals("Напишите сообщение", toast());
        fill("Опишите проблему", "Магазин закрыт");
        click("Отправить");
        until(() -> screen().contains("Готовые заказы"));
        assertEquals("Сообщение отправлено оператору ✅", toast());
    }

    @Test public void soundCheckPlaysTheAlarmOnce() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> played.add(p));
        signIn();
        played.clear();
        click("Проверить звук");
        assertEquals(1, played.size());
        assertTrue(played.get(0).isPlaying());
        assertFalse(played.get(0).isLooping());
    }

    @Test public void logoutAndA403SignOut() {
        signIn();
        until(this::ringing);
        click("Выйти");
        assertTrue(screen().contains("Вход курьера"));
        assertNull(api.get("token"));
        assertNull(api.get("fcmToken"));
        assertFalse(ringing());
        api.put("token", "unknown");
        launch();
        until(() -> screen().contains("Вход курьера"));
        assertEquals("[403] Войдите заново", toast());
        assertNull(api.get("token"));
    }
}
