package com.torvibex.services.license2;

import com.torvibex.services.license2.request.DecodeLicenseRequest;
import com.torvibex.tool.setting.Settings;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence administration service runs only for its known user and host combinations: on any other
 * machine it refuses to start, and a service that has not started answers no request.
 */
class LicenseService2Test {

    @Test
    void refusesToStartOnAnUnknownHostAndAnswersNothingBeforeItStarts() {
        Settings.setMetaMapping("<USERNAME>", "tester");
        Settings.setMetaMapping("<HOSTNAME>", "localhost");
        LicenseService2 service = new LicenseService2();

        RuntimeException refused = assertThrows(RuntimeException.class, () -> service.load(null, null));
        assertTrue(refused.getMessage().contains("Invalid host"));

        RuntimeException idle = assertThrows(RuntimeException.class,
                () -> service.process(new DecodeLicenseRequest("login", "licence")));
        assertTrue(idle.getMessage().contains("not been actived"));
    }
}
