/*
 * The support form: name and phone prefilled, a message to the operator, sent with the role, the
 * token (if any) and the order id (if any).
 */
package kg.tezal.core;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class Support {
    public static void show(Activity a, Api api, String role, String token, String name, String phone, String orderId, Runnable back) {
        LinearLayout root = Ui.col(a);
        root.addView(Ui.title(a, "Техподдержка"));
        EditText n = Ui.field(a, "Имя"); n.setText(name);
        EditText p = Ui.field(a, "+996 …"); p.setText(phone);
        EditText m = Ui.field(a, "Опишите проблему"); m.setSingleLine(false); m.setMinLines(3);
        Ui.addLabeled(a, root, "Имя", n);
        Ui.addLabeled(a, root, "Телефон", p);
        Ui.addLabeled(a, root, "Сообщение оператору", m);
        root.addView(Ui.btn(a, "Отправить", v -> {
            String text = m.getText().toString().trim();
            if (text.isEmpty()) { Ui.toast(a, "Напишите сообщение"); return; }
            api.post("/api/support", Api.json("role", role, "name", n.getText().toString().trim(), "phone", p.getText().toString().trim(), "message", text, "orderId", orderId), token, new Api.Cb() {
                public void ok(JSONObject r) { Ui.toast(a, "Сообщение отправлено оператору ✅"); back.run(); }
                public void err(String e) { Ui.toast(a, e); }
            });
        }));
        root.addView(Ui.btn(a, "← Назад", v -> back.run()));
        a.setContentView(Ui.scroll(a, root));
    }
}
