// Stand-in for the POS device's barcode-reader service interface; no methods are called.
package com.android.server.bcr;

interface IBCRService {
}
