#!/usr/bin/env python3
"""Stand-in for the boundary exchange server, for running and testing on one machine.

POST /send with header role_code: forwards the JSON body, as it came, to the other role's instance at
<its base url><ferry_accept_url>. Answers {"status_code":"0","msg":...,"data":[{"task_id","resp_time",
"rest_time"}]} when the peer took it (HTTP 200 and status_code "0"), else a non-"0" status_code with the
reason; then posts {status_code, msg, task_id} to the sender's /api/boundary/callback/notify.
Start: python3 stubs/boundary/server.py --port 9200 --role A=http://127.0.0.1:8081 --role B=http://127.0.0.1:8082
"""
import argparse
import json
import threading
import time
import urllib.request
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROLES = {}


def post(url, data):
    request = urllib.request.Request(url, data=data, headers={"Content-Type": "application/json;charset=utf-8"})
    with urllib.request.urlopen(request, timeout=120) as response:
        return response.status, response.read().decode("utf-8")


def notify(base_url, result):
    try:
        post(base_url + "/api/boundary/callback/notify", json.dumps(result).encode("utf-8"))
    except Exception as e:
        print("notify failed:", e, flush=True)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        role = self.headers.get("role_code")
        peers = [r for r in ROLES if r != role]
        task_id = uuid.uuid4().hex
        if self.path != "/send" or role not in ROLES or not peers:
            result = {"status_code": "1", "msg": "未知的角色或接口：%s %s" % (role, self.path), "data": []}
        else:
            try:
                accept_url = json.loads(raw).get("ferry_accept_url") or ""
                status, text = post(ROLES[peers[0]] + accept_url, raw)
                answer = json.loads(text)
                if status == 200 and answer.get("status_code") == "0":
                    now = time.strftime("%Y-%m-%d %H:%M:%S")
                    result = {"status_code": "0", "msg": "发送成功",
                              "data": [{"task_id": task_id, "resp_time": now, "rest_time": now}]}
                else:
                    result = {"status_code": "2", "msg": "对端未接收：" + text, "data": []}
            except Exception as e:
                result = {"status_code": "3", "msg": "转发失败：%s" % e, "data": []}
        data = json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        if role in ROLES:
            callback = {"status_code": result["status_code"], "msg": result["msg"], "task_id": task_id}
            threading.Thread(target=notify, args=(ROLES[role], callback)).start()


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=9200)
    parser.add_argument("--role", action="append", default=[], help="ROLE=base url of that instance")
    args = parser.parse_args()
    ROLES.update(r.split("=", 1) for r in args.role or ["A=http://127.0.0.1:8081", "B=http://127.0.0.1:8082"])
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
