#!/usr/bin/env python3
"""Stand-in for plex.tv and for a Plex Media Server, on one port of 127.0.0.1, serving what
data/mediaserver/PlexAuthClient.kt and PlexMediaServerProvider.kt read.

plex.tv (the app's belvalin.plex.tv.url points here): link PINs, the link page (/link) where the
code shown in the app is entered with the account of library.json, after which polling the PIN
gives the account token; the account's user and resources (one server, whose connection is this
stand-in). Plex Media Server: identity, sections, section items, collections, playlists, metadata
and children (seasons, episodes), the recently added and continue watching hubs, search, images
(solid PNGs), the part file and an HLS start URL over the sample video, and progress/scrobble.
Watch state is kept in memory while it runs, seeded from library.json.

    python3 stubs/plex.py [--port 32400] [--video FILE] [--dir DIR]
"""
import argparse
import hashlib
import html
import os
import re
import secrets
import threading
import time
from urllib.parse import parse_qs

import stubkit as kit

DATA = kit.load_data("library.json")
ACCOUNT, SERVER = DATA["plex"]["account"], DATA["plex"]["server"]
NOW = int(time.time())
NODES = kit.catalogue(DATA, NOW)
RATING_KEYS = {item_id: str(1001 + n) for n, item_id in enumerate(NODES)}
BY_KEY = {key: NODES[item_id] for item_id, key in RATING_KEYS.items()}
SECTIONS = {str(n): lib for n, lib in enumerate(DATA["libraries"], 1)}
SECTION_OF = {lib["id"]: key for key, lib in SECTIONS.items()}
PLEX_TYPES = {"Movie": "movie", "Video": "movie", "Series": "show", "Season": "season", "Episode": "episode",
              "BoxSet": "collection", "Playlist": "playlist"}
ACCOUNT_TOKEN = hashlib.sha256(("plex.tv|%s|%s" % (ACCOUNT["id"], ACCOUNT["password"])).encode()).hexdigest()[:20]
SERVER_TOKEN = hashlib.sha256(("pms|%s|%s" % (SERVER["machineIdentifier"], ACCOUNT_TOKEN)).encode()).hexdigest()[:20]
LIBRARY_IDENTIFIER = "com.plexapp.plugins.library"
CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
PIN_SECONDS = 900
LOCK = threading.Lock()
PINS = {}  # id -> {"code", "client", "expires", "token"}
VIDEO = None
HLS_DIR = None
HLS_PLAYLIST = ""
STATE = {}  # item id -> {"offset" (ms), "count", "last" (epoch s)}


def seed_state():
    seed, duration = DATA["seed"], int(VIDEO["duration"] * 1000)
    for n, item_id in enumerate(seed["played"]):
        STATE[item_id] = {"count": 1, "last": NOW - 86400 * (2 + n)}
    for n, (item_id, fraction) in enumerate(seed["inProgress"].items()):
        STATE[item_id] = {"offset": int(duration * fraction), "last": NOW - 3600 * (1 + n)}


def meta(node):
    key, kind = RATING_KEYS[node["id"]], node["type"]
    art = "/library/metadata/%s/art/%d" % (key, node["added"])
    item = {"ratingKey": key, "key": "/library/metadata/%s" % key, "type": PLEX_TYPES[kind], "title": node["name"],
            "addedAt": node["added"], "updatedAt": node["added"], "thumb": "/library/metadata/%s/thumb/%d" % (key, node["added"])}
    for field, name in (("overview", "summary"), ("year", "year"), ("rating", "rating")):
        if field in node:
            item[name] = node[field]
    if node.get("genres"):
        item["Genre"] = [{"tag": genre} for genre in node["genres"]]
    if node.get("library"):
        section = SECTION_OF[node["library"]]
        item.update(librarySectionID=int(section), librarySectionTitle=SECTIONS[section]["name"], art=art)
    if kind in kit.PLAYABLE:
        state = STATE.get(node["id"], {})
        item["duration"] = int(VIDEO["duration"] * 1000)
        if state.get("offset"):
            item["viewOffset"] = state["offset"]
        if state.get("count"):
            item["viewCount"] = state["count"]
        if state.get("last"):
            item["lastViewedAt"] = state["last"]
    if kind in ("Series", "Season"):
        episodes = [e for e in NODES.values() if e["type"] == "Episode" and node["id"] in (e["series"], e["seasonId"])]
        item.update(key=item["key"] + "/children", leafCount=len(episodes), childCount=len(node["children"]),
                    viewedLeafCount=sum(1 for e in episodes if STATE.get(e["id"], {}).get("count")))
    if node.get("series"):
        show = NODES[node["series"]]
        show_key = RATING_KEYS[show["id"]]
        parent = {"parentRatingKey": show_key, "parentTitle": show["name"], "index": node["index"]}
        if kind == "Episode":
            parent = {"parentRatingKey": RATING_KEYS[node["seasonId"]], "parentTitle": "Season %d" % node["season"],
                      "parentIndex": node["season"], "index": node["index"], "grandparentRatingKey": show_key,
                      "grandparentTitle": show["name"], "grandparentThumb": "/library/metadata/%s/thumb/%d" % (show_key, show["added"])}
        item.update(parent, art="/library/metadata/%s/art/%d" % (show_key, show["added"]))
    if kind == "BoxSet":
        item.update(subtype="movie", childCount=len(node["children"]), art=art)
    if kind == "Playlist":
        item.update(key="/playlists/%s/items" % key, playlistType="video", smart=False, leafCount=len(node["children"]),
                    composite="/library/metadata/%s/thumb/%d" % (key, node["added"]))
    return item


def media(node):
    """The Media/Part/Stream entries of a playable item: the sample video."""
    key = RATING_KEYS[node["id"]]
    streams = [{"id": 1, "streamType": 1, "codec": VIDEO["video"], "width": VIDEO["width"], "height": VIDEO["height"]}]
    if VIDEO["audio"]:
        streams.append({"id": 2, "streamType": 2, "codec": VIDEO["audio"]})
    part = {"id": int(key), "key": "/library/parts/%s/%d/file.%s" % (key, node["added"], VIDEO["container"]),
            "duration": int(VIDEO["duration"] * 1000), "container": VIDEO["container"], "size": VIDEO["size"], "Stream": streams}
    return [{"id": int(key), "duration": part["duration"], "bitrate": VIDEO["bitrate"] // 1000, "width": VIDEO["width"],
             "height": VIDEO["height"], "container": VIDEO["container"], "videoCodec": VIDEO["video"],
             "audioCodec": VIDEO["audio"], "Part": [part]}]


class Plex(kit.Handler):
    ROUTES = [
        ("POST", r"^/api/v2/pins$", "create_pin"),
        ("GET", r"^/api/v2/pins/(\d+)$", "check_pin"),
        ("GET", r"^/api/v2/user$", "account_user"),
        ("GET", r"^/api/v2/resources$", "resources"),
        ("GET", r"^/link/?$", "link_page"),
        ("POST", r"^/link/?$", "link"),
        ("GET", r"^/identity$", "identity"),
        ("GET", r"^/library/sections$", "sections"),
        ("GET", r"^/library/sections/(\d+)/(all|recentlyAdded|collections)$", "section_items"),
        ("GET", r"^/library/metadata/(\d+)$", "metadata"),
        ("GET", r"^/library/(?:metadata|collections)/(\d+)/children$", "children"),
        ("GET", r"^/library/metadata/(\d+)/(thumb|art)(?:/\d+)?$", "image"),
        ("GET", r"^/library/parts/(\d+)/\d+/file\.\w+$", "part"),
        ("GET", r"^/playlists$", "playlists"),
        ("GET", r"^/playlists/(\d+)/items$", "children"),
        ("GET", r"^/hubs/home/recentlyAdded$", "recently_added"),
        ("GET", r"^/hubs/continueWatching$", "continue_watching"),
        ("GET", r"^/hubs/search$", "search"),
        ("GET", r"^/video/:/transcode/universal/start\.m3u8$", "hls_start"),
        ("GET", r"^/video/:/transcode/universal/session/([\w-]+)/(seg\d+\.ts)$", "hls_segment"),
        ("GET", r"^/:/(progress|scrobble)$", "watch_report"),
    ]

    def token(self):
        return self.headers.get("X-Plex-Token") or self.q.get("x-plex-token") or ""

    def authorised(self, tokens):
        if self.token() in tokens:
            return True
        self.send(401, b"<html><h1>401 Unauthorized</h1></html>", "text/html")
        return False

    def server_ok(self):
        return self.authorised((SERVER_TOKEN, ACCOUNT_TOKEN))

    def container(self, items=None, **extra):
        """A MediaContainer, paged by X-Plex-Container-Start/Size (headers or query)."""
        body = dict(extra)
        if items is not None:
            start = int(self.headers.get("X-Plex-Container-Start") or self.q.get("x-plex-container-start") or 0)
            size = self.headers.get("X-Plex-Container-Size") or self.q.get("x-plex-container-size")
            shown = items[start:start + int(size)] if size else items[start:]
            body.update(size=len(shown), totalSize=len(items), offset=start, Metadata=shown)
        self.json({"MediaContainer": body})

    # ─── plex.tv ────────────────────────────────────────────────────

    def pin_json(self, pin_id):
        pin = PINS[pin_id]
        return {"id": pin_id, "code": pin["code"], "product": pin["product"], "trusted": False,
                "clientIdentifier": pin["client"], "expiresIn": max(0, int(pin["expires"] - time.time())),
                "createdAt": kit.iso(pin["expires"] - PIN_SECONDS)[:19] + "Z",
                "expiresAt": kit.iso(pin["expires"])[:19] + "Z", "authToken": pin["token"]}

    def create_pin(self):
        form = {k: v[-1] for k, v in parse_qs(self.body().decode(), keep_blank_values=True).items()}
        client = self.headers.get("X-Plex-Client-Identifier") or form.get("X-Plex-Client-Identifier", "")
        if not client.strip():
            self.json({"errors": [{"code": 1000, "message": "X-Plex-Client-Identifier is missing"}]}, 400)
            return
        with LOCK:
            pin_id = max(PINS, default=int(time.time()) % 1000000 * 100) + 1
            PINS[pin_id] = {"code": "".join(secrets.choice(CODE_LETTERS) for _ in range(4)), "client": client.strip(),
                            "product": self.headers.get("X-Plex-Product") or form.get("X-Plex-Product", ""),
                            "expires": time.time() + PIN_SECONDS, "token": None}
        self.json(self.pin_json(pin_id), 201)

    def check_pin(self, pin_id):
        pin = PINS.get(int(pin_id))
        client = self.headers.get("X-Plex-Client-Identifier", "")
        if pin is None or pin["client"] != client or pin["expires"] < time.time() or \
                self.q.get("code", pin["code"]).upper() != pin["code"]:
            self.json({"errors": [{"code": 1020, "message": "Code not found or expired"}]}, 404)
        else:
            self.json(self.pin_json(int(pin_id)))

    def account_user(self):
        if self.authorised((ACCOUNT_TOKEN,)):
            self.json({"id": ACCOUNT["id"], "uuid": hashlib.md5(str(ACCOUNT["id"]).encode()).hexdigest()[:16],
                       "username": ACCOUNT["username"], "title": ACCOUNT["username"], "email": ACCOUNT["email"],
                       "authToken": ACCOUNT_TOKEN})

    def resources(self):
        if self.authorised((ACCOUNT_TOKEN,)):
            port = self.server.server_port
            self.json([{"name": SERVER["name"], "product": "Plex Media Server", "productVersion": "1.41.3",
                        "platform": "Linux", "clientIdentifier": SERVER["machineIdentifier"], "provides": "server",
                        "ownerId": None, "accessToken": SERVER_TOKEN, "owned": True, "presence": True,
                        "publicAddress": "127.0.0.1", "httpsRequired": False,
                        "connections": [{"protocol": "http", "address": "127.0.0.1", "port": port,
                                         "uri": "http://127.0.0.1:%d" % port, "local": True, "relay": False, "IPv6": False}]}])

    def link_page(self, message=""):
        page = """<!doctype html><html><head><meta charset="utf-8"><title>Link a device</title></head>
<body style="font-family:sans-serif;max-width:26em;margin:3em auto"><h1>Link a device</h1><p>%s</p>
<form method="post" action="/link"><p><label>Code shown on the device<br><input name="code" maxlength="8" autofocus required></label></p>
<p><label>Username or email<br><input name="login" required></label></p>
<p><label>Password<br><input name="password" type="password" required></label></p>
<p><button type="submit">Link</button></p></form></body></html>""" % html.escape(message)
        self.send(200, page.encode(), "text/html; charset=utf-8")

    def link(self):
        form = {k: v[-1] for k, v in parse_qs(self.body().decode(), keep_blank_values=True).items()}
        code = form.get("code", "").strip().upper()
        login = form.get("login", "").strip().lower()
        if login not in (ACCOUNT["username"].lower(), ACCOUNT["email"].lower()) or form.get("password") != ACCOUNT["password"]:
            self.link_page("Wrong username or password.")
            return
        with LOCK:
            pin = next((p for p in PINS.values() if p["code"] == code and p["expires"] >= time.time()), None)
            if pin is not None:
                pin["token"] = ACCOUNT_TOKEN
        if pin is None:
            self.link_page("That code is unknown or has expired. Ask the device for a new one.")
        else:
            self.send(200, b"<!doctype html><html><body style='font-family:sans-serif;max-width:26em;margin:3em auto'>"
                           b"<h1>Device linked</h1><p>You can go back to the app.</p></body></html>", "text/html; charset=utf-8")

    # ─── Plex Media Server ──────────────────────────────────────────

    def identity(self):
        self.container(machineIdentifier=SERVER["machineIdentifier"], version="1.41.3", claimed=True, size=0)

    def sections(self):
        if self.server_ok():
            folders = []
            for key, lib in SECTIONS.items():
                kind = "show" if lib["type"] == "tvshows" else "movie"
                agent = {"movies": "tv.plex.agents.movie", "tvshows": "tv.plex.agents.series"}.get(lib["type"], "tv.plex.agents.none")
                folders.append({"key": key, "type": kind, "title": lib["name"], "agent": agent, "language": "en-GB",
                                "count": sum(1 for n in NODES.values() if n.get("library") == lib["id"]),
                                "thumb": "/:/resources/%s.png" % kind, "updatedAt": NOW})
            self.json({"MediaContainer": {"size": len(folders), "allowSync": False, "title1": "Plex Library", "Directory": folders}})

    def section_items(self, key, view):
        if not self.server_ok():
            return
        if key not in SECTIONS:
            self.send(404, b"", "text/html")
            return
        lib = SECTIONS[key]["id"]
        if view == "collections":
            nodes = [n for n in NODES.values() if n["type"] == "BoxSet" and
                     any(NODES[c].get("library") == lib for c in n["children"])]
        else:
            nodes = [n for n in NODES.values() if n.get("library") == lib]
        sort = "addedAt:desc" if view == "recentlyAdded" else self.q.get("sort", "titleSort")
        nodes.sort(key=lambda n: n["added"] if sort.startswith("addedAt") else n["name"].lower(), reverse=sort.endswith(":desc"))
        self.container([meta(n) for n in nodes], librarySectionID=int(key), librarySectionTitle=SECTIONS[key]["name"])

    def metadata(self, key):
        if self.server_ok():
            node = BY_KEY.get(key)
            if node is None:
                self.send(404, b"", "text/html")
            else:
                self.container([dict(meta(node), Media=media(node)) if node["type"] in kit.PLAYABLE else meta(node)])

    def children(self, key):
        if self.server_ok():
            node = BY_KEY.get(key)
            if node is None or not node["children"]:
                self.send(404, b"", "text/html")
            else:
                self.container([meta(NODES[c]) for c in node["children"]], title1=node["name"])

    def image(self, key, kind):
        if self.server_ok():
            node = BY_KEY.get(key)
            if node is None:
                self.send(404, b"", "text/html")
            elif kind == "art":
                self.png(1280, 720, kit.colour(node["id"], 0.55))
            else:
                wide = node["type"] in ("Episode", "Video")
                self.png(640 if wide else 400, 360 if wide else 600, kit.colour(node["id"]))

    def part(self, key):
        if self.server_ok():
            if BY_KEY.get(key, {}).get("type") not in kit.PLAYABLE:
                self.send(404, b"", "text/html")
            else:
                self.send_file(VIDEO["path"], "video/" + VIDEO["container"])

    def playlists(self):
        if self.server_ok():
            wanted = self.q.get("playlisttype", "video")
            self.container([meta(n) for n in NODES.values() if n["type"] == "Playlist" and wanted == "video"])

    def recently_added(self):
        if self.server_ok():
            nodes = sorted((n for n in NODES.values() if n["type"] in kit.PLAYABLE), key=lambda n: -n["added"])
            self.container([meta(n) for n in nodes][:int(self.q.get("count") or len(nodes))])

    def continue_watching(self):
        if self.server_ok():
            ids = sorted((i for i, s in STATE.items() if s.get("offset")), key=lambda i: -STATE[i].get("last", 0))
            items = [meta(NODES[i]) for i in ids]
            self.json({"MediaContainer": {"size": 1, "Hub": [{"hubIdentifier": "home.continue", "title": "Continue Watching",
                                                              "type": "mixed", "size": len(items), "Metadata": items}]}})

    def search(self):
        if not self.server_ok():
            return
        term = self.q.get("query", "").strip().lower()
        if not term:
            self.send(400, b"", "text/html")
            return
        limit = int(self.q.get("limit") or 10)
        hubs = []
        for kind, title in (("movie", "Movies"), ("show", "Shows"), ("episode", "Episodes")):
            found = [meta(n) for n in NODES.values() if PLEX_TYPES[n["type"]] == kind and term in n["name"].lower()]
            if found:
                hubs.append({"hubIdentifier": kind, "title": title, "type": kind, "size": len(found[:limit]), "Metadata": found[:limit]})
        self.json({"MediaContainer": {"size": len(hubs), "Hub": hubs}})

    def hls_start(self):
        """A VOD playlist of the sample video's HLS cut; its segments carry the caller's token."""
        if not self.server_ok():
            return
        node = BY_KEY.get(re.sub(r"^/library/metadata/", "", self.q.get("path", "")))
        if node is None or node["type"] not in kit.PLAYABLE or self.q.get("protocol", "hls") != "hls":
            self.send(400, b"", "text/html")
            return
        session = re.sub(r"[^\w-]", "", self.q.get("session", "")) or secrets.token_hex(12)
        prefix = "/video/:/transcode/universal/session/%s/" % session
        lines = [prefix + line + "?X-Plex-Token=" + self.token() if line.endswith(".ts") else line
                 for line in HLS_PLAYLIST.splitlines()]
        self.send(200, ("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")

    def hls_segment(self, session, name):
        if self.server_ok():
            path = os.path.join(HLS_DIR, name)
            if os.path.isfile(path):
                self.send_file(path, "video/mp2t")
            else:
                self.send(404, b"", "text/html")

    def watch_report(self, action):
        if not self.server_ok():
            return
        node = BY_KEY.get(self.q.get("key", ""))
        if node is None or node["type"] not in kit.PLAYABLE or self.q.get("identifier") != LIBRARY_IDENTIFIER:
            self.send(400, b"", "text/html")
            return
        with LOCK:
            state = STATE.setdefault(node["id"], {})
            state["last"] = int(time.time())
            if action == "scrobble":
                state.update(count=state.get("count", 0) + 1, offset=0)
            else:
                state["offset"] = max(0, min(int(float(self.q.get("time") or 0)), int(VIDEO["duration"] * 1000)))
        self.send(200, b"", "text/html")


def main():
    global VIDEO, HLS_DIR, HLS_PLAYLIST
    parser = argparse.ArgumentParser(description="plex.tv and Plex Media Server stand-in")
    parser.add_argument("--port", type=int, default=32400)
    parser.add_argument("--dir", default=kit.DEFAULT_DIR, help="where the HLS cut of the video is kept")
    parser.add_argument("--video", help="the sample video (default DIR/sample.mp4, made when missing)")
    args = parser.parse_args()
    VIDEO = kit.ensure_video(args.video or os.path.join(args.dir, "sample.mp4"))
    HLS_DIR = os.path.join(args.dir, "plex-hls")
    HLS_PLAYLIST = kit.ensure_hls(VIDEO, HLS_DIR)
    seed_state()
    kit.serve(Plex, args.port, "plex.tv and Plex Media Server stand-in")


if __name__ == "__main__":
    main()
