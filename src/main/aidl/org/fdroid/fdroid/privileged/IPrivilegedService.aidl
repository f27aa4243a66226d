package org.fdroid.fdroid.privileged;

import android.net.Uri;
import org.fdroid.fdroid.privileged.IPrivilegedCallback;

/** The privileged installer service that installs and removes packages without a prompt. */
interface IPrivilegedService {
    void installPackage(in Uri packageURI, int flags, String installerPackageName, IPrivilegedCallback callback);

    void deletePackage(String packageName, int flags, IPrivilegedCallback callback);
}
