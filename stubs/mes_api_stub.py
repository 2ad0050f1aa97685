#!/usr/bin/env python3
"""Stand-in for the MES back end, which can't be had here: it answers the calendar widget's one
request, GET /widget/calendar?month=yyyy-MM with "Authorization: Bearer TOKEN", from a JSON data
file {"events": [...], "holidays": [...]}. The answer holds the events that touch the month and
the month's holidays; a wrong token gets 401, a bad month 400, another path 404. The data file is
read again for each request.

Usage: python3 stubs/mes_api_stub.py PORT TOKEN DATA_FILE   (listens on 127.0.0.1 only)
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def month_answer(data, month):
    first, last = month + "-01", month + "-31"
    events = [e for e in data.get("events", [])
              if e.get("start", "") <= last and (e.get("end") or e.get("start", "")) >= first]
    holidays = [h for h in data.get("holidays", []) if h.get("date", "").startswith(month + "-")]
    return {"events": events, "holidays": holidays}


def handler(token, data_file):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            if url.path.rstrip("/") != "/widget/calendar":
                return self.answer(404, {"error": "not found"})
            if self.headers.get("Authorization") != "Bearer " + token:
                return self.answer(401, {"error": "unauthorized"})
            month = parse_qs(url.query).get("month", [""])[0]
            if not re.fullmatch(r"\d{4}-(0[1-9]|1[0-2])", month):
                return self.answer(400, {"error": "month must be yyyy-MM"})
            with open(data_file, encoding="utf-8") as f:
                self.answer(200, month_answer(json.load(f), month))

        def answer(self, status, body):
            payload = json.dumps(body, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)

    return Handler


if __name__ == "__main__":
    if len(sys.argv) != 4:
        sys.exit(__doc__)
    port, token, data_file = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    server = ThreadingHTTPServer(("127.0.0.1", port), handler(token, data_file))
    print("MES API stand-in on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
