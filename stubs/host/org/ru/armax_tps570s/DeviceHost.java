// The start, and the host the tests share. Under Robolectric (Android's host here) it plays the
// device (its serial, the privileged installer service bound for its intent) and the Dart side
// (one call on the channel), then prints the reply, what the app asked Android for and its log.
package org.ru.armax_tps570s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.fdroid.fdroid.privileged.PrivilegedService;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class DeviceHost {
    public static final String CHANNEL = "org.ru.armax/flutterchannel";

    /** The answer to one call, as the Dart side sees it. */
    public static class Reply implements MethodChannel.Result {
        public String text = "no reply";
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            value = result;
            text = "reply: " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            text = "error: code=" + errorCode + " message=" + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "not implemented";
        }
    }

    /** Starts MainActivity on a device with the serial DEVICE_SERIAL and the privileged installer service. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // a new device process: FileProvider's static cache of folder roots starts empty
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        String serial = System.getenv("DEVICE_SERIAL");
        if (serial != null) {
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        }
        Intent bind = new Intent("org.fdroid.fdroid.privileged.IPrivilegedService").setPackage("org.fdroid.fdroid.privileged");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("org.fdroid.fdroid.privileged", PrivilegedService.class.getName()), new PrivilegedService(app));
        // as on a device, unbinding doesn't report the service as disconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one call from the Dart side and runs what it posted to the main thread. */
    public static Reply call(MainActivity activity, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().dispatch(CHANNEL, new MethodCall(method, arguments), reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** Arguments: METHOD key=value ...; firstInstall is sent as a Boolean. */
    public static void main(String[] args) {
        System.setProperty("host.call", String.join("\n", args));
        org.junit.runner.Result run = JUnitCore.runClasses(Run.class);
        run.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            String[] words = System.getProperty("host.call").split("\n");
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], pair[0].equals("firstInstall") ? Boolean.valueOf(pair[1]) : pair[1]);
            }
            MainActivity activity = start();
            Application app = activity.getApplication();
            File apk = new File(String.valueOf(arguments.get("apkPath")));
            if (apk.isFile()) {
                // as the Dart side does, the APK is put in the app's own folder before the call
                File copy = new File(app.getFilesDir(), apk.getName());
                Files.copy(apk.toPath(), copy.toPath());
                arguments.put("apkPath", copy.getPath());
            }
            File pm = new File(System.getenv("PM_RECORD"));
            pm.delete();
            ShadowLog.clear();
            System.out.println(words[0] + " " + arguments + "\n" + call(activity, words[0], arguments).text);
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("activity started: " + started.toUri(0));
            }
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                System.out.println("broadcast: " + broadcast.toUri(0));
            }
            if (pm.exists()) {
                System.out.print("root shell ran: " + Files.readString(pm.toPath()));
            }
            ShadowLog.getLogs().forEach(log -> System.out.println("log " + log.tag + ": " + log.msg));
        }
    }
}
