/*
 * Stand-in for the Baidu speech SDK (a recognition service, not available here). It recognises
 * nothing: on "asr.start" it opens the input stream that the "infile" parameter names (a file
 * path, or "#pkg.Class.method()" for a static method returning an InputStream), reads it on a
 * worker thread and reports its bytes as UTF-8 text in "asr.partial" events, then "asr.finish".
 * A stream it cannot open gives an "asr.finish" with an error. "asr.kws.load" checks that the
 * grammar it names ("assets://name" or a path) can be read. Events reach the listeners on the
 * main thread, as the SDK delivers them.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {

    /**
     * The name is ignored and a recognizer is always returned, whereas the Baidu SDK chooses the
     * kind of manager by it, such as "asr" or "wp" for wake-up.
     */
    public static EventManager create(Context context, String name) {
        return new Recognizer(context.getApplicationContext());
    }

    private static class Recognizer implements EventManager {
        private final Context context;
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        private volatile boolean cancelled;

        Recognizer(Context context) {
            this.context = context;
        }

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            final JSONObject json = parse(params);
            switch (name) {
                case "asr.kws.load":
                    try (InputStream grammar = open(json.optString("grammar"))) {
                        emit("asr.loaded", "{}");
                    } catch (Exception e) {
                        emit("asr.loaded", error(-1, "grammar: " + e.getMessage()));
                    }
                    break;
                case "asr.kws.unload":
                    emit("asr.unloaded", "{}");
                    break;
                case "asr.start":
                    cancelled = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            recognise(json.optString("infile"));
                        }
                    }, "asr").start();
                    break;
                case "asr.cancel":
                    cancelled = true;
                    emit("asr.exit", "{}");
                    break;
                default:
                    break;
            }
        }

        private void recognise(String infile) {
            String text;
            try (InputStream in = open(infile)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                emit("asr.finish", error(3, "audio input: " + e));
                emit("asr.exit", "{}");
                return;
            }
            if (cancelled) {
                return;
            }
            emit("asr.ready", "{}");
            emit("asr.begin", "{}");
            emit("asr.partial", result(text, "partial_result"));
            emit("asr.partial", result(text, "final_result"));
            emit("asr.end", "{}");
            emit("asr.finish", error(0, "success"));
            emit("asr.exit", "{}");
        }

        private InputStream open(String source) throws IOException, ReflectiveOperationException {
            if (source.startsWith("#")) {
                String call = source.substring(1, source.lastIndexOf('('));
                int dot = call.lastIndexOf('.');
                return (InputStream) Class.forName(call.substring(0, dot)).getMethod(call.substring(dot + 1)).invoke(null);
            }
            if (source.startsWith("assets://")) {
                return context.getAssets().open(source.substring("assets://".length()));
            }
            return new FileInputStream(source);
        }

        private static String result(String text, String type) {
            try {
                return new JSONObject().put("best_result", text).put("result_type", type)
                        .put("results_recognition", new org.json.JSONArray().put(text)).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String error(int code, String desc) {
            try {
                return new JSONObject().put("error", code).put("desc", desc).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private static JSONObject parse(String params) {
            try {
                return params == null ? new JSONObject() : new JSONObject(params);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        private void emit(final String name, final String params) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onEvent(name, params, null, 0, 0);
                    }
                }
            });
        }
    }
}
