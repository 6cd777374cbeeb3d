#!/usr/bin/env python3
"""Replacement for the outside servers that the driver app talks to (stand-in, not the real ones).

- Backend: POST forms under /rwxAgentdriving/app/..., answers
  {"result_code":0,"result_data":{"code":0,"message":...,...}}; GET of images under /rwxAgentdriving/.
- Push server: TCP, one JSON object a line. Drivers send goToWork/getOffWork/imfine/getTheOrder;
  any other client is a customer and may send placeTheOrder, userConfirmOrderMsg,
  userConfirmOrderAndEndOrderMsg.
- SMS gateway stand-in: a verification code is printed on this console, never answered.

State lives in memory, loaded from seed.json beside this file. POST /__reset loads it again (tests).
Usage: python3 stubs/server.py [--host 127.0.0.1] [--http 8080] [--push 8066] [--seed FILE]
"""
import argparse
import email.parser
import json
import math
import os
import random
import socketserver
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.RLock()
S = {}              # the state
CODES = {}          # phone -> verification code
SOCKETS = {}        # driver phone -> push connection
CUSTOMERS = {}      # ordernumber -> customer connection


def load(seed):
    with open(seed, encoding="utf-8") as f:
        data = json.load(f)
    with LOCK:
        S.clear()
        S.update(data)
        S["seed"] = seed
        for d in S["drivers"]:
            d.setdefault("onwork", 0)
        CODES.clear()
        SOCKETS.clear()
        CUSTOMERS.clear()


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(a))


def num(v, default=0.0):
    try:
        return float(v)
    except (TypeError, ValueError):
        return default


def driver(key, value):
    return next((d for d in S["drivers"] if d[key] == value), None)


def order(number):
    return next((o for o in S["orders"] if o["ordernumber"] == number), None)


def is_current(o):
    """An order the driver still works on: taken, confirmed, driving, or billed and paid by the user."""
    return o["status"] in (4, 5, 6) or (o["status"] == 7 and (not o.get("billed") or o["isuserpay"] == 1))


def current_order(driverid):
    return next((o for o in S["orders"] if o.get("driverid") == driverid and is_current(o)), None)


def order_view(o):
    d = driver("driverid", o.get("driverid")) or {}
    return {"ordernumber": o["ordernumber"], "orderid": o["ordernumber"], "driverid": o.get("driverid", ""),
            "drivername": d.get("drivername", ""), "driverphone": d.get("phone", ""),
            "driverworknumber": d.get("worknumber", ""), "drivingyears": d.get("drivingyears", 0),
            "username": o["username"], "userphone": o["phone"], "agentaddress": o["address"],
            "orderdate": o["adddate"], "status": o["status"], "isreport": o["isreport"],
            "isuserpay": o["isuserpay"], "paytype": o["paytype"], "distance": o["distance"],
            "agentmoney": o["agentmoney"], "waitmoney": o["waitmoney"], "othermoney": o["othermoney"],
            "money": o["money"], "agentdate": o["agentdate"]}


def page(items, form, no="pageno", size="pagesize"):
    n = max(1, int(num(form.get(no) or form.get("pageNo"), 1)))
    s = max(1, int(num(form.get(size) or form.get("pageSize"), 20)))
    return items[(n - 1) * s:n * s]


def fail(message, code=1):
    return {"code": code, "message": message}


def ok(message="成功", **fields):
    return dict(fields, code=0, message=message)


# ---- backend endpoints: each takes the form (dict of str) and returns result_data ----

def send_code(f):
    phone = f.get("phone", "")
    if not driver("phone", phone):
        return fail("该手机号不是注册司机")
    CODES[phone] = "%06d" % random.randint(0, 999999)
    print("SMS to %s: verification code %s" % (phone, CODES[phone]), flush=True)
    return ok("验证码已发送")


def login(f):
    phone, code = f.get("phone", ""), f.get("code", "")
    d = driver("phone", phone)
    if not d or not code or CODES.get(phone) != code:
        return fail("验证码错误")
    del CODES[phone]
    return ok("登录成功", driverid=d["driverid"], phone=phone)


def map_update(f):
    d = driver("driverid", f.get("driverid"))
    if not d:
        return fail("司机不存在")
    d["latitude"], d["longitude"] = num(f.get("latitude")), num(f.get("longitude"))
    d["address"] = f.get("address", "")
    return ok("位置已更新")


def pay_rules(f):
    return ok(viewlist=S["payrules"])


def message_list(f):
    items = sorted(S["announcements"], key=lambda a: a["messagedate"], reverse=True)
    return ok(viewlist=page(items, f))


def message_detail(f):
    a = next((a for a in S["announcements"] if a["systemmessageid"] == f.get("msgid")), None)
    if not a:
        return fail("公告不存在")
    a["isread"] = 1
    return ok(**a)


def bills_list(f):
    items = sorted((b for b in S["bills"] if b["driverid"] == f.get("driverid")), key=lambda b: b["adddate"], reverse=True)
    return ok(viewlist=page(items, f))


def driver_detail(f):
    d = driver("driverid", f.get("driverid"))
    if not d:
        return fail("司机不存在")
    lat, lng = num(f.get("latitude")), num(f.get("longitude"))
    metres = km(lat, lng, d["latitude"], d["longitude"]) * 1000 if lat or lng else 0
    unread = sum(1 for a in S["announcements"] if not a["isread"])
    return ok(headimage=d["headimage"], drivername=d["drivername"], worknumber=d["worknumber"],
              avglevel=d["avglevel"], agentsum=d["agentsum"], drivingyears=d["drivingyears"],
              nativeplace=d["nativeplace"], distance=int(metres), notReadSum=unread)


def comments_list(f):
    items = sorted((c for c in S["comments"] if c["driverid"] == f.get("driverid")), key=lambda c: c["adddate"], reverse=True)
    return ok(viewlist=page(items, f))


def closer_drivers(f):
    me = driver("phone", f.get("phone"))
    lat, lng = num(f.get("latitude")), num(f.get("longitude"))
    if not lat and not lng and me:   # no fix sent: measure from the asking driver's last location
        lat, lng = me["latitude"], me["longitude"]
    rows = [dict(drivername=d["drivername"], phone=d["phone"], worknumber=d["worknumber"], avglevel=d["avglevel"],
                 agentsum=d["agentsum"], drivingyears=d["drivingyears"], headimage=d["headimage"],
                 distance=round(km(lat, lng, d["latitude"], d["longitude"]), 1))
            for d in S["drivers"] if d is not me]
    return ok(viewlist=page(sorted(rows, key=lambda r: r["distance"]), f))


def work_status(f):
    d = driver("phone", f.get("phone"))
    if not d:
        return fail("司机不存在")
    if current_order(d["driverid"]):
        both = 3
    else:
        both = 1 if d["onwork"] and d["phone"] in SOCKETS else 2
    return ok(isonline=d["onwork"], isOnworkAndOnline=both)


def start_wait(f):
    o = order(f.get("ordernumber"))
    if not o or not is_current(o):
        return fail("订单不存在")
    o["waitdate"] = now()
    return ok("开始等待")


def left_money(f):
    d = driver("driverid", f.get("driverid"))
    if not d:
        return fail("司机不存在")
    bills = [b for b in S["bills"] if b["driverid"] == d["driverid"]]
    return ok(leftmoney=round(d["balance"], 2), incomesum=round(sum(b["income"] for b in bills), 2),
              spendingsum=round(sum(b["spending"] for b in bills), 2))


def apply_topup(f):
    d, money = driver("driverid", f.get("driverid")), num(f.get("addMoney"))
    if not d or money <= 0:
        return fail("充值金额有误")
    S.setdefault("topups", []).append({"driverid": d["driverid"], "money": money,
                                       "topuptype": f.get("topuptype"), "adddate": now()})
    return ok("充值申请已提交，请等待审核")


def apply_withdrawals(f):
    d, money = driver("driverid", f.get("driverid")), num(f.get("applymoney"))
    if not d or money <= 0:
        return fail("提现金额有误")
    if money > d["balance"]:
        return fail("提现金额超过余额")
    d["balance"] -= money
    S.setdefault("withdrawals", []).append({"driverid": d["driverid"], "money": money, "adddate": now(),
                                            "accountname": f.get("accountname"),
                                            "accountnumber": f.get("accountnumber")})
    return ok("提现申请已提交")


def accepted_order(f):
    o = current_order(f.get("driverid"))
    return ok(**order_view(o)) if o else ok("暂无订单")


def order_detail(f):
    o = order(f.get("ordernumber"))
    return ok(**order_view(o)) if o else fail("订单不存在")


def confirm_or_clear(f):
    o, status = order(f.get("ordernumber")), f.get("status")
    if not o:
        return fail("订单不存在")
    if status == "5" and o["status"] == 4:
        o["status"] = 5
        return ok("订单已确认")
    if status == "2" and o["status"] in (4, 5):
        o["status"] = 2
        return ok("订单已取消")
    return fail("订单状态不允许此操作")


def agent_driving(f):
    o = order(f.get("ordernumber"))
    if not o or o["status"] not in (4, 5):
        return fail("订单不能开始代驾")
    o.update(status=6, agentdate=now(), startlat=num(f.get("latitude")), startlng=num(f.get("longitude")))
    return ok("开始代驾")


def agent_end_status(f):
    o = order(f.get("ordernumber"))
    if not o or o["status"] != 6:
        return fail("订单未在代驾中")
    o.update(status=7, distance=num(f.get("distance")), agentmoney=num(f.get("agentmoney")))
    return ok("代驾已结束")


def agent_end(f):
    o = order(f.get("ordernumber"))
    if not o or o["status"] != 7 or o.get("billed"):
        return fail("订单不能结算")
    if f.get("headimagefile", "").endswith("(0 bytes)"):   # an empty picture is no photo of the bill
        return fail("照片为空")
    money = num(f.get("money"))
    o.update(agentmoney=num(f.get("agentmoney")), waitmoney=num(f.get("waitmoney")),
             othermoney=num(f.get("othermoney")), money=money, paytype=int(num(f.get("paytype"), 1)),
             billed=1, photo=f.get("headimagefile", ""))
    d = driver("driverid", o["driverid"])
    fee = round(money * S["infofee_rate"], 2)
    # cash stays with the driver, who owes the fee; otherwise the platform collected and pays the rest
    d["balance"] += -fee if o["paytype"] == 1 else money - fee
    d["agentsum"] += 1
    S["bills"].append({"driverid": d["driverid"], "adddate": now(), "income": money, "spending": fee})
    return ok("结算成功")


def confirm_paid(f):
    o = order(f.get("ordernumber"))
    if not o or o["status"] != 7 or not o.get("billed"):
        return fail("订单不能确认收款")
    o["status"] = 1
    return ok("已确认收款")


def report_order(f):
    o, isreport = order(f.get("ordernumber")), f.get("isreport")
    if not o:
        return fail("订单不存在")
    if isreport == "2":
        if o["status"] != 1 or not f.get("licenseplatenumber"):
            return fail("只有完成的订单可以报单，车牌号不能为空")
        o.update(isreport=2, licenseplatenumber=f["licenseplatenumber"])
        return ok("报单成功")
    if isreport == "3":
        o["isreport"] = 3
        return ok("投诉已提交")
    return fail("报单类型有误")


def history(f):
    kind = f.get("orderstatus", "0")
    mine = [o for o in reversed(S["orders"]) if o.get("driverid") == f.get("driverid")]
    rows = [o for o in mine if str(o["status"]) == kind]
    return ok(viewlist=[order_view(o) for o in page(rows, f)])


ROUTES = {
    "smscheckcode/sendCheckCodeSms": send_code, "driver/login": login, "drivermap/update": map_update,
    "setpayrule/show": pay_rules, "systemmessage/messagelist": message_list,
    "systemmessage/lookSystemMessageDetail": message_detail,
    "driverspendingbills/spendingbillsList": bills_list, "driver/driverDetail": driver_detail,
    "driver/driverDetailCommentsList": comments_list, "driver/getCloserBackCityDriver": closer_drivers,
    "driver/queryDriverWorkOnlineStatus": work_status, "driver/driverStartWait": start_wait,
    "drivermoney/getLeftMoney": left_money, "drivertopup/applyTopup": apply_topup,
    "driverwithdrawals/applyWithdrawals": apply_withdrawals,
    "orderinfo/getUserOrDriverAlreadyAcceptOrder": accepted_order, "orderinfo/lookOrderDetail": order_detail,
    "orderinfo/confirmOrClearOrder": confirm_or_clear, "orderinfo/agentDrivering": agent_driving,
    "orderinfo/agentDriverEndStatus": agent_end_status, "orderinfo/agentDriverEnd": agent_end,
    "orderinfo/driverConfirmAlreadyPayOrder": confirm_paid, "orderinfo/reportOrder": report_order,
    "orderinfo/driverOrderHistoryList": history,
}
APP = "/rwxAgentdriving/app/"


def read_form(handler):
    body = handler.rfile.read(int(handler.headers.get("Content-Length") or 0))
    ctype = handler.headers.get("Content-Type", "")
    if ctype.startswith("multipart/form-data"):
        msg = email.parser.BytesParser().parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
        form = {}
        for part in msg.get_payload():
            data = part.get_payload(decode=True) or b""
            if part.get_filename():   # a file: kept as its name and size
                form[part.get_param("name", header="content-disposition")] = "%s (%d bytes)" % (part.get_filename(), len(data))
            else:
                form[part.get_param("name", header="content-disposition")] = data.decode("utf-8")
        return form
    return {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}


class Http(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        print("http " + fmt % args, flush=True)

    def answer(self, status, body, ctype="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        path = self.path.split("?")[0]
        form = read_form(self)
        if path == "/__reset":
            load(S["seed"])
            return self.answer(200, b"{}")
        route = ROUTES.get(path[len(APP):]) if path.startswith(APP) else None
        if not route:
            return self.answer(404, b"{}")
        with LOCK:
            data = route(form)
        self.answer(200, json.dumps({"result_code": 0, "result_data": data}, ensure_ascii=False).encode("utf-8"))

    def do_GET(self):
        rel = self.path.split("?")[0][len("/rwxAgentdriving/"):]
        path = os.path.normpath(os.path.join(HERE, rel))
        if not self.path.startswith("/rwxAgentdriving/upload/") or not os.path.isfile(path):
            return self.answer(404, b"")
        with open(path, "rb") as f:
            self.answer(200, f.read(), "image/png")


# ---- push server ----

def send_line(conn, obj):
    try:
        conn.sendall((json.dumps(obj, ensure_ascii=False) + "\n").encode("utf-8"))
    except OSError:
        pass


class Push(socketserver.StreamRequestHandler):
    def handle(self):
        me = None
        for raw in self.rfile:
            try:
                msg = json.loads(raw.decode("utf-8"))
            except ValueError:
                continue
            print("push <- " + json.dumps(msg, ensure_ascii=False), flush=True)
            with LOCK:
                me = self.on_message(msg, me) or me
        with LOCK:
            if me and SOCKETS.get(me) is self.connection:
                del SOCKETS[me]

    def on_message(self, msg, me):
        op, conn = msg.get("operation"), self.connection
        if op in ("imfine", "goToWork", "getOffWork"):
            d = driver("phone", msg.get("phone"))
            if not d:
                return send_line(conn, {"operation": op, "code": 1, "message": "司机不存在"})
            SOCKETS[d["phone"]] = conn
            if op != "imfine":
                d["onwork"] = 1 if op == "goToWork" else 0
            text = {"imfine": "连接正常", "goToWork": "上班成功，开始接收订单", "getOffWork": "已下班"}[op]
            send_line(conn, {"operation": op, "code": 0, "message": text})
            return d["phone"]
        if op == "placeTheOrder":
            number = "DJ%s%03d" % (time.strftime("%Y%m%d%H%M%S"), len(S["orders"]) + 1)
            o = {"ordernumber": number, "username": msg.get("username", ""), "phone": msg.get("phone", ""),
                 "address": msg.get("address", ""), "adddate": msg.get("adddate") or now(), "status": 0,
                 "isreport": 0, "isuserpay": 0, "paytype": 1, "distance": 0, "agentmoney": 0, "waitmoney": 0,
                 "othermoney": 0, "money": 0, "agentdate": ""}
            S["orders"].append(o)
            CUSTOMERS[number] = conn
            push = {"operation": op, "ordernumber": number, "username": o["username"], "address": o["address"],
                    "adddate": o["adddate"], "phone": o["phone"]}
            free = [d for d in S["drivers"] if d["onwork"] and d["phone"] in SOCKETS and not current_order(d["driverid"])]
            for d in free:
                send_line(SOCKETS[d["phone"]], push)
            return send_line(conn, {"operation": op, "code": 0, "ordernumber": number,
                                    "message": "订单已推送给%d位司机" % len(free)})
        if op == "getTheOrder":
            o, d = order(msg.get("ordernumber")), driver("driverid", msg.get("driverid"))
            if not o or not d or o["status"] != 0 or current_order(d["driverid"]):
                return send_line(conn, {"operation": op, "code": 1, "ordernumber": msg.get("ordernumber"),
                                        "message": "订单已被接走"})
            o.update(status=4, driverid=d["driverid"])
            send_line(conn, {"operation": op, "code": 0, "ordernumber": o["ordernumber"], "message": "接单成功"})
            if o["ordernumber"] in CUSTOMERS:
                send_line(CUSTOMERS[o["ordernumber"]], {"operation": op, "code": 0, "ordernumber": o["ordernumber"],
                                                        "drivername": d["drivername"], "driverphone": d["phone"],
                                                        "message": "司机%s已接单" % d["drivername"]})
            return d["phone"]
        if op in ("userConfirmOrderMsg", "userConfirmOrderAndEndOrderMsg"):
            o = order(msg.get("ordernumber"))
            if not o or not o.get("driverid"):
                return send_line(conn, {"operation": op, "code": 1, "message": "订单不存在"})
            o["isuserpay"] = 1
            d = driver("driverid", o["driverid"])
            text = msg.get("message") or "客户已确认支付%s元，请确认收款" % o["money"]
            if d["phone"] in SOCKETS:
                send_line(SOCKETS[d["phone"]], {"operation": op, "code": 0, "ordernumber": o["ordernumber"], "message": text})
            return send_line(conn, {"operation": op, "code": 0, "message": "已通知司机"})
        send_line(conn, {"operation": op, "code": 1, "message": "未知操作"})


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--http", type=int, default=8080)
    ap.add_argument("--push", type=int, default=8066)
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    a = ap.parse_args()
    load(a.seed)
    http = ThreadingHTTPServer((a.host, a.http), Http)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    push = socketserver.ThreadingTCPServer((a.host, a.push), Push)
    threading.Thread(target=push.serve_forever, daemon=True).start()
    print("ready http=%s:%d push=%s:%d" % (a.host, http.server_address[1], a.host, push.server_address[1]), flush=True)
    try:
        http.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
