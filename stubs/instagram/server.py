#!/usr/bin/env python3
"""Stand-in for Instagram's sign-in and media API (not Instagram's service or code).

Serves one folder of photos and videos on 127.0.0.1 as one account's media, newest first:
- GET /oauth/authorize/: the sign-in, reduced to handing out a code at once: a redirect to
  redirect_uri?code=CODE.
- POST /oauth/access_token: trades a code once for an access token and the account's user;
  anything else is refused (400).
- GET /v1/users/self/media/recent/?access_token=TOKEN[&max_id=ID]: a page of the media, older
  than max_id when given; an empty page ends the feed. An unknown token is refused (400).
- GET /media/PATH: the files, with ranged requests.

Usage: python3 stubs/instagram/server.py DIR [--port 8400] [--user NAME] [--page-size 20] [--token TOKEN ...]
(--token: an access token that the account already holds, honoured as one handed out.)
Prints "ready PORT" once it listens; runs until stopped. The app reaches it with
pref_instagram_server set to http://127.0.0.1:PORT.
"""
import argparse
import json
import os
import sys
import urllib.parse

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
from standin import Handler, MediaFolder, Tokens, media_type, serve  # noqa: E402


def make_handler(folder, user, page_size, held):
    tokens = Tokens()
    for token in held:
        tokens.issue("access", token=token)
    refused = json.dumps({"meta": {"code": 400, "error_type": "OAuthException"}})

    class Instagram(Handler):
        def do_GET(self):
            url = urllib.parse.urlsplit(self.path)
            query = urllib.parse.parse_qs(url.query)
            if url.path == "/oauth/authorize/":
                redirect = query.get("redirect_uri", [""])[0]
                if not redirect or query.get("response_type") != ["code"]:
                    return self.reply(400, refused)
                return self.reply(302, "", "text/plain", [("Location", redirect + "?code=" + tokens.issue("code"))])
            if url.path == "/v1/users/self/media/recent/":
                if tokens.check("access", query.get("access_token", [""])[0]) is None:
                    return self.reply(400, refused)
                media = folder.newest_first()
                ids = [folder.file_id(p) for p in media]
                max_id = query.get("max_id", [None])[0]
                start = ids.index(max_id) + 1 if max_id in ids else 0
                page = [self.item(p) for p in media[start:start + page_size]]
                return self.reply(200, json.dumps({"meta": {"code": 200}, "data": page}))
            if url.path.startswith("/media/"):
                try:
                    return self.send_file(folder.path(urllib.parse.unquote(url.path[len("/media/"):])))
                except KeyError:
                    pass
            self.reply(404, refused)

        def item(self, path):
            url = self.base_url + "/media/" + urllib.parse.quote(folder.file_id(path))
            kind = media_type(path)[1]
            item = {"id": folder.file_id(path), "type": kind, "created_time": str(int(os.path.getmtime(path))),
                    "images": {"standard_resolution": {"url": url}}}
            if kind == "video":
                item["videos"] = {"standard_resolution": {"url": url}}
            return item

        def do_POST(self):
            form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length", "0"))).decode())
            if self.path != "/oauth/access_token" or form.get("grant_type") != ["authorization_code"] \
                    or tokens.take("code", form.get("code", [""])[0]) is None:
                return self.reply(400, refused)
            self.reply(200, json.dumps({"access_token": tokens.issue("access"),
                                        "user": {"id": "1", "username": user, "full_name": user.title()}}))

    return Instagram


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("folder")
    parser.add_argument("--port", type=int, default=8400)
    parser.add_argument("--user", default="photographer")
    parser.add_argument("--page-size", type=int, default=20)
    parser.add_argument("--token", action="append", default=[])
    args = parser.parse_args()
    serve(make_handler(MediaFolder(args.folder), args.user, args.page_size, args.token), args.port)


if __name__ == "__main__":
    main()
