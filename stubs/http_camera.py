#!/usr/bin/python3
"""Stand-in for the HTTP IP cameras of the app's built-in models (Heden, Foscam, the Axis demo paths).

It listens on 127.0.0.1 only and draws its own JPEG frames with PIL (the size is the path's model,
a frame counter is drawn in and changes the background colour):
  photo:   /snapshot.cgi (640x480), /tmpfs/snap.jpg (1280x720), /cgi-bin/CGIProxy.fcgi?cmd=snapPicture2 (1280x720)
  MJPEG:   /videostream.cgi (640x480), /cgi-bin/hi3510/mjpegstream.cgi (1280x720),
           /cgi-bin/CGIStream.cgi?cmd=GetMJStream (640x480), /axis-cgi/mjpg/video.cgi?resolution=WxH (no credentials)
  control: /decoder_control.cgi, /reboot.cgi, other /cgi-bin/CGIProxy.fcgi commands, /web/cgi-bin/hi3510/ptzctrl.cgi,
           /cgi-bin/hi3510/sysreboot.cgi: 200 and a log line.
Credentials come from the query (user/pwd, usr/pwd, loginuse/loginpas, -usr/-pwd) and/or Basic auth; each one given
must match, and at least one must be given, else 401.
Usage: http_camera.py [--port N (0 = free port)] [--user U] [--password P] [--log FILE]
The first line on stdout is the bound port; then one line per request (to --log FILE instead if given):
  <kind> <status> <path?query> auth=<basic user:password or ->
"""
import argparse
import base64
import io
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

from PIL import Image, ImageDraw

PHOTOS = {"/snapshot.cgi": (640, 480), "/tmpfs/snap.jpg": (1280, 720)}
VIDEOS = {"/videostream.cgi": (640, 480), "/cgi-bin/hi3510/mjpegstream.cgi": (1280, 720),
          "/cgi-bin/CGIStream.cgi": (640, 480)}
CONTROLS = {"/decoder_control.cgi", "/reboot.cgi", "/cgi-bin/CGIProxy.fcgi",
            "/web/cgi-bin/hi3510/ptzctrl.cgi", "/cgi-bin/hi3510/sysreboot.cgi"}
CREDENTIAL_KEYS = [("user", "pwd"), ("usr", "pwd"), ("loginuse", "loginpas"), ("-usr", "-pwd")]
BOUNDARY = "ipcamera"

args = None
log_lock = threading.Lock()
log_file = sys.stdout
frames = [0]


def log(line):
    with log_lock:
        log_file.write(line + "\n")
        log_file.flush()


def jpeg(size, label):
    with log_lock:
        frames[0] += 1
        n = frames[0]
    image = Image.new("RGB", size, ((n * 53) % 256, (n * 97) % 256, (n * 151) % 256))
    draw = ImageDraw.Draw(image)
    draw.rectangle((10, 10, 230, 50), fill=(255, 255, 255))
    draw.text((20, 15), "%s %dx%d" % (label, size[0], size[1]), fill=(0, 0, 0))
    draw.text((20, 30), "frame %d" % n, fill=(0, 0, 0))
    out = io.BytesIO()
    image.save(out, "JPEG", quality=80)
    return out.getvalue()


class Camera(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *a):
        pass

    def reply(self, code, ctype, body):
        self.send_response(code)
        if code == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="ipcamera"')
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorized(self, query):
        given = []
        for user_key, password_key in CREDENTIAL_KEYS:
            if user_key in query:
                given.append((query[user_key], query.get(password_key)))
        if self.basic() is not None:
            user, _, password = self.basic().partition(":")
            given.append((user, password))
        return given and all(g == (args.user, args.password) for g in given)

    def basic(self):
        auth = self.headers.get("Authorization", "")
        return base64.b64decode(auth[6:]).decode("utf-8", "replace") if auth.startswith("Basic ") else None

    def do_GET(self):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query, keep_blank_values=True))
        path = url.path
        if path == "/cgi-bin/CGIProxy.fcgi" and query.get("cmd") == "snapPicture2":
            kind, size = "photo", (1280, 720)
        elif path == "/cgi-bin/CGIStream.cgi" and query.get("cmd") != "GetMJStream":
            kind, size = "unknown", None
        elif path == "/axis-cgi/mjpg/video.cgi":
            kind, size = "video", tuple(int(v) for v in query.get("resolution", "640x480").split("x"))
        elif path in PHOTOS:
            kind, size = "photo", PHOTOS[path]
        elif path in VIDEOS:
            kind, size = "video", VIDEOS[path]
        elif path in CONTROLS:
            kind, size = "control", None
        else:
            kind, size = "unknown", None
        if kind == "unknown":
            code = 404
        elif path != "/axis-cgi/mjpg/video.cgi" and not self.authorized(query):
            code = 401
        else:
            code = 200
        log("%s %d %s auth=%s" % (kind, code, self.path, self.basic() or "-"))
        if code != 200:
            self.reply(code, "text/plain", b"%d\n" % code)
        elif kind == "control":
            self.reply(200, "text/plain", b"<CGI_Result><result>0</result></CGI_Result>\n")
        elif kind == "photo":
            self.reply(200, "image/jpeg", jpeg(size, "photo"))
        else:
            self.stream(size)

    def stream(self, size):
        self.send_response(200)
        self.send_header("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY)
        self.end_headers()
        try:
            while True:
                frame = jpeg(size, "video")
                self.wfile.write(("--%s\r\nContent-Type: image/jpeg\r\nContent-Length: %d\r\n\r\n"
                                  % (BOUNDARY, len(frame))).encode("ascii") + frame + b"\r\n")
                self.wfile.flush()
                time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError):
            pass


def main():
    global args, log_file
    parser = argparse.ArgumentParser(description="HTTP IP camera stand-in")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--user", default="admin")
    parser.add_argument("--password", default="admin")
    parser.add_argument("--log")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Camera)
    server.daemon_threads = True
    print(server.server_address[1], flush=True)
    if args.log:
        log_file = open(args.log, "a")
    server.serve_forever()


if __name__ == "__main__":
    main()
