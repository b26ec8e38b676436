#!/usr/bin/env python3
# Stand-in for the Mam-IA server, which cannot be had here. It answers GET /healthz with
# {"status":"ok"}, the check that MainActivity.reachable makes, and 404 to everything else.
# Start: python3 stubs/server.py PORT
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/healthz":
            self.send_error(404)
            return
        body = b'{"status":"ok"}'
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
