#!/usr/bin/env python3
# Stand-in for the JCAN server: node registration, heartbeat, telemetry, status and the app version (REST/JSON).
"""Usage: jcan_server.py PORT [VERSION DOWNLOAD_URL [required]]

Keeps what the nodes send: GET /api/nodes returns each registered node with its registration,
its heartbeat count and its last telemetry. GET /api/version answers the release given on the
command line (404 when none is published). Each request is also printed.
"""
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

nodes = {}
lock = threading.Lock()
started = time.time()
release = None


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        with lock:
            if self.path == "/api/status":
                self.reply(200, {"status": "ok", "nodes": len(nodes), "uptimeSec": int(time.time() - started)})
            elif self.path == "/api/nodes":
                self.reply(200, {"nodes": list(nodes.values())})
            elif self.path == "/api/version" and release:
                self.reply(200, release)
            else:
                self.reply(404, {"error": "not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}")
        parts = self.path.strip("/").split("/")  # api/nodes/register, api/nodes/<id>/heartbeat|telemetry
        with lock:
            if parts == ["api", "nodes", "register"] and body.get("nodeId"):
                node = nodes.setdefault(body["nodeId"], {"heartbeats": 0, "telemetry": None})
                node.update(body, registeredAt=time.time())
                self.reply(200, {"registered": body["nodeId"]})
            elif len(parts) == 4 and parts[:2] == ["api", "nodes"] and parts[2] in nodes \
                    and parts[3] in ("heartbeat", "telemetry"):
                node = nodes[parts[2]]
                node["lastSeen"] = time.time()
                if parts[3] == "heartbeat":
                    node["heartbeats"] += 1
                else:
                    node["telemetry"] = body
                self.reply(200, {"ok": True})
            else:
                self.reply(404, {"error": "unknown node or path"})
        print(self.command, self.path, json.dumps(body), flush=True)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1])
    if len(sys.argv) >= 4:
        release = {"version": sys.argv[2], "downloadUrl": sys.argv[3], "releaseNotes": [],
                   "required": sys.argv[4:5] == ["required"]}
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
