#!/usr/bin/env python3
"""Stand-in for the website's two PHP endpoints (service.example), which can't be had here.

Usage: python3 stubs/website.py PORT DATAFILE   (PORT 0 picks a free one)

Prints "listening on PORT" once it serves. DATAFILE is a JSON list of messages, each with serial,
date, client, email, message and status; it is read again on every request, so a message added
while the stub runs shows at the next poll.

POST /app/servers/mailbox-engine.php  getMailbox ("" for the whole mailbox, else one client's
    entries), getPaginate (page number, "0" first) -> {"success", "results", "mailbox": [...]}
POST /app/servers/message-engine.php  getMessage (a serial), getPaginate (unused)
    -> {"success", "results", "message": [{serial, message, status}]}
success is "1" with entries, else "0" with a "results" text and an empty list.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE_SIZE = 10


def mailbox(messages, form):
    client = form.get('getMailbox', '')
    page = form.get('getPaginate', '0')
    page = int(page) if page.isdigit() else 0
    entries = [m for m in messages if client in ('', m['client'])]
    entries = entries[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]
    if not entries:
        return {'success': '0', 'results': 'No messages in the mailbox.', 'mailbox': []}
    return {'success': '1', 'results': '%d message(s)' % len(entries), 'mailbox': entries}


def message(messages, form):
    serial = form.get('getMessage', '')
    found = [{k: m[k] for k in ('serial', 'message', 'status')} for m in messages if m['serial'] == serial]
    if not found:
        return {'success': '0', 'results': 'No message with serial %s.' % serial, 'message': []}
    return {'success': '1', 'results': '1 message', 'message': found[:1]}


ENDPOINTS = {'/app/servers/mailbox-engine.php': mailbox, '/app/servers/message-engine.php': message}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        endpoint = ENDPOINTS.get(urlsplit(self.path).path)
        if endpoint is None:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        with open(self.server.datafile, encoding='utf-8') as f:
            answer = json.dumps(endpoint(json.load(f), form)).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == '__main__':
    server = ThreadingHTTPServer(('localhost', int(sys.argv[1])), Handler)
    server.datafile = sys.argv[2]
    print('listening on %d' % server.server_address[1], flush=True)
    server.serve_forever()
