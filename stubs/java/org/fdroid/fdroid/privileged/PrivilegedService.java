// Stand-in for the privileged installer service, another app on the device. It reads the APK
// through the content resolver and answers with Android's install and delete result codes.
package org.fdroid.fdroid.privileged;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;

public class PrivilegedService extends IPrivilegedService.Stub {
    private final Context context;

    public PrivilegedService(Context context) {
        this.context = context;
    }

    /** Calls back 1 (succeeded) for a ZIP file, -2 (invalid APK) for other data, -3 (invalid Uri) when it can't be read. */
    @Override
    public void installPackage(Uri packageURI, int flags, String installerPackageName, IPrivilegedCallback callback)
            throws RemoteException {
        String packageName = packageURI.getLastPathSegment().replaceFirst("\\.apk$", "");
        int code;
        try (InputStream in = context.getContentResolver().openInputStream(packageURI)) {
            byte[] magic = new byte[2];
            code = in.read(magic) == 2 && magic[0] == 'P' && magic[1] == 'K' ? 1 : -2;
        } catch (IOException | RuntimeException e) {
            code = -3;
        }
        callback.handleResult(packageName, code);
    }

    /** Calls back 1 (succeeded) for an installed package, -1 (failed) for any other. */
    @Override
    public void deletePackage(String packageName, int flags, IPrivilegedCallback callback) throws RemoteException {
        int code;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            code = 1;
        } catch (PackageManager.NameNotFoundException e) {
            code = -1;
        }
        callback.handleResult(packageName, code);
    }
}
