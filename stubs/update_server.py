#!/usr/bin/env python3
# Stand-in for the update server https://updates.example (TVNeoUpdateChecker): serves
# /releases/android-latest.json from update-manifest.json (re-read at each request) over HTTPS
# with the self-signed updates-cert.pem / updates-key.pem, and the package at the manifest's
# downloadUrl path. The manifest's sha256 is the digest of that package body, computed at request
# time, unless the manifest file sets one itself.
# Usage: python3 stubs/update_server.py [--port 443] [--manifest FILE]
# First stdout line: "UPDATES https://127.0.0.1:<port>", then "<METHOD> <path?query> <status>" per request.
import argparse
import hashlib
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MANIFEST = os.path.join(HERE, "update-manifest.json")
PRINT_LOCK = threading.Lock()


def say(line):
    with PRINT_LOCK:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


def package_body(manifest):
    return f"TV NEO PLUS {manifest.get('version')} ({manifest.get('versionCode')}) stand-in package\n".encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    server_version = "UpdateStub/1.0"

    def log_message(self, *args):
        pass

    def log_request(self, code="-", size="-"):
        say(f"{self.command} {self.path} {int(code)}")

    def route(self):
        with open(MANIFEST, encoding="utf-8") as f:
            manifest = json.load(f)
        body = package_body(manifest)
        path = urlsplit(self.path).path
        if path == "/releases/android-latest.json":
            manifest.setdefault("sha256", hashlib.sha256(body).hexdigest())
            return 200, "application/json", json.dumps(manifest).encode("utf-8")
        if path.startswith("/downloads/") and path == urlsplit(manifest.get("downloadUrl", "")).path:
            return 200, "application/vnd.android.package-archive", body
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
        pass  # failed handshakes and dropped connections stay quiet


def main():
    global MANIFEST
    ap = argparse.ArgumentParser(description="update server stand-in for updates.example")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--manifest", default=MANIFEST)
    args = ap.parse_args()
    MANIFEST = args.manifest
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "updates-cert.pem"), os.path.join(HERE, "updates-key.pem"))
    server = Server(("127.0.0.1", args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    say(f"UPDATES https://127.0.0.1:{server.server_port}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
