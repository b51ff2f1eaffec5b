#!/usr/bin/env python3
"""Stand-in for the football fixtures service and its logo host that
data/sports/SportsFixtureRepository.kt calls (belvalin.fixtures.url and
belvalin.fixtures.images.url point here), on 127.0.0.1: /api/data/fixtures?id=N and /api/leagues?id=N
for the curated leagues of fixtures.json, and .../leaguelogo/N.png and .../teamlogo/N.png (solid
PNGs). Kickoffs are made from the time of each request. The featured hour is the next whole hour
at least two hours from now; every league's first two teams meet on it (plus the league's place in
fixtures.json modulo 3, in hours), so the first league's first match is Arsenal v Chelsea at the
featured hour itself, the match that the Xtream stand-in's sports channel shows. The other teams
have a match under way, one tomorrow, one later in the fortnight, one finished yesterday and one
past the app's 14-day window.

    python3 stubs/fixtures.py [--port 8098]
"""
import argparse
import math
import re
import time

import stubkit as kit

HOUR, DAY = 3600, 86400
DATA = kit.load_data("fixtures.json")["leagues"]
LEAGUES = {league["id"]: (place, league) for place, league in enumerate(DATA)}
TEAMS = {league["id"] * 100 + n for league in DATA for n in range(1, len(league["teams"]) + 1)}  # team id: league id, place


def utc(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime(ts))


def league_json(league_id, now):
    place, league = LEAGUES[league_id]
    featured = math.ceil((now + 2 * HOUR) / HOUR) * HOUR
    current = math.floor(now / HOUR) * HOUR - HOUR
    # (home, away, kickoff, started, finished) by team place in the league's list
    plan = [(0, 1, featured + (place % 3) * HOUR, False, False),
            (2, 3, current, True, False),
            (4, 5, featured + DAY + (place % 4) * HOUR, False, False),
            (6, 7, featured + (3 + place % 5) * DAY, False, False),
            (1, 2, featured - 2 * DAY, True, True),
            (3, 0, featured + 20 * DAY, False, False)]
    matches = []
    for n, (home, away, kickoff, started, finished) in enumerate(plan, 1):
        status = {"utcTime": utc(kickoff), "started": started, "finished": finished, "cancelled": False}
        if finished:
            status["reason"] = {"short": "FT", "long": "Full-Time"}
        sides = []
        for team in (home, away):
            name, short = league["teams"][team]
            sides.append({"id": league_id * 100 + team + 1, "name": name, "shortName": short, "longName": name})
        matches.append({"id": league_id * 100 + n, "round": "%d" % (1 + n // 3), "home": sides[0], "away": sides[1],
                        "status": status})
    return {"details": {"id": league_id, "name": league["name"], "country": league["country"]},
            "fixtures": {"allMatches": matches}}


class Fixtures(kit.Handler):
    ROUTES = [
        ("GET", r"^/api/data/fixtures$", "fixtures"),
        ("GET", r"^/api/leagues$", "fixtures"),
        ("GET", r"^/(?:.*/)?(leaguelogo|teamlogo)/(\d+)\.png$", "logo"),
    ]

    def fixtures(self):
        league_id = self.q.get("id", "")
        if not re.fullmatch(r"\d+", league_id):
            self.json({"error": "id is required"}, 400)
        elif int(league_id) not in LEAGUES:
            self.json({"error": "league not found"}, 404)
        else:
            self.json(league_json(int(league_id), time.time()))

    def logo(self, kind, item_id):
        known = LEAGUES if kind == "leaguelogo" else TEAMS
        if int(item_id) not in known:
            self.send(404, b"Not found", "text/plain")
        else:
            self.png(96, 96, kit.colour(kind + item_id))


def main():
    parser = argparse.ArgumentParser(description="football fixtures service stand-in")
    parser.add_argument("--port", type=int, default=8098)
    kit.serve(Fixtures, parser.parse_args().port, "Fixtures stand-in")


if __name__ == "__main__":
    main()
