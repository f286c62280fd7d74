"""Stand-in for the museum's HTTP server (the real one can't be had here).

Usage: python3 stubs/server/server.py [port]   (default port 8080; binds 127.0.0.1 only)
Answers come from data.json; PNG, WAV and HTML are made on the fly.
"""
import hashlib, io, json, math, re, struct, sys, wave, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

D = json.loads(Path(__file__).with_name("data.json").read_text())
HALL = {h["id"]: h for h in D["halls"]}
EX = {e["id"]: e for e in D["exhibits"]}
VISITS = {}  # token -> set of exhibit ids


class Refuse(Exception):  # (code, msg)
    pass


def png(path):
    rgb = hashlib.md5(path.encode()).digest()[:3]
    def chunk(t, b):
        return struct.pack(">I", len(b)) + t + b + struct.pack(">I", zlib.crc32(t + b))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\0" + rgb * 64) * 64)) + chunk(b"IEND", b""))


buf = io.BytesIO()
with wave.open(buf, "wb") as w:  # 2 s, 8 kHz mono 16-bit, quiet 440 Hz tone
    w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
    w.writeframes(b"".join(struct.pack("<h", int(2000 * math.sin(2 * math.pi * 440 * i / 8000))) for i in range(16000)))
WAV = buf.getvalue()


class H(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def send(self, body, ctype, status=200):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.end_headers()
        self.wfile.write(body)

    def url(self, p):
        return f"http://{self.host}/{p}" if p else ""

    def do_GET(self):
        u = urlsplit(self.path)
        p = u.path.lstrip("/")
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        self.host = self.headers.get("Host", "127.0.0.1")
        f = getattr(self, "api_" + p[4:], None) if p.startswith("api/") else None
        m = re.fullmatch(r"hall/(\d+)\.html", p)
        if f:
            try:
                r = {"code": 0, "msg": "ok", "data": f(q)}
            except Refuse as e:
                r = {"code": e.args[0], "msg": e.args[1], "data": None}
            self.send(json.dumps(r).encode(), "application/json")
        elif p.endswith(".png"):
            self.send(png(p), "image/png")
        elif p.endswith(".wav"):
            self.send(WAV, "audio/wav")
        elif m and int(m[1]) in HALL:
            n = HALL[int(m[1])]["name"]
            self.send(f"<html><title>{n}</title><h1>{n}</h1></html>".encode(), "text/html; charset=utf-8")
        else:
            self.send(b"not found", "text/plain", 404)

    def bean(self, e, **kw):
        return {"exhibit_id": e["id"], "exhibit_name": e["name"], "exhibit_list_app": self.url(f"img/e{e['id']}.png"),
                "audio": self.url(e["audio"]), **kw}

    def api_exhibits(self, q):
        n = int(q.get("exhibition_id") or 0)
        if n and n not in HALL:
            raise Refuse(404, "no such hall")
        h = HALL[n or D["halls"][0]["id"]]
        intro = {"exhibition_name": h["name"], "floor": h["floor"],
                 "exhibit_count": sum(e["hall"] == h["id"] for e in EX.values()),
                 "intro_url": self.url(f"hall/{h['id']}.html"),
                 "exhibition_img": [self.url(i) for i in h["imgs"]]}
        return {"exhibition_intro": intro, "list": [
            self.bean(e, floor_id=e["map"] % 4, exhibition_name=HALL[e["hall"]]["name"])  # map 4 -> floor 0
            for e in EX.values() if not n or e["hall"] == n]}

    def api_pois(self, q):
        return [{"autonum": p["n"], "x": p["x"], "y": p["y"], "show_grade": p["grade"],
                 "exhibit_count": len(p["ex"]), "exhibit": [
                     self.bean(e, exhibit_icon1=self.url(f"img/e{e['id']}s.png"), content=e["text"], map_id=e["map"],
                               x=e["x"], y=e["y"]) for e in map(EX.get, p["ex"])]} for p in D["pois"]]

    def api_maps(self, q):
        return [{"map_id": int(k), "width": w, "height": h} for k, (w, h) in D["maps"].items()]

    def api_services(self, q):
        s = D["services"].get(str(int(q.get("map_id", ""))), [])
        return [{"img": self.url(i), "x": x, "y": y} for i, x, y in s]

    def api_roads(self, q):
        r = D["roads"].get(str(int(q.get("map_id", ""))))
        return [{"road_img": self.url(r)}] if r else []

    def api_visit(self, q):
        if not q.get("token"):
            raise Refuse(401, "not logged in")
        n = int(q.get("exhibit_id") or 0)
        if n not in EX:
            raise Refuse(404, "no such exhibit")
        VISITS.setdefault(q["token"], set()).add(n)
        return "ok"


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"serving on http://127.0.0.1:{port}/")
    ThreadingHTTPServer(("127.0.0.1", port), H).serve_forever()
