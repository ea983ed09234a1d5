/*
 * checkAsr() rebuilds the error list from the parameter map and then sends a message carrying this
 * object, so the handler's side reads the outcome with obtainErrorMessage(). Both methods
 * synchronize on the instance, so the message reads whatever list the latest check left.
 */
package com.baidu.aip.asrwakeup3.core.mini;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks the recognition parameters before a start and posts itself (what 100) to the handler;
 * obtainErrorMessage() then says what was wrong, or is empty.
 */
public class AutoCheck {
    private final Context context;
    private final Handler handler;
    private final boolean enableOffline;
    private final List<String> errors = new ArrayList<>();

    public AutoCheck(Context context, Handler handler, boolean enableOffline) {
        this.context = context;
        this.handler = handler;
        this.enableOffline = enableOffline;
    }

    public synchronized void checkAsr(Map<String, Object> params) {
        // Each check starts from an empty list, so errors do not carry over between checks.
        errors.clear();
        if (context == null) {
            errors.add("no context: call create first");
        }
        // Only an Integer 2 passes; a Long 2 or the string "2" is reported.
        if (enableOffline && !Integer.valueOf(2).equals(params.get("decoder"))) {
            errors.add("offline recognition needs decoder=2");
        }
        Object infile = params.get("infile");
        // A string starting with "#" names a method to call, and any other string must be an
        // existing regular file; a missing or non-string infile is not checked.
        if (infile instanceof String && ((String) infile).startsWith("#")) {
            checkMethod((String) infile);
        } else if (infile instanceof String && !new File((String) infile).isFile()) {
            errors.add("infile is no file: " + infile);
        }
        // The handler must be non-null; the message carries what 100 and this checker as obj.
        Message msg = Message.obtain(handler, 100, this);
        handler.sendMessage(msg);
    }

    /** "#pkg.Class.method()" must name a public static method returning an InputStream. */
    private void checkMethod(String infile) {
        try {
            // E.g. "#a.b.Source.open()" gives the class "a.b.Source" and the method "open"; a
            // string with no "(" or no "." throws here and is reported as not found.
            String call = infile.substring(1, infile.lastIndexOf('('));
            int dot = call.lastIndexOf('.');
            // getMethod() finds only a public method with no parameters, inherited ones included.
            Method method = Class.forName(call.substring(0, dot)).getMethod(call.substring(dot + 1));
            if (!Modifier.isStatic(method.getModifiers()) || !InputStream.class.isAssignableFrom(method.getReturnType())) {
                errors.add("infile method is not a static InputStream method: " + infile);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            errors.add("infile method not found: " + infile);
        }
    }

    public synchronized String obtainErrorMessage() {
        // One message per line, or "" when the list is empty.
        return String.join("\n", errors);
    }
}
