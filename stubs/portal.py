#!/usr/bin/env python3
# Stand-in for an Xtream Codes IPTV portal (player_api.php and the stream paths), serving the
# accounts, catalogue and programme schedules of portal-data.json. Everything is computed from
# that file and the clock: EPG around now, HLS playlists and MPEG-TS segments (silent MP3),
# WAV bodies for movies, episodes and raw live streams, 1-pixel PNG logos and posters.
# Usage: python3 stubs/portal.py [--port N] [--data FILE]
# First stdout line: "PORTAL http://127.0.0.1:<port>", then "<METHOD> <path?query> <status>" per request.
import argparse
import base64
import json
import os
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

SEGMENT_FRAMES = 125            # MP3 frames per HLS segment: 125 * 1152 / 48000 = 3.0 s
SEGMENT_SECONDS = 3
WINDOW = 4                      # segments per live playlist
WAV_SECONDS = 5
WAV_RATE = 8000

DATA = {}
PRINT_LOCK = threading.Lock()


def say(line):
    with PRINT_LOCK:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


def png_pixel(rgb=(120, 20, 30)):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    ihdr = struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(b"\x00" + bytes(rgb))) + chunk(b"IEND", b""))


def wav_silence():
    pcm = b"\x00\x00" * (WAV_RATE * WAV_SECONDS)
    fmt = struct.pack("<HHIIHH", 1, 1, WAV_RATE, WAV_RATE * 2, 2, 16)
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(pcm)) + pcm)


def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) if crc & 0x80000000 else crc << 1
            crc &= 0xFFFFFFFF
    return crc


def ts_packets(pid, payload, cc, start):
    """Splits payload into 188-byte TS packets; the last one is padded with adaptation stuffing."""
    out = []
    pos = 0
    while pos < len(payload):
        part = payload[pos:pos + 184]
        pusi = 0x40 if pos == 0 and start else 0
        head = bytes([0x47, pusi | (pid >> 8), pid & 0xFF])
        if len(part) < 184:
            af_len = 183 - len(part)
            af = bytes([af_len]) + (b"\x00" + b"\xff" * (af_len - 1) if af_len else b"")
            out.append(head + bytes([0x30 | (cc & 0x0F)]) + af + part)
        else:
            out.append(head + bytes([0x10 | (cc & 0x0F)]) + part)
        cc += 1
        pos += 184
    return b"".join(out)


def psi(pid, section, cc):
    section += struct.pack(">I", crc32_mpeg(section))
    return ts_packets(pid, (b"\x00" + section).ljust(184, b"\xff"), cc, True)


def ts_segment(seq):
    """One HLS segment: PAT, PMT and one PES of silent MPEG-1 Layer III frames (48 kHz, 32 kbit/s, mono)."""
    frame = b"\xff\xfb\x14\xc0" + b"\x00" * 92
    audio = frame * SEGMENT_FRAMES
    pts = (seq * SEGMENT_FRAMES * 2160) % (1 << 33)   # 1152 samples at 48 kHz = 2160 ticks of 90 kHz
    pts_bytes = bytes([0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, ((pts >> 14) & 0xFE) | 1,
                       (pts >> 7) & 0xFF, ((pts << 1) & 0xFE) | 1])
    pes = b"\x00\x00\x01\xc0" + struct.pack(">H", 8 + len(audio)) + b"\x80\x80\x05" + pts_bytes + audio
    per_segment = (len(pes) + 183) // 184
    pat = b"\x00\xb0\x0d\x00\x01\xc1\x00\x00\x00\x01\xf0\x00"
    pmt = b"\x02\xb0\x12\x00\x01\xc1\x00\x00\xe1\x00\xf0\x00\x03\xe1\x00\xf0\x00"
    return psi(0, pat, seq) + psi(0x1000, pmt, seq) + ts_packets(0x100, pes, seq * per_segment, True)


PNG = png_pixel()
WAV = wav_silence()


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def account(user, password):
    for a in DATA["accounts"]:
        if a["username"] == user and a["password"] == password:
            return a
    return None


def by_id(items, item_id):
    return next((i for i in items if i["id"] == item_id), None)


def episodes_of(series):
    for season, eps in series["seasons"].items():
        for num, (ep_id, title, ext) in enumerate(eps, 1):
            yield season, num, ep_id, title, ext


def short_epg(channel, limit):
    """Programmes repeat in a cycle anchored at the Unix epoch; listings start with the current one."""
    slots = channel["schedule"]
    cycle = sum(minutes * 60 for _, _, minutes in slots)
    now = int(time.time())
    start = now - now % cycle
    i = 0
    listings = []
    while len(listings) < limit:
        title, desc, minutes = slots[i % len(slots)]
        stop = start + minutes * 60
        if stop > now:
            fmt = "%Y-%m-%d %H:%M:%S"
            listings.append({
                "id": channel["id"] + str(start), "epg_id": channel["id"], "channel_id": channel["id"],
                "title": b64(title), "description": b64(desc), "lang": "es",
                "start": time.strftime(fmt, time.localtime(start)), "end": time.strftime(fmt, time.localtime(stop)),
                "start_timestamp": str(start), "stop_timestamp": str(stop),
                "now_playing": 1 if start <= now < stop else 0, "has_archive": 0,
            })
        start = stop
        i += 1
    return {"epg_listings": listings}


def api(base, q):
    user, password = q.get("username", ""), q.get("password", "")
    acc = account(user, password)
    action = q.get("action", "")
    if acc is None or (action and acc["status"] != "Active"):
        return {"user_info": {"auth": 0}}
    now = int(time.time())
    if not action:
        return {
            "user_info": {"username": user, "password": password, "message": "", "auth": 1,
                          "status": acc["status"], "exp_date": acc["exp_date"], "is_trial": "0",
                          "active_cons": "0", "created_at": "1672531200",
                          "max_connections": acc["max_connections"], "allowed_output_formats": ["m3u8", "ts"]},
            "server_info": {"url": "127.0.0.1", "port": base.rsplit(":", 1)[-1], "https_port": "",
                            "server_protocol": "http", "rtmp_port": "", "timezone": time.strftime("%Z"),
                            "timestamp_now": now, "time_now": time.strftime("%Y-%m-%d %H:%M:%S")},
        }
    cats = lambda key: [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in DATA[key]]
    if action == "get_live_categories":
        return cats("live_categories")
    if action == "get_vod_categories":
        return cats("vod_categories")
    if action == "get_series_categories":
        return cats("series_categories")
    if action == "get_live_streams":
        return [{"num": n, "name": c["name"], "stream_type": "live", "stream_id": int(c["id"]),
                 "stream_icon": f"{base}/logos/{c['id']}.png", "epg_channel_id": c["id"],
                 "category_id": c["category"], "tv_archive": 0, "direct_source": ""}
                for n, c in enumerate(DATA["channels"], 1)]
    if action == "get_vod_streams":
        return [{"num": n, "name": m["name"], "stream_type": "movie", "stream_id": int(m["id"]),
                 "stream_icon": f"{base}/posters/{m['id']}.png", "category_id": m["category"],
                 "container_extension": m["ext"], "direct_source": ""}
                for n, m in enumerate(DATA["movies"], 1)]
    if action == "get_series":
        return [{"num": n, "name": s["name"], "series_id": int(s["id"]), "cover": f"{base}/covers/{s['id']}.png",
                 "plot": s["plot"], "category_id": s["category"]}
                for n, s in enumerate(DATA["series"], 1)]
    if action == "get_vod_info":
        m = by_id(DATA["movies"], q.get("vod_id", ""))
        if m is None:
            return {}
        return {"info": {"name": m["name"], "movie_image": f"{base}/posters/{m['id']}.png",
                         "description": m["description"], "plot": m["description"],
                         "duration_secs": WAV_SECONDS, "duration": time.strftime("%H:%M:%S", time.gmtime(WAV_SECONDS))},
                "movie_data": {"stream_id": int(m["id"]), "name": m["name"], "category_id": m["category"],
                               "container_extension": m["ext"], "direct_source": ""}}
    if action == "get_series_info":
        s = by_id(DATA["series"], q.get("series_id", ""))
        if s is None:
            return {}
        episodes = {}
        for season, num, ep_id, title, ext in episodes_of(s):
            episodes.setdefault(season, []).append({
                "id": ep_id, "episode_num": num, "title": title, "container_extension": ext,
                "season": int(season), "direct_source": "",
                "info": {"movie_image": f"{base}/episodes/{ep_id}.png", "plot": f"{s['name']}, temporada {season}, episodio {num}.",
                         "duration_secs": WAV_SECONDS, "duration": time.strftime("%H:%M:%S", time.gmtime(WAV_SECONDS))}})
        return {"seasons": [{"season_number": int(k), "name": f"Temporada {k}", "episode_count": len(v),
                             "cover": f"{base}/covers/{s['id']}.png"} for k, v in episodes.items()],
                "info": {"name": s["name"], "cover": f"{base}/covers/{s['id']}.png", "plot": s["plot"],
                         "category_id": s["category"]},
                "episodes": episodes}
    if action == "get_short_epg":
        c = by_id(DATA["channels"], q.get("stream_id", ""))
        limit = int(q.get("limit", "4") or "4")
        return short_epg(c, limit) if c else {"epg_listings": []}
    return []


def playlist(channel, now):
    last = now // SEGMENT_SECONDS
    first = last - WINDOW + 1
    folder = f"auth/{channel['id']}" if channel.get("waiting") else channel["id"]
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{SEGMENT_SECONDS}", f"#EXT-X-MEDIA-SEQUENCE:{first}"]
    for seq in range(first, last + 1):
        lines += [f"#EXTINF:{SEGMENT_SECONDS}.000,", f"{folder}/seg{seq}.ts"]
    return ("\n".join(lines) + "\n").encode("ascii")


def stream(kind, user, password, rest):
    """Returns (status, content type, body) for /<kind>/<user>/<pass>/<rest>."""
    acc = account(user, password)
    if acc is None or acc["status"] != "Active":
        return 403, "text/plain", b"Forbidden\n"
    name = rest[-1]
    stem, _, ext = name.partition(".")
    if kind == "live":
        waiting = rest[0] == "auth"
        if waiting:
            rest = rest[1:]
        if len(rest) == 2 and name.startswith("seg") and ext == "ts":
            c = by_id(DATA["channels"], rest[0])
            if c and bool(c.get("waiting")) == waiting and stem[3:].isdigit():
                return 200, "video/mp2t", ts_segment(int(stem[3:]))
        elif len(rest) == 1 and not waiting:
            c = by_id(DATA["channels"], stem)
            if c and ext == "m3u8":
                return 200, "application/vnd.apple.mpegurl", playlist(c, int(time.time()))
            if c and ext in ("ts", ""):
                return 200, "audio/wav", WAV
    elif kind == "movie" and len(rest) == 1:
        m = by_id(DATA["movies"], stem)
        if m and ext:
            return 200, "audio/wav", WAV
    elif kind == "series" and len(rest) == 1:
        ids = {ep_id for s in DATA["series"] for _, _, ep_id, _, _ in episodes_of(s)}
        if stem in ids and ext:
            return 200, "audio/wav", WAV
    return 404, "text/plain", b"Not Found\n"


IMAGE_KINDS = {"logos": "channels", "posters": "movies", "covers": "series"}


class Handler(BaseHTTPRequestHandler):
    server_version = "PortalStub/1.0"

    def log_message(self, *args):
        pass

    def log_request(self, code="-", size="-"):
        say(f"{self.command} {self.path} {int(code)}")

    def route(self):
        parts = urlsplit(self.path)
        segs = [unquote(s) for s in parts.path.split("/") if s]
        base = f"http://{self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port}"
        if segs == ["player_api.php"]:
            q = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
            return 200, "application/json", json.dumps(api(base, q), ensure_ascii=False).encode("utf-8")
        if len(segs) >= 4 and segs[0] in ("live", "movie", "series"):
            return stream(segs[0], segs[1], segs[2], segs[3:])
        if len(segs) == 2 and segs[1].endswith(".png"):
            item_id = segs[1][:-4]
            if segs[0] in IMAGE_KINDS and by_id(DATA[IMAGE_KINDS[segs[0]]], item_id):
                return 200, "image/png", PNG
            if segs[0] == "episodes" and any(item_id == e[2] for s in DATA["series"] for e in episodes_of(s)):
                return 200, "image/png", PNG
        return 404, "text/plain", b"Not Found\n"

    def reply(self, with_body):
        status, ctype, body = self.route()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if with_body:
            self.wfile.write(body)

    def do_GET(self):
        self.reply(True)

    def do_HEAD(self):
        self.reply(False)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        pass  # clients (ExoPlayer) drop connections mid-body; stay quiet


def main():
    ap = argparse.ArgumentParser(description="Xtream Codes portal stand-in")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "portal-data.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA.update(json.load(f))
    server = Server(("127.0.0.1", args.port), Handler)
    say(f"PORTAL http://127.0.0.1:{server.server_port}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
