#!/usr/bin/env python3
"""Stand-in for the Tezal server, which can't be had here: the courier's side of it, with the
store's handover call, over JSON and HTTP. State lives in memory, seeded from seed.json beside this
file. Usage: python3 server.py [port]  (default 8080, on localhost)."""
import base64, datetime, json, math, os, re, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8"))
STORES = {s["id"]: s for s in DATA["stores"]}
CUSTOMERS = {c["phone"]: c for c in DATA["customers"]}
COURIERS = DATA["couriers"]
ORDERS = {o["id"]: o for o in DATA["orders"]}
PAYOUTS, SUPPORT, PUSH, TOKENS, LOCATIONS, PHOTOS = DATA["payouts"], [], {}, {}, {}, {}


class Refused(Exception):
    def __init__(self, code, error):
        self.code, self.error = code, error


def now():
    return datetime.datetime.now().isoformat(timespec="seconds")


def digits(s):
    return re.sub(r"\D", "", s or "")


def km(lat1, lng1, lat2, lng2):
    r = math.radians
    h = math.sin(r(lat2 - lat1) / 2) ** 2 + math.cos(r(lat1)) * math.cos(r(lat2)) * math.sin(r(lng2 - lng1) / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(h))


def avg(votes):
    return round(sum(votes) / len(votes), 1) if votes else 0


def order_view(o, courier=None):
    """The order as the courier's app reads it."""
    s, c = STORES[o["storeId"]], CUSTOMERS[o["customer"]]
    v = {k: o.get(k) for k in ("id", "status", "address", "instruction", "total", "items", "deliveryFee",
                               "sellerHandoverAt", "courierPickupAt", "deliveredAt", "customerVote", "storeVote")}
    v.update(storeName=s["name"], storeAddress=s["address"], storeLat=s["lat"], storeLng=s["lng"],
             storeRating=avg(s["votes"]), storeRatingCount=len(s["votes"]),
             customerRating=avg(c["votes"]), customerRatingCount=len(c["votes"]),
             hasDeliveryPhoto=o["id"] in PHOTOS)
    if courier and o.get("courierId") == courier["id"]:
        v.update(customer={"name": c["name"], "phone": c["phone"], "address": o["address"]},
                 customerLat=o.get("lat"), customerLng=o.get("lng"))
    return v


def mine(courier, oid, status):
    o = ORDERS.get(oid)
    if not o or o.get("courierId") != courier["id"]:
        raise Refused(404, "Заказ не найден")
    if o["status"] not in status:
        raise Refused(409, "Заказ сейчас в статусе " + o["status"])
    return o


def vote(body, key):
    v = body.get(key)
    if not isinstance(v, int) or not 1 <= v <= 5:
        raise Refused(400, "Оценка — от 1 до 5")
    return v


def register(body, _):
    f = {k: str(body.get(k) or "").strip() for k in ("firstName", "lastName", "inn", "phone")}
    if not all(f.values()):
        raise Refused(400, "Заполните имя, фамилию, ИНН и телефон")
    if not re.fullmatch(r"\d{14}", f["inn"]):
        raise Refused(400, "ИНН — это 14 цифр, как в ID-карте")
    if any(c["inn"] == f["inn"] for c in COURIERS):
        raise Refused(409, "Курьер с этим ИНН уже зарегистрирован")
    COURIERS.append(dict(f, id="c%d" % (len(COURIERS) + 1)))
    return {"note": "Заявка принята ✅ Оператор проверит вашу ID-карту. Войдите по телефону и ИНН."}


def login(body, _):
    for c in COURIERS:
        if c["inn"] == str(body.get("inn", "")).strip() and digits(c["phone"]) == digits(body.get("phone")):
            token = secrets.token_hex(16)
            TOKENS[token] = c
            return {"token": token, "courier": {k: c[k] for k in ("firstName", "lastName", "phone")}}
    raise Refused(401, "Неверный телефон или ИНН")


def location(body, courier):
    LOCATIONS[courier["id"]] = (float(body["lat"]), float(body["lng"]))
    return {"ok": True}


def available(_, courier):
    here = LOCATIONS.get(courier["id"])
    if not here:
        return {"locationRequired": True, "message": "Отправьте локацию: заказы видны, только если магазин не дальше 3 км от вас.", "orders": []}
    out = []
    for o in ORDERS.values():
        s = STORES[o["storeId"]]
        d = km(here[0], here[1], s["lat"], s["lng"])
        if o["status"] == "ready" and not o.get("courierId") and d <= 3:
            out.append(dict(order_view(o), distanceKm=round(d, 1)))
    return {"orders": sorted(out, key=lambda v: v["distanceKm"])}


def my_orders(_, courier):
    return [order_view(o, courier) for o in ORDERS.values() if o.get("courierId") == courier["id"]]


def accept(_, courier, oid):
    o = ORDERS.get(oid)
    if not o or o["status"] != "ready" or o.get("courierId"):
        raise Refused(409, "Заказ уже взял другой курьер")
    o.update(status="accepted", courierId=courier["id"], acceptedAt=now())
    return order_view(o, courier)


def both_sides(o):
    if o.get("sellerHandoverAt") and o.get("courierPickupAt"):
        o["status"] = "picked_up"
    return {"status": o["status"]}


def picked_up(_, courier, oid):
    o = mine(courier, oid, ("accepted",))
    o["courierPickupAt"] = now()
    return both_sides(o)


def handover(_, store, oid):
    o = ORDERS.get(oid)
    if not o or o["storeId"] != store["id"]:
        raise Refused(404, "Заказ не найден")
    if o["status"] != "accepted":
        raise Refused(409, "Заказ ещё не принят курьером")
    o["sellerHandoverAt"] = now()
    return both_sides(o)


def delivery_photo(body, courier, oid):
    o = mine(courier, oid, ("picked_up",))
    try:
        base64.b64decode(body["photoBase64"], validate=True)
    except Exception:
        raise Refused(400, "Фото не прочитано")
    PHOTOS[o["id"]] = body["photoBase64"]
    return {"ok": True, "hasDeliveryPhoto": True}


def photo_of(_, courier, oid):
    mine(courier, oid, ("picked_up", "delivered"))
    if oid not in PHOTOS:
        raise Refused(404, "Фото нет")
    return {"photoBase64": PHOTOS[oid]}


def delivered(_, courier, oid):
    o = mine(courier, oid, ("picked_up",))
    if oid not in PHOTOS:
        raise Refused(400, "Сначала загрузите фото доставки")
    o.update(status="delivered", deliveredAt=now(), earningStatus="pending_operator_check")
    return {"status": "delivered", "earning": {"amount": o["deliveryFee"], "status": o["earningStatus"]}}


def ratings(body, courier, oid):
    o = mine(courier, oid, ("delivered",))
    c, s = vote(body, "customerVote"), vote(body, "storeVote")
    for who, v, votes in (("customerVote", c, CUSTOMERS[o["customer"]]["votes"]), ("storeVote", s, STORES[o["storeId"]]["votes"])):
        if o.get(who):
            votes.remove(o[who])
        votes.append(v)
        o[who] = v
    return order_view(o, courier)


def delivered_of(courier):
    return sorted((o for o in ORDERS.values() if o.get("courierId") == courier["id"] and o["status"] == "delivered"),
                  key=lambda o: o["deliveredAt"], reverse=True)


def money(_, courier):
    done, today = delivered_of(courier), now()[:10]
    paid = [p for p in PAYOUTS if p["courierId"] == courier["id"]]
    def total(status):
        return sum(o["deliveryFee"] for o in done if o["earningStatus"] == status)
    tx = [{"type": "earning", "amount": o["deliveryFee"], "at": o["deliveredAt"]} for o in done]
    tx += [{"type": "payout", "amount": p["amount"], "at": p["at"]} for p in paid]
    return {"balance": {"earnedTotal": sum(o["deliveryFee"] for o in done), "deliveredCount": len(done),
                        "payableBalance": total("approved_payout_pending"), "heldBalance": total("held")},
            "awaitingOperatorCheck": total("pending_operator_check"),
            "earnedToday": sum(o["deliveryFee"] for o in done if o["deliveredAt"].startswith(today)),
            "sentToMbankTotal": sum(p["amount"] for p in paid), "deliveryFee": DATA["deliveryFee"],
            "deliveries": [{"orderId": o["id"], "storeName": STORES[o["storeId"]]["name"], "address": o["address"],
                            "earning": o["deliveryFee"], "earningStatus": o["earningStatus"], "holdReason": o.get("holdReason", "")} for o in done],
            "transactions": sorted(tx, key=lambda t: t["at"], reverse=True)}


def history(_, courier):
    return {"orders": [{"id": o["id"], "status": o["status"], "storeName": STORES[o["storeId"]]["name"],
                        "customerName": CUSTOMERS[o["customer"]]["name"], "address": o["address"],
                        "earning": o["deliveryFee"], "deliveredAt": o["deliveredAt"]} for o in delivered_of(courier)]}


def support(body, _):
    if not str(body.get("message") or "").strip():
        raise Refused(400, "Напишите сообщение")
    SUPPORT.append(dict(body, at=now()))
    return {"ok": True}


def push(body, courier):
    PUSH[courier["id"]] = {"role": body.get("role"), "token": body.get("token")}
    return {"ok": True}


# (method, path pattern, handler, who must sign in: None, "courier" or "store")
ROUTES = [
    ("POST", r"/api/courier/register", register, None),
    ("POST", r"/api/courier/login", login, None),
    ("POST", r"/api/courier/location", location, "courier"),
    ("GET", r"/api/courier/orders/available", available, "courier"),
    ("GET", r"/api/courier/orders/mine", my_orders, "courier"),
    ("POST", r"/api/courier/orders/([^/]+)/accept", accept, "courier"),
    ("POST", r"/api/courier/orders/([^/]+)/picked-up", picked_up, "courier"),
    ("POST", r"/api/courier/orders/([^/]+)/delivery-photo", delivery_photo, "courier"),
    ("POST", r"/api/courier/orders/([^/]+)/delivered", delivered, "courier"),
    ("GET", r"/api/orders/([^/]+)/delivery-photo", photo_of, "courier"),
    ("POST", r"/api/orders/([^/]+)/ratings", ratings, "courier"),
    ("GET", r"/api/courier/money", money, "courier"),
    ("GET", r"/api/courier/history", history, "courier"),
    ("POST", r"/api/store/orders/([^/]+)/handover", handover, "store"),
    ("POST", r"/api/support", support, None),
    ("POST", r"/api/push/register", push, "courier"),
]


class Handler(BaseHTTPRequestHandler):
    def handle_one(self, method):
        try:
            for m, pattern, fn, who in ROUTES:
                match = re.fullmatch(pattern, self.path.split("?")[0])
                if m == method and match:
                    n = int(self.headers.get("Content-Length") or 0)
                    body = json.loads(self.rfile.read(n) or b"{}") if n else {}
                    token = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
                    user = TOKENS.get(token)
                    if who == "store":
                        user = next((s for s in STORES.values() if s["token"] == token), None)
                    if who and not user:
                        raise Refused(403, "Войдите заново")
                    self.answer(200, fn(body, user, *match.groups()))
                    return
            raise Refused(404, "Нет такого адреса: " + self.path)
        except Refused as e:
            self.answer(e.code, {"error": e.error})
        except (ValueError, KeyError, TypeError) as e:
            self.answer(400, {"error": "Неверный запрос: %s" % e})

    def do_GET(self):
        self.handle_one("GET")

    def do_POST(self):
        self.handle_one("POST")

    def answer(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print("Tezal server stand-in on http://localhost:%d" % port, flush=True)
    server.serve_forever()
