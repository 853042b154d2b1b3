#!/usr/bin/python3
"""Stand-in for a Foscam camera's search answer: takes the "MO_I" search broadcast on UDP 10000 and
answers the sender with the 88-byte reply (ID, name, the HTTP stand-in's IPv4 address and port,
system and web UI versions).
Usage: foscam_search.py HTTP_HOST:PORT NAME SYSTEM_VERSION UI_VERSION"""
import socket, struct, sys

http, name, system, ui = sys.argv[1:5]
host, port = http.split(':')
search = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
search.bind(('255.255.255.255', 10000))
reply = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
reply.bind(('127.0.0.1', 0))
print('ready', flush=True)
while True:
    data, sender = search.recvfrom(2048)
    if data[:6] != b'MO_I\x00\x00':
        continue
    ip = socket.inet_aton(host)
    packet = (b'MO_I' + struct.pack('<HB8sII', 1, 0, b'', 65, 0) + struct.pack('13s21s', b'00626E000001', name.encode())
              + ip + bytes([255, 0, 0, 0]) + ip + ip + bytes(4) + bytes(int(v) for v in system.split('.'))
              + bytes(int(v) for v in ui.split('.')) + struct.pack('>HB', int(port), 0))
    reply.sendto(packet, sender)
