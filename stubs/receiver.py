#!/usr/bin/env python3
"""Stand-in for the staff position receiver at staff.send.address, another team's HTTP server.
Answers {"rc":0} to a JSON array of records that each have deviceId, gpsTime, lng and lat, printing each
record on a line; anything else gets rc 1 and what is wrong. Usage: python3 stubs/receiver.py PORT"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def check(body):
    try:
        records = json.loads(body)
    except ValueError as e:
        return 'not JSON: %s' % e
    if not isinstance(records, list):
        return 'not a JSON array'
    for record in records:
        if not isinstance(record, dict) or not {'deviceId', 'gpsTime', 'lng', 'lat'} <= record.keys():
            return 'a record lacks deviceId, gpsTime, lng or lat: %s' % json.dumps(record)
    for record in records:
        print(json.dumps(record), flush=True)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        wrong = check(self.rfile.read(int(self.headers['Content-Length'])))
        answer = json.dumps({'rc': 1, 'msg': wrong} if wrong else {'rc': 0}).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.end_headers()
        self.wfile.write(answer)


HTTPServer(('localhost', int(sys.argv[1])), Handler).serve_forever()
