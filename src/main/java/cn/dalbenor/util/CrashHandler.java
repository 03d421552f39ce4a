/*
 * Installs itself as the default uncaught-exception handler. On a crash it writes package info and
 * the stack trace with its causes to a timestamped file, shows the path in a toast, waits two
 * seconds, then passes the exception to the handler that was there before. getInstance builds one
 * instance with double-checked locking and keeps the first context it is given. Nothing happens
 * until init is called.
 */
package cn.dalbenor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CrashHandler implements UncaughtExceptionHandler {

    private Context context;

    private UncaughtExceptionHandler defaultHandler;

    private static CrashHandler instance = null;
    private static Object lock = new Object();

    private CrashHandler(Context ctx) {
        context = ctx;
    }

    /**
     * The context is used only when the instance is first created; later calls ignore it.
     */
    public static CrashHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CrashHandler(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the file's absolute path, or null for a null throwable or a failed write. Failures
     * to read package info are swallowed, so the trace is still written without that part.
     */
    private String saveCrashLog(Throwable ex) {
        String crashFile = null;

        if (ex != null) {
            StringBuilder crashLog = new StringBuilder();
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                crashLog.append("packname:" + info.packageName + '\n');
                crashLog.append("versionname:" + info.versionName + '\n');
                crashLog.append("versioncode:" + info.versionCode + '\n');
            } catch (Exception exx) {
            }
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            crashLog.append(result.toString());

            // The name holds both a formatted local time and the raw millisecond count, so two
            // crashes in the same second still get different files.
            long timest = System.currentTimeMillis();
            final String fileName = "crash-" +
                    new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date(System.currentTimeMillis())) +
                    "-" + timest +
                    ".log.txt";

            File file = new File(StorageUtil.getDirectory(), fileName);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // getBytes uses the platform default charset.
                    fos.write(crashLog.toString().getBytes());
                }
                crashFile = file.getAbsolutePath();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        return crashFile;
    }

    public void init() {
        // The previous handler is saved before being replaced so that uncaughtException can pass
        // the crash on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread thread, Throwable ex) {

        final String crashFile = saveCrashLog(ex);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The toast runs on a new thread that gets its own looper, because Toast needs one
                // and the crashing thread is about to hand off.
                Looper.prepare();
                if (crashFile != null) {
                    Toast.makeText(context, "CRASH FILE : " + crashFile, Toast.LENGTH_SHORT).show();
                }
                Looper.loop();
            }
        }).start();

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        defaultHandler.uncaughtException(thread, ex);
    }

}
