#!/usr/bin/env python3
"""Stand-in for the baiduutil server ("摆渡工具服务"), for running and testing on one machine.

pull           POST /pull                 packages the files of --source changed in [fromTime, endTime)
pull query     POST /pull/query           {id, requestId, packageUrl, pullResult, taskStatus} of autoFerryTaskId
pull download  GET  /pull/download/<id>   the zip of that requestId
push           POST /push/<id>?isNeedUnzip=  imports the package into --import-dir
push query     POST /push/query/<id>      {requestId, taskStatus: 10, receiveResult} once imported
push upload    POST /push/upload          {fileBase64, requestId}: stores the zip
A package is the folder <root>/baidu/pull/<region>/<requestId>/ with <requestId>.zip beside it; the zip is
also stored where stubs/obs serves key baidu/pull/<region>/<requestId>.zip.
Start: python3 stubs/baiduutil/server.py --port 9100 --source /tmp/ferry/source --root /tmp/ferry/a
       --push-dir /tmp/ferry/b/baidu/push --import-dir /tmp/ferry/import --obs-dir /tmp/ferry/obs/ferry
"""
import argparse
import base64
import json
import os
import shutil
import threading
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ARGS = None
LOCK = threading.Lock()
PULLS = {}   # autoFerryTaskId -> pull query answer
ZIPS = {}    # requestId -> zip bytes
PUSHES = {}  # requestId -> push query answer
NO_ZIP = "拉取服务无zip包下载"


def changed_files(from_ms, end_ms):
    found = []
    for folder, _, names in os.walk(ARGS.source):
        for name in names:
            path = os.path.join(folder, name)
            if from_ms <= int(os.path.getmtime(path) * 1000) < end_ms:
                found.append(os.path.relpath(path, ARGS.source))
    return sorted(found)


def pull(body):
    task_id = body.get("autoFerryTaskId")
    region = body.get("regionCodes") or body.get("regionCode") or "default"
    request_id = uuid.uuid4().hex
    package_url = os.path.join(ARGS.root, "baidu", "pull", region)
    files = changed_files(body.get("fromTime") or 0, body.get("endTime") or 0)
    answer = {"id": task_id, "requestId": request_id, "packageUrl": package_url}
    if not files:
        answer.update(pullResult=NO_ZIP, taskStatus=9)
    else:
        folder = os.path.join(package_url, request_id)
        zip_path = folder + ".zip"
        os.makedirs(folder, exist_ok=True)
        with zipfile.ZipFile(zip_path, "w", zipfile.ZIP_DEFLATED) as zf:
            for rel in files:
                os.makedirs(os.path.dirname(os.path.join(folder, rel)), exist_ok=True)
                shutil.copy2(os.path.join(ARGS.source, rel), os.path.join(folder, rel))
                zf.write(os.path.join(ARGS.source, rel), rel)
        obs_path = os.path.join(ARGS.obs_dir, "baidu", "pull", region, request_id + ".zip")
        os.makedirs(os.path.dirname(obs_path), exist_ok=True)
        shutil.copyfile(zip_path, obs_path)
        with open(zip_path, "rb") as f:
            ZIPS[request_id] = f.read()
        answer.update(pullResult="拉取完成，文件数：%d" % len(files), taskStatus=2)
    PULLS[task_id] = answer
    return {"code": 200, "message": "调用成功"}


def push(request_id, need_unzip):
    folder = os.path.join(ARGS.push_dir, request_id)
    sources = [folder, folder + ".zip", os.path.join(ARGS.obs_dir, "baidu", "push", request_id + ".zip"),
               os.path.join(ARGS.root, "baidu", "upload", request_id + ".zip")]
    if need_unzip == "true":
        sources.reverse()
    source = next((s for s in sources if os.path.exists(s)), None)
    if source is None:
        return {"code": 404, "message": "没有找到推送包：" + request_id}
    target = os.path.join(ARGS.import_dir, request_id)
    if os.path.isdir(source):
        shutil.copytree(source, target, dirs_exist_ok=True)
    else:
        with zipfile.ZipFile(source) as zf:
            zf.extractall(target)
    count = sum(len(names) for _, _, names in os.walk(target))
    PUSHES[request_id] = {"requestId": request_id, "taskStatus": 10,
                          "receiveResult": "导入完成，来源：%s，文件数：%d" % (source, count)}
    return {"code": 200, "message": "调用成功"}


def upload(body):
    path = os.path.join(ARGS.root, "baidu", "upload", body["requestId"] + ".zip")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(base64.b64decode(body["fileBase64"]))
    return {"code": 200, "message": "上传成功"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body, content_type="application/json;charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        data = ZIPS.get(url.path.rsplit("/", 1)[-1])
        if not url.path.startswith("/pull/download/") or data is None:
            return self.reply(404, {"code": 404, "message": "没有这个摆渡包"})
        self.reply(200, data, "application/zip")

    def do_POST(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = json.loads(raw or b"{}")
        with LOCK:
            if url.path == "/pull":
                answer = pull(body)
            elif url.path == "/pull/query":
                answer = PULLS.get(body.get("autoFerryTaskId"), {})
            elif url.path == "/push/upload":
                answer = upload(body)
            elif url.path.startswith("/push/query/"):
                answer = PUSHES.get(url.path[len("/push/query/"):], {})
            elif url.path.startswith("/push/"):
                need_unzip = parse_qs(url.query).get("isNeedUnzip", ["false"])[0]
                answer = push(url.path[len("/push/"):], need_unzip)
            else:
                return self.reply(404, {"code": 404, "message": "没有这个接口"})
        self.reply(200, answer)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=9100)
    parser.add_argument("--source", default="/tmp/ferry/source")
    parser.add_argument("--root", default="/tmp/ferry/a")
    parser.add_argument("--push-dir", default="/tmp/ferry/b/baidu/push")
    parser.add_argument("--import-dir", default="/tmp/ferry/import")
    parser.add_argument("--obs-dir", default="/tmp/ferry/obs/ferry")
    ARGS = parser.parse_args()
    os.makedirs(ARGS.source, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()
