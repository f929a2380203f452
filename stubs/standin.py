"""Shared parts of the stand-in servers in stubs/ (not any service's code): a folder of photos and
videos served over HTTP on 127.0.0.1, with ranged requests, and tokens handed out in memory."""
import os
import re
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# extension: (MIME type, kind)
TYPES = {".jpg": ("image/jpeg", "image"), ".jpeg": ("image/jpeg", "image"),
         ".mp4": ("video/mp4", "video"), ".3gp": ("video/3gpp", "video"), ".mkv": ("video/x-matroska", "video")}


def media_type(path):
    return TYPES.get(os.path.splitext(path)[1].lower())


class MediaFolder:
    """The photos and videos under one folder; a file's id is its path relative to the folder."""

    def __init__(self, root):
        self.root = os.path.realpath(root)

    def path(self, file_id):
        path = os.path.realpath(os.path.join(self.root, file_id))
        if not path.startswith(self.root + os.sep) or not os.path.isfile(path):
            raise KeyError(file_id)
        return path

    def file_id(self, path):
        return os.path.relpath(path, self.root).replace(os.sep, "/")

    def newest_first(self, top=None):
        found = []
        for folder, dirs, files in os.walk(top or self.root):
            found += [os.path.join(folder, n) for n in files if media_type(n)]
        return sorted(found, key=lambda p: (-os.path.getmtime(p), p))


class Tokens:
    """Codes and tokens handed out, each valid until revoked."""

    def __init__(self):
        self.valid = {}

    def issue(self, kind, value=True, token=None):
        token = token or secrets.token_urlsafe(16)
        self.valid[token] = (kind, value)
        return token

    def check(self, kind, token):
        entry = self.valid.get(token)
        return entry[1] if entry and entry[0] == kind else None

    def take(self, kind, token):
        value = self.check(kind, token)
        if value is not None:
            del self.valid[token]
        return value


class Handler(BaseHTTPRequestHandler):
    """Base of the servers' handlers: quiet, with replies and files."""

    def log_message(self, *args):
        pass

    def reply(self, status, body, content_type="application/json", headers=()):
        data = body.encode("utf-8")
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, path):
        """Sends the file, or the part of it that a Range header asks for (206)."""
        size = os.path.getsize(path)
        start, end = 0, size - 1
        ranged = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", "").strip())
        if ranged and (ranged.group(1) or ranged.group(2)):
            if ranged.group(1):
                start = int(ranged.group(1))
                end = min(int(ranged.group(2)), size - 1) if ranged.group(2) else size - 1
            else:
                start = max(0, size - int(ranged.group(2)))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        else:
            self.send_response(200)
        self.send_header("Content-Type", media_type(path)[0])
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Accept-Ranges", "bytes")
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            self.wfile.write(f.read(end - start + 1))


def serve(handler, port, extra=""):
    """Serves on 127.0.0.1:port (0: any free port), printing "ready PORT" and then running until stopped."""
    httpd = ThreadingHTTPServer(("127.0.0.1", port), handler)
    handler.base_url = "http://127.0.0.1:%d" % httpd.server_address[1]
    print(("ready %d " % httpd.server_address[1] + extra).strip(), flush=True)
    httpd.serve_forever()

