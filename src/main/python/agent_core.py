"""The agent's core, run by Chaquopy inside the app (AgentActivity calls it).

start() keeps the settings, ask() runs one agent turn against an OpenAI-style
/v1/chat/completions with tools: workspace files inside files_dir, a shell with a
time limit, and the phone through DeviceBridge. The conversation is the one the screen
keeps (files_dir/history_agent.json). Files a turn writes or deletes are snapshotted
under files_dir/.snapshots/<turn_id>/ so undo() can put them back; a turn that really
changed files queues one widget event for poll_events_json(). Every call returns text.
"""
import difflib
import json
import os
import shutil
import subprocess
import threading
import time
import urllib.error
import urllib.request
import uuid

from java import jclass

MAX_STEPS = 8
KEEP_MESSAGES = 20
SHELL_TIMEOUT = 30
TOOL_TEXT_LIMIT = 8000

_cfg = {}
_events = []
_lock = threading.Lock()
_cancel = threading.Event()


def _log(text):
    try:
        d = os.path.join(_cfg["files_dir"], "logs")
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "agent.log"), "a", encoding="utf-8") as f:
            f.write(time.strftime("%H:%M:%S ") + text + "\n")
    except (KeyError, OSError):
        pass


def start(server, token, model, files_dir, session_id, user_agent, services_json):
    if not (server or "").strip() or not (model or "").strip():
        return "error: не задан сервер или модель"
    try:
        os.makedirs(files_dir, exist_ok=True)
        cfg = {"server": server.strip().rstrip("/"), "token": (token or "").strip(), "model": model.strip(),
               "files_dir": os.path.realpath(files_dir), "session_id": session_id or "",
               "user_agent": user_agent or "", "services": json.loads(services_json or "{}")}
        with open(os.path.join(files_dir, "config.json"), "w", encoding="utf-8") as f:
            json.dump(cfg, f, ensure_ascii=False)
    except (OSError, ValueError) as e:
        return "error: %s" % e
    with _lock:
        _cfg.clear()
        _cfg.update(cfg)
    _log("start: %s, модель %s" % (cfg["server"], cfg["model"]))
    return "ok"


def cancel():
    _cancel.set()
    _log("cancel")
    return "ok"


def poll_events_json():
    with _lock:
        out = json.dumps(_events, ensure_ascii=False)
        _events.clear()
    return out


# ---------- snapshots ----------

class _Turn:
    """What one turn changed: relative path -> whether the file existed before."""

    def __init__(self):
        self.id = time.strftime("%Y%m%d%H%M%S-") + uuid.uuid4().hex[:6]
        self.root = os.path.join(_cfg["files_dir"], ".snapshots", self.id)
        self.files = {}

    def touch(self, full):
        rel = os.path.relpath(full, _cfg["files_dir"])
        if rel in self.files or os.path.isdir(full):
            return
        existed = os.path.isfile(full)
        if existed:
            copy = os.path.join(self.root, "files", rel)
            os.makedirs(os.path.dirname(copy), exist_ok=True)
            shutil.copy2(full, copy)
        self.record(rel, existed)

    def record(self, rel, existed):
        self.files[rel] = existed
        self.save()

    def save(self):
        os.makedirs(self.root, exist_ok=True)
        with open(os.path.join(self.root, "manifest.json"), "w", encoding="utf-8") as f:
            json.dump(self.files, f, ensure_ascii=False)

    def finish(self):
        # Only files whose bytes the turn really changed, created or deleted count.
        self.files = {rel: existed for rel, existed in self.files.items()
                      if (_bytes(os.path.join(self.root, "files", rel)) if existed else None)
                      != _bytes(os.path.join(_cfg["files_dir"], rel))}
        if not self.files:
            shutil.rmtree(self.root, ignore_errors=True)
            return
        self.save()
        diff = []
        for rel, existed in sorted(self.files.items()):
            before = _text(os.path.join(self.root, "files", rel)) if existed else ""
            after = _text(os.path.join(_cfg["files_dir"], rel))
            diff += difflib.unified_diff(before.splitlines(), after.splitlines(),
                                         "a/" + rel if existed else "/dev/null", "b/" + rel, lineterm="")
        event = {"turn_id": self.id, "files": sorted(self.files), "diff": "\n".join(diff)}
        with _lock:
            _events.append(json.dumps(event, ensure_ascii=False))
        _log("ход %s изменил: %s" % (self.id, ", ".join(sorted(self.files))))


def _bytes(path):
    try:
        with open(path, "rb") as f:
            return f.read()
    except OSError:
        return None


def _text(path):
    try:
        with open(path, encoding="utf-8", errors="replace") as f:
            return f.read()
    except OSError:
        return ""


def undo(turn_id):
    if "files_dir" not in _cfg:
        return "error: ядро не запущено"
    root = os.path.join(_cfg["files_dir"], ".snapshots", os.path.basename(turn_id or ""))
    try:
        with open(os.path.join(root, "manifest.json"), encoding="utf-8") as f:
            files = json.load(f)
    except (OSError, ValueError):
        return "error: нет снимка хода %s" % turn_id
    restored, removed = [], []
    for rel, existed in files.items():
        full = os.path.join(_cfg["files_dir"], rel)
        if existed:
            os.makedirs(os.path.dirname(full), exist_ok=True)
            shutil.copy2(os.path.join(root, "files", rel), full)
            restored.append(rel)
        elif os.path.isfile(full):
            os.remove(full)
            removed.append(rel)
    shutil.rmtree(root, ignore_errors=True)
    _log("undo %s: вернул %s, убрал %s" % (turn_id, restored, removed))
    return "Отменил ход: вернул %d, удалил %d файл(ов)" % (len(restored), len(removed))


# ---------- tools ----------

def _inside(path):
    root = _cfg["files_dir"]
    full = os.path.realpath(os.path.join(root, path or "."))
    if full != root and not full.startswith(root + os.sep):
        raise ValueError("путь вне рабочей папки: %s" % path)
    return full


def _list_files(turn, path="."):
    base = _inside(path)
    out = []
    for dirpath, dirs, files in os.walk(base):
        dirs[:] = sorted(d for d in dirs if not d.startswith("."))
        for name in sorted(files):
            full = os.path.join(dirpath, name)
            out.append("%s (%d байт)" % (os.path.relpath(full, base), os.path.getsize(full)))
    return "\n".join(out) or "(пусто)"


def _read_file(turn, path):
    with open(_inside(path), encoding="utf-8", errors="replace") as f:
        return f.read()


def _write_file(turn, path, content):
    full = _inside(path)
    turn.touch(full)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "w", encoding="utf-8") as f:
        f.write(content)
    return "записал %s (%d символов)" % (path, len(content))


def _search_text(turn, query, path="."):
    base = _inside(path)
    hits = []
    for dirpath, dirs, files in os.walk(base):
        dirs[:] = [d for d in dirs if not d.startswith(".")]
        for name in files:
            full = os.path.join(dirpath, name)
            for n, line in enumerate(_text(full).splitlines(), 1):
                if query.lower() in line.lower():
                    hits.append("%s:%d: %s" % (os.path.relpath(full, base), n, line.strip()))
    return "\n".join(hits[:100]) or "не нашёл: %s" % query


def _run_shell(turn, command):
    try:
        p = subprocess.run(command, shell=True, cwd=_cfg["files_dir"], capture_output=True,
                           text=True, timeout=SHELL_TIMEOUT)
    except subprocess.TimeoutExpired:
        return "ошибка: команда не уложилась в %d с" % SHELL_TIMEOUT
    return "код выхода %d\n%s%s" % (p.returncode, p.stdout, p.stderr)


def _bridge_paths(name, args):
    """Files under files_dir that a DeviceBridge call is about to write or delete."""
    root = _cfg["files_dir"]
    if name == "memory_write":
        return [os.path.join(root, "memory", os.path.basename(args.get("name", "").strip()))]
    if name == "export_delete":
        return [os.path.join(root, "Ruslan", os.path.basename(args.get("name", "").strip()))]
    if name == "skill_delete":
        d = os.path.join(root, "skills", os.path.basename(args.get("name", "").strip()))
        return [os.path.join(p, f) for p, _, fs in os.walk(d) for f in fs] if os.path.basename(d) else []
    if name == "skill_delete_path":
        d = os.path.realpath(args.get("path", ""))
        if not d.startswith(os.path.join(root, "skills") + os.sep):
            return []
        return [d] if os.path.isfile(d) else [os.path.join(p, f) for p, _, fs in os.walk(d) for f in fs]
    return []


LOCAL = {
    "list_files": (_list_files, "Список файлов рабочей папки", {"path": "string"}, ["path"]),
    "read_file": (_read_file, "Прочитать файл рабочей папки", {"path": "string"}, []),
    "write_file": (_write_file, "Записать файл в рабочей папке (целиком)", {"path": "string", "content": "string"}, []),
    "search_text": (_search_text, "Найти текст в файлах рабочей папки", {"query": "string", "path": "string"}, ["path"]),
    "run_shell": (_run_shell, "Команда оболочки в рабочей папке (до %d с)" % SHELL_TIMEOUT, {"command": "string"}, []),
}

# tool -> (DeviceBridge method, description, parameters in call order, fixed trailing arguments)
BRIDGE = {
    "device_state": ("state", "Состояние телефона", {}, []),
    "torch": ("torch", "Включить или выключить вспышку", {"on": "boolean"}, []),
    "vibrate": ("vibrate", "Вибрация, мс", {"milliseconds": "integer"}, []),
    "set_alarm": ("setAlarm", "Поставить будильник", {"hour": "integer", "minutes": "integer", "message": "string"}, []),
    "set_timer": ("setTimer", "Поставить таймер", {"seconds": "integer", "message": "string"}, []),
    "open_app": ("openApp", "Открыть приложение по package name", {"package_name": "string"}, []),
    "open_settings": ("openSettings", "Открыть окно настроек по action", {"action": "string"}, []),
    "notify": ("notify", "Уведомление", {"title": "string", "message": "string"}, ["ruslan"]),
    "sms_read": ("readSms", "Последние входящие SMS", {"limit": "integer"}, []),
    "sms_send": ("sendSms", "Отправить SMS", {"phone": "string", "message": "string"}, []),
    "calendar_event": ("addCalendarEvent", "Событие в календаре (время в мс эпохи)",
                       {"title": "string", "description": "string", "start_ms": "integer", "end_ms": "integer"}, []),
    "contact_add": ("addContact", "Добавить контакт", {"name": "string", "phone": "string", "email": "string"}, []),
    "memory_read": ("readMemory", "Прочитать USER.md или MEMORY.md", {"name": "string"}, []),
    "memory_write": ("writeMemory", "Записать USER.md или MEMORY.md", {"name": "string", "content": "string"}, []),
    "memory_list": ("listMemory", "Список файлов памяти", {}, []),
    "skills_list": ("listSkills", "Список скилов", {}, []),
    "skill_read": ("readSkill", "Прочитать скил", {"name": "string"}, []),
    "skill_new": ("newSkill", "Создать скил (вернёт путь SKILL.md)", {"name": "string", "when_to_use": "string"}, []),
    "skill_delete": ("deleteSkill", "Удалить скил", {"name": "string"}, []),
    "skill_delete_path": ("deleteSkillPath", "Удалить файл или папку внутри скилов (абсолютный путь, как у skill_new)",
                          {"path": "string"}, []),
    "fire_intent": ("fireIntent", "Запустить намерение Android: action, uri (можно пустой), extras — строки",
                    {"action": "string", "uri": "string", "extras": "object"}, []),
    "export_file": ("exportFile", "Экспортировать файл в «Загрузки/Ruslan»", {"path": "string"}, []),
    "exports_list": ("listExports", "Список экспортов", {}, []),
    "export_delete": ("deleteExport", "Удалить экспорт", {"name": "string"}, []),
    "share_file": ("shareFile", "Поделиться файлом", {"path": "string"}, []),
    "open_file": ("openFile", "Открыть файл в другом приложении", {"path": "string"}, []),
    "save_to_downloads": ("saveToDownloads", "Сохранить файл в «Загрузки»", {"path": "string"}, []),
}


def _schema(name, desc, params, optional):
    return {"type": "function", "function": {"name": name, "description": desc, "parameters": {
        "type": "object", "properties": {k: {"type": t} for k, t in params.items()},
        "required": [k for k in params if k not in optional]}}}


TOOLS = [_schema(n, d, p, o) for n, (_, d, p, o) in LOCAL.items()] + \
        [_schema(n, d, p, []) for n, (_, d, p, _) in BRIDGE.items()]


def _run_tool(turn, name, raw_args):
    try:
        args = json.loads(raw_args or "{}")
        if name in LOCAL:
            return LOCAL[name][0](turn, **args)
        if name not in BRIDGE:
            return "ошибка: нет такого инструмента: %s" % name
        method, _, params, fixed = BRIDGE[name]
        for path in _bridge_paths(name, args):
            turn.touch(path)
        before = set(_walk_skills())
        values = [_jmap(args[k]) if t == "object" else args[k] for k, t in params.items()]
        result = getattr(jclass("team.ruslan.app.DeviceBridge"), method)(*values, *fixed)
        for full in set(_walk_skills()) - before:  # a new skill's files
            turn.record(os.path.relpath(full, _cfg["files_dir"]), False)
        return "" if result is None else str(result)
    except Exception as e:  # the model gets the error as the tool's result
        return "ошибка: %s: %s" % (type(e).__name__, e)


def _jmap(d):
    """A java.util.Map of strings for a dict (numbers and booleans as JSON text: "7", "true")."""
    m = jclass("java.util.HashMap")()
    for k, v in (d or {}).items():
        m.put(str(k), v if isinstance(v, str) else json.dumps(v))
    return m


def _walk_skills():
    d = os.path.join(_cfg["files_dir"], "skills")
    return [os.path.join(p, f) for p, _, fs in os.walk(d) for f in fs]


# ---------- the turn ----------

class _Fail(Exception):
    pass


def _system():
    root = _cfg["files_dir"]
    parts = ["Ты агент на телефоне пользователя. Рабочая папка: %s. Пути в инструментах — относительно неё. "
             "Отвечай по-русски, коротко." % root]
    for name in ("USER.md", "MEMORY.md"):
        text = _text(os.path.join(root, "memory", name)).strip()
        if text:
            parts.append("## %s\n%s" % (name, text))
    skills = []
    for p in sorted(_walk_skills()):
        if os.path.basename(p) == "SKILL.md":
            desc = next((l[12:].strip() for l in _text(p).splitlines() if l.startswith("description:")), "")
            skills.append("- %s: %s" % (os.path.basename(os.path.dirname(p)), desc))
    if skills:
        parts.append("## Скилы\n" + "\n".join(skills))
    return "\n\n".join(parts)


def _conversation():
    """The screen's conversation (its History file, the question already in it): the last texts."""
    try:
        with open(os.path.join(_cfg["files_dir"], "history_agent.json"), encoding="utf-8") as f:
            items = json.load(f)
    except (OSError, ValueError):
        items = []
    return [{"role": m["role"], "content": m.get("text", "")} for m in items
            if m.get("role") in ("user", "assistant")][-KEEP_MESSAGES:]


def _post(messages):
    body = {"model": _cfg["model"], "messages": messages, "tools": TOOLS, "stream": False}
    headers = {"Content-Type": "application/json", "User-Agent": _cfg["user_agent"],
               "x-opencode-session": _cfg["session_id"]}
    if _cfg["token"]:
        headers["Authorization"] = "Bearer " + _cfg["token"]
    req = urllib.request.Request(_cfg["server"] + "/v1/chat/completions",
                                 data=json.dumps(body).encode("utf-8"), headers=headers)
    try:
        with urllib.request.urlopen(req, timeout=300) as r:
            return json.loads(r.read().decode("utf-8"))
    except urllib.error.HTTPError as e:
        raise _Fail("error: HTTP %d: %s" % (e.code, e.read().decode("utf-8", "replace")[:500]))
    except (urllib.error.URLError, OSError) as e:
        raise _Fail("error: network: %s" % getattr(e, "reason", e))
    except ValueError as e:
        raise _Fail("error: ответ не JSON: %s" % e)


def ask(text):
    if "files_dir" not in _cfg:
        return "error: ядро не запущено"
    _cancel.clear()
    turn = _Turn()
    messages = [{"role": "system", "content": _system()}] + _conversation()
    _log("ask: %s" % text[:200])
    try:
        for _ in range(MAX_STEPS):
            if _cancel.is_set():
                return "Stopped by the user"
            reply = _post(messages)
            try:
                msg = reply["choices"][0]["message"]
            except (KeyError, IndexError, TypeError):
                return "error: в ответе модели нет choices: %s" % json.dumps(reply)[:300]
            calls = msg.get("tool_calls") or []
            if not calls:
                answer = msg.get("content") or ""
                return answer or "(модель вернула пустой ответ)"
            messages.append({"role": "assistant", "content": msg.get("content") or "", "tool_calls": calls})
            for call in calls:
                if _cancel.is_set():
                    return "Stopped by the user"
                fn = call.get("function") or {}
                result = _run_tool(turn, fn.get("name", ""), fn.get("arguments"))
                _log("tool %s -> %s" % (fn.get("name"), result[:200]))
                messages.append({"role": "tool", "tool_call_id": call.get("id", ""),
                                 "content": result[:TOOL_TEXT_LIMIT]})
        return "Остановился: за %d шагов задача не закончилась" % MAX_STEPS
    except _Fail as e:
        _log(str(e))
        return str(e)
    finally:
        turn.finish()
