#!/usr/bin/env python3
"""Stand-in for a Jellyfin server (at the root) and an Emby server (under /emby), on one port of
127.0.0.1, serving the endpoints and fields that data/mediaserver/JellyfinMediaServerProvider.kt and
EmbyMediaServerProvider.kt read: public info, sign-in by user name and password (library.json's
users), user views, item queries (parent, type, favourite, resumable and search filters), resume,
latest, next up, seasons, episodes, favourites, PlaybackInfo, images (solid PNGs), the stream (the
sample video, with byte ranges) and playback reports. Favourites and positions are kept in memory
while it runs, seeded from library.json. Every playable item plays the sample video and has its
length.

    python3 stubs/mediaserver.py [--port 8096] [--video FILE]
"""
import argparse
import hashlib
import os
import secrets
import threading
import time

import stubkit as kit

TICKS = 10_000_000  # ticks (100 ns) per second
FLAVOURS = {"jellyfin": ("", "Jellyfin Server", "10.9.11"), "emby": ("/emby", "Emby Server", "4.8.10.0")}
DATA = kit.load_data("library.json")
SERVER = DATA["server"]
NOW = int(time.time())
NODES = kit.catalogue(DATA, NOW)
VIEWS = [{"Id": lib["id"], "Name": lib["name"], "CollectionType": lib["type"], "Type": "CollectionFolder"}
         for lib in DATA["libraries"]]
VIEWS.append({"Id": "view-collections", "Name": "Collections", "CollectionType": "boxsets", "Type": "CollectionFolder"})
CHILDREN = {view["Id"]: [] for view in VIEWS}
for node in NODES.values():
    if node.get("library"):
        CHILDREN[node["library"]].append(node["id"])
    if node["type"] == "BoxSet":
        CHILDREN["view-collections"].append(node["id"])
    CHILDREN[node["id"]] = node["children"]
VIDEO = None
LOCK = threading.RLock()
STATE = {}  # (flavour, user id) -> item id -> {"fav", "played", "pos" (ticks), "last" (epoch s)}


def token(flavour, user):
    secret = "%s|%s|%s|%s" % (flavour, SERVER["id"], user["id"], user["password"])
    return hashlib.sha256(secret.encode()).hexdigest()[:32]


TOKENS = {token(f, u): (f, u) for f in FLAVOURS for u in DATA["users"]}


def user_state(flavour, user):
    """The user's watch state, seeded from library.json on first use."""
    with LOCK:
        key = (flavour, user["id"])
        if key not in STATE:
            seed, runtime = DATA["seed"], int(VIDEO["duration"] * TICKS)
            state = STATE[key] = {}
            for n, item_id in enumerate(seed["played"]):
                state[item_id] = {"played": True, "last": NOW - 86400 * (2 + n)}
            for n, (item_id, fraction) in enumerate(seed["inProgress"].items()):
                state[item_id] = {"pos": int(runtime * fraction), "last": NOW - 3600 * (1 + n)}
            for item_id in seed["favourites"]:
                state.setdefault(item_id, {})["fav"] = True
        return STATE[key]


ROUTES = [
    ("GET", "/System/Info/Public", "info"),
    ("POST", "/Users/AuthenticateByName", "authenticate"),
    ("GET", "/Users/Me", "me"),
    ("GET", "/Users/([^/]+)", "user_by_id"),
    ("GET", "/UserViews", "views"),
    ("GET", "/Users/([^/]+)/Views", "views"),
    ("GET", "/Library/MediaFolders", "views"),
    ("GET", "/Items", "items"),
    ("GET", "/Users/([^/]+)/Items", "items"),
    ("GET", "/UserItems/Resume", "resume"),
    ("GET", "/Users/([^/]+)/Items/Resume", "resume"),
    ("GET", "/Users/([^/]+)/Items/Latest", "latest"),
    ("GET", "/Shows/NextUp", "next_up"),
    ("GET", "/Shows/([^/]+)/Seasons", "seasons"),
    ("GET", "/Shows/([^/]+)/Episodes", "episodes"),
    ("POST", "/UserFavoriteItems/([^/]+)", "favourite"),
    ("DELETE", "/UserFavoriteItems/([^/]+)", "favourite"),
    ("POST", "/Users/[^/]+/FavoriteItems/([^/]+)", "favourite"),
    ("DELETE", "/Users/[^/]+/FavoriteItems/([^/]+)", "favourite"),
    ("GET", "/Items/([^/]+)/Images/([A-Za-z]+)(?:/\\d+)?", "image"),
    ("GET", "/Videos/([^/]+)/stream(?:\\.\\w+)?", "stream"),
    ("POST", "/Items/([^/]+)/PlaybackInfo", "playback_info"),
    ("GET", "/Items/([^/]+)/PlaybackInfo", "playback_info"),
    ("POST", "/Sessions/Playing(/Progress|/Stopped)?", "report"),
]


class MediaServer(kit.Handler):
    # Jellyfin's paths at the root, Emby's under /emby; the prefix is every handler's first argument.
    ROUTES = [(m, "^(|/emby)%s$" % p, n) for m, p, n in ROUTES]

    # ─── requests ───────────────────────────────────────────────────

    def dispatch(self, method, head=False):
        self.flavour = "emby" if self.path.lower().startswith("/emby/") else "jellyfin"
        super().dispatch(method, head)

    def signed_in(self):
        """The caller's user, from X-Emby-Token, api_key or the Token of the authorisation header."""
        candidates = [self.headers.get("X-Emby-Token"), self.headers.get("X-MediaBrowser-Token"), self.q.get("api_key")]
        for header in ("Authorization", "X-Emby-Authorization"):
            value = self.headers.get(header) or ""
            if 'Token="' in value:
                candidates.append(value.split('Token="', 1)[1].split('"', 1)[0])
        for candidate in candidates:
            found = TOKENS.get(candidate or "")
            if found and found[0] == self.flavour:
                self.user = found[1]
                return True
        self.send(401, b"Unauthorized", "text/plain")
        return False

    def own(self, user_id):
        if user_id.lower() != self.user["id"]:
            self.send(403, b"Access denied", "text/plain")
            return False
        return True

    # ─── items ──────────────────────────────────────────────────────

    def data(self, item_id):
        return user_state(self.flavour, self.user).get(item_id, {})

    def dto(self, node):
        item_id, kind = node["id"], node["type"]
        data = self.data(item_id)
        dto = {"Id": item_id, "Name": node["name"], "ServerId": SERVER["id"], "Type": kind,
               "IsFolder": kind not in kit.PLAYABLE, "DateCreated": kit.iso(node["added"]),
               "ImageTags": {"Primary": "p" + item_id}, "BackdropImageTags": [],
               "UserData": {"IsFavorite": bool(data.get("fav")), "Played": bool(data.get("played")),
                            "PlaybackPositionTicks": data.get("pos", 0), "PlayCount": 1 if data.get("played") else 0}}
        if data.get("last"):
            dto["UserData"]["LastPlayedDate"] = kit.iso(data["last"])
        for key, field in (("overview", "Overview"), ("year", "ProductionYear"), ("rating", "CommunityRating"),
                           ("genres", "Genres")):
            if key in node:
                dto[field] = node[key]
        if kind in ("Movie", "Series", "BoxSet"):
            dto["BackdropImageTags"] = ["b" + item_id]
        if kind in kit.PLAYABLE:
            dto.update(MediaType="Video", RunTimeTicks=int(VIDEO["duration"] * TICKS))
            if data.get("pos"):
                dto["UserData"]["PlayedPercentage"] = 100.0 * data["pos"] / dto["RunTimeTicks"]
        if kind in ("Series", "Season", "BoxSet"):
            dto["ChildCount"] = len(node["children"])
        if kind == "Series":
            episodes = self.descendants(item_id, "episode")
            unplayed = [e for e in episodes if not self.data(e).get("played")]
            dto["UserData"].update(Played=not unplayed, UnplayedItemCount=len(unplayed))
        if node.get("series"):
            series = NODES[node["series"]]
            dto.update(SeriesId=series["id"], SeriesName=series["name"], SeriesPrimaryImageTag="p" + series["id"],
                       ParentId=node.get("seasonId") or series["id"])
            dto["IndexNumber" if kind == "Season" else "ParentIndexNumber"] = node.get("index" if kind == "Season" else "season")
        if kind == "Episode":
            dto.update(IndexNumber=node["index"], SeasonId=node["seasonId"], SeasonName="Season %d" % node["season"])
        return dto

    def descendants(self, parent, types=None):
        found, queue = [], list(CHILDREN.get(parent, []))
        while queue:
            item_id = queue.pop(0)
            if item_id not in found:
                found.append(item_id)
                queue += CHILDREN.get(item_id, [])
        return [i for i in found if not types or NODES[i]["type"].lower() in types.split(",")]

    def select(self, ids):
        """Filters, sorts and pages ids by the query: IncludeItemTypes, MediaTypes, Filters,
        IsFavorite, SearchTerm, SortBy/SortOrder, StartIndex and Limit."""
        q = self.q
        types = {t.strip().lower() for t in q.get("includeitemtypes", "").split(",") if t.strip()}
        filters = {f.strip().lower() for f in q.get("filters", "").split(",") if f.strip()}
        if q.get("isfavorite", "").lower() == "true":
            filters.add("isfavorite")
        term = q.get("searchterm", "").strip().lower()
        chosen = []
        for item_id in ids:
            node, data = NODES[item_id], self.data(item_id)
            if types and node["type"].lower() not in types or term and term not in node["name"].lower():
                continue
            if q.get("mediatypes", "").lower() == "video" and node["type"] not in kit.PLAYABLE:
                continue
            if "isfavorite" in filters and not data.get("fav") or "isplayed" in filters and not data.get("played"):
                continue
            if "isresumable" in filters and not (data.get("pos") and not data.get("played")):
                continue
            if "isunplayed" in filters and data.get("played"):
                continue
            chosen.append(self.dto(node))
        keys = {"datecreated": lambda d: d["DateCreated"], "productionyear": lambda d: d.get("ProductionYear", 0),
                "dateplayed": lambda d: d["UserData"].get("LastPlayedDate", ""),
                "communityrating": lambda d: d.get("CommunityRating", 0),
                "indexnumber": lambda d: (d.get("ParentIndexNumber", 0), d.get("IndexNumber", 0))}
        for key in reversed([k.strip().lower() for k in q.get("sortby", "").split(",") if k.strip()]):
            chosen.sort(key=keys.get(key, lambda d: d["Name"].lower()), reverse=q.get("sortorder", "").lower() == "descending")
        return self.page(chosen)

    def page(self, items):
        start = int(self.q.get("startindex") or 0)
        limit = int(self.q["limit"]) if self.q.get("limit") else len(items)
        return {"Items": items[start:start + max(limit, 0)], "TotalRecordCount": len(items), "StartIndex": start}

    # ─── endpoints ──────────────────────────────────────────────────

    def info(self, prefix):
        name, version = FLAVOURS[self.flavour][1:]
        self.json({"ServerName": SERVER["name"], "Version": version, "ProductName": name, "Id": SERVER["id"],
                   "LocalAddress": "http://127.0.0.1:%d%s" % (self.server.server_port, prefix),
                   "StartupWizardCompleted": True})

    def user_dto(self):
        return {"Id": self.user["id"], "Name": self.user["name"], "ServerId": SERVER["id"], "HasPassword": True}

    def authenticate(self, prefix):
        body = self.body_json()
        name, password = str(body.get("Username", "")), str(body.get("Pw", body.get("Password", "")))
        for user in DATA["users"]:
            if user["name"].lower() == name.strip().lower() and user["password"] == password:
                self.user = user
                self.json({"User": self.user_dto(), "AccessToken": token(self.flavour, user), "ServerId": SERVER["id"],
                           "SessionInfo": {"Id": secrets.token_hex(16), "UserId": user["id"], "UserName": user["name"]}})
                return
        self.send(401, b"Invalid username or password entered.", "text/plain")

    def me(self, prefix):
        if self.signed_in():
            self.json(self.user_dto())

    def user_by_id(self, prefix, user_id):
        if self.signed_in() and self.own(user_id):
            self.json(self.user_dto())

    def views(self, prefix, user_id=None):
        if self.signed_in() and (user_id is None or self.own(user_id)):
            items = [dict(v, ImageTags={"Primary": "p" + v["Id"]}, ChildCount=len(CHILDREN[v["Id"]])) for v in VIEWS]
            self.json({"Items": items, "TotalRecordCount": len(items), "StartIndex": 0})

    def items(self, prefix, user_id=None):
        if not self.signed_in() or user_id is not None and not self.own(user_id):
            return
        parent = self.q.get("parentid")
        if parent and parent not in CHILDREN:
            self.send(404, b"Parent not found", "text/plain")
        elif not parent:
            self.json(self.select([i for i, n in NODES.items() if n["type"] != "Playlist"]))
        elif self.q.get("recursive", "").lower() == "true":
            self.json(self.select(self.descendants(parent)))
        else:
            self.json(self.select(CHILDREN[parent]))

    def resume(self, prefix, user_id=None):
        if not self.signed_in() or user_id is not None and not self.own(user_id):
            return
        state = user_state(self.flavour, self.user)
        ids = sorted((i for i, d in state.items() if d.get("pos") and not d.get("played") and i in NODES),
                     key=lambda i: -state[i].get("last", 0))
        self.q.pop("sortby", None)
        self.json(self.select(ids))

    def latest(self, prefix, user_id):
        if self.signed_in() and self.own(user_id):
            parent = self.q.get("parentid")
            ids = self.descendants(parent) if parent else list(NODES)
            if "includeitemtypes" not in self.q:
                self.q["includeitemtypes"] = "Movie,Series,Video"
            self.q.update(sortby="DateCreated", sortorder="Descending", limit=self.q.get("limit") or "20")
            self.json(self.select(ids)["Items"])

    def next_up(self, prefix):
        """For each series with a played episode: the first unplayed episode after the last played,
        series most recently watched first."""
        if not self.signed_in() or self.q.get("userid") and not self.own(self.q["userid"]):
            return
        found = []
        for node in NODES.values():
            if node["type"] != "Series" or self.q.get("seriesid") not in (None, node["id"]):
                continue
            episodes = self.descendants(node["id"], "episode")
            played = [n for n, e in enumerate(episodes) if self.data(e).get("played")]
            after = [e for e in episodes[played[-1] + 1:] if not self.data(e).get("played")] if played else []
            if after:
                last = max(self.data(e).get("last", 0) for e in episodes)
                found.append((-last, self.dto(NODES[after[0]])))
        self.json(self.page([dto for _, dto in sorted(found, key=lambda pair: pair[0])]))

    def seasons(self, prefix, series_id):
        if self.signed_in():
            if NODES.get(series_id, {}).get("type") != "Series":
                self.send(404, b"Series not found", "text/plain")
            else:
                self.json(self.page([self.dto(NODES[s]) for s in CHILDREN[series_id]]))

    def episodes(self, prefix, series_id):
        if not self.signed_in():
            return
        if NODES.get(series_id, {}).get("type") != "Series":
            self.send(404, b"Series not found", "text/plain")
            return
        season_id, number = self.q.get("seasonid"), self.q.get("season")
        chosen = [self.dto(NODES[e]) for e in self.descendants(series_id, "episode")
                  if season_id in (None, NODES[e]["seasonId"]) and number in (None, str(NODES[e]["season"]))]
        self.json(self.page(chosen))

    def favourite(self, prefix, item_id):
        if not self.signed_in():
            return
        if item_id not in NODES:
            self.send(404, b"Item not found", "text/plain")
            return
        with LOCK:
            user_state(self.flavour, self.user).setdefault(item_id, {})["fav"] = self.command == "POST"
        self.json(self.dto(NODES[item_id])["UserData"])

    def image(self, prefix, item_id, kind):
        node = NODES.get(item_id) or next((v for v in VIEWS if v["Id"] == item_id), None)
        if node is None:
            self.send(404, b"Image not found", "text/plain")
            return
        wide = kind.lower() in ("backdrop", "thumb", "banner") or node.get("type") in ("Episode", "Video")
        width, height = (1280, 720) if kind.lower() == "backdrop" else (640, 360) if wide else (400, 600)
        scale = min(1.0, int(self.q.get("maxwidth") or width) / width, int(self.q.get("maxheight") or height) / height)
        shade = 0.55 if kind.lower() == "backdrop" else 1.0
        self.png(int(width * scale), int(height * scale), kit.colour(item_id, shade))

    def stream(self, prefix, item_id):
        if self.signed_in():
            if NODES.get(item_id, {}).get("type") not in kit.PLAYABLE:
                self.send(404, b"Item not found", "text/plain")
            else:
                self.send_file(VIDEO["path"], "video/" + VIDEO["container"])

    def playback_info(self, prefix, item_id):
        if not self.signed_in():
            return
        if NODES.get(item_id, {}).get("type") not in kit.PLAYABLE:
            self.send(404, b"Item not found", "text/plain")
            return
        session = secrets.token_hex(16)
        streams = [{"Type": "Video", "Codec": VIDEO["video"], "Width": VIDEO["width"], "Height": VIDEO["height"], "Index": 0}]
        if VIDEO["audio"]:
            streams.append({"Type": "Audio", "Codec": VIDEO["audio"], "Index": 1})
        url = "%s/Videos/%s/stream.%s?static=true&MediaSourceId=%s&PlaySessionId=%s" % (
            prefix, item_id, VIDEO["container"], item_id, session)
        self.json({"PlaySessionId": session, "MediaSources": [{
            "Id": item_id, "Protocol": "File", "Container": VIDEO["container"], "Size": VIDEO["size"],
            "Bitrate": VIDEO["bitrate"], "RunTimeTicks": int(VIDEO["duration"] * TICKS), "SupportsDirectPlay": True,
            "SupportsDirectStream": True, "SupportsTranscoding": False, "DirectStreamUrl": url,
            "VideoCodec": VIDEO["video"], "MediaStreams": streams}]})

    def report(self, prefix, event):
        """Start, progress and stop reports move the position; a stop past 90 % marks it played."""
        if not self.signed_in():
            return
        body = self.body_json()
        item_id = str(body.get("ItemId", ""))
        if item_id not in NODES:
            self.send(400, b"Unknown ItemId", "text/plain")
            return
        position = max(0, int(body.get("PositionTicks") or 0))
        with LOCK:
            data = user_state(self.flavour, self.user).setdefault(item_id, {})
            data["last"] = int(time.time())
            if (event or "").lower() == "/stopped" and position >= 0.9 * VIDEO["duration"] * TICKS:
                data.update(played=True, pos=0)
            elif position or event:
                data.update(pos=position, played=False)
        self.send(204)


def main():
    global VIDEO
    parser = argparse.ArgumentParser(description="Jellyfin and Emby stand-in")
    parser.add_argument("--port", type=int, default=8096)
    parser.add_argument("--video", default=os.path.join(kit.DEFAULT_DIR, "sample.mp4"))
    args = parser.parse_args()
    VIDEO = kit.ensure_video(args.video)
    kit.serve(MediaServer, args.port, "Jellyfin/Emby stand-in (Emby under /emby)")


if __name__ == "__main__":
    main()
