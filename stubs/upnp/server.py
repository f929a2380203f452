#!/usr/bin/env python3
"""Stand-in UPnP media server for the app's UPnP source and picker (not a real DLNA server).

Serves one folder tree of photos and videos on 127.0.0.1: it answers SSDP M-SEARCH on a UDP
port (unicast, no multicast group), serves its device description over HTTP, answers
ContentDirectory Browse (a folder's children) and Search (a folder's descendant items, by
dc:date) with DIDL-Lite, and serves the files themselves, with ranged requests.

Usage: python3 stubs/upnp/server.py DIR [--ssdp-port 1900] [--http-port 8200] [--name NAME] [--no-search]
(--no-search answers Search with a fault, as servers without it do, so that clients browse.)
Prints one line "ready HTTP_PORT SSDP_PORT UDN" once it listens; runs until stopped.
The app finds it with pref_upnp_ssdp_address=127.0.0.1:SSDP_PORT.
"""
import argparse
import datetime
import email.utils
import html
import os
import socket
import sys
import threading
import urllib.parse
import uuid
from xml.etree import ElementTree

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
from standin import Handler, media_type, serve  # noqa: E402

MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1"
CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1"
UPNP_CLASSES = {"image": "object.item.imageItem.photo", "video": "object.item.videoItem"}


class Library:
    """The folder tree: object "0" is the folder itself, any other id is a path relative to it."""

    def __init__(self, root):
        self.root = os.path.realpath(root)

    def path(self, object_id):
        path = self.root if object_id == "0" else os.path.realpath(os.path.join(self.root, object_id))
        if path != self.root and not path.startswith(self.root + os.sep):
            raise KeyError(object_id)
        return path

    def object_id(self, path):
        return "0" if path == self.root else os.path.relpath(path, self.root).replace(os.sep, "/")

    def parent_id(self, path):
        return "-1" if path == self.root else self.object_id(os.path.dirname(path))

    def children(self, object_id):
        folder = self.path(object_id)
        names = sorted(os.listdir(folder), key=str.lower)
        folders = [os.path.join(folder, n) for n in names if os.path.isdir(os.path.join(folder, n))]
        items = [os.path.join(folder, n) for n in names if media_type(n)]
        return folders + items

    def descendants(self, object_id):
        found = []
        for top, dirs, files in os.walk(self.path(object_id)):
            dirs.sort()
            found += [os.path.join(top, n) for n in sorted(files) if media_type(n)]
        return found

    def didl(self, paths, base_url):
        out = ['<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" '
               'xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/">']
        for path in paths:
            oid, pid = html.escape(self.object_id(path)), html.escape(self.parent_id(path))
            title = html.escape(os.path.basename(path))
            if os.path.isdir(path):
                out.append('<container id="%s" parentID="%s" childCount="%d" restricted="1"><dc:title>%s</dc:title>'
                           '<upnp:class>object.container.storageFolder</upnp:class></container>'
                           % (oid, pid, len(self.children(self.object_id(path))), title))
            else:
                mime, kind = media_type(path)
                date = datetime.datetime.fromtimestamp(os.path.getmtime(path)).isoformat(timespec="seconds")
                url = base_url + "/media/" + urllib.parse.quote(self.object_id(path))
                out.append('<item id="%s" parentID="%s" restricted="1"><dc:title>%s</dc:title>'
                           '<upnp:class>%s</upnp:class><dc:date>%s</dc:date>'
                           '<res protocolInfo="http-get:*:%s:*" size="%d">%s</res></item>'
                           % (oid, pid, title, UPNP_CLASSES[kind], date, mime, os.path.getsize(path), html.escape(url)))
        out.append("</DIDL-Lite>")
        return "".join(out)


def answer(action, paths, start, count, library, base_url):
    chosen = paths[start:start + count] if count > 0 else paths[start:]
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>'
            '<u:%sResponse xmlns:u="%s"><Result>%s</Result><NumberReturned>%d</NumberReturned>'
            '<TotalMatches>%d</TotalMatches><UpdateID>1</UpdateID></u:%sResponse></s:Body></s:Envelope>'
            % (action, CONTENT_DIRECTORY, html.escape(library.didl(chosen, base_url)), len(chosen), len(paths), action))


def fault():
    return ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/">'
            '<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
            '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>701</errorCode>'
            '<errorDescription>No such object</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>')


def make_handler(library, udn, name, search):
    description = ('<?xml version="1.0" encoding="utf-8"?><root xmlns="urn:schemas-upnp-org:device-1-0">'
                   '<specVersion><major>1</major><minor>0</minor></specVersion><device>'
                   '<deviceType>%s</deviceType><friendlyName>%s</friendlyName><manufacturer>stand-in</manufacturer>'
                   '<manufacturerURL>http://127.0.0.1/</manufacturerURL><modelName>%s</modelName><UDN>%s</UDN>'
                   '<serviceList><service><serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>'
                   '<SCPDURL>/ContentDirectory.xml</SCPDURL><controlURL>/control</controlURL><eventSubURL>/events</eventSubURL>'
                   '</service></serviceList></device></root>'
                   % (MEDIA_SERVER, html.escape(name), html.escape(name), udn, CONTENT_DIRECTORY))

    class ContentDirectory(Handler):
        def do_GET(self):
            if self.path == "/description.xml":
                return self.reply(200, description, "text/xml; charset=utf-8")
            try:
                path = library.path(urllib.parse.unquote(self.path[len("/media/"):]))
                if not self.path.startswith("/media/") or not os.path.isfile(path):
                    raise KeyError(self.path)
            except KeyError:
                return self.reply(404, "not found", "text/plain")
            self.send_file(path)

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
            action = self.headers.get("SOAPACTION", "").strip('"').rsplit("#", 1)[-1]
            if self.path != "/control" or action not in ("Browse", "Search") or (action == "Search" and not search):
                return self.reply(500, fault(), "text/xml; charset=utf-8")
            args = {}
            for element in ElementTree.fromstring(body).iter():
                args[element.tag.rsplit("}", 1)[-1]] = element.text or ""
            try:
                start, count = int(args.get("StartingIndex", "0")), int(args.get("RequestedCount", "0"))
                if action == "Browse":
                    paths = library.children(args["ObjectID"])
                else:
                    images_only = "object.item.imageItem" in args.get("SearchCriteria", "")
                    paths = [p for p in library.descendants(args["ContainerID"])
                             if not images_only or media_type(p)[1] == "image"]
                    newest_first = args.get("SortCriteria", "").startswith("-")
                    paths.sort(key=os.path.getmtime, reverse=newest_first)
            except (KeyError, ValueError, OSError):
                return self.reply(500, fault(), "text/xml; charset=utf-8")
            self.reply(200, answer(action, paths, start, count, library, self.base_url), "text/xml; charset=utf-8")

    return ContentDirectory


def ssdp(sock, location, udn):
    while True:
        data, sender = sock.recvfrom(4096)
        text = data.decode("utf-8", "replace")
        if not text.startswith("M-SEARCH"):
            continue
        st = next((line.split(":", 1)[1].strip() for line in text.split("\r\n")
                   if line.upper().startswith("ST:")), "")
        if st not in ("ssdp:all", "upnp:rootdevice", MEDIA_SERVER, udn):
            continue
        usn = udn if st == udn else udn + "::" + (MEDIA_SERVER if st == "ssdp:all" else st)
        reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nDATE: %s\r\nEXT:\r\nLOCATION: %s\r\n"
                 "SERVER: Linux/1.0 UPnP/1.0 stand-in/1.0\r\nST: %s\r\nUSN: %s\r\n\r\n"
                 % (email.utils.formatdate(usegmt=True), location(), st if st != "ssdp:all" else MEDIA_SERVER, usn))
        sock.sendto(reply.encode("utf-8"), sender)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("folder")
    parser.add_argument("--ssdp-port", type=int, default=1900)
    parser.add_argument("--http-port", type=int, default=8200)
    parser.add_argument("--name", default="Photo stand-in server")
    parser.add_argument("--no-search", action="store_true")
    args = parser.parse_args()
    udn = "uuid:" + str(uuid.uuid5(uuid.NAMESPACE_URL, os.path.realpath(args.folder)))
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", args.ssdp_port))
    # the HTTP port is known only once the server listens: the description and the files name it
    handler = make_handler(Library(args.folder), udn, args.name, not args.no_search)
    location = lambda: handler.base_url + "/description.xml"
    threading.Thread(target=ssdp, args=(sock, location, udn), daemon=True).start()
    serve(handler, args.http_port, "%d %s" % (sock.getsockname()[1], udn))


if __name__ == "__main__":
    main()
