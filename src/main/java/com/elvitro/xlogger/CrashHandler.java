/*
 * Installs itself as the process-wide uncaught-exception handler. On a crash it writes a
 * timestamped report (app version, OS, device and stack trace) to a text file and passes a similar
 * report to a registered IMsgCallback. It then hands the throwable to the previously installed
 * handler, or kills the process. S_Init must run first, because it supplies the context, callback
 * and log path that the crash path reads from shared fields. A static timestamp makes a second
 * crash within one second end the process at once.
 */
package com.elvitro.xlogger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.elvitro.Util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * 是否开启日志输出
     */
    public static final boolean DEBUG = true;
    /**
     * 崩溃日志在目标路径下的文件名
     */
    public static final String FILE_NAME = "crash";
    /**
     * 错误报告文件的扩展名
     */
    private static final String FILE_NAME_SUFFIX = ".trace.txt";
    /**
     * 单例模式
     */
    private static CrashHandler sInstance = new CrashHandler();
    /**
     * 系统默认的异常处理
     */
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    /**
     * 上下文环境对象
     */
    private Context mContext;

    private static final String TAG = "Crash";
    /**
     * This is the default target until init replaces it with o_PATH plus "crash.trace.txt". The
     * dump appends when the file already exists, so reports accumulate.
     */
    public static String logPath = "/storage/emulated/0/crash.trace.txt";// 记录程序崩溃记录 txt文件路径
    /**
     * Millisecond time of the last dump. Zero means none yet, so the first crash passes the
     * one-second check.
     */
    public static long current_time = 0;

    // 设置文件写入路径
    private static String o_PATH = Environment.getExternalStorageDirectory().getPath() + "/crash_log/";

    /**
     * 只委任一个构造方法, 保证CrashHandler为单例模式
     */
    private CrashHandler() {

    }

    /**
     * 获取CrashHandler的单例对象
     *
     */
    public static CrashHandler GetInstance() {
        return sInstance;
    }

    /**
     * 处理未捕获的异常
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 自定义的异常处理逻辑
        try {
            // Runs first so the report is on disk before the callback and the default handler run.
            // If it exits the process for a repeat crash, none of the later steps run.
            dumpExceptionToSDCard(ex);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The callback registered in S_Init hears of the crash too.
        uploadExceptionToServer(ex);
        ex.printStackTrace();
        // This is the handler saved by init, which gets the crash after this class's own
        // reporting. Without one the process is killed directly.
        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void dumpExceptionToSDCard(Throwable ex) throws IOException {
        // Writes only when external storage is mounted; otherwise the crash is just logged and no
        // file is touched.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(o_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            long current = System.currentTimeMillis();

            // 1秒内再次崩溃时直接退出进程
            if (current - current_time < 1000) {
                current_time = current;
                System.exit(0);
                return;
            }
            current_time = current;
            String time = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date(current));
            Log.e(TAG, "保存崩溃信息__logPath..." + logPath);
            File file = new File(logPath);
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println(time);
                dumpPhoneInfo(pw);
                pw.println();
                ex.printStackTrace(pw);
                pw.close();
                String error = sw.toString();
                // Appends to an existing report file so earlier crashes are kept; writeFile
                // creates the file the first time.
                if (file.exists()) {
                    FileUtils.appendFileWithFOS(logPath, error);
                } else {
                    FileUtils.writeFile(logPath, error);
                }
            } catch (Exception e) {
                Log.e(TAG, "dump crash info failed");
            }
        } else {
            Log.e(TAG, "sdcard unmounted,skip dump exception");
            return;
        }
    }

    /**
     * 把设备信息写到指定的文档中
     */
    private void dumpPhoneInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        // Needs mContext from init. A failed package lookup throws NameNotFoundException up to the
        // caller.
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

        pw.print("App Version: ");
        pw.print(pi.versionName);
        pw.print('_');
        pw.println(pi.versionCode);

        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);

        pw.print("Vendor: ");
        pw.println(Build.MANUFACTURER);

        pw.print("Model: ");
        pw.println(Build.MODEL);

        pw.print("CPU ABI: ");
        // SUPPORTED_ABIS exists from Lollipop on; older releases offer only the single CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pw.println(Arrays.toString(Build.SUPPORTED_ABIS));
        } else {
            pw.println(Build.CPU_ABI);
        }
    }

    /**
     * Writes a report for a Throwable that is never thrown, so the file output can be checked
     * without crashing. It follows the same one-second exit rule as real crashes.
     */
    public void S_test_crash01() {
        Log.e(TAG, "test crash");
        try {
            dumpExceptionToSDCard(new Throwable("test crash"));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public IMsgCallback msgCallback;

    /**
     * 注册为默认的未捕获异常处理器, 保存回调并设置崩溃日志路径
     */
    private void init(final Context context, final IMsgCallback callback, String logFilePath) {
        Log.i(TAG, "getCacheDir== " + context.getCacheDir().getPath());
        Log.i(TAG, "getFilesDir== " + context.getFilesDir().getPath());
        Log.i(TAG, "getExternalCacheDir== " + context.getExternalCacheDir().getPath());
        Log.i(TAG, "getExternalFilesDir== " + context.getExternalFilesDir("").getPath());
        Log.i(TAG, "getExternalStorageDirectory== " + Environment.getExternalStorageDirectory().getPath());

        o_PATH = context.getExternalFilesDir("crash_log").getPath() + "/";
        msgCallback = callback;

        // A caller path longer than five characters replaces the files-directory default and is
        // used as a raw prefix, so it needs a trailing separator: "/sdcard/logs/" gives
        // "/sdcard/logs/crash.trace.txt".
        if (logFilePath != null && logFilePath.length() > 5)
            o_PATH = logFilePath;

        // Keeps the previous handler before replacing it, so uncaughtException can pass the crash
        // on to it.
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        //注册未捕获异常的监听
        Thread.setDefaultUncaughtExceptionHandler(this);
        mContext = context.getApplicationContext();
        // Derived last, from whichever o_PATH was chosen above.
        logPath = o_PATH + FILE_NAME + FILE_NAME_SUFFIX;
    }

    /**
     * 保存错误信息到文件中
     */
    private void saveToFile(String filePath, String message, Throwable ex) {
        /**
         * 记录崩溃时的错误堆栈信息
         */
        try {

            // FileWriter opens the file without append mode, so each call overwrites it, unlike
            // the dump path.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(filePath)));
            pw.println(message);
            dumpPhoneInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 通过回调上报错误信息
     */
    private void uploadExceptionToServer(Throwable ex) {
        // Does nothing until init has stored a callback.
        if (msgCallback != null) {
            StringBuffer sb = new StringBuffer();
            StackTraceElement[] elements = ex.getStackTrace();
            // Each stack frame goes on its own line; the version and device fields after the
            // frames are joined with no separators between them.
            for (StackTraceElement element : elements) {
                sb.append("\n " + element);
            }

            try {
                PackageInfo info = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

                sb.append("App Version: ");
                sb.append(info.versionName);
                sb.append('_');
                sb.append(info.versionCode);

            } catch (Exception e) {
                Log.e(TAG, "dump crash info failed");
            }

            sb.append("OS Version: ");
            sb.append(Build.VERSION.RELEASE);
            sb.append("_");
            sb.append(Build.VERSION.SDK_INT);

            sb.append("Vendor: ");
            sb.append(Build.MANUFACTURER);

            sb.append("Model: ");
            sb.append(Build.MODEL);

            sb.append("CPU ABI: ");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sb.append(Arrays.toString(Build.SUPPORTED_ABIS));
            } else {
                sb.append(Build.CPU_ABI);
            }

            // Sends the exception message, the constant code 4 and the report text.
            msgCallback.onCallback(ex.getMessage(), 4, sb.toString());
        }
    }

    public void S_Init(IMsgCallback callback, String logFilePath) {
        // Initializes the shared singleton rather than this instance, using the current activity
        // as context. If no activity is found, init fails at its first context call.
        CrashHandler.GetInstance().init(MainThreadTools.S_GetMainActivity(), callback, logFilePath);
    }
}
