#!/usr/bin/python3
"""Stand-in for a Heden (VStarcam) camera's search answer: takes the "DH" 0x01 0x01 broadcast on
UDP 8600 and answers the sender with a 528-byte "DH" 0x01 0x08 reply in the layout HedenResponse
reads (ASCII IP, mask, gateway, DNS, MAC, little-endian port of the HTTP stand-in, ID, name, versions).
Usage: heden_search.py HTTP_HOST:PORT ID NAME"""
import socket, struct, sys

http, ident, name = sys.argv[1:4]
host, port = http.split(':')
search = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
search.bind(('255.255.255.255', 8600))
reply = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
reply.bind(('127.0.0.1', 0))
print('ready', flush=True)
while True:
    data, sender = search.recvfrom(2048)
    if data[:4] != b'DH\x01\x01':
        continue
    packet = (b'DH\x01\x08' + struct.pack('<16s16s16s16s16s6sH', host.encode(), b'255.0.0.0', host.encode(), host.encode(),
                                          b'', bytes.fromhex('00d06f000001'), int(port))
              + struct.pack('32s80s16s16s32s32s', ident.encode(), name.encode(), b'48.2.64.152', b'21.37.2.49', b'', b''))
    reply.sendto(packet.ljust(528, b'\x00'), sender)
