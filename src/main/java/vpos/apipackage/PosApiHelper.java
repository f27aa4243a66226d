/*
 * Keeps one shared PosApiHelper and sends device calls to native code. getInstance creates the
 * instance under a lock and passes a fixed four-byte setting to PaySys. readSN forwards to the
 * native Sys library, and a reflection lookup fetches a binder service when the class loads.
 */
package vpos.apipackage;

import android.os.IBinder;
import android.util.Log;

import com.cspos.PaySys;

import java.lang.reflect.Method;

public class PosApiHelper {
    private static PosApiHelper instance;
    private static final Object lock = new Object();


    /**
     * Set once when the class initializes, and stays null if the lookup throws.
     */
    private static Object bcrService = getBcrService();

    public PosApiHelper() {
    }

    /**
     * Sends the PaySys call on every invocation, not only the first, while holding lock, so
     * concurrent callers apply it one at a time.
     */
    public static PosApiHelper getInstance() {
        byte[] baud = new byte[4];
        baud[0] = '3';
        baud[1] = '3';
        baud[2] = '3';
        baud[3] = '3';
        Log.d("vpos", "vpos PosApiHelper getInstance--------------------------------------------------------00>> ");
        synchronized(lock) {
            if(instance == null) {
                instance = new PosApiHelper();
            }
            Log.d("vpos", "vpos PosApiHelper getInstance--------------------------------------------------------11>> ");

            PaySys.LibAdapterUartBaud(baud);

            Log.d("vpos", "vpos PosApiHelper getInstance--------------------------------------------------------22>> ");

            return instance;
        }
    }

    public int readSN(byte[] sn) {
        // Hands the caller's buffer to native code to fill, and returns its code unchanged.
        return Sys.Lib_ReadSN(sn);
    }

    // Looks up the hidden "bcr_service" system service via reflection.
    public static Object getBcrService() {
        // A failure anywhere in this chain, such as a missing class or service, is caught and
        // yields null.
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            Object serviceManagerInstance = serviceManagerClass.newInstance();
            IBinder binder = (IBinder) getService.invoke(serviceManagerInstance, "bcr_service");
            Class<?> bcrClass = Class.forName("com.android.server.bcr.IBCRService$Stub");
            Method asInterface = bcrClass.getDeclaredMethod("asInterface", IBinder.class);
            return asInterface.invoke(bcrClass, binder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
