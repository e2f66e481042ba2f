#!/usr/bin/env python3
"""Stand-in for the app's backend (its PHP JSON endpoints), which is not part of the project.

Every call is a POST of one JSON object and gets one JSON object back. Users, people, votes,
comments, comment votes and uploaded images are kept in memory, seeded from data.json, and every
reply is computed from them. Answers over http on port 80 and, with run/cert.pem and run/key.pem,
over https on port 443.
"""
import base64
import json
import os
import re
import ssl
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
IMAGE_BASE = "http://ratings.example/images/"
DAY = 86400
LOCK = threading.Lock()


def png(rgb, size=64):
    """A plain one-colour PNG picture."""
    row = b"\x00" + bytes(rgb) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


class Store:
    def __init__(self, data):
        self.settings = data["settings"]
        self.info = data["info"]
        self.per_page = data["comments_per_page"]
        self.trending_days = data["trending_days"]
        self.users = {}        # user_id -> username
        self.people = {}       # person_id -> dict
        self.votes = {}        # (user_id, person_id) -> dict(up_or_down, gender, time)
        self.comments = {}     # comment_id -> dict(person_id, user_id, text, selected_option)
        self.comment_votes = {}  # (user_id, comment_id) -> 1 or -1
        self.images = {"info.png": ("image/png", png((255, 193, 7)))}
        self.clicks = {}
        self.next_person = 1
        self.next_comment = 1
        for user in data["users"]:
            self.users[user["user_id"]] = user["username"]
        for person in data["people"]:
            pid = self.add_person(person["name"], person["gender"], person["category"], person.get("owner"))
            self.images["p%d.png" % pid] = ("image/png", png(((pid * 70) % 256, (pid * 130) % 256, (pid * 200) % 256)))
        now = time.time()
        for vote in data["votes"]:
            self.votes[(vote["user_id"], vote["person"])] = {
                "up_or_down": vote["up_or_down"], "gender": vote["gender"], "time": now - vote["days_ago"] * DAY}
        for seed in data["comments"]:
            for text in seed["texts"]:
                self.add_comment(seed["person"], seed["user_id"], text, seed["selected_option"])

    def add_person(self, name, gender, category, owner, ext="png"):
        pid = self.next_person
        self.next_person += 1
        self.people[pid] = {"person_id": pid, "person_number": 1000 + pid, "name": name, "gender": gender,
                            "category": category, "owner": owner, "url_image": "%sp%d.%s" % (IMAGE_BASE, pid, ext)}
        return pid

    def add_comment(self, person_id, user_id, text, selected_option):
        cid = self.next_comment
        self.next_comment += 1
        self.comments[cid] = {"person_id": person_id, "user_id": user_id, "text": text, "selected_option": selected_option}
        return cid

    # users

    def user(self, user_id):
        """A user_id seen for the first time becomes a user with a unique username."""
        if user_id not in self.users:
            n = 1000 + len(self.users)
            while self.username_taken("User%d" % n):
                n += 1
            self.users[user_id] = "User%d" % n
        return self.users[user_id]

    def username_taken(self, name, by_other_than=None):
        return any(u.lower() == name.lower() and uid != by_other_than for uid, u in self.users.items())

    def votes_cast(self, user_id):
        return [v for (uid, _), v in self.votes.items() if uid == user_id]

    def user_ranking(self):
        counts = {uid: len(self.votes_cast(uid)) for uid in self.users}
        return sorted(counts.items(), key=lambda item: (-item[1], self.users[item[0]].lower()))

    # people

    def counts(self, pid, since=0):
        c = {k: 0 for k in ("up_total", "up_men", "up_women", "up_other", "down_total", "down_men", "down_women", "down_other")}
        for (_, person_id), v in self.votes.items():
            if person_id != pid or v["time"] < since:
                continue
            side = v["up_or_down"]
            c[side + "_total"] += 1
            if v["gender"] in ("men", "women", "other"):
                c[side + "_" + v["gender"]] += 1
        return c

    def person_reply(self, person):
        reply = {k: person[k] for k in ("person_id", "person_number", "name", "url_image")}
        reply.update(self.counts(person["person_id"]))
        return reply

    def by_number(self, number):
        for person in self.people.values():
            if str(person["person_number"]) == str(number).strip():
                return person
        return None

    def top(self, since):
        uploaded = [p for p in self.people.values() if p["category"] == "uploaded"]
        ranked = sorted(uploaded, key=lambda p: (-self.counts(p["person_id"], since)["up_total"], p["person_id"]))
        people = []
        for place, p in enumerate(ranked[:50], 1):
            people.append(dict(self.listing(p), number=place))
        return {"result": 1, "people": people}

    def listing(self, person):
        """A person as the Top and Profile lists show them: picture, name, number and all-time totals."""
        c = self.counts(person["person_id"])
        return {"name": person["name"], "url_image": person["url_image"], "person_number": person["person_number"],
                "up_total": c["up_total"], "down_total": c["down_total"]}


def ups(votes):
    return sum(1 for v in votes if v["up_or_down"] == "up")


def ids(text):
    return {int(x) for x in str(text).split(",") if x.strip().isdigit()}


def handle(store, name, q):
    uid = str(q.get("user_id", ""))
    if name == "a_get_info":
        reply = dict(store.settings, **store.info)
        reply.update(result=1, username=store.user(uid))
        return reply
    if name == "a_add_click":
        key = q.get("url", "")
        store.clicks[key] = store.clicks.get(key, 0) + 1
        return {"result": 1, "clicks": store.clicks[key]}
    if name == "a_get_multiple_people":
        store.user(uid)
        skip = ids(q.get("voted_people", "")) | {pid for (u, pid) in store.votes if u == uid}
        wanted, kind = q.get("show_men_women_both"), q.get("show_type")
        people = [p for p in sorted(store.people.values(), key=lambda p: p["person_id"])
                  if p["person_id"] not in skip
                  and (wanted == "both" or p["gender"] == wanted)
                  and (kind == "all" or p["category"] == kind)]
        people = people[:max(0, int(q.get("number", 0)))]
        return {"result": 1 if people else 0, "people": [store.person_reply(p) for p in people]}
    if name in ("a_vote", "a_vote_person_by_number"):
        store.user(uid)
        pid = int(q.get("person_id") or 0)
        if pid not in store.people or (uid, pid) in store.votes or q.get("up_or_down") not in ("up", "down"):
            return {"result": 0}
        store.votes[(uid, pid)] = {"up_or_down": q["up_or_down"], "gender": q.get("gender", ""), "time": time.time()}
        return {"result": 1}
    if name == "a_get_person_by_number":
        person = store.by_number(q.get("person_number", ""))
        if person is None:
            return {"result": 0}
        mine = store.votes.get((uid, person["person_id"]))
        reply = store.person_reply(person)
        reply.update(result=1, already_voted=1 if mine else 0, up_or_down=mine["up_or_down"] if mine else "")
        return reply
    if name == "a_get_comments":
        pid = int(q.get("person_id") or 0)
        mine = sorted((cid for cid, c in store.comments.items() if c["person_id"] == pid), reverse=True)
        if not mine:
            return {"result": 0}
        page = int(q.get("page_number", 0))
        rows = []
        for cid in mine[page * store.per_page:(page + 1) * store.per_page]:
            c = store.comments[cid]
            votes = sum(v for (_, comment_id), v in store.comment_votes.items() if comment_id == cid)
            rows.append({"comment_id": cid, "text": c["text"], "votes": votes, "username": store.user(c["user_id"]),
                         "selected_option": c["selected_option"]})
        return {"result": 1, "comments": rows}
    if name == "a_add_comment":
        pid = int(q.get("person_id") or 0)
        text = str(q.get("comment", "")).strip()
        if pid not in store.people or not text:
            return {"result": 0}
        store.user(uid)
        return {"result": 1, "comment_id": store.add_comment(pid, uid, text, q.get("selected_option", ""))}
    if name == "a_vote_comment":
        cid = int(q.get("comment_id") or 0)
        if cid not in store.comments or str(q.get("up_or_down")) not in ("1", "-1"):
            return {"result": 0}
        store.comment_votes[(uid, cid)] = int(q["up_or_down"])
        return {"result": 1}
    if name == "a_delete_comment":
        cid = int(q.get("comment_id") or 0)
        if cid not in store.comments or store.comments[cid]["user_id"] != uid:
            return {"result": 0}
        del store.comments[cid]
        return {"result": 1}
    if name == "a_get_uploaded_people":
        username = store.user(uid)
        cast = store.votes_cast(uid)
        up = ups(cast)
        rank = [u for u, _ in store.user_ranking()].index(uid) + 1
        people = [store.listing(p) for p in sorted(store.people.values(), key=lambda p: p["person_id"]) if p["owner"] == uid]
        return {"result": 1 if people else 0, "username": username, "votes": len(cast), "rank": str(rank),
                "up_down_votes": "<font color='#4CAF50'>%d UP</font> / <font color='#F44336'>%d DOWN</font>" % (up, len(cast) - up),
                "people": people}
    if name == "a_delete_uploaded_person":
        person = store.by_number(q.get("person_number", ""))
        if person is None or person["owner"] != uid:
            return {"result": 0}
        pid = person["person_id"]
        del store.people[pid]
        for key in [k for k in store.votes if k[1] == pid]:
            del store.votes[key]
        for cid in [cid for cid, c in store.comments.items() if c["person_id"] == pid]:
            del store.comments[cid]
        return {"result": 1}
    if name == "a_change_username":
        new = str(q.get("new_username", ""))
        store.user(uid)
        if not re.fullmatch(r"[A-Za-z0-9]{3,20}", new):
            return {"result": 0, "message": "Username can have only 3 to 20 letters and numbers."}
        if store.username_taken(new, by_other_than=uid):
            return {"result": 0, "message": "Username is already taken."}
        store.users[uid] = new
        return {"result": 1, "message": ""}
    if name == "a_get_statistics":
        store.user(uid)
        cast = store.votes_cast(uid)
        up = ups(cast)
        everyone = list(store.votes.values())
        all_up = ups(everyone)
        reply = {"result": 1, "t1": "Your votes", "b1": "You voted %d times: %d UP and %d DOWN." % (len(cast), up, len(cast) - up),
                 "t2": "All votes", "b2": "%d votes from %d users, %d%% of them UP." % (
                     len(everyone), len({u for (u, _) in store.votes}), all_up * 100 // len(everyone) if everyone else 0)}
        for n, side in ((3, "up"), (4, "down")):
            best = max(store.people.values(), key=lambda p: (store.counts(p["person_id"])[side + "_total"], -p["person_id"]), default=None)
            total = store.counts(best["person_id"])[side + "_total"] if best else 0
            reply["t%d" % n] = "Most voted %s" % side.upper() if total else ""
            reply["b%d" % n] = "%s (%s) with %d %s votes." % (best["name"], best["person_number"], total, side.upper()) if total else ""
        mine = [p for p in store.people.values() if p["owner"] == uid]
        reply["t5"] = "Your uploads" if mine else ""
        reply["b5"] = "You uploaded %d people; they got %d UP votes." % (
            len(mine), sum(store.counts(p["person_id"])["up_total"] for p in mine)) if mine else ""
        return reply
    if name == "a_get_top_trending":
        return store.top(time.time() - store.trending_days * DAY)
    if name == "a_get_top_all_time":
        return store.top(0)
    if name == "a_get_top_users":
        users = []
        for place, (user_id, count) in enumerate([r for r in store.user_ranking() if r[1] > 0][:100], 1):
            up = ups(store.votes_cast(user_id))
            users.append({"number": place, "username": store.users[user_id], "votes": "<b>%d</b> votes" % count,
                          "percentage": "<b>%d%% UP</b>" % (up * 100 // count)})
        return {"result": 1, "users": users}
    if name == "a_upload_person":
        person_name = str(q.get("name", "")).strip()
        try:
            image = base64.b64decode(str(q.get("image", "")), validate=True)
        except ValueError:
            image = b""
        if not person_name or q.get("gender") not in ("men", "women") or not image:
            return {"result": 0}
        store.user(uid)
        pid = store.add_person(person_name, q["gender"], "uploaded", uid, ext="jpg")
        store.images["p%d.jpg" % pid] = ("image/jpeg", image)
        return {"result": 1, "person_number": store.people[pid]["person_number"]}
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # answers the app's "Expect: 100-continue" at once
    store = None

    def send(self, status, body, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        with LOCK:
            image = self.store.images.get(self.path.rsplit("/", 1)[-1]) if self.path.startswith("/images/") else None
        if image:
            self.send(200, image[1], image[0])
        else:
            self.send(404, b"not found", "text/plain")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        name = self.path.strip("/").split("?")[0]
        name = name[:-4] if name.endswith(".php") else name
        try:
            query = json.loads(body or b"{}")
            with LOCK:
                reply = handle(self.store, name, query)
        except (ValueError, TypeError, AttributeError):
            reply = {"result": 0}
        if reply is None:
            self.send(404, b'{"result": 0}')
        else:
            self.send(200, json.dumps(reply).encode("utf-8"))

    def log_message(self, fmt, *args):
        pass


def main():
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        Handler.store = Store(json.load(f))
    servers = [ThreadingHTTPServer(("127.0.0.1", 80), Handler)]
    cert, key = os.path.join(HERE, "run", "cert.pem"), os.path.join(HERE, "run", "key.pem")
    if os.path.exists(cert):
        https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert, key)
        https.socket = context.wrap_socket(https.socket, server_side=True)
        servers.append(https)
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
