/*
 * Bridges a Flutter method channel to Android so the Dart side can install and uninstall APKs,
 * start apps, open settings screens, reset the default home app, and read the device serial and
 * SDK level. configureFlutterEngine registers a single handler that dispatches on the method name
 * to private helpers, and each helper replies through the Result it is handed. Install and
 * uninstall pick a route from the devModel string. The routes are the system installer or delete
 * dialog, a root shell uninstall, or a privileged service bound over AIDL. On the service route
 * the reply comes later, from the connection callback, not from the handler itself.
 */
package org.ru.armax_tps570s;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.DataOutputStream;
import java.io.File;

import org.fdroid.fdroid.privileged.IPrivilegedCallback;
import org.fdroid.fdroid.privileged.IPrivilegedService;

import vpos.apipackage.PosApiHelper;

public class MainActivity extends FlutterActivity {

    /**
     * Application context captured in configureFlutterEngine before the channel handler is
     * registered. It stays null until then, and the handler only uses it for resetDefaultLauncher.
     */
    private Context appContext;

    /**
     * Replies with the platform SDK level as an integer, e.g. 29 on Android 10, which Dart can
     * compare against version thresholds.
     */
    private void replyAndroidVersion(MethodChannel.Result result) {
        result.success(Build.VERSION.SDK_INT);
    }
    private void replyDeviceDsn(MethodChannel.Result result){
        try {
            result.success(Build.SERIAL);
        } catch (Exception e) {
            Log.d("LauncherV2", "org.ru.armax/flutterchannel getDeviceDSN Exception " + e.getMessage());
            // A null error code is sent, so the Dart side only gets the exception message to tell
            // failures apart.
            result.error(null, e.getMessage(), null );
        }
    }

    /**
     * Reads the serial through PosApiHelper into a 32-byte buffer. The zero bytes after the serial
     * are trimmed, so the reply is the serial alone.
     */
    private void replyDeviceDsnCs10(MethodChannel.Result result){
        byte[] sn = new byte[32];
        try {
            // The return code of readSN is only logged. The reply is built from the buffer
            // whatever ret holds.
            int ret = PosApiHelper.getInstance().readSN(sn);
            Log.d("LauncherV2", "org.ru.armax/flutterchannel getDeviceDSN_CS10 ret= " + ret);
            Log.d("LauncherV2", "org.ru.armax/flutterchannel getDeviceDSN_CS10 sn= " + sn);
            // new String uses the platform default charset, and trim removes every leading and
            // trailing char up to a space, which covers the NUL padding of the 32-byte buffer.
            result.success(new String(sn).trim());
        } catch (Exception e) {
            Log.d("LauncherV2", "org.ru.armax/flutterchannel getDeviceDSN_CS10 Exception " + e.getMessage());
            result.error(null, e.getMessage(), null );
        }
    }

    /**
     * Hands the APK to the system installer screen. The reply is true as soon as that activity is
     * started, not when installation finishes. It is false when the file is missing or empty.
     */
    private void installApk(File apkFile, MethodChannel.Result result){
        Log.d("LauncherV2","org.ru.armax/flutterchannel installApk entry");
        Log.d("LauncherV2","org.ru.armax/flutterchannel installApk apkFile " + apkFile);
        if (apkFile != null && apkFile.exists() && apkFile.length() > 0) {
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);

            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);

            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileProvider", apkFile);
            } else {
                contentUri = Uri.fromFile(apkFile);
            }
            // The APK MIME type is what lets the package installer resolve ACTION_INSTALL_PACKAGE
            // for this URI.
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            startActivity(install);
            if (result != null) {
                Log.d("LauncherV2", "org.ru.armax/flutterchannelinstallApk 4");
                result.success(true);
            }
        } else {
            Log.d("LauncherV2", "org.ru.armax/flutterchannelapkFile.exists() " + apkFile.exists());
            Log.d("LauncherV2","org.ru.armax/flutterchannelapkFile.length() "+apkFile.length()  );
            if (result != null) {
                result.success(false);
            }

        }
        Log.d("LauncherV2","org.ru.armax/flutterchannelinstallApk finish");
    }

    /**
     * Chooses the install route. A first install, or the models LIMON, PBF or CS10, goes through
     * the interactive system installer. Every other model goes through the privileged service. For
     * example, devModel "TPS570" with firstInstall false uses installPackagePrivileges, but with
     * firstInstall true it uses installApk.
     */
    private void installProcess(File apk, MethodChannel.Result result, String devModel, boolean firstInstall){
        Log.d("LauncherV2","org.ru.armax/flutterchannel installProcess entry firstInstall=" + firstInstall + " androidversion=" + Build.VERSION.SDK_INT);
        Log.d("LauncherV2","org.ru.armax/flutterchannel installProcess entry android version=" + Build.VERSION.RELEASE);

        if (firstInstall || devModel.equals("LIMON") || devModel.equals("PBF") || devModel.equals("CS10")) {
            installApk(apk, result);
        } else {
            installPackagePrivileges(apk, result, devModel);
        }
    }

    private void runApplication(String packName, MethodChannel.Result result){
        try {

            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, and that case is replied as false rather than as an error.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);//null pointer check in case package name was not found
                result.success(true);
            }
            else {
                result.success(false);
            }
        } catch (Exception e) {
            Log.d("LauncherV2", "org.ru.armax/flutterchannelrunApplication Exception " + e.getMessage());
            result.error(null, e.getMessage(), null );
        }
    }

    /**
     * Opens the wireless settings screen and replies true immediately, without waiting for
     * anything the user does there.
     */
    private void showMobileSettings(MethodChannel.Result result){
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        result.success(true);
    }

    /**
     * Same pattern as showMobileSettings, but for the list of all installed applications.
     */
    private void showAppsSettings(MethodChannel.Result result){
        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        result.success(true);
    }

    /**
     * Removes a package by running pm through su. The regex admits only letters, digits,
     * underscore and dot. For example, "com.example.app" passes, while "a;b" or a name containing
     * a space is refused before any shell starts.
     */
    private void uninstallApkAsRoot(String apkName, MethodChannel.Result result){
        // Only plain package names may reach the root shell
        if (!apkName.matches("[A-Za-z0-9_.]+")) {
            Log.w("LauncherV2", "Invalid package name, uninstall skipped");
            result.success(false);
            return;
        }
        try {
            // Preform su to get root privilege
            java.lang.Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Commands go to su's standard input. -k keeps the package's data and cache
            // directories, and --user 0 limits removal to the primary user.
            os.writeBytes("pm uninstall -k --user 0 " + apkName + "\n");

            // Close the terminal
            os.flush();
            // The exit command ends the root shell, which is what lets waitFor below return.
            // Without it the call would block on a shell still waiting for input.
            os.writeBytes("exit\n");
            os.flush();

            try {
                // waitFor blocks the calling thread, here the one running the channel handler,
                // until the shell exits.
                int retval = process.waitFor();
                // Only exit status 255 is logged and replied as false. Every other status,
                // including other nonzero ones, is logged and replied as true.
                Log.d("LauncherV2",(255 != retval) ? "retval = true" : "retval = false");
                result.success(255 != retval);
            } catch (Exception e) {
                Log.e("LauncherV2", "Error executing root action", e);
                result.success(false);
            }
        } catch (Exception ex) {
            // Reached when exec itself fails, for example when no su binary can be started, and
            // the failure is replied as false.
            Log.w("LauncherV2", "Error executing internal operation", ex);
            result.success(false);
        }
    }

    /**
     * Chooses the uninstall route. LIMON, PBF and CS10 get the system delete confirmation. TPS570
     * uses the root shell. Any other model uses the privileged service.
     */
    private void uninstallProcess(String apk, MethodChannel.Result result, String devModel){
        if (devModel.equals("LIMON") || devModel.equals("PBF") || devModel.equals("CS10")) {
            Log.d("LauncherV2","org.ru.armax/flutterchannel uninstallProcess entry packName=" + apk + " devModel=" + devModel);
            Intent remove= new Intent(Intent.ACTION_DELETE);
            // ACTION_DELETE identifies its target through a package: scheme URI, e.g.
            // package:com.example.app.
            remove.setData(Uri.parse("package:"+apk));
            remove.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            remove.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivity(remove);
            // true only means the confirmation screen was started. Whether the user confirmed is
            // not reported back.
            result.success(true);

        } else if(devModel.equals("TPS570")) {
            uninstallApkAsRoot(apk, result);
        } else {
            uninstallPackagePrivileges(apk, result, devModel);
        }
    }

    /**
     * Briefly enables a fake home activity and opens the home chooser,
     * so the user can pick the default launcher again.
     */
    public void resetDefaultLauncher(Context context) {
        // The enable, start and restore steps run back to back. startActivity only queues the home
        // intent, so the fake component is reset to its default state right after the chooser
        // request is made.
        PackageManager pm = context.getPackageManager();

        // The name of our "Fake Launcher" activity
        ComponentName componentName = new ComponentName(context, FakeLauncherActivity.class);

        // Show it to user as option (to remove preferred application state)
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Simulate the home button press
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);

        // Put it back to its default enabled state
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        appContext = getApplicationContext();

        new MethodChannel(flutterEngine.getDartExecutor(), "org.ru.armax/flutterchannel").setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        try {
                            if (call.method.equals("installAPK")) {
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel installAPK ");
                                String apk = call.argument("apkPath");
                                String devModel = call.argument("devModel");
                                // The boxed Boolean argument is unboxed here, so the Dart call is
                                // expected to pass firstInstall.
                                boolean firstInstall = call.argument("firstInstall");
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel installAPK devModel=" + devModel + " filePath=" + apk);
                                // TextUtils.isEmpty treats null and "" alike, so a missing apkPath
                                // and an empty one both produce the "installApk" error.
                                if (!TextUtils.isEmpty(apk)) {
                                    installProcess(new File(apk), result, devModel, firstInstall);
                                } else {
                                    result.error("installApk", "apkPath is null", null);
                                }
                            } else if (call.method.equals("uninstallAPK")) {
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel uninstallAPK ");
                                String apk = call.argument("apkName");
                                String devModel = call.argument("devModel");
                                // Same empty check as for install. The package name is passed on
                                // unchanged, and only the root route validates its characters.
                                if (!TextUtils.isEmpty(apk)) {
                                    uninstallProcess(apk, result, devModel);
                                } else {
                                    result.error("uninstallAPK", "apkName is null", null);
                                }
                            } else if (call.method.equals("getDeviceDSN")) {
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel getDeviceDSN method ");
                                replyDeviceDsn(result);
                            } else if (call.method.equals("getDeviceDSN_CS10")) {
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel getDeviceDSN_CS10 method ");
                                replyDeviceDsnCs10(result);
                            } else if (call.method.equals("runApp")) {
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel runApp method ");
                                String apkName = call.argument("apkName");
                                runApplication(apkName, result);
                            } else if (call.method.equals("showMobileSettings")) {
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel showMobileSettings method ");
                                showMobileSettings(result);
                            } else if (call.method.equals("showAppsSettings")) {
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel showAppsSettings method ");
                                showAppsSettings(result);
                            } else if (call.method.equals("resetDefaultLauncher")) {
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel resetDefaultLauncher method ");
                                // resetDefaultLauncher gets the application context, so the home
                                // intent it starts relies on FLAG_ACTIVITY_NEW_TASK. The reply is
                                // true once the chooser has been requested.
                                resetDefaultLauncher(appContext);
                                result.success(true);
                            } else if (call.method.equals("getAndroidVersionCode")) {
                                Log.d("LauncherV2", "org.ru.armax/flutterchannel getAndroidVersionCode method ");
                                replyAndroidVersion(result);
                            } else {
                                // Unknown method names reach Dart as a MissingPluginException.
                                result.notImplemented();
                            }
                        } catch (Exception e) {
                            Log.d("LauncherV2", "org.ru.armax/flutterchannelException " + e.getMessage());
                            result.error(null, e.getMessage(), null);
                        }
                    }
                });
    }

    /**
     * Installs through the privileged extension service. A new ServiceConnection is created for
     * each call. After binding, the APK URI is made readable by that service's package and
     * installPackage is called. The reply to Dart is true once the call is accepted. The final
     * outcome arrives later in handleResult and is only broadcast.
     */
    protected void installPackagePrivileges(File apk, MethodChannel.Result result, String devModel) {
        Log.d("LauncherV2","org.ru.armax/flutterchannel installPackagePrivileges devModel=" + devModel);

        ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d("LauncherV2","org.ru.armax/flutterchannelinstallPackagePrivileges onServiceConnected");
                // Unbound once the outcome arrives, so the service stays up until then
                ServiceConnection connection = this;
                IPrivilegedService privService = IPrivilegedService.Stub.asInterface(service);
                IPrivilegedCallback callback = new IPrivilegedCallback.Stub() {
                    @Override
                    public void handleResult(String packageName, int returnCode) {
                        // handleResult runs on a binder thread once the service finishes. It may
                        // come long after Dart already received true.
                        Log.d("LauncherV2", "org.ru.armax/flutterchannelinstallApkSilently handleResult packName=" + packageName + " returnCode " + String.valueOf(returnCode));
                        // The install outcome leaves this class only through this broadcast, with
                        // extras packName and code (the service's return code).
                        Intent intent = new Intent("org.ru.armax.ARMAX_PACKAGE_INSTALL_RESULT");
                        intent.putExtra("packName", packageName);
                        intent.putExtra("code", returnCode);
                        sendBroadcast(intent);
                        getApplicationContext().unbindService(connection);
                    }
                };

                try {
                    Log.d("LauncherV2","org.ru.armax/flutterchannelinstallApkSilently contentUri 1");
                    Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileProvider", apk);
                    // The service runs in another package, so it needs this explicit read grant on
                    // the FileProvider URI to open the APK.
                    getApplicationContext().grantUriPermission("org.fdroid.fdroid.privileged", contentUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (devModel.equals("\u053190") || devModel.equals("PAYMOB_A90")) {
                        contentUri = Uri.fromFile(apk);
                    }
                    Log.d("LauncherV2","org.ru.armax/flutterchannelinstallApkSilently contentUri 2");

                    // install flags 2: replace an existing package
                    privService.installPackage(contentUri, 2, null, callback);
                    // true means only that installPackage was accepted by the service. Watch the
                    // broadcast for the real result.
                    result.success(true);
                    Log.d("LauncherV2","org.ru.armax/flutterchannelinstallApkSilently privService installPackage end");
                } catch (RemoteException e) {
                    Log.e("LauncherV2","RemoteException", e);
                    result.success(false);
                    // On a failed remote call no callback will come, so the connection is released
                    // here instead of in handleResult.
                    getApplicationContext().unbindService(this);
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("LauncherV2", "org.ru.armax/flutterchannelinstallPackagePrivileges onServiceDisconnected");
                // The service died: unbinding stops a reconnect from installing and replying again
                getApplicationContext().unbindService(this);
            }
        };

        Log.d("LauncherV2", "org.ru.armax/flutterchannel installPackagePrivileges serviceIntent");
        Intent serviceIntent = new Intent("org.fdroid.fdroid.privileged.IPrivilegedService");
        serviceIntent.setPackage("org.fdroid.fdroid.privileged");
        Log.d("LauncherV2","org.ru.armax/flutterchannel installPackagePrivileges bindService");
        // BIND_AUTO_CREATE starts the service if it is not running. The reply to Dart is sent from
        // onServiceConnected, or here as false when the service can't be bound.
        if (!getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
            result.success(false);
        }
        Log.d("LauncherV2","org.ru.armax/flutterchannel installPackagePrivileges end");
    }

    /**
     * Uninstall counterpart of installPackagePrivileges, with the same binding and reply pattern.
     * deletePackage is called with flags 0. The outcome in handleResult is only logged and
     * unbinds, and no broadcast is sent.
     */
    protected void uninstallPackagePrivileges(String packName, MethodChannel.Result result, String devModel) {
        Log.d("LauncherV2","org.ru.armax/flutterchannel" + "uninstallPackagePrivileges packName " + packName);
        ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d("LauncherV2","org.ru.armax/flutterchannel"+ "uninstallPackagePrivileges onServiceConnected");
                // Unbound once the outcome arrives, so the service stays up until then
                ServiceConnection connection = this;
                IPrivilegedService privService = IPrivilegedService.Stub.asInterface(service);
                IPrivilegedCallback callback = new IPrivilegedCallback.Stub() {
                    @Override
                    public void handleResult(String packageName, int returnCode) {
                        Log.d("LauncherV2","org.ru.armax/flutterchannel"+ "uninstallPackagePrivileges handleResult packName=" + packageName + " returnCode " + String.valueOf(returnCode));
                        getApplicationContext().unbindService(connection);
                    }
                };

                try {
                    privService.deletePackage(packName, 0, callback);
                    // Replied as true once deletePackage is accepted, before the service reports
                    // whether the package was actually removed.
                    result.success(true);
                    Log.d("LauncherV2","org.ru.armax/flutterchannel"+ "uninstallPackagePrivileges privService deletePackage end");
                } catch (RemoteException e) {
                    Log.e("LauncherV2", "RemoteException", e);
                    result.success(false);
                    getApplicationContext().unbindService(this);
                }


            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("LauncherV2","org.ru.armax/flutterchannel uninstallPackagePrivileges onServiceDisconnected");
                // The service died: unbinding stops a reconnect from deleting and replying again
                getApplicationContext().unbindService(this);
            }
        };

        Log.d("LauncherV2","org.ru.armax/flutterchannel uninstallPackagePrivileges serviceIntent");
        Intent serviceIntent = new Intent("org.fdroid.fdroid.privileged.IPrivilegedService");
        serviceIntent.setPackage("org.fdroid.fdroid.privileged");
        Log.d("LauncherV2","org.ru.armax/flutterchannel uninstallPackagePrivileges bindService");
        // When binding is refused, onServiceConnected never runs, so this is the only place a
        // reply is sent in that case.
        if (!getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
            result.success(false);
        }
        Log.d("LauncherV2","org.ru.armax/flutterchannel uninstallPackagePrivileges end");
    }
}
