/*
 * Stand-in for Chaquopy's Python (stubs/): Chaquopy's runtime is native Android code that cannot
 * run here, so the app's modules (src/main/python, or the system property chaquopy.python.path)
 * run in this machine's python3 as a child process. Both sides speak JSON lines over the child's
 * stdin and stdout: the JVM asks for imports and calls (each runs on its own Python thread, so
 * several may be under way at once), and Python's java.jclass(name).method(args) calls the JVM's
 * public static methods with str, int, float, bool and None arguments and results. jclass(name)(args)
 * makes a Java object: Python calls its public methods and hands it on as an argument.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

public class Python {
    /** Chaquopy's platform type; AndroidPlatform is the one the app hands in. */
    public abstract static class Platform {}

    private static Python instance;

    private static final String HOST = String.join("\n",
        "import sys, json, threading, importlib, types",
        "out = sys.stdout; sys.stdout = sys.stderr",
        "lock = threading.Lock(); waits = {}; ids = [0]",
        "def send(obj):",
        "    line = json.dumps(obj, default=lambda o: {'ref': o._ref} if isinstance(o, JObject) else str(o)) + '\\n'",
        "    with lock: out.write(line); out.flush()",
        "def jcall(target, method, args):",
        "    ev = threading.Event(); slot = {}",
        "    with lock: ids[0] += 1; jid = ids[0]; waits[jid] = (ev, slot)",
        "    send(dict(target, jid=jid, method=method, args=list(args)))",
        "    ev.wait()",
        "    if 'error' in slot: raise RuntimeError(slot['error'])",
        "    res = slot.get('result')",
        "    return JObject(res['ref']) if isinstance(res, dict) else res",
        "class JObject:",
        "    def __init__(self, ref): self._ref = ref",
        "    def __getattr__(self, method): return lambda *args: jcall({'ref': self._ref}, method, args)",
        "class JClass:",
        "    def __init__(self, name): self._name = name",
        "    def __getattr__(self, method): return lambda *args: jcall({'class': self._name}, method, args)",
        "    def __call__(self, *args): return jcall({'class': self._name}, '<init>', args)",
        "java = types.ModuleType('java'); java.jclass = JClass; sys.modules['java'] = java",
        "modules = {}",
        "def run(req):",
        "    try:",
        "        if req['op'] == 'import': modules[req['module']] = importlib.import_module(req['module']); res = None",
        "        else: res = getattr(modules[req['module']], req['name'])(*req['args'])",
        "        send({'id': req['id'], 'result': res})",
        "    except BaseException as e: send({'id': req['id'], 'error': type(e).__name__ + ': ' + str(e)})",
        "for line in sys.stdin:",
        "    msg = json.loads(line)",
        "    if 'jid' in msg:",
        "        ev, slot = waits.pop(msg['jid']); slot.update(msg); ev.set()",
        "    else: threading.Thread(target=run, args=(msg,), daemon=True).start()");

    private final Process process;
    private final Writer toChild;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    /** The Java objects that Python made, by the ref it holds. */
    private final Map<Long, Object> objects = new ConcurrentHashMap<>();

    private Python() throws Exception {
        String path = System.getProperty("chaquopy.python.path", "src/main/python");
        ProcessBuilder pb = new ProcessBuilder("python3", "-u", "-c", HOST)
            .redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("PYTHONPATH", new File(path).getAbsolutePath());
        pb.environment().put("PYTHONIOENCODING", "utf-8");
        process = pb.start();
        toChild = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::readLoop, "python-host");
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * The platform argument is ignored and python3 runs as a child process; Chaquopy uses the
     * platform to load its own runtime.
     */
    public static synchronized void start(Platform platform) {
        if (instance != null) return;
        try {
            instance = new Python();
        } catch (Exception e) {
            throw new RuntimeException("python3 did not start: " + e.getMessage(), e);
        }
    }

    public static synchronized Python getInstance() {
        // This stub throws when start has not run, whereas Chaquopy's getInstance starts Python
        // itself with a GenericPlatform.
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        request(obj("op", "import", "module", name));
        return new PyObject(this, name, null);
    }

    Object call(String module, String name, Object[] args) {
        JSONArray list = new JSONArray();
        // Arguments travel as JSON text, so a Java object reaches Python only as a JSON value;
        // Chaquopy hands Python a proxy for any Java object.
        for (Object a : args) list.put(a == null ? JSONObject.NULL : a);
        return request(obj("op", "call", "module", module, "name", name, "args", list));
    }

    private Object request(JSONObject req) {
        long id = ids.incrementAndGet();
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        pending.put(id, answer);
        try {
            send(req.put("id", id));
            JSONObject res = answer.get();
            // A Python exception from an import or a call arrives as a plain RuntimeException
            // reading "Type: message", where Chaquopy throws its PyException.
            if (res.has("error")) throw new RuntimeException(res.getString("error"));
            Object v = res.opt("result");
            // None becomes null here, but callAttr still wraps it in a PyObject, whereas
            // Chaquopy's callAttr returns null for a None result.
            return v == JSONObject.NULL ? null : v;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            pending.remove(id);
        }
    }

    private void send(JSONObject msg) throws java.io.IOException {
        synchronized (toChild) {
            toChild.write(msg.toString() + "\n");
            toChild.flush();
        }
    }

    private void readLoop() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject msg = new JSONObject(line);
                if (msg.has("jid")) {
                    Thread t = new Thread(() -> serveJava(msg), "python-jcall");
                    t.setDaemon(true);
                    t.start();
                } else {
                    CompletableFuture<JSONObject> f = pending.get(msg.getLong("id"));
                    if (f != null) f.complete(msg);
                }
            }
        } catch (Exception ignored) {
            // the child has gone
        }
        for (CompletableFuture<JSONObject> f : pending.values())
            f.complete(obj("error", "python3 exited"));
    }

    /** A JSON object from key, value pairs (Android's org.json throws checked exceptions). */
    private static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** One java.jclass call from Python: a constructor, or a public method with the same name and arity. */
    private void serveJava(JSONObject msg) {
        JSONObject res = obj("jid", msg.optLong("jid"));
        try {
            Object target = msg.has("ref") ? objects.get(msg.getLong("ref")) : null;
            Class<?> cls = target != null ? target.getClass()
                : Class.forName(msg.getString("class"), true, Python.class.getClassLoader());
            JSONArray args = msg.getJSONArray("args");
            String name = msg.getString("method");
            Object out;
            if (name.equals("<init>")) {
                Constructor<?> found = null;
                for (Constructor<?> c : cls.getConstructors())
                    if (c.getParameterCount() == args.length() && fits(c.getParameterTypes(), args)) found = c;
                if (found == null) throw new NoSuchMethodException(cls.getName() + ".<init>/" + args.length());
                long ref = ids.incrementAndGet();
                objects.put(ref, found.newInstance(values(found.getParameterTypes(), args)));
                out = obj("ref", ref);
            } else {
                Method found = null;
                for (Method m : cls.getMethods())
                    if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) == (target == null)
                            && m.getParameterCount() == args.length() && fits(m.getParameterTypes(), args)) found = m;
                if (found == null) throw new NoSuchMethodException(cls.getName() + "." + name + "/" + args.length());
                out = found.invoke(target, values(found.getParameterTypes(), args));
                if (out != null && !(out instanceof Number) && !(out instanceof Boolean)) out = out.toString();
            }
            res = obj("jid", msg.optLong("jid"), "result", out == null ? JSONObject.NULL : out);
        } catch (java.lang.reflect.InvocationTargetException e) {
            res = obj("jid", msg.optLong("jid"), "error", String.valueOf(e.getCause()));
        } catch (Exception e) {
            res = obj("jid", msg.optLong("jid"), "error", e.toString());
        }
        try {
            send(res);
        } catch (java.io.IOException ignored) {
            // the child has gone
        }
    }

    private boolean fits(Class<?>[] types, JSONArray args) {
        for (int i = 0; i < types.length; i++) {
            Object a = args.opt(i);
            Class<?> t = types[i];
            boolean ok = a == JSONObject.NULL ? !t.isPrimitive()
                : a instanceof JSONObject ? t.isInstance(objects.get(((JSONObject) a).optLong("ref")))
                : a instanceof Boolean ? t == boolean.class || t == Boolean.class
                : a instanceof Number ? t.isPrimitive() && t != boolean.class || Number.class.isAssignableFrom(t)
                : t == String.class || t == CharSequence.class || t == Object.class;
            if (!ok) return false;
        }
        return true;
    }

    private Object[] values(Class<?>[] types, JSONArray args) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object a = args.opt(i);
            values[i] = a instanceof JSONObject ? objects.get(((JSONObject) a).optLong("ref")) : convert(a, types[i]);
        }
        return values;
    }

    private static Object convert(Object a, Class<?> t) {
        if (a == JSONObject.NULL) return null;
        if (!(a instanceof Number)) return a;
        Number n = (Number) a;
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        if (t == short.class || t == Short.class) return n.shortValue();
        if (t == byte.class || t == Byte.class) return n.byteValue();
        return n;
    }
}
