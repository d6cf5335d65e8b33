#!/usr/bin/env python3
"""Stand-in for the app's back-office server (the only outside party of the owner app).

Written from the app's own client (OwnerApi.kt) and parsers (OwnerModels.kt): the same paths,
methods, bodies and JSON keys, doing the work in memory. State comes from stubs/seed.json at start
and again on POST /stub/reset. Calls under /stub/ play the outside world (a new channel order, a
WhatsApp scan or drop, a new app build); the app never makes them.

    python3 stubs/server.py PORT      (PORT 0 picks a free one; the first line printed is the port)
"""
import base64
import copy
import datetime
import http.server
import json
import os
import random
import re
import secrets
import struct
import sys
import threading
import urllib.parse
import zlib

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
STOCK_IN = {"purchase", "return", "opening"}
STOCK_OUT = {"wastage", "damage", "sale", "correction_out", "transfer_out"}
LOCK = threading.RLock()


class ApiError(Exception):
    def __init__(self, status, message, code):
        super().__init__(message)
        self.status, self.message, self.code = status, message, code


def now():
    return datetime.datetime.now(datetime.timezone.utc)


def iso(t):
    return t.strftime("%Y-%m-%dT%H:%M:%S.%fZ")


def new_id(prefix):
    return f"{prefix}-{secrets.token_hex(4)}"


class Store:
    def __init__(self):
        self.reset()

    def reset(self):
        with open(SEED) as f:
            seed = json.load(f)
        self.app_version = seed["appVersion"]
        self.accounts = seed["accounts"]
        self.businesses = seed["businesses"]
        self.sessions = {}      # token -> {"account", "business"}
        self.bot = {}           # token -> answer
        self.codes = {}         # two-step challenge or ("otp", login) -> details
        self.order_seq = 0
        for bid, biz in self.businesses.items():
            biz["id"] = bid
            biz["whatsapp"] = {"status": "disconnected", "wasConnected": False, "reconnectRequired": False}
            biz["inbox"] = []
            biz["nextOrderNo"] = {}
            orders = biz.pop("orders")
            biz["orders"] = []
            for seed_order in orders:
                order = self.build_order(biz, seed_order, now() - datetime.timedelta(minutes=seed_order.get("ageMinutes", 0)))
                if seed_order.get("paid"):
                    order["payments"].append({"method": seed_order["paid"], "amountMinor": order["totalMinor"]})
                    order["paidMinor"], order["status"] = order["totalMinor"], "paid"

    # ── lookups ────────────────────────────────────────────────────────────────
    def find(self, rows, rid, what):
        for row in rows:
            if row["id"] == rid:
                return row
        raise ApiError(404, f"Unknown {what}.", "not_found")

    def outlet(self, biz, outlet_id, required=True):
        if not outlet_id:
            if required:
                raise ApiError(400, "outletId is required.", "bad_request")
            return None
        return self.find(biz["outlets"], outlet_id, "outlet")

    def tables(self, biz):
        return [t | {"outletId": f["outletId"]} for f in biz["floors"] for t in f["tables"]]

    def item_stock(self, biz, outlet_id, item_id):
        return biz["stock"].setdefault(outlet_id, {}).setdefault(item_id, {"onHand": 0, "reorderLevel": None})

    # ── orders ─────────────────────────────────────────────────────────────────
    def build_order(self, biz, body, created):
        outlet = self.outlet(biz, body.get("outletId"))
        modes = biz["settings"]["orderFlow"]["modes"]
        mode = body.get("mode") or modes[0]
        if mode not in modes:
            raise ApiError(400, f"Order mode '{mode}' is not enabled.", "bad_mode")
        if not body.get("lines"):
            raise ApiError(400, "An order needs at least one line.", "empty_order")
        lines, subtotal, tax = [], 0, 0
        for line in body["lines"]:
            item = self.find(biz["items"], line.get("itemId"), "item")
            qty = float(line.get("quantity") or 0)
            if qty <= 0:
                raise ApiError(400, "Quantities must be positive.", "bad_quantity")
            if not item.get("available", True):
                raise ApiError(409, f"{item['name']} is not available.", "unavailable")
            amount = round(item["priceMinor"] * qty)
            bp = item.get("taxRateBp", 0)
            if item.get("taxInclusive"):
                line_tax = round(amount * bp / (10000 + bp))
                subtotal += amount - line_tax
            else:
                line_tax = round(amount * bp / 10000)
                subtotal += amount
            tax += line_tax
            lines.append({"itemId": item["id"], "name": item["name"], "quantity": qty,
                          "unitPriceMinor": item["priceMinor"], "note": line.get("note")})
        table_id = body.get("tableId") if mode == "dine_in" else None
        if table_id:
            table = self.find(self.tables(biz), table_id, "table")
            if table["outletId"] != outlet["id"]:
                raise ApiError(400, "That table belongs to another outlet.", "bad_table")
            if self.table_order(biz, table_id):
                raise ApiError(409, f"Table {table['name']} is occupied.", "table_occupied")
        customer = self.find(biz["customers"], body["customerId"], "customer") if body.get("customerId") else None
        number = biz["nextOrderNo"].get(outlet["id"], 1000) + 1
        biz["nextOrderNo"][outlet["id"]] = max(number, int(body.get("orderNo", number)))
        self.order_seq += 1
        order = {
            "id": body.get("id") or new_id("ord"), "seq": self.order_seq, "outletId": outlet["id"],
            "orderNo": str(body.get("orderNo", number)), "mode": mode, "status": "open",
            "channel": body.get("channel"), "channelStatus": body.get("channelStatus"),
            "customerId": customer and customer["id"], "customer": customer and dict(customer),
            "attributes": body.get("attributes") or {}, "note": body.get("note"), "tableId": table_id,
            "lines": lines, "subtotalMinor": subtotal, "taxMinor": tax, "totalMinor": subtotal + tax,
            "paidMinor": 0, "payments": [], "currency": biz["settings"]["locale"]["currency"],
            "deliveryPartner": None, "createdAt": iso(created),
        }
        biz["orders"].append(order)
        return order

    def table_order(self, biz, table_id):
        for order in biz["orders"]:
            if order.get("tableId") == table_id and order["status"] not in ("paid", "voided"):
                return order
        return None

    def order_json(self, order):
        """Keys without a value are left out, as the app's parsers read JSON null as text."""
        return {k: v for k, v in order.items() if k != "seq" and v is not None} | {
            "lines": [{k: v for k, v in line.items() if v is not None} for line in order["lines"]]}

    def pay(self, biz, order, body):
        method = (body.get("method") or "").strip()
        amount = int(body.get("amountMinor") or 0)
        if not method or amount <= 0:
            raise ApiError(400, "A payment needs a method and a positive amount.", "bad_payment")
        if order["status"] == "voided":
            raise ApiError(409, "The order is voided.", "order_voided")
        if method == "upi" and biz["settings"]["payments"]["upi"]["requireReference"] and not body.get("reference"):
            raise ApiError(400, "UPI payments need a reference.", "reference_required")
        order["payments"].append({"method": method, "amountMinor": amount, "reference": body.get("reference")})
        order["paidMinor"] += amount
        if order["paidMinor"] >= order["totalMinor"]:
            order["status"] = "paid"
        return {"order": self.order_json(order)}

    def today(self, biz, outlet_id):
        start = now().strftime("%Y-%m-%d")
        orders = [o for o in biz["orders"] if o["status"] != "voided" and o["createdAt"].startswith(start)
                  and (not outlet_id or o["outletId"] == outlet_id)]
        open_orders = [o for o in orders if o["status"] != "paid"]
        low = 0
        for item in biz["items"]:
            for oid, rows in biz["stock"].items():
                row = rows.get(item["id"])
                if item.get("trackStock") and row and (not outlet_id or oid == outlet_id):
                    level = row["reorderLevel"] if row["reorderLevel"] is not None else 5
                    low += 1 if 0 < row["onHand"] <= level else 0
        return {
            "totals": {"orders": len(orders), "grossMinor": sum(o["totalMinor"] for o in orders),
                       "paidMinor": sum(o["paidMinor"] for o in orders)},
            "openOrders": {"count": len(open_orders), "total": sum(o["totalMinor"] - o["paidMinor"] for o in open_orders)},
            "lowStock": low,
        }

    # ── riders ─────────────────────────────────────────────────────────────────
    def partners_for(self, biz, outlet_id):
        rows = []
        for p in biz["partners"]:
            own = not outlet_id or p.get("outletId") in (None, outlet_id)
            shared = p.get("sharedAcrossStores") and biz["sharing"]["acceptSharedRiders"]
            if own or shared:
                rows.append(p)
        return rows

    def partner_json(self, biz, p):
        outlet = next((o for o in biz["outlets"] if o["id"] == p.get("outletId")), None)
        hidden = {"pin", "bank", "earningPerDeliveryMinor"}
        return {k: v for k, v in p.items() if k not in hidden and v is not None} | {
            "hasPin": bool(p.get("pin"))} | ({"outletName": outlet["name"]} if outlet else {})

    def assign(self, biz, order, partner):
        order["deliveryPartner"] = {"id": partner["id"], "name": partner["name"]}

    # ── WhatsApp ───────────────────────────────────────────────────────────────
    def qr_png(self):
        size, cells = 84, [[random.random() < 0.5 for _ in range(21)] for _ in range(21)]
        rows = b"".join(b"\x00" + bytes(0 if cells[y * 21 // size][x * 21 // size] else 255 for x in range(size))
                        for y in range(size))
        def chunk(kind, data):
            return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
        png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 0, 0, 0, 0)) \
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
        return "data:image/png;base64," + base64.b64encode(png).decode()


STORE = Store()


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    # ── plumbing ───────────────────────────────────────────────────────────────
    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch(self.headers.get("X-HTTP-Method-Override", "POST").upper())

    def do_PUT(self):
        self.dispatch("PUT")

    def do_PATCH(self):
        self.dispatch("PATCH")

    def dispatch(self, method):
        url = urllib.parse.urlsplit(self.path)
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        self.cookies_out = []
        try:
            if self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
                self.body = {k: v[0] for k, v in urllib.parse.parse_qs(raw.decode()).items()}
            else:
                self.body = json.loads(raw) if raw.strip() else {}
            for pattern, verb, fn in ROUTES:
                m = re.fullmatch(pattern, url.path)
                if m and verb == method:
                    with LOCK:
                        result = fn(self, *[urllib.parse.unquote(g) for g in m.groups()])
                    if isinstance(result, tuple):
                        return self.reply(*result)
                    return self.reply(200, result)
            raise ApiError(404, f"No route {method} {url.path}.", "not_found")
        except ApiError as e:
            self.reply(e.status, {"error": e.message, "code": e.code})
        except (ValueError, TypeError, KeyError, AttributeError) as e:
            self.reply(400, {"error": f"Bad request: {e}", "code": "bad_request"})

    def reply(self, status, payload, content_type="application/json"):
        data = payload.encode() if isinstance(payload, str) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for cookie in self.cookies_out:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(data)

    def session(self):
        token = None
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Bearer "):
            token = auth[7:].strip()
        if not token:
            for part in self.headers.get("Cookie", "").split(";"):
                name, _, value = part.strip().partition("=")
                if name == "pos_session":
                    token = urllib.parse.unquote(value)
        s = STORE.sessions.get(token)
        if not s:
            raise ApiError(401, "Session expired. Please sign in again.", "unauthenticated")
        s["token"] = token
        return s

    def biz(self):
        return STORE.businesses[self.session()["business"]]

    def start_session(self, account, business_id):
        token, account_token = secrets.token_urlsafe(18), secrets.token_urlsafe(12)
        STORE.sessions[token] = {"account": account["id"], "business": business_id, "accountToken": account_token}
        self.cookies_out = [f"pos_session={token}; Path=/; HttpOnly", f"pos_account={account_token}; Path=/"]
        biz = STORE.businesses[business_id]
        return {"ok": True, "business": {"id": business_id, "name": biz["name"]}}

    def check_bot(self):
        answer = STORE.bot.pop(self.body.get("botToken") or "", None)
        if answer is None or str(answer) != str(self.body.get("botAnswer", "")).strip():
            raise ApiError(403, "Anti-bot check failed. Please try again.", "bot_check_failed")

    def account_for(self, login, password=None):
        login = (login or "").strip().lower()
        for account in STORE.accounts:
            if login in (account["login"], account["phone"]) and (password is None or password == account["password"]):
                return account
        if password is None:
            raise ApiError(404, "No account with that login.", "unknown_account")
        raise ApiError(401, "Invalid login or password.", "invalid_credentials")

    def pick_business(self, account):
        """The store to sign in to, or a 409 that asks for a choice."""
        wanted = (self.body.get("businessId") or "").strip().lower()
        if wanted:
            if wanted not in account["businesses"]:
                raise ApiError(404, "This account has no such store.", "unknown_business")
            return wanted, None
        if len(account["businesses"]) == 1:
            return account["businesses"][0], None
        choices = [{"id": b, "name": STORE.businesses[b]["name"]} for b in account["businesses"]]
        return None, (409, {"requiresBusinessChoice": True, "businesses": choices,
                            "message": "Select your business.", "error": "Choose a store."})


def send_code(kind, target):
    code = f"{random.randint(0, 999999):06d}"
    print(f"[{kind} code for {target}] {code}", flush=True)
    return code


# ── auth ──────────────────────────────────────────────────────────────────────
def bot_challenge(h):
    a, b = random.randint(2, 9), random.randint(1, 9)
    op = random.choice("+-")
    token = secrets.token_urlsafe(12)
    STORE.bot[token] = a + b if op == "+" else a - b
    return {"token": token, "prompt": f"What is {a} {op} {b}?", "minDelayMs": 400}


def sign_in(h):
    h.check_bot()
    account = h.account_for(h.body.get("login"), h.body.get("password", ""))
    business, choice = h.pick_business(account)
    if choice:
        return choice
    if account.get("twoStep"):
        challenge = secrets.token_urlsafe(12)
        STORE.codes[challenge] = {"account": account["id"], "business": business,
                                  "code": send_code("two-step", account["login"])}
        name, _, domain = account["login"].partition("@")
        return {"requiresVerification": True, "challengeToken": challenge, "channel": "email",
                "maskedTarget": f"{name[0]}***@{domain}"}
    return h.start_session(account, business)


def verify_two_step(h):
    pending = STORE.codes.get(h.body.get("challengeToken") or "")
    if not pending or pending["code"] != str(h.body.get("code", "")).strip():
        raise ApiError(401, "That code is not valid.", "invalid_code")
    del STORE.codes[h.body["challengeToken"]]
    account = next(a for a in STORE.accounts if a["id"] == pending["account"])
    return h.start_session(account, pending["business"])


def otp_request(h):
    h.check_bot()
    account = h.account_for(h.body.get("login"))
    business, choice = h.pick_business(account)
    if choice:
        return choice
    STORE.codes[("otp", account["id"])] = {"business": business, "code": send_code("one-time", account["login"])}
    return {"message": f"Verification code sent to {account['login']}."}


def otp_verify(h):
    account = h.account_for(h.body.get("login"))
    pending = STORE.codes.get(("otp", account["id"]))
    if not pending or pending["code"] != str(h.body.get("code", "")).strip():
        raise ApiError(401, "That code is not valid.", "invalid_code")
    business, _ = h.pick_business(account) if h.body.get("businessId") else (pending["business"], None)
    del STORE.codes[("otp", account["id"])]
    return h.start_session(account, business)


def switch_business(h):
    s = h.session()
    account = next(a for a in STORE.accounts if a["id"] == s["account"])
    business, choice = h.pick_business(account)
    if choice:
        raise ApiError(400, "businessId is required.", "bad_request")
    del STORE.sessions[s["token"]]
    return h.start_session(account, business)


def session_info(h):
    s = h.session()
    account = next(a for a in STORE.accounts if a["id"] == s["account"])
    biz = STORE.businesses[s["business"]]
    return {
        "business": {"id": biz["id"], "slug": biz["id"], "name": biz["name"]},
        "user": {"id": account["id"], "name": account["name"], "roles": ["owner"]},
        "businesses": [{"id": b, "slug": b, "name": STORE.businesses[b]["name"], "roles": ["owner"]}
                       for b in account["businesses"]],
    }


def sign_out(h):
    STORE.sessions.pop(h.session()["token"], None)
    h.cookies_out = ["pos_session=; Path=/; Max-Age=0", "pos_account=; Path=/; Max-Age=0"]
    return {"ok": True}


LOGIN_PAGE = """<!doctype html><html><head><title>Sign in</title></head><body>
<h1>Sign in</h1><p>{message}</p>
<form method="post" action="/login">
<input name="login" placeholder="Login"> <input name="password" type="password" placeholder="Password">
<input name="businessId" placeholder="Store code (optional)"> <button>Sign in</button></form></body></html>"""


def login_page(h):
    return 200, LOGIN_PAGE.format(message=""), "text/html"


def login_form(h):
    try:
        account = h.account_for(h.body.get("login"), h.body.get("password", ""))
        business, choice = h.pick_business(account)
        if choice:
            raise ApiError(409, "Enter one of your store codes: " + ", ".join(account["businesses"]), "choice")
        h.start_session(account, business)
        return 200, "<!doctype html><html><body><h1>Signed in</h1></body></html>", "text/html"
    except ApiError as e:
        return e.status, LOGIN_PAGE.format(message=e.message), "text/html"


def app_version(h):
    return dict(STORE.app_version)


# ── store data ────────────────────────────────────────────────────────────────
def outlets(h):
    return {"items": h.biz()["outlets"]}


def settings(h):
    return {"settings": h.biz()["settings"]}


def report_today(h):
    biz, outlet_id = h.biz(), h.query.get("outletId")
    STORE.outlet(biz, outlet_id, required=False)
    return STORE.today(biz, outlet_id)


def list_orders(h):
    biz = h.biz()
    oid = h.query.get("outletId")
    rows = sorted((o for o in biz["orders"] if not oid or o["outletId"] == oid), key=lambda o: (o["createdAt"], o["seq"]), reverse=True)
    return {"items": [STORE.order_json(o) for o in rows[: int(h.query.get("limit", 50))]]}


def create_order(h):
    biz = h.biz()
    return 201, STORE.order_json(STORE.build_order(biz, h.body, now()))


def order_of(h, order_id):
    return STORE.find(h.biz()["orders"], order_id, "order")


def kitchen(h, order_id):
    order = order_of(h, order_id)
    if order["status"] == "voided":
        raise ApiError(409, "The order is voided.", "order_voided")
    if order["status"] == "open":
        order["status"] = "in_kitchen"
    order["kitchenSentAt"] = iso(now())
    return STORE.order_json(order)


def payments(h, order_id):
    return STORE.pay(h.biz(), order_of(h, order_id), h.body)


def void(h, order_id):
    order = order_of(h, order_id)
    if order["status"] == "paid":
        raise ApiError(409, "A paid order cannot be voided.", "order_paid")
    order["status"], order["voidReason"], order["tableId"] = "voided", h.body.get("reason"), None
    return STORE.order_json(order)


def channel_queue(h):
    biz = h.biz()
    oid = STORE.outlet(biz, h.query.get("outletId"))["id"]
    rows = [o for o in biz["orders"] if o["outletId"] == oid and o.get("channel")
            and o.get("channelStatus") in ("new", "accepted") and o["status"] != "voided"]
    return {"items": [STORE.order_json(o) for o in sorted(rows, key=lambda o: o["seq"])]}


def channel_action(h, order_id):
    order = order_of(h, order_id)
    action = h.body.get("action")
    moves = {"accept": ("new", "accepted"), "ready": ("accepted", "ready")}
    if not order.get("channel") or action not in moves:
        raise ApiError(400, "Unknown channel action.", "bad_action")
    before, after = moves[action]
    if order.get("channelStatus") != before:
        raise ApiError(409, f"The order is {order.get('channelStatus')}, not {before}.", "bad_state")
    order["channelStatus"] = after
    if action == "accept":
        order["prepMinutes"] = int(h.body.get("prepMinutes") or 20)
    return STORE.order_json(order)


def catalog(h):
    biz = h.biz()
    return {"categories": biz["categories"], "items": biz["items"]}


def stock_list(h):
    biz = h.biz()
    oid = STORE.outlet(biz, h.query.get("outletId"))["id"]
    return {"items": [{"itemId": iid} | row for iid, row in biz["stock"].get(oid, {}).items()]}


def stock_adjust(h):
    biz = h.biz()
    oid = STORE.outlet(biz, h.body.get("outletId"))["id"]
    item = STORE.find(biz["items"], h.body.get("itemId"), "item")
    kind, qty = h.body.get("kind"), float(h.body.get("quantity") or 0)
    if kind not in STOCK_IN | STOCK_OUT:
        raise ApiError(400, f"Unknown stock kind '{kind}'.", "bad_kind")
    if qty <= 0:
        raise ApiError(400, "The quantity must be positive.", "bad_quantity")
    row = STORE.item_stock(biz, oid, item["id"])
    row["onHand"] += qty if kind in STOCK_IN else -qty
    if h.body.get("reorderLevel") is not None:
        row["reorderLevel"] = float(h.body["reorderLevel"])
    return {"itemId": item["id"]} | row


def item_fields(biz, body, item):
    for key in ("name", "priceMinor", "trackStock", "available", "sku", "categoryId", "taxRateBp", "taxInclusive", "unit"):
        if key in body:
            item[key] = body[key]
    if not str(item.get("name", "")).strip():
        raise ApiError(400, "An item needs a name.", "bad_item")
    if item.get("categoryId"):
        STORE.find(biz["categories"], item["categoryId"], "category")
    return item


def create_item(h):
    biz = h.biz()
    item = item_fields(biz, h.body, {"id": new_id("item"), "unit": "pc", "taxRateBp": 0, "priceMinor": 0})
    biz["items"].append(item)
    return 201, item


def patch_item(h, item_id):
    biz = h.biz()
    return item_fields(biz, h.body, STORE.find(biz["items"], item_id, "item"))


def create_category(h):
    biz = h.biz()
    name = (h.body.get("name") or "").strip()
    if not name:
        raise ApiError(400, "A category needs a name.", "bad_category")
    category = {"id": new_id("cat"), "name": name, "active": bool(h.body.get("active", True))}
    biz["categories"].append(category)
    return 201, category


def floors(h):
    biz = h.biz()
    oid = STORE.outlet(biz, h.query.get("outletId"))["id"]
    items = []
    for floor in (f for f in biz["floors"] if f["outletId"] == oid):
        tables = []
        for table in floor["tables"]:
            order = STORE.table_order(biz, table["id"])
            tables.append(table | ({"orderId": order["id"], "orderNo": order["orderNo"], "totalMinor": order["totalMinor"]} if order else {}))
        items.append({"id": floor["id"], "name": floor["name"], "tables": tables})
    return {"items": items}


def free_table(h, table_id):
    biz = h.biz()
    STORE.find(STORE.tables(biz), table_id, "table")
    order = STORE.table_order(biz, table_id)
    if order:
        order["tableId"] = None
    return {"ok": True}


def customers(h):
    q = (h.query.get("q") or "").strip().lower()
    return {"items": [c for c in h.biz()["customers"] if q and (q in (c.get("phone") or "") or q in c["name"].lower())]}


def create_customer(h):
    name = (h.body.get("name") or "").strip()
    if not name:
        raise ApiError(400, "A customer needs a name.", "bad_customer")
    customer = {"id": new_id("cust"), "name": name, "phone": h.body.get("phone")}
    h.biz()["customers"].append(customer)
    return 201, customer


# ── delivery ──────────────────────────────────────────────────────────────────
def delivery_order(h, order_id):
    order = order_of(h, order_id)
    if order["mode"] != "delivery":
        raise ApiError(400, "Not a delivery order.", "not_delivery")
    return order


def on_duty(biz, order):
    return [p for p in STORE.partners_for(biz, order["outletId"]) if p.get("onDuty") and p.get("active", True)]


def ring_riders(h, order_id):
    biz = h.biz()
    order = delivery_order(h, order_id)
    offers = [{"partnerId": p["id"], "name": p["name"], "status": "offered"} for p in on_duty(biz, order)]
    order["offers"] = offers
    return {"offers": offers}


def autoselect(h, order_id):
    biz = h.biz()
    order = delivery_order(h, order_id)
    riders = sorted(on_duty(biz, order), key=lambda p: (p.get("outletId") != order["outletId"], p["partnerType"] != "in_house_rider"))
    if not riders:
        raise ApiError(409, "No rider is on duty.", "no_rider")
    STORE.assign(biz, order, riders[0])
    return {"selectedRider": {"id": riders[0]["id"], "name": riders[0]["name"]}}


def assign_partner(h, order_id):
    biz = h.biz()
    order = delivery_order(h, order_id)
    partner = STORE.find(biz["partners"], h.body.get("deliveryPartnerId"), "rider")
    STORE.assign(biz, order, partner)
    return STORE.order_json(order)


def partners(h):
    biz = h.biz()
    return {"items": [STORE.partner_json(biz, p) for p in STORE.partners_for(biz, h.query.get("outletId"))]}


def check_pin(pin):
    if not re.fullmatch(r"\d{4,6}", pin or ""):
        raise ApiError(400, "A PIN has 4 to 6 digits.", "bad_pin")
    return pin


def add_partner(h):
    biz = h.biz()
    b = h.body
    if not (b.get("name") or "").strip() or not (b.get("phone") or "").strip():
        raise ApiError(400, "A rider needs a name and a phone.", "bad_rider")
    partner = {"id": new_id("rider"), "outletId": b.get("outletId"), "name": b["name"].strip(),
               "partnerType": b.get("partnerType", "in_house_rider"), "provider": b.get("provider", "own_fleet"),
               "phone": b["phone"].strip(), "vehicleType": b.get("vehicleType"), "vehicleNumber": b.get("vehicleNumber"),
               "onDuty": bool(b.get("onDuty", True)), "active": bool(b.get("active", True)),
               "sharedAcrossStores": bool(b.get("sharedAcrossStores", False))}
    if b.get("pin"):
        partner["pin"] = check_pin(b["pin"])
    biz["partners"].append(partner)
    return 201, STORE.partner_json(biz, partner)


def partner_of(h, partner_id):
    return STORE.find(h.biz()["partners"], partner_id, "rider")


def patch_partner(h, partner_id):
    partner = partner_of(h, partner_id)
    for key in ("onDuty", "active", "vehicleNumber", "phone", "name"):
        if key in h.body:
            partner[key] = h.body[key]
    return STORE.partner_json(h.biz(), partner)


def rider_sharing(h, partner_id):
    partner = partner_of(h, partner_id)
    if "sharedAcrossStores" in h.body:
        partner["sharedAcrossStores"] = bool(h.body["sharedAcrossStores"])
    if "pin" in h.body:
        partner["pin"] = check_pin(h.body["pin"])
    return STORE.partner_json(h.biz(), partner)


def earning_rate(h, partner_id):
    partner = partner_of(h, partner_id)
    minor = h.body.get("earningPerDeliveryMinor")
    if not isinstance(minor, int) or minor < 0:
        raise ApiError(400, "The earning must be a whole, non-negative amount.", "bad_amount")
    partner["earningPerDeliveryMinor"] = minor
    return {"ok": True}


def bank(h, partner_id):
    partner = partner_of(h, partner_id)
    b = h.body
    if not (b.get("accountHolder") or "").strip() or not (b.get("accountNumber") or "").strip():
        raise ApiError(400, "Account holder and number are required.", "bad_bank")
    if not re.fullmatch(r"[A-Z]{4}0[A-Z0-9]{6}", b.get("ifscCode") or ""):
        raise ApiError(400, "That IFSC code is not valid.", "bad_ifsc")
    partner["bank"] = {k: b.get(k) for k in ("accountHolder", "accountNumber", "ifscCode", "upiVpa")}
    return {"ok": True, "accountLast4": b["accountNumber"][-4:]}


def sharing_json(biz):
    return {"orgCode": biz["orgCode"], "storeName": biz["name"]} | biz["sharing"]


def sharing_get(h):
    return sharing_json(h.biz())


def sharing_put(h):
    biz = h.biz()
    for key in ("shareRidersGlobally", "acceptSharedRiders"):
        if key in h.body:
            biz["sharing"][key] = bool(h.body[key])
    return sharing_json(biz)


# ── WhatsApp and inbox ────────────────────────────────────────────────────────
def wa_status(h):
    return h.biz()["whatsapp"]


def wa_connect(h):
    wa = h.biz()["whatsapp"]
    if wa["status"] != "connected":
        wa.update(status="qr", qrDataUrl=STORE.qr_png())
    return wa


def inbox(h):
    return {"items": h.biz()["inbox"]}


# ── the outside world (/stub/) ────────────────────────────────────────────────
def stub_business(h):
    return STORE.businesses[h.body.get("businessId") or "green-leaf"]


def stub_reset(h):
    STORE.reset()
    return {"ok": True}


def stub_state(h):
    return {"businesses": STORE.businesses, "sessions": len(STORE.sessions)}


def stub_channel_order(h):
    biz = stub_business(h)
    body = {"channel": "web", "channelStatus": "new", "mode": "delivery"} | h.body
    return 201, STORE.order_json(STORE.build_order(biz, body, now()))


def stub_scan(h):
    wa = stub_business(h)["whatsapp"]
    phone = h.body.get("phone", "+919800000001")
    wa.clear()
    wa.update(status="connected", phone=phone, pushName="Store phone", wasConnected=True, reconnectRequired=False, lastConnectedPhone=phone)
    return wa


def stub_drop(h):
    biz = stub_business(h)
    wa = biz["whatsapp"]
    reason = h.body.get("reason", "Logged out from the phone")
    at = iso(now())
    wa.update(status="disconnected", phone=None, qrDataUrl=None, reconnectRequired=True, disconnectedAt=at, disconnectReason=reason)
    biz["inbox"].insert(0, {"id": new_id("inbox"), "event": "whatsapp_disconnected", "title": "WhatsApp disconnected",
                            "body": reason, "link": None, "createdAt": at, "readAt": None})
    return wa


def stub_app_version(h):
    STORE.app_version = {k: h.body[k] for k in ("versionCode", "versionName", "downloadUrl")}
    return STORE.app_version


ROUTES = [
    (r"/api/public/bot-challenge", "GET", bot_challenge),
    (r"/api/public/app-version", "GET", app_version),
    (r"/api/auth/sign-in", "POST", sign_in),
    (r"/api/auth/login/verify", "POST", verify_two_step),
    (r"/api/auth/otp/request", "POST", otp_request),
    (r"/api/auth/otp/verify", "POST", otp_verify),
    (r"/api/auth/switch-business", "POST", switch_business),
    (r"/api/auth/sign-out", "POST", sign_out),
    (r"/api/session", "GET", session_info),
    (r"/login", "GET", login_page),
    (r"/login", "POST", login_form),
    (r"/api/v1/outlets", "GET", outlets),
    (r"/api/v1/settings", "GET", settings),
    (r"/api/v1/reports/today", "GET", report_today),
    (r"/api/v1/orders", "GET", list_orders),
    (r"/api/v1/orders", "POST", create_order),
    (r"/api/v1/orders/([^/]+)/kitchen", "POST", kitchen),
    (r"/api/v1/orders/([^/]+)/payments", "POST", payments),
    (r"/api/v1/orders/([^/]+)/void", "POST", void),
    (r"/api/v1/orders/([^/]+)/channel", "POST", channel_action),
    (r"/api/v1/channels/queue", "GET", channel_queue),
    (r"/api/v1/catalog", "GET", catalog),
    (r"/api/v1/stock", "GET", stock_list),
    (r"/api/v1/stock", "POST", stock_adjust),
    (r"/api/v1/items", "POST", create_item),
    (r"/api/v1/items/([^/]+)", "PATCH", patch_item),
    (r"/api/v1/categories", "POST", create_category),
    (r"/api/v1/floors", "GET", floors),
    (r"/api/v1/tables/([^/]+)/free", "POST", free_table),
    (r"/api/v1/customers", "GET", customers),
    (r"/api/v1/customers", "POST", create_customer),
    (r"/api/v1/deliveries/([^/]+)/ring-riders", "POST", ring_riders),
    (r"/api/v1/deliveries/([^/]+)/autoselect-rider", "POST", autoselect),
    (r"/api/v1/deliveries/([^/]+)/partner", "PATCH", assign_partner),
    (r"/api/v1/delivery-partners", "GET", partners),
    (r"/api/v1/delivery-partners", "POST", add_partner),
    (r"/api/v1/delivery-partners/([^/]+)", "PATCH", patch_partner),
    (r"/api/v1/delivery-sharing", "GET", sharing_get),
    (r"/api/v1/delivery-sharing", "PUT", sharing_put),
    (r"/api/v1/delivery-sharing/riders/([^/]+)", "PUT", rider_sharing),
    (r"/api/v1/delivery-wallet/riders/([^/]+)/earning-rate", "PUT", earning_rate),
    (r"/api/v1/delivery-wallet/riders/([^/]+)/bank", "PUT", bank),
    (r"/api/v1/whatsapp/status", "GET", wa_status),
    (r"/api/v1/whatsapp/connect", "POST", wa_connect),
    (r"/api/v1/inbox", "GET", inbox),
    (r"/stub/reset", "POST", stub_reset),
    (r"/stub/state", "GET", stub_state),
    (r"/stub/channel-order", "POST", stub_channel_order),
    (r"/stub/whatsapp/scan", "POST", stub_scan),
    (r"/stub/whatsapp/drop", "POST", stub_drop),
    (r"/stub/app-version", "POST", stub_app_version),
]


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
