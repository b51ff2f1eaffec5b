#!/usr/bin/env python3
"""Stand-in for an Xtream Codes IPTV panel, serving what BelvaLin Desktop's Xtream client calls:
player_api.php (account check, categories, live, movie and series lists, movie and series details,
short and full EPG), xmltv.php, the stream paths /live|movie|series/<user>/<password>/<id>.<ext>
and plain PNG logos and posters. It answers from xtream.json beside it and from the request
(credentials checked, lists filtered by category_id, guide times relative to now), on 127.0.0.1 only.

Usage: python3 stubs/xtream.py [PORT [MEDIA_FOLDER]]   (port 18080 by default; the folder holds the
sample video that stubs/sample makes, and is made at start when missing)
"""
import base64
import hashlib
import json
import math
import os
import re
import struct
import subprocess
import sys
import tempfile
import threading
import time
import zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr
from zoneinfo import ZoneInfo

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "xtream.json"), encoding="utf-8") as data_file:
    DATA = json.load(data_file)
ZONE = ZoneInfo(DATA["timezone"])
STARTED = time.time()
MATCH = DATA["match"]
# The match kicks off at the next whole hour at least two hours from now, the rule the fixtures
# stand-in uses for the same fixture.
KICKOFF = math.ceil((STARTED + MATCH["min_hours_ahead"] * 3600) / 3600) * 3600
SEGMENT_SECONDS = 2
IMAGE_SIZES = {"logo": (256, 256), "poster": (300, 450), "backdrop": (640, 360)}
MEDIA = os.path.join(tempfile.gettempdir(), "belvalin-stubs-media")
active_streams = {}
active_lock = threading.Lock()


def account(user, password):
    return next((a for a in DATA["accounts"] if a["username"] == user and a["password"] == password), None)


def local_time(epoch):
    return datetime.fromtimestamp(epoch, ZONE).strftime("%Y-%m-%d %H:%M:%S")


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def programmes(channel, now):
    """Hour-long programmes from six hours ago to two days ahead, cycling through the channel's shows;
    the match channel carries the match from kickoff for two hours. A channel without shows has no guide."""
    if not channel["shows"]:
        return []
    first_hour = int(now // 3600) - 6
    result = []
    for hour in range(first_hour, first_hour + 6 + 48):
        title = channel["shows"][hour % len(channel["shows"])]
        result.append((hour * 3600, hour * 3600 + 3600, title, f"{title} on {channel['name']}."))
    if channel["stream_id"] == MATCH["stream_id"]:
        end = KICKOFF + 2 * 3600
        result = [p for p in result if p[1] <= KICKOFF or p[0] >= end]
        result.append((KICKOFF, end, f"{MATCH['home']} vs {MATCH['away']}",
                       f"Live {MATCH['competition']}: {MATCH['home']} host {MATCH['away']} at {MATCH['venue']}."))
        result.sort()
    return result


def epg_listing(channel, programme, now):
    start, stop, title, description = programme
    return {"id": str(start), "epg_id": channel["epg_channel_id"], "title": b64(title), "lang": "en",
            "start": local_time(start), "end": local_time(stop), "description": b64(description),
            "channel_id": channel["epg_channel_id"], "start_timestamp": str(start), "stop_timestamp": str(stop),
            "now_playing": int(start <= now < stop), "has_archive": 0}


def episodes(series):
    """Episodes by season number; an episode's id is the series id, season and number run together."""
    result = {}
    for season in series["seasons"]:
        number = season["season_number"]
        result[number] = [{"id": f"{series['series_id']}{number:02d}{index:02d}", "episode_num": index, "title": title,
                           "season": number, "container_extension": series.get("container_extension", "mp4")}
                          for index, title in enumerate(season["episodes"], start=1)]
    return result


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    pixels = zlib.compress((b"\x00" + bytes(rgb) * width) * height, 9)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", pixels) + chunk(b"IEND", b""))


class Panel(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query, keep_blank_values=True).items()}
        parts = [unquote(part) for part in url.path.strip("/").split("/")]
        self.base = f"http://{self.headers.get('Host', self.server.server_address[0])}"
        try:
            if url.path == "/player_api.php":
                self.player_api(query)
            elif url.path == "/xmltv.php":
                self.xmltv(query)
            elif len(parts) == 4 and parts[0] in ("live", "movie", "series"):
                self.stream(*parts)
            elif len(parts) == 3 and parts[0] == "images" and parts[1] in IMAGE_SIZES and parts[2].endswith(".png"):
                colour = hashlib.md5(url.path.encode()).digest()[:3]
                self.send_body(png(*IMAGE_SIZES[parts[1]], [96 + c // 2 for c in colour]), "image/png")
            else:
                self.send_error(404)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def send_body(self, body, content_type, status=200):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value):
        self.send_body(json.dumps(value), "application/json")

    def image(self, kind, key):
        return f"{self.base}/images/{kind}/{key}.png"

    def player_api(self, query):
        user = account(query.get("username", ""), query.get("password", ""))
        if user is None:
            # A panel refuses wrong credentials with auth 0, whatever the action.
            return self.send_json({"user_info": {"auth": 0}})
        action = query.get("action", "")
        category = query.get("category_id", "")
        now = time.time()
        if action == "":
            with active_lock:
                active = active_streams.get(user["username"], 0)
            host, port = self.server.server_address[:2]
            self.send_json({
                "user_info": {"username": user["username"], "password": user["password"], "message": user["message"],
                              "auth": 1, "status": "Active", "exp_date": str(int(STARTED) + user["valid_days"] * 86400),
                              "is_trial": "0", "active_cons": str(active), "created_at": str(int(STARTED) - 400 * 86400),
                              "max_connections": str(user["max_connections"]), "allowed_output_formats": ["m3u8", "ts"]},
                "server_info": {"url": host, "port": str(port), "server_protocol": "http", "timezone": DATA["timezone"],
                                "timestamp_now": int(now), "time_now": local_time(now)}})
        elif action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
            self.send_json(DATA[{"get_live_categories": "live_categories", "get_vod_categories": "vod_categories",
                                 "get_series_categories": "series_categories"}[action]])
        elif action == "get_live_streams":
            self.send_json([{"num": index, "name": c["name"], "stream_type": "live", "stream_id": c["stream_id"],
                             "stream_icon": self.image("logo", c["stream_id"]), "epg_channel_id": c["epg_channel_id"],
                             "category_id": c["category_id"], "tv_archive": 0, "direct_source": ""}
                            for index, c in enumerate(DATA["channels"], start=1) if category in ("", c["category_id"])])
        elif action == "get_vod_streams":
            self.send_json([{"num": index, "name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
                             "stream_icon": self.image("poster", m["stream_id"]), "rating": m["rating"],
                             "rating_5based": round(float(m["rating"]) / 2, 1), "year": m["year"],
                             "added": str(int(STARTED) - index * 3 * 86400), "category_id": m["category_id"],
                             "container_extension": m["container_extension"]}
                            for index, m in enumerate(DATA["movies"], start=1) if category in ("", m["category_id"])])
        elif action == "get_series":
            self.send_json([{"num": index, **self.series_info(s), "series_id": s["series_id"], "category_id": s["category_id"]}
                            for index, s in enumerate(DATA["series"], start=1) if category in ("", s["category_id"])])
        elif action == "get_vod_info":
            movie = next((m for m in DATA["movies"] if str(m["stream_id"]) == query.get("vod_id")), None)
            if movie is None:
                return self.send_json({"info": [], "movie_data": []})
            seconds = movie["duration_secs"]
            poster = self.image("poster", movie["stream_id"])
            self.send_json({
                "info": {"name": movie["name"], "movie_image": poster, "cover_big": poster,
                         "backdrop_path": [self.image("backdrop", movie["stream_id"])], "plot": movie["plot"],
                         "description": movie["plot"], "genre": movie["genre"], "releasedate": movie["year"],
                         "year": movie["year"], "rating": movie["rating"], "rating_5based": round(float(movie["rating"]) / 2, 1),
                         "duration": time.strftime("%H:%M:%S", time.gmtime(seconds)), "duration_secs": seconds,
                         "runtime": str(seconds // 60), "director": movie["director"], "cast": movie["cast"],
                         "country": movie["country"], "youtube_trailer": ""},
                "movie_data": {"stream_id": movie["stream_id"], "name": movie["name"], "category_id": movie["category_id"],
                               "container_extension": movie["container_extension"]}})
        elif action == "get_series_info":
            series = next((s for s in DATA["series"] if str(s["series_id"]) == query.get("series_id")), None)
            if series is None:
                return self.send_json({"info": [], "seasons": [], "episodes": []})
            seconds = int(series["episode_run_time"]) * 60
            grouped = episodes(series)
            for number, rows in grouped.items():
                for row in rows:
                    row["info"] = {"name": row["title"], "plot": f"{series['name']}, season {number}, episode {row['episode_num']}.",
                                   "movie_image": self.image("backdrop", row["id"]), "duration_secs": seconds,
                                   "duration": time.strftime("%H:%M:%S", time.gmtime(seconds)), "rating": series["rating"],
                                   "releasedate": series["releasedate"]}
            self.send_json({
                "info": self.series_info(series),
                "seasons": [{"season_number": s["season_number"], "name": f"Season {s['season_number']}",
                             "episode_count": len(s["episodes"]), "overview": s["overview"], "air_date": s["air_date"],
                             "cover": self.image("poster", f"series-{series['series_id']}-{s['season_number']}"),
                             "cover_big": self.image("poster", f"series-{series['series_id']}-{s['season_number']}")}
                            for s in series["seasons"]],
                "episodes": {str(number): rows for number, rows in grouped.items()}})
        elif action in ("get_short_epg", "get_simple_data_table"):
            channel = next((c for c in DATA["channels"] if str(c["stream_id"]) == query.get("stream_id")), None)
            listed = programmes(channel, now) if channel else []
            if action == "get_short_epg":
                limit = int(query["limit"]) if query.get("limit", "").isdigit() else 4
                listed = [p for p in listed if p[1] > now][:limit]
            self.send_json({"epg_listings": [epg_listing(channel, p, now) for p in listed]})
        else:
            self.send_json([])

    def series_info(self, series):
        poster = self.image("poster", f"series-{series['series_id']}")
        return {"name": series["name"], "cover": poster, "cover_big": poster, "plot": series["plot"],
                "cast": series["cast"], "director": series["director"], "genre": series["genre"],
                "releaseDate": series["releasedate"], "releasedate": series["releasedate"], "rating": series["rating"],
                "rating_5based": round(float(series["rating"]) / 2, 1), "episode_run_time": series["episode_run_time"],
                "backdrop_path": [self.image("backdrop", f"series-{series['series_id']}")], "youtube_trailer": ""}

    def xmltv(self, query):
        if account(query.get("username", ""), query.get("password", "")) is None:
            return self.send_error(401)
        now = time.time()
        lines = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="BelvaLin Xtream stand-in">']
        for channel in DATA["channels"]:
            lines.append(f'<channel id={quoteattr(channel["epg_channel_id"])}><display-name>{escape(channel["name"])}</display-name>'
                         f'<icon src={quoteattr(self.image("logo", channel["stream_id"]))}/></channel>')
        for channel in DATA["channels"]:
            for start, stop, title, description in programmes(channel, now):
                lines.append(f'<programme start="{time.strftime("%Y%m%d%H%M%S", time.gmtime(start))} +0000" '
                             f'stop="{time.strftime("%Y%m%d%H%M%S", time.gmtime(stop))} +0000" channel={quoteattr(channel["epg_channel_id"])}>'
                             f'<title lang="en">{escape(title)}</title><desc lang="en">{escape(description)}</desc></programme>')
        lines.append("</tv>")
        self.send_body("\n".join(lines), "application/xml")

    def stream(self, kind, user, password, name):
        user = account(user, password)
        if user is None:
            return self.send_error(401)
        stem, _, extension = name.rpartition(".")
        stream_id, _, segment = stem.partition("_")
        if kind == "live":
            known = [str(c["stream_id"]) for c in DATA["channels"]]
        elif kind == "movie":
            known = [str(m["stream_id"]) for m in DATA["movies"]]
        else:
            known = [e["id"] for s in DATA["series"] for rows in episodes(s).values() for e in rows]
        if stream_id not in known:
            return self.send_error(404)
        with active_lock:
            active_streams[user["username"]] = active_streams.get(user["username"], 0) + 1
        try:
            if kind == "live" and extension == "m3u8":
                self.live_playlist(stream_id)
            elif kind == "live" and segment.isdigit() and extension == "ts":
                self.live_segment(int(segment))
            elif kind == "live" and extension == "ts":
                # An endless live stream: the sample looped in real time.
                self.send_process(["-re", "-stream_loop", "-1", "-i", os.path.join(MEDIA, "sample.ts"),
                                   "-c", "copy", "-f", "mpegts", "pipe:1"])
            elif kind != "live" and extension in ("mp4", "mkv", "ts"):
                self.send_file(os.path.join(MEDIA, f"sample.{extension}"))
            else:
                self.send_error(404)
        finally:
            with active_lock:
                active_streams[user["username"]] -= 1

    def live_playlist(self, stream_id):
        # A sliding live window over an endless run of segments, numbered by time since start.
        latest = int((time.time() - STARTED) // SEGMENT_SECONDS) + 5
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{SEGMENT_SECONDS}",
                 f"#EXT-X-MEDIA-SEQUENCE:{latest - 4}"]
        for number in range(latest - 4, latest + 1):
            lines += [f"#EXTINF:{SEGMENT_SECONDS}.0,", f"{stream_id}_{number}.ts"]
        self.send_body("\n".join(lines) + "\n", "application/vnd.apple.mpegurl")

    def live_segment(self, number):
        # Live segment n is sample segment n mod count, its timestamps moved on by whole loops of the sample.
        count = len(os.listdir(os.path.join(MEDIA, "hls")))
        source = os.path.join(MEDIA, "hls", f"{number % count:03d}.ts")
        output = subprocess.run(["ffmpeg", "-v", "error", "-copyts", "-i", source, "-c", "copy", "-muxdelay", "0",
                                 "-muxpreload", "0", "-output_ts_offset", str(number // count * count * SEGMENT_SECONDS),
                                 "-f", "mpegts", "pipe:1"], capture_output=True, check=True).stdout
        self.send_body(output, "video/mp2t")

    def send_process(self, arguments):
        process = subprocess.Popen(["ffmpeg", "-v", "error", *arguments], stdout=subprocess.PIPE)
        try:
            self.send_response(200)
            self.send_header("Content-Type", "video/mp2t")
            self.end_headers()
            while chunk := process.stdout.read1(65536):
                self.wfile.write(chunk)
        finally:
            process.kill()
            process.wait()

    def send_file(self, path):
        size = os.path.getsize(path)
        start, end = 0, size - 1
        requested = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if requested and (requested[1] or requested[2]):
            if requested[1]:
                start, end = int(requested[1]), min(int(requested[2] or end), end)
            else:
                start = max(size - int(requested[2]), 0)
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{size}")
                return self.end_headers()
            self.send_response(206)
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        else:
            self.send_response(200)
        types = {"mp4": "video/mp4", "mkv": "video/x-matroska", "ts": "video/mp2t"}
        self.send_header("Content-Type", types[path.rpartition(".")[2]])
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        self.end_headers()
        with open(path, "rb") as media:
            media.seek(start)
            remaining = end - start + 1
            while remaining > 0 and (chunk := media.read(min(remaining, 65536))):
                self.wfile.write(chunk)
                remaining -= len(chunk)


def main(args):
    global MEDIA
    port = int(args[0]) if args else 18080
    MEDIA = args[1] if len(args) > 1 else MEDIA
    subprocess.run([os.path.join(HERE, "sample"), MEDIA], check=True)
    server = ThreadingHTTPServer(("127.0.0.1", port), Panel)
    server.daemon_threads = True
    kickoff = datetime.fromtimestamp(KICKOFF, ZONE).strftime("%Y-%m-%d %H:%M %Z")
    print(f"Xtream stand-in on http://127.0.0.1:{port} (accounts: "
          + ", ".join(f"{a['username']} / {a['password']}" for a in DATA["accounts"])
          + f"); {MATCH['home']} vs {MATCH['away']} kicks off {kickoff}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])
