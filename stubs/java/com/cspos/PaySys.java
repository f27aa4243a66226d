// Stand-in for the POS device's SDK: there is no UART here, so setting the baud rate does nothing.
package com.cspos;

public class PaySys {
    public static int LibAdapterUartBaud(byte[] baud) {
        return 0;
    }
}
