/*
 * Checks that PosApiHelper.getBcrService finds the service registered as bcr_service: null before
 * Robolectric's service manager has one, then the very binder object that was added.
 */
package vpos.apipackage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.android.server.bcr.IBCRService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PosApiHelperTest {
    @Test
    public void getBcrServiceReturnsRegisteredServiceOrNull() {
        assertNull(PosApiHelper.getBcrService());
        IBCRService service = new IBCRService.Stub() { };
        ShadowServiceManager.addBinderService("bcr_service", IBCRService.class, service);
        assertSame(service, PosApiHelper.getBcrService());
    }
}
