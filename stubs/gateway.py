#!/usr/bin/env python3
"""Stand-in for an OpenAI-style LLM gateway (stubs/): the app's real gateway can't be had here.

Serves what the app calls and nothing more: GET /v1/models, POST /v1/chat/completions (JSON or
SSE), POST /v1/audio/transcriptions (handed to Debian's pocketsphinx where installed) and
GET /version.json. Replies are computed from the request: the last user text is quoted and
counted, image parts are counted and measured, and lines "/tool NAME {json args}" in the last
user message become tool calls when the request offers that tool. Standard library only.
"""
import argparse
import base64
import json
import os
import shutil
import subprocess
import tempfile
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def user_text(content):
    """Text and image sizes of a message's content (a string or a list of parts)."""
    if isinstance(content, str):
        return content, []
    texts, images = [], []
    for part in content or []:
        if part.get("type") == "text":
            texts.append(part.get("text", ""))
        elif part.get("type") == "image_url":
            url = (part.get("image_url") or {}).get("url", "")
            images.append(len(base64.b64decode(url.split(",", 1)[1])) if "," in url else 0)
    return "\n".join(texts), images


def compute_reply(req):
    """(content, reasoning, tool_calls) for a chat request."""
    messages = req.get("messages") or []
    offered = {t.get("function", {}).get("name") for t in req.get("tools") or []}
    # Tool results at the end: answer with them.
    results = []
    for m in reversed(messages):
        if m.get("role") != "tool":
            break
        results.insert(0, m)
    if results:
        names = {}
        for m in messages:
            for c in m.get("tool_calls") or []:
                names[c.get("id")] = c.get("function", {}).get("name")
        lines = ["%s -> %s" % (names.get(r.get("tool_call_id"), "?"), r.get("content", "")) for r in results]
        return "\n".join(lines), "Инструментов ответило: %d." % len(results), []
    last = next((m for m in reversed(messages) if m.get("role") == "user"), {})
    text, images = user_text(last.get("content"))
    calls = []
    for line in text.splitlines():
        if line.startswith("/tool "):
            name, _, args = line[6:].strip().partition(" ")
            if name in offered:
                calls.append({"id": "call_%d" % (len(calls) + 1), "type": "function",
                              "function": {"name": name, "arguments": args.strip() or "{}"}})
    if calls:
        return "", "Пользователь просит инструменты: %s." % ", ".join(c["function"]["name"] for c in calls), calls
    words = len(text.split())
    content = "Вы написали: «%s». Слов: %d, сообщений в контексте: %d." % (text, words, len(messages))
    reasoning = "Считаю слова последнего сообщения (%d) и сообщения контекста (%d)." % (words, len(messages))
    if images:
        content += " Картинок: %d, байт: %s." % (len(images), ", ".join(str(n) for n in images))
        reasoning += " Декодирую картинки: %d." % len(images)
    return content, reasoning, []


def transcribe(wav):
    """Text of a WAV through pocketsphinx_continuous, or raises RuntimeError."""
    tool = shutil.which("pocketsphinx_continuous")
    if not tool:
        raise RuntimeError("pocketsphinx is not installed here (apt-get install pocketsphinx pocketsphinx-en-us)")
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        f.write(wav)
        f.flush()
        p = subprocess.run([tool, "-infile", f.name, "-logfn", os.devnull], capture_output=True, text=True, timeout=120)
    if p.returncode != 0:
        raise RuntimeError("pocketsphinx failed: %s" % p.stderr.strip()[-300:])
    return " ".join(l.strip() for l in p.stdout.splitlines() if l.strip())


def multipart(body, ctype):
    """Field name -> bytes of a multipart/form-data body."""
    boundary = ctype.split("boundary=", 1)[1].strip().strip('"').encode()
    fields = {}
    for part in body.split(b"--" + boundary):
        head, sep, data = part.partition(b"\r\n\r\n")
        if not sep:
            continue
        for h in head.decode("utf-8", "replace").split("\r\n"):
            if h.lower().startswith("content-disposition") and 'name="' in h:
                fields[h.split('name="', 1)[1].split('"', 1)[0]] = data[:-2] if data.endswith(b"\r\n") else data
    return fields


class Handler(BaseHTTPRequestHandler):
    opts = None
    protocol_version = "HTTP/1.1"

    def send_json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, message, kind):
        self.send_json(code, {"error": {"message": message, "type": "invalid_request_error", "code": kind}})

    def authorized(self):
        if self.headers.get("Authorization", "") == "Bearer " + self.opts.key:
            return True
        self.error(401, "Invalid API key provided", "invalid_api_key")
        return False

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        if self.path == "/version.json" and self.opts.version_file:
            with open(self.opts.version_file, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        elif self.path == "/v1/models":
            if self.authorized():
                self.send_json(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in self.opts.models]})
        else:
            self.error(404, "no route %s" % self.path, "not_found")

    def do_POST(self):
        body = self.body()
        if self.path == "/v1/chat/completions":
            self.chat(body)
        elif self.path == "/v1/audio/transcriptions":
            self.audio(body)
        else:
            self.error(404, "no route %s" % self.path, "not_found")

    def chat(self, body):
        if not self.authorized():
            return
        try:
            req = json.loads(body)
        except ValueError:
            return self.error(400, "body is not JSON", "bad_request")
        model = req.get("model")
        if model not in self.opts.models:
            return self.error(404, "The model `%s` does not exist" % model, "model_not_found")
        content, reasoning, calls = compute_reply(req)
        rid, now = "chatcmpl-%d" % time.time_ns(), int(time.time())
        if not req.get("stream"):
            msg = {"role": "assistant", "content": content, "reasoning_content": reasoning}
            if calls:
                msg["tool_calls"] = calls
            return self.send_json(200, {"id": rid, "object": "chat.completion", "created": now, "model": model,
                                        "choices": [{"index": 0, "message": msg,
                                                     "finish_reason": "tool_calls" if calls else "stop"}]})
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()

        def event(delta, finish=None):
            chunk = {"id": rid, "object": "chat.completion.chunk", "created": now, "model": model,
                     "choices": [{"index": 0, "delta": delta, "finish_reason": finish}]}
            self.wfile.write(("data: %s\n\n" % json.dumps(chunk, ensure_ascii=False)).encode("utf-8"))
            self.wfile.flush()
            time.sleep(self.opts.delay)

        # As reasoning models do, each delta carries the other field as null.
        for key, other, text in (("reasoning_content", "content", reasoning), ("content", "reasoning_content", content)):
            for piece in text.split(" "):
                event({key: piece + " ", other: None})
        if calls:
            event({"tool_calls": calls})
        event({}, "tool_calls" if calls else "stop")
        self.wfile.write(b"data: [DONE]\n\n")
        self.wfile.flush()
        self.close_connection = True

    def audio(self, body):
        if self.headers.get("Authorization", "") != "Bearer " + self.opts.key:
            return self.error(401, "Invalid API key provided", "invalid_api_key")
        try:
            fields = multipart(body, self.headers.get("Content-Type", ""))
        except IndexError:
            return self.error(400, "expected multipart/form-data", "bad_request")
        model = fields.get("model", b"").decode()
        if model not in self.opts.voice_models:
            return self.error(400, "model not found: %s" % model, "model_not_found")
        wav = fields.get("file", b"")
        if wav[:4] != b"RIFF" or wav[8:12] != b"WAVE":
            return self.error(400, "file is not a WAV audio", "invalid_audio")
        try:
            self.send_json(200, {"text": transcribe(wav)})
        except (RuntimeError, subprocess.TimeoutExpired) as e:
            self.error(501, str(e), "transcription_unavailable")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8099)
    ap.add_argument("--key", default="sk-local", help="the bearer key it accepts")
    ap.add_argument("--models", default="deepseek-v4.1-flash", help="chat model ids, comma-separated")
    ap.add_argument("--voice-models", default="whisper-1", help="voice model ids, comma-separated")
    ap.add_argument("--version-file", help="a version.json to serve at /version.json")
    ap.add_argument("--delay", type=float, default=0.02, help="seconds between SSE chunks")
    opts = ap.parse_args()
    opts.models = [m for m in opts.models.split(",") if m]
    opts.voice_models = [m for m in opts.voice_models.split(",") if m]
    Handler.opts = opts
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    print("gateway stand-in on http://127.0.0.1:%d (key %s, models %s)" % (opts.port, opts.key, ",".join(opts.models)),
          flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
