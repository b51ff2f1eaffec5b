#!/usr/bin/env python3
"""Stand-in for mpv.exe and its Windows named-pipe control channel, so that
WindowsMpvPlayerEngine plays on Linux; started by stubs/mpv/mpv, which BELVALIN_MPV_PATH names.

The engine opens the pipe name it gave in --input-ipc-server (on Linux a relative file name in the
working folder) as a file, writes one JSON command line and reads one reply line. This script puts
a symbolic link under that name pointing at a pseudo-terminal in raw mode, starts Debian's real mpv
with the same options (its IPC on a Unix socket in a temporary folder, Windows-only options swapped
for Linux ones, --wid kept so the video draws into the app's canvas), and relays each command line
to mpv and mpv's reply line back, skipping event lines. When mpv exits, or this script is ended,
the link goes and the script exits.
"""
import ctypes
import json
import os
import pty
import select
import signal
import socket
import subprocess
import sys
import tempfile
import time
import tty

MPV = "/usr/bin/mpv"
# Windows-only options and their Linux counterparts.
LINUX_OPTIONS = {"--ao=wasapi,": "--ao=pipewire,pulse,alsa,null"}


def main(args):
    pipe = next((a.split("=", 1)[1] for a in args if a.startswith("--input-ipc-server=")), None)
    if pipe is None:
        os.execv(MPV, [MPV] + args)
    folder = tempfile.mkdtemp(prefix="belvalin-mpv-")
    socket_path = os.path.join(folder, "ipc")
    # The script keeps the slave side open too, so the terminal stays up between the engine's opens.
    master, slave = pty.openpty()
    tty.setraw(slave)
    # The link replaces anything the engine may already have created under that name.
    link = os.path.join(folder, "link")
    os.symlink(os.ttyname(slave), link)
    os.replace(link, pipe)
    options = [LINUX_OPTIONS.get(a, a) for a in args]
    options = [f"--input-ipc-server={socket_path}" if a.startswith("--input-ipc-server=") else a for a in options]
    # Debian's default video output opens its own window instead of drawing into --wid.
    if not any(a.startswith("--vo=") for a in options):
        options.append("--vo=x11")
    # mpv ends with this script even if the script is killed outright.
    mpv = subprocess.Popen([MPV] + options, preexec_fn=lambda: ctypes.CDLL(None).prctl(1, signal.SIGTERM))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    signal.signal(signal.SIGINT, lambda *_: sys.exit(0))
    signal.signal(signal.SIGHUP, lambda *_: sys.exit(0))
    try:
        relay(master, socket_path, mpv)
    finally:
        if os.path.islink(pipe):
            os.unlink(pipe)
        if mpv.poll() is None:
            mpv.terminate()
            try:
                mpv.wait(0.3)
            except subprocess.TimeoutExpired:
                mpv.kill()
        if os.path.exists(socket_path):
            os.unlink(socket_path)
        os.rmdir(folder)


def relay(master, socket_path, mpv):
    reader = None
    pending = b""
    while True:
        if mpv.poll() is not None:
            return
        # Commands come in from the engine as lines on the terminal's master side.
        if b"\n" not in pending:
            if select.select([master], [], [], 0.2)[0]:
                pending += os.read(master, 4096)
            continue
        line, pending = pending.split(b"\n", 1)
        while reader is None:
            reader = connect(socket_path)
            if reader is None and mpv.poll() is not None:
                return
        reader.write(line + b"\n")
        reader.flush()
        reply = read_reply(reader)
        if reply is None:
            return
        os.write(master, reply + b"\n")


def connect(socket_path):
    try:
        connection = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
        connection.connect(socket_path)
        return connection.makefile("rwb")
    except OSError:
        time.sleep(0.05)
        return None


def read_reply(reader):
    # mpv answers each command with one line; event lines may come before it.
    while True:
        line = reader.readline()
        if not line:
            return None
        line = line.rstrip(b"\n")
        try:
            if "event" in json.loads(line):
                continue
        except ValueError:
            pass
        return line


if __name__ == "__main__":
    main(sys.argv[1:])
