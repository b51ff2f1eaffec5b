"""Helpers shared by the stand-ins in stubs/ (not a stand-in itself): an HTTP handler with a
route table, bound to 127.0.0.1 only; plain solid PNGs; the sample video (made with ffmpeg's test
source when missing) and its HLS cut, served with byte ranges. Python 3 standard library only."""
import hashlib
import json
import os
import re
import struct
import subprocess
import sys
import time
import zlib
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_DIR = os.path.join(os.environ.get("TMPDIR", "/tmp"), "belvalin-stubs")


def load_data(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


@lru_cache(maxsize=256)
def png(width, height, rgb):
    """A solid-colour RGB PNG of the given size."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\x00" + bytes(rgb) * width) * height
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")


def colour(key, shade=1.0):
    """A steady mid-tone colour for a key, darker when shade < 1."""
    digest = hashlib.md5(str(key).encode()).digest()
    return tuple(int((60 + b % 150) * shade) for b in digest[:3])


def iso(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%S.0000000Z", time.gmtime(ts))


def ensure_video(path):
    """Makes the sample video at path if it is missing, then reads its duration and streams."""
    if not os.path.isfile(path):
        os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
        part = "%s.%d.part.mp4" % (path, os.getpid())
        # Five minutes, so that a stop part-way is not yet "watched" (the Plex client counts the
        # last two minutes as watched).
        subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc2=size=640x360:rate=15",
                        "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", "300", "-c:v", "libx264",
                        "-preset", "veryfast", "-crf", "30", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "64k",
                        "-shortest", part], check=True)
        os.replace(part, path)
    out = subprocess.run(["ffprobe", "-v", "error", "-of", "json", "-show_entries",
                          "format=duration,bit_rate,size:stream=codec_type,codec_name,width,height", path],
                         check=True, capture_output=True, text=True).stdout
    probe = json.loads(out)
    streams = {s["codec_type"]: s for s in probe.get("streams", [])}
    video = streams.get("video", {})
    fmt = probe.get("format", {})
    return {"path": path, "duration": float(fmt.get("duration", 300)), "bitrate": int(fmt.get("bit_rate", 0)),
            "size": int(fmt.get("size", os.path.getsize(path))), "container": os.path.splitext(path)[1][1:] or "mp4",
            "video": video.get("codec_name", "h264"), "audio": streams.get("audio", {}).get("codec_name"),
            "width": video.get("width", 1280), "height": video.get("height", 720)}


def ensure_hls(video, folder):
    """Cuts the sample video into MPEG-TS segments with a VOD playlist (stream copy); returns the
    playlist's segment names in order."""
    playlist = os.path.join(folder, "index.m3u8")
    if not os.path.isfile(playlist) or os.path.getmtime(playlist) < os.path.getmtime(video["path"]):
        os.makedirs(folder, exist_ok=True)
        subprocess.run(["ffmpeg", "-v", "error", "-y", "-i", video["path"], "-c", "copy", "-f", "hls",
                        "-hls_time", "4", "-hls_list_size", "0", "-hls_playlist_type", "vod",
                        "-hls_segment_filename", os.path.join(folder, "seg%03d.ts"), playlist], check=True)
    with open(playlist, encoding="utf-8") as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    """Subclasses list ROUTES as (method, path regex, method name); groups become arguments."""
    protocol_version = "HTTP/1.1"
    ROUTES = []
    _compiled = None

    def do_GET(self):
        self.dispatch("GET")

    def do_HEAD(self):
        self.dispatch("GET", head=True)

    def do_POST(self):
        self.dispatch("POST")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def dispatch(self, method, head=False):
        self.head = head
        # Read before routing, so a handler that ignores the body leaves none on the connection.
        length = int(self.headers.get("Content-Length") or 0)
        self.raw_body = self.rfile.read(length) if length else b""
        url = urlsplit(self.path)
        self.route_path = url.path
        # Query names are matched case-insensitively, as the real servers do.
        self.q = {k.lower(): v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        cls = type(self)
        if cls._compiled is None:
            cls._compiled = [(m, re.compile(p, re.I), n) for m, p, n in cls.ROUTES]
        known = False
        for m, pattern, name in cls._compiled:
            match = pattern.match(url.path)
            if not match:
                continue
            known = True
            if m != method:
                continue
            try:
                getattr(self, name)(*match.groups())
            except Exception as error:  # a stand-in bug answers 500 instead of dropping the connection
                self.log_error("%s: %r", name, error)
                self.send(500, str(error).encode(), "text/plain")
            return
        self.send(405 if known else 404, b"Not found" if not known else b"Method not allowed", "text/plain")

    def body(self):
        return self.raw_body

    def body_json(self):
        raw = self.body()
        try:
            value = json.loads(raw) if raw.strip() else {}
        except ValueError:
            value = {}
        return value if isinstance(value, dict) else {}

    def send(self, code, payload=b"", ctype="application/json", headers=()):
        self.send_response(code)
        if code != 204:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", "0" if code == 204 else str(len(payload)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if not self.head and code != 204:
            self.wfile.write(payload)

    def json(self, value, code=200):
        self.send(code, json.dumps(value).encode(), "application/json; charset=utf-8")

    def png(self, width, height, rgb):
        self.send(200, png(max(1, width), max(1, height), rgb), "image/png", [("Cache-Control", "max-age=3600")])

    def send_file(self, path, ctype):
        """The whole file, or the one byte range asked for (players seek with Range)."""
        size = os.path.getsize(path)
        start, end = 0, size - 1
        match = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", ""))
        partial = bool(match and (match.group(1) or match.group(2)))
        if partial:
            if match.group(1):
                start = int(match.group(1))
                end = min(int(match.group(2)), size - 1) if match.group(2) else size - 1
            else:
                start = max(0, size - int(match.group(2)))
            if start > end:
                self.send(416, b"", ctype, [("Content-Range", "bytes */%d" % size)])
                return
        self.send_response(206 if partial else 200)
        self.send_header("Content-Type", ctype)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        if partial:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        self.end_headers()
        if self.head:
            return
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            try:
                while left > 0:
                    chunk = f.read(min(left, 1 << 16))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    left -= len(chunk)
            except (BrokenPipeError, ConnectionResetError):
                pass  # the player closed the connection, as it does when it seeks


def serve(handler, port, name, context=None):
    httpd = ThreadingHTTPServer(("127.0.0.1", port), handler)
    httpd.daemon_threads = True
    if context is not None:
        httpd.socket = context.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    scheme = "https" if context is not None else "http"
    print("%s listening on %s://127.0.0.1:%d" % (name, scheme, port), file=sys.stderr, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


PLAYABLE = ("Movie", "Episode", "Video")


def catalogue(data, now):
    """library.json flattened, in file order: every movie, video, series, season, episode, box set
    and playlist as a node {id, type, name, added (epoch s), children ids, ...}; seasons and
    episodes are made from each series' list of episode titles."""
    nodes = {}
    for item in data["items"]:
        node = dict(item, added=now - item.get("added", 0) * 86400, children=[])
        node.pop("seasons", None)
        nodes[node["id"]] = node
        for number, titles in enumerate(item.get("seasons", []), 1):
            season = {"id": "%s-s%d" % (item["id"], number), "type": "Season", "name": "Season %d" % number,
                      "index": number, "series": item["id"], "added": node["added"], "children": []}
            node["children"].append(season["id"])
            nodes[season["id"]] = season
            for index, title in enumerate(titles, 1):
                episode = {"id": "%se%d" % (season["id"], index), "type": "Episode", "name": title, "index": index,
                           "season": number, "seasonId": season["id"], "series": item["id"],
                           "added": node["added"] - 60 * (100 - 10 * number - index),
                           "overview": "%s, season %d, episode %d." % (item["name"], number, index), "children": []}
                season["children"].append(episode["id"])
                nodes[episode["id"]] = episode
    for kind, key in (("BoxSet", "collections"), ("Playlist", "playlists")):
        for entry in data.get(key, []):
            nodes[entry["id"]] = {"id": entry["id"], "type": kind, "name": entry["name"], "added": now - 86400,
                                  "children": list(entry["items"])}
    return nodes
