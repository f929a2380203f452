#!/usr/bin/env python3
"""Stand-in for Google's sign-in and the Picasa web albums feed (not Google's service or code).

Serves one folder of photos and videos on 127.0.0.1, newest first, as the app reads the feed:
- GET /o/oauth2/auth: the sign-in, reduced to handing out a code at once: a redirect to
  redirect_uri?code=CODE.
- POST /o/oauth2/token: grant_type=authorization_code trades a code once for an access and a
  refresh token; grant_type=refresh_token trades a refresh token for a new access token. Anything
  else is refused (400).
- GET /data/feed/api/user/USER/...: the feed (alt=json) of the folder's photos and videos, for an
  "Authorization: Bearer TOKEN" that it handed out, or "GoogleLogin auth=TOKEN" for a token of
  --device-token (the device's Google account); anything else is refused (401).
- GET /media/PATH: the files, with ranged requests.

Usage: python3 stubs/picasa/server.py DIR [--port 8300] [--device-token TOKEN ...]
Prints "ready PORT" once it listens; runs until stopped. The app reaches it with
pref_picasa_oauth_server and pref_picasa_server set to http://127.0.0.1:PORT.
"""
import argparse
import json
import os
import sys
import urllib.parse

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
from standin import Handler, MediaFolder, Tokens, media_type, serve  # noqa: E402


def make_handler(folder, device_tokens):
    tokens = Tokens()

    class Picasa(Handler):
        def do_GET(self):
            url = urllib.parse.urlsplit(self.path)
            query = urllib.parse.parse_qs(url.query)
            if url.path == "/o/oauth2/auth":
                redirect = query.get("redirect_uri", [""])[0]
                if not redirect or query.get("response_type") != ["code"]:
                    return self.reply(400, json.dumps({"error": "invalid_request"}))
                code = tokens.issue("code")
                return self.reply(302, "", "text/plain", [("Location", redirect + "?code=" + code)])
            if url.path.startswith("/data/feed/api/user/"):
                auth = self.headers.get("Authorization", "")
                allowed = (auth.startswith("Bearer ") and tokens.check("access", auth[7:]) is not None) or \
                          (auth.startswith("GoogleLogin auth=") and auth[17:] in device_tokens)
                if not allowed:
                    return self.reply(401, json.dumps({"error": "unauthorized"}))
                return self.reply(200, json.dumps({"feed": {"entry": [self.entry(p) for p in folder.newest_first()]}}))
            if url.path.startswith("/media/"):
                try:
                    return self.send_file(folder.path(urllib.parse.unquote(url.path[len("/media/"):])))
                except KeyError:
                    pass
            self.reply(404, json.dumps({"error": "not found"}))

        def entry(self, path):
            url = self.base_url + "/media/" + urllib.parse.quote(folder.file_id(path))
            title = {"$t": os.path.basename(path)}
            if media_type(path)[1] == "image":
                contents = [{"url": url, "medium": "image", "type": "image/jpeg"}]
            else:
                # a video's entry has its still and its stream
                contents = [{"url": url, "medium": "image", "type": "image/jpeg"},
                            {"url": url, "medium": "video", "type": "video/mpeg4"}]
            return {"title": title, "media$group": {"media$content": contents, "media$thumbnail": [{"url": url}]}}

        def do_POST(self):
            form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length", "0"))).decode())
            grant = form.get("grant_type", [""])[0]
            if self.path != "/o/oauth2/token":
                return self.reply(404, json.dumps({"error": "not found"}))
            if grant == "authorization_code" and tokens.take("code", form.get("code", [""])[0]) is not None:
                return self.reply(200, json.dumps({"access_token": tokens.issue("access"),
                                                   "refresh_token": tokens.issue("refresh"),
                                                   "token_type": "Bearer", "expires_in": 3600}))
            if grant == "refresh_token" and tokens.check("refresh", form.get("refresh_token", [""])[0]) is not None:
                return self.reply(200, json.dumps({"access_token": tokens.issue("access"),
                                                   "token_type": "Bearer", "expires_in": 3600}))
            self.reply(400, json.dumps({"error": "invalid_grant"}))

    return Picasa


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("folder")
    parser.add_argument("--port", type=int, default=8300)
    parser.add_argument("--device-token", action="append", default=[])
    args = parser.parse_args()
    serve(make_handler(MediaFolder(args.folder), set(args.device_token)), args.port)


if __name__ == "__main__":
    main()
