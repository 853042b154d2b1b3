#!/usr/bin/python3
# Stand-in for an RTSP IP camera (model HEDENRTSP13: rtsp://user:password@host:port/13, 320x176):
# GStreamer's RTSP server on 127.0.0.1 streams H.264 from videotestsrc (SPS/PPS before each key frame)
# and PCMA audio at 8000 Hz, behind Digest authentication.
# Usage: rtsp_camera.py [--port N (0 = free port)] [--user U] [--password P]; the first line on stdout is the bound port.
import argparse

import gi
gi.require_version('Gst', '1.0')
gi.require_version('GstRtsp', '1.0')
gi.require_version('GstRtspServer', '1.0')
from gi.repository import GLib, Gst, GstRtsp, GstRtspServer

PIPELINE = ('( videotestsrc is-live=true ! video/x-raw,width=320,height=176,framerate=15/1 '
            '! x264enc tune=zerolatency key-int-max=15 ! rtph264pay name=pay0 pt=96 config-interval=1 '
            'audiotestsrc is-live=true samplesperbuffer=160 ! audio/x-raw,rate=8000,channels=1 ! alawenc ! rtppcmapay name=pay1 pt=8 )')


def main():
    parser = argparse.ArgumentParser(description="RTSP IP camera stand-in")
    parser.add_argument("--port", default="0")
    parser.add_argument("--user", default="admin")
    parser.add_argument("--password", default="admin")
    args = parser.parse_args()
    Gst.init(None)
    server = GstRtspServer.RTSPServer()
    server.set_address('127.0.0.1')
    server.set_service(args.port)

    factory = GstRtspServer.RTSPMediaFactory()
    factory.set_launch(PIPELINE)
    # the RTP/RTCP ports of UDP clients on loopback too
    pool = GstRtspServer.RTSPAddressPool()
    pool.add_range('127.0.0.1', '127.0.0.1', 20000, 60000, 0)
    factory.set_address_pool(pool)

    auth = GstRtspServer.RTSPAuth()
    auth.set_supported_methods(GstRtsp.RTSPAuthMethod.DIGEST)
    token = GstRtspServer.RTSPToken()
    token.set_string(GstRtspServer.RTSP_TOKEN_MEDIA_FACTORY_ROLE, 'user')
    auth.add_digest(args.user, args.password, token)
    server.set_auth(auth)
    permissions = GstRtspServer.RTSPPermissions()
    permissions.add_role('user')
    permissions.add_permission_for_role('user', GstRtspServer.RTSP_PERM_MEDIA_FACTORY_ACCESS, True)
    permissions.add_permission_for_role('user', GstRtspServer.RTSP_PERM_MEDIA_FACTORY_CONSTRUCT, True)
    factory.set_permissions(permissions)

    server.get_mount_points().add_factory('/13', factory)
    server.attach(None)
    print(server.get_bound_port(), flush=True)
    GLib.MainLoop().run()


if __name__ == '__main__':
    main()
