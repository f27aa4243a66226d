/*
 * Exposes the native serial-number read, with the PosApi library loaded once at class
 * initialization.
 */
package vpos.apipackage;

public class Sys {
    public Sys() {
    }

    public static native int Lib_ReadSN(byte[] sn);

    static {
        System.loadLibrary("PosApi");
    }
}
