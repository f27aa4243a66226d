package org.fdroid.fdroid.privileged;

/** Called by the privileged installer service when an install or delete has finished. */
oneway interface IPrivilegedCallback {
    void handleResult(String packageName, int returnCode);
}
