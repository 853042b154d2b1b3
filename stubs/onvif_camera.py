#!/usr/bin/python3
"""Stand-in for an ONVIF camera: answers the WS-Discovery probe on 239.255.255.250:3702 with
XAddrs XADDRS, by default http://127.0.0.1:<soap port>/onvif/device_service, and serves the SOAP 1.2 device and
media calls the OnVif screen makes (checking the WS-Security UsernameToken password digest);
its stream and snapshot URIs point at the HTTP (credentials in the query) and RTSP stand-ins given on the command line.
Usage: onvif_camera.py SOAP_PORT HTTP_HOST:PORT RTSP_HOST:PORT USER PASSWORD [XADDRS]"""
import base64, hashlib, socket, struct, sys, threading, uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

soap_port, http, rtsp, user, password = sys.argv[1:6]
xaddrs = sys.argv[6] if len(sys.argv) > 6 else 'http://127.0.0.1:%s/onvif/device_service' % soap_port
ENV = 'http://www.w3.org/2003/05/soap-envelope'
WSSE = 'http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'
WSU = 'http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd'
NS = ('xmlns:s="%s" xmlns:tds="http://www.onvif.org/ver10/device/wsdl" xmlns:trt="http://www.onvif.org/ver10/media/wsdl"'
      ' xmlns:tt="http://www.onvif.org/ver10/schema" xmlns:ter="http://www.onvif.org/ver10/error"'
      ' xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery"'
      ' xmlns:dn="http://www.onvif.org/ver10/network/wsdl"' % ENV)
DEVICE = 'uuid:' + str(uuid.uuid4())
PROFILE = 'Profile_1'


def envelope(body, header=''):
    return ('<?xml version="1.0" encoding="UTF-8"?><s:Envelope %s><s:Header>%s</s:Header><s:Body>%s</s:Body></s:Envelope>'
            % (NS, header, body)).encode()


def fault(code, subcode):
    return envelope('<s:Fault><s:Code><s:Value>s:%s</s:Value><s:Subcode><s:Value>ter:%s</s:Value></s:Subcode></s:Code>'
                    '<s:Reason><s:Text xml:lang="en">%s</s:Text></s:Reason></s:Fault>' % (code, subcode, subcode))


def authorized(root):
    token = root.find('{%s}Header/{%s}Security/{%s}UsernameToken' % (ENV, WSSE, WSSE))
    if token is None:
        return False
    nonce = base64.b64decode(token.findtext('{%s}Nonce' % WSSE, ''))
    created = token.findtext('{%s}Created' % WSU, '')
    digest = base64.b64encode(hashlib.sha1(nonce + (created + password).encode()).digest()).decode()
    return token.findtext('{%s}Username' % WSSE) == user and token.findtext('{%s}Password' % WSSE) == digest


def answer(request):
    op = request.tag.split('}')[1]
    token = request.findtext('{*}ProfileToken')
    if op in ('GetProfile', 'GetStreamUri', 'GetSnapshotUri') and token != PROFILE:
        return None
    if op == 'GetDeviceInformation':
        return ('<tds:Manufacturer>Syrovan</tds:Manufacturer><tds:Model>IPC-100</tds:Model><tds:FirmwareVersion>1.0.2</tds:FirmwareVersion>'
                '<tds:SerialNumber>%s</tds:SerialNumber><tds:HardwareId>HW-1</tds:HardwareId>' % DEVICE[5:13])
    if op == 'GetServices':
        return ''.join('<tds:Service><tds:Namespace>http://www.onvif.org/ver10/%s/wsdl</tds:Namespace><tds:XAddr>http://127.0.0.1:%s/onvif/%s_service</tds:XAddr>'
                       '<tds:Version><tt:Major>2</tt:Major><tt:Minor>0</tt:Minor></tds:Version></tds:Service>' % (n, soap_port, n) for n in ('device', 'media'))
    if op == 'GetScopes':
        return ''.join('<tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/%s</tt:ScopeItem></tds:Scopes>' % s
                       for s in ('type/video_encoder', 'name/Syrovan', 'hardware/HW-1'))
    if op in ('GetProfiles', 'GetProfile'):
        return ('<trt:%s token="%s" fixed="true"><tt:Name>main</tt:Name><tt:VideoSourceConfiguration token="VSC_1"><tt:Name>source</tt:Name>'
                '<tt:UseCount>1</tt:UseCount><tt:SourceToken>VS_1</tt:SourceToken><tt:Bounds x="0" y="0" width="1280" height="720"/>'
                '</tt:VideoSourceConfiguration></trt:%s>' % (op[3:], PROFILE, op[3:]))
    if op == 'GetStreamUri':
        protocol = request.findtext('{*}StreamSetup/{*}Transport/{*}Protocol')
        uri = {'HTTP': 'http://%s/cgi-bin/hi3510/mjpegstream.cgi?-chn=11&amp;-usr=%s&amp;-pwd=%s' % (http, user, password),
               'RTSP': 'rtsp://%s/11' % rtsp}.get(protocol)
    elif op == 'GetSnapshotUri':
        uri = 'http://%s/tmpfs/snap.jpg?-usr=%s&amp;-pwd=%s' % (http, user, password)
    else:
        return None
    return uri and '<trt:MediaUri><tt:Uri>%s</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>' \
                   '<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri>' % uri


class Soap(BaseHTTPRequestHandler):
    def do_POST(self):
        root = ET.fromstring(self.rfile.read(int(self.headers['Content-Length'])))
        request = root.find('{%s}Body' % ENV)[0]
        prefix = 'tds' if request.tag.startswith('{http://www.onvif.org/ver10/device/wsdl}') else 'trt'
        if not authorized(root):
            status, reply = 400, fault('Sender', 'NotAuthorized')
        else:
            body = answer(request)
            status, reply = (200, envelope('<%s:%sResponse>%s</%s:%sResponse>' % (prefix, request.tag.split('}')[1], body, prefix,
                                                                                   request.tag.split('}')[1]))) \
                if body is not None else (400, fault('Sender', 'InvalidArgVal'))
        self.send_response(status)
        self.send_header('Content-Type', 'application/soap+xml; charset=utf-8')
        self.send_header('Content-Length', str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


def discovery():
    group = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    group.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    group.bind(('239.255.255.250', 3702))
    group.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, struct.pack('4s4s', socket.inet_aton('239.255.255.250'),
                                                                              socket.inet_aton('127.0.0.1')))
    reply = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    reply.bind(('127.0.0.1', 0))
    ready.set()
    while True:
        data, sender = group.recvfrom(65536)
        try:
            probe = ET.fromstring(data)
        except ET.ParseError as e:
            print('discovery: not XML from %s: %s' % (sender, e), file=sys.stderr, flush=True)
            continue
        if probe.find('{%s}Body/{*}Probe' % ENV) is None:
            continue
        reply.sendto(envelope(
            '<d:ProbeMatches><d:ProbeMatch><wsa:EndpointReference><wsa:Address>%s</wsa:Address></wsa:EndpointReference>'
            '<d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>onvif://www.onvif.org/type/video_encoder</d:Scopes>'
            '<d:XAddrs>%s</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion>'
            '</d:ProbeMatch></d:ProbeMatches>' % (DEVICE, xaddrs),
            '<wsa:MessageID>uuid:%s</wsa:MessageID><wsa:RelatesTo>%s</wsa:RelatesTo><wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>'
            '<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action>'
            % (uuid.uuid4(), probe.findtext('{%s}Header/{*}MessageID' % ENV))), sender)


ready = threading.Event()
server = ThreadingHTTPServer(('127.0.0.1', int(soap_port)), Soap)
threading.Thread(target=discovery, daemon=True).start()
ready.wait()
print('ready', flush=True)
server.serve_forever()
