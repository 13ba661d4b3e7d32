#!/usr/bin/env python3
"""Stand-in for the OBS object storage server, for running and testing on one machine.

Serves what ObsUtil's SDK sends with path style on: PUT, GET and HEAD of /<bucket>/<key>
(the key URL-encoded). Objects are kept as files under <dir>/<bucket>/<key>.
Start: python3 stubs/obs/server.py --port 9300 --dir /tmp/ferry/obs
"""
import argparse
import hashlib
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ARGS = None


def object_path(url_path):
    parts = unquote(urlsplit(url_path).path).lstrip("/").split("/", 1)
    if len(parts) < 2 or not parts[1] or ".." in parts[1].split("/"):
        return None
    return os.path.join(ARGS.dir, parts[0], parts[1])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body=b"", headers=None):
        self.send_response(code)
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def not_found(self):
        body = b'<?xml version="1.0" encoding="UTF-8"?><Error><Code>NoSuchKey</Code><Message>no such key</Message></Error>'
        self.reply(404, body, {"Content-Type": "application/xml"})

    def do_PUT(self):
        path = object_path(self.path)
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if path is None:
            return self.not_found()
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
        self.reply(200, headers={"ETag": '"%s"' % hashlib.md5(data).hexdigest()})

    def do_GET(self):
        path = object_path(self.path)
        if path is None or not os.path.isfile(path):
            return self.not_found()
        with open(path, "rb") as f:
            data = f.read()
        self.reply(200, data, {"Content-Type": "application/octet-stream",
                               "ETag": '"%s"' % hashlib.md5(data).hexdigest()})

    do_HEAD = do_GET


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=9300)
    parser.add_argument("--dir", default="/tmp/ferry/obs")
    ARGS = parser.parse_args()
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()
