#!/usr/bin/env python3
"""Stand-in for the update feed that update/BelvaLinUpdateManager.kt reads, over HTTPS on
127.0.0.1: the manifest of each channel in updates.json at /updates/<channel>/manifest.json, and
its installer under /downloads/ (a made-up file of the given size; the manifest carries its SHA-256).
At start it makes, when missing, a self-signed certificate for IP 127.0.0.1 (openssl) and a PKCS12
trust store holding it (keytool) for the app's javax.net.ssl.trustStore. The app takes the two
addresses at build time: mvn -B package -Dupdate.manifest.url=https://127.0.0.1:PORT/updates/beta/manifest.json
-Dupdate.download.base.url=https://127.0.0.1:PORT/downloads/

    python3 stubs/updates.py [--port 8443] [--dir DIR] [--storepass PASSWORD]
"""
import argparse
import hashlib
import os
import ssl
import subprocess
import time

import stubkit as kit

CHANNELS = kit.load_data("updates.json")["channels"]
INSTALLERS = {}  # file name -> (path, sha256, size)


def installer_name(version):
    return "BelvaLin-%s-Windows-x64-Setup.exe" % version


def make_installer(folder, version, size):
    path = os.path.join(folder, installer_name(version))
    if not os.path.isfile(path) or os.path.getsize(path) != size:
        block = ("MZ BelvaLin %s installer stand-in\n" % version).encode()
        with open(path, "wb") as f:
            f.write((block * (size // len(block) + 1))[:size])
    with open(path, "rb") as f:
        INSTALLERS[os.path.basename(path)] = (path, hashlib.sha256(f.read()).hexdigest(), size)


def make_trust(folder, password):
    cert, key, store = (os.path.join(folder, name) for name in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.isfile(cert) or not os.path.isfile(key):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365", "-keyout", key,
                        "-out", cert, "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1"],
                       check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.isfile(store):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "belvalin-update-feed", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", password], check=True, capture_output=True)
    return cert, key, store


class Updates(kit.Handler):
    ROUTES = [
        ("GET", r"^/updates/([\w.-]+)/manifest\.json$", "manifest"),
        ("GET", r"^/downloads/([\w.-]+\.exe)$", "download"),
    ]

    def manifest(self, channel):
        release = CHANNELS.get(channel)
        if release is None:
            self.json({"error": "unknown channel"}, 404)
            return
        name = installer_name(release["version"])
        _, digest, size = INSTALLERS[name]
        self.json({"schemaVersion": 1, "version": release["version"], "channel": channel,
                   "installerUrl": "https://127.0.0.1:%d/downloads/%s" % (self.server.server_port, name),
                   "sha256": digest, "sizeBytes": size, "mandatory": False, "releaseNotes": release["releaseNotes"],
                   "publishedAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(time.time() - release["publishedDaysAgo"] * 86400))})

    def download(self, name):
        if name not in INSTALLERS:
            self.send(404, b"Not found", "text/plain")
        else:
            self.send_file(INSTALLERS[name][0], "application/octet-stream")


def main():
    parser = argparse.ArgumentParser(description="update feed stand-in (HTTPS)")
    parser.add_argument("--port", type=int, default=8443)
    parser.add_argument("--dir", default=kit.DEFAULT_DIR, help="where the certificate, trust store and installer go")
    parser.add_argument("--storepass", default="belvalin-stubs", help="password of the trust store")
    args = parser.parse_args()
    folder = os.path.join(args.dir, "updates")
    os.makedirs(folder, exist_ok=True)
    for release in CHANNELS.values():
        make_installer(folder, release["version"], release["installerSizeBytes"])
    cert, key, store = make_trust(folder, args.storepass)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    print("trust store: -Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=%s -Djavax.net.ssl.trustStoreType=PKCS12"
          % (store, args.storepass), flush=True)
    kit.serve(Updates, args.port, "Update feed stand-in", context)


if __name__ == "__main__":
    main()
