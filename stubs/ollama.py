#!/usr/bin/env python3
# Stand-in for an Ollama server (GET /api/tags, streaming POST /api/chat); no language model runs here.
"""Usage: ollama.py PORT MODEL [MODEL ...]

Lists the given model names and answers a chat with a reply made from the request
(the model, how many messages came and the last one), streamed word by word as
newline-delimited JSON chunks in Ollama's format, the last with done: true.
"""
import json
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = sys.argv[2:]


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != "/api/tags":
            return self.send_json(404, {"error": "not found"})
        self.send_json(200, {"models": [{"name": m, "model": m} for m in MODELS]})

    def do_POST(self):
        if self.path != "/api/chat":
            return self.send_json(404, {"error": "not found"})
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        model = request.get("model", "")
        if model not in MODELS:
            return self.send_json(404, {"error": f"model '{model}' not found"})
        messages = request.get("messages", [])
        last = messages[-1]["content"] if messages else ""
        reply = f"{model} read {len(messages)} messages, the last: {last}"
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.end_headers()
        words = reply.split(" ")
        for i, word in enumerate(words):
            self.chunk(model, word if i == 0 else " " + word, False)
        self.chunk(model, "", True)

    def chunk(self, model, text, done):
        line = {"model": model, "created_at": datetime.now(timezone.utc).isoformat(),
                "message": {"role": "assistant", "content": text}, "done": done}
        if done:
            line["done_reason"] = "stop"
        self.wfile.write((json.dumps(line) + "\n").encode())
        self.wfile.flush()

    def log_message(self, format, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print("listening on", sys.argv[1], flush=True)
server.serve_forever()
