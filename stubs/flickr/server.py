#!/usr/bin/env python3
"""Stand-in for Flickr's OAuth 1.0a sign-in, its REST API's photo search and its photo files (not
Flickr's service or code), over HTTPS, as flickrj-android speaks to it.

Serves one folder's photos on 127.0.0.1 as one user's uploads (their upload time is the file's
time). Every OAuth request must carry a valid HMAC-SHA1 signature by the app's key and secret;
like the real service, it checks the signature over the address flickrj-android signs
(https://api.flickr.com + path), wherever the request was sent.
- GET /services/oauth/request_token: a request token and its secret.
- GET /services/oauth/authorize?oauth_token=T: the sign-in, reduced to allowing the app at once:
  a redirect to the token's callback with oauth_token and oauth_verifier.
- POST /services/oauth/access_token: trades the request token and its verifier once for the
  user's access token, secret, NSID and name; anything else is refused (401).
- GET or POST /services/rest/?method=flickr.photos.search&user_id=...&sort=date-posted-desc|asc&extras=url_l:
  the user's photos, each with its url_l here. A bad token or signature fails (stat fail).
- GET /media/PATH: the files.

Usage: python3 stubs/flickr/server.py DIR [--port 8500] [--user NAME] [--token TOKEN:SECRET ...]
       [--api-key K] [--api-secret S]
(--token: an access token and its secret that the user already holds, honoured as ones handed out.)
It makes a self-signed certificate for 127.0.0.1, and prints "ready PORT CERTIFICATE" once it
listens; runs until stopped. The app reaches it with pref_flickr_server=127.0.0.1:PORT, and the
run (the launcher's -Dtrust=CERTIFICATE) or the test trusts the certificate.
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import ssl
import subprocess
import sys
import tempfile
import urllib.parse
from http.server import ThreadingHTTPServer

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
from standin import Handler, MediaFolder, Tokens, media_type  # noqa: E402

SIGNED_BASE = "https://api.flickr.com"
NSID = "12345678@N00"


def enc(text):
    return urllib.parse.quote(text, safe="~-._")


def signature(method, url, params, consumer_secret, token_secret):
    pairs = sorted((enc(k), enc(v)) for k, v in params if k != "oauth_signature")
    base = "&".join([method, enc(url), enc("&".join(k + "=" + v for k, v in pairs))])
    key = (enc(consumer_secret) + "&" + enc(token_secret)).encode()
    return base64.b64encode(hmac.new(key, base.encode(), hashlib.sha1).digest()).decode()


def make_handler(folder, user, api_key, api_secret, held):
    tokens = Tokens()
    for token in held:
        token, secret = token.split(":", 1)
        tokens.issue("access", secret, token=token)

    class Flickr(Handler):
        def params(self):
            url = urllib.parse.urlsplit(self.path)
            params = urllib.parse.parse_qsl(url.query, keep_blank_values=True)
            if self.command == "POST":
                body = self.rfile.read(int(self.headers.get("Content-Length", "0"))).decode()
                params += urllib.parse.parse_qsl(body, keep_blank_values=True)
            return url.path, params

        def signed(self, path, params, token_secret):
            given = dict(params).get("oauth_signature", "")
            if dict(params).get("oauth_consumer_key") != api_key:
                return False
            expected = signature(self.command, SIGNED_BASE + path.rstrip("/"), params, api_secret, token_secret)
            return hmac.compare_digest(given, expected)

        def form(self, status, values):
            self.reply(status, urllib.parse.urlencode(values), "text/plain; charset=utf-8")

        def do_GET(self):
            path, params = self.params()
            args = dict(params)
            if path == "/services/oauth/request_token":
                if not self.signed(path, params, ""):
                    return self.form(401, {"oauth_problem": "signature_invalid"})
                secret = tokens.issue("request-secret")
                token = tokens.issue("request", {"secret": secret, "callback": args.get("oauth_callback", "oob")})
                return self.form(200, {"oauth_callback_confirmed": "true", "oauth_token": token,
                                       "oauth_token_secret": secret})
            if path == "/services/oauth/authorize":
                request = tokens.check("request", args.get("oauth_token", ""))
                if request is None:
                    return self.form(401, {"oauth_problem": "token_rejected"})
                request["verifier"] = tokens.issue("verifier")
                return self.reply(302, "", "text/plain", [("Location", request["callback"] + "?" + urllib.parse.urlencode(
                    {"oauth_token": args["oauth_token"], "oauth_verifier": request["verifier"]}))])
            if path.rstrip("/") == "/services/rest":
                return self.rest(path, params)
            if path.startswith("/media/"):
                try:
                    return self.send_file(folder.path(urllib.parse.unquote(path[len("/media/"):])))
                except KeyError:
                    pass
            self.reply(404, "not found", "text/plain")

        def rest(self, path, params):
            args = dict(params)
            access = tokens.check("access", args.get("oauth_token", ""))
            if access is None or not self.signed(path, params, access):
                return self.reply(200, json.dumps({"stat": "fail", "code": 98, "message": "Invalid auth token"}))
            if args.get("method") != "flickr.photos.search" or args.get("user_id") != NSID:
                return self.reply(200, json.dumps({"stat": "fail", "code": 1, "message": "Not found"}))
            self.reply(200, json.dumps({"photos": self.search(args), "stat": "ok"}))

        def search(self, args):
            photos = [p for p in folder.newest_first() if media_type(p)[1] == "image"]
            if args.get("sort") == "date-posted-asc":
                photos.reverse()
            per_page = int(args.get("per_page", "100"))
            page = int(args.get("page", "1"))
            chosen = photos[(page - 1) * per_page:page * per_page]
            return {"page": page, "pages": max(1, -(-len(photos) // per_page)), "perpage": per_page,
                    "total": str(len(photos)), "photo": [self.photo(p) for p in chosen]}

        def photo(self, path):
            file_id = folder.file_id(path)
            return {"id": str(int(hashlib.sha1(file_id.encode()).hexdigest()[:12], 16)), "owner": NSID,
                    "secret": "0", "server": "0", "farm": 0, "title": os.path.basename(path), "ispublic": 1,
                    "isfriend": 0, "isfamily": 0, "dateupload": str(int(os.path.getmtime(path))),
                    "url_l": self.base_url + "/media/" + urllib.parse.quote(file_id)}

        def do_POST(self):
            path, params = self.params()
            if path.rstrip("/") == "/services/rest":
                return self.rest(path, params)
            args = dict(params)
            request = tokens.check("request", args.get("oauth_token", ""))
            if path != "/services/oauth/access_token" or request is None or "verifier" not in request \
                    or args.get("oauth_verifier") != request["verifier"] or not self.signed(path, params, request["secret"]):
                return self.form(401, {"oauth_problem": "token_rejected"})
            tokens.take("request", args["oauth_token"])
            secret = tokens.issue("access-secret")
            token = tokens.issue("access", secret)
            self.form(200, {"fullname": user.title(), "oauth_token": token, "oauth_token_secret": secret,
                            "user_nsid": NSID, "username": user})

    return Flickr


def certificate():
    folder = tempfile.mkdtemp(prefix="flickr-stand-in.")
    cert, key = os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=127.0.0.1",
                    "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost", "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    return cert, key


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("folder")
    parser.add_argument("--port", type=int, default=8500)
    parser.add_argument("--user", default="photographer")
    parser.add_argument("--token", action="append", default=[])
    parser.add_argument("--api-key", default="YOUR_FLICKR_API_KEY")
    parser.add_argument("--api-secret", default="YOUR_FLICKR_API_SECRET")
    args = parser.parse_args()
    handler = make_handler(MediaFolder(args.folder), args.user, args.api_key, args.api_secret, args.token)
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), handler)
    cert, key = certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    httpd.socket = context.wrap_socket(httpd.socket, server_side=True)
    handler.base_url = "https://127.0.0.1:%d" % httpd.server_address[1]
    print("ready %d %s" % (httpd.server_address[1], cert), flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
