/*
 * Tests that the licence gate refuses work with IllegalStateException and the message License
 * invalid. It covers three cases: no check has passed, the serial is wrong, or the recorded serial
 * belongs to another machine.
 */
package com.lanbeno.util.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.lanbeno.util.support.LicenseChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The licence gate in front of every job.
 */
public class LicenseTest {

    @After
    public void clearLicense() {
        System.clearProperty("System.OK");
        System.clearProperty("System.serialNo");
    }

    private static void assertRefused(ThrowingRunnable job) {
        assertEquals("License invalid.", assertThrows(IllegalStateException.class, job).getMessage());
    }

    @Test
    public void everyJobRefusesWithoutPassedCheck() {
        // The targets do not exist, so getting the licence exception shows the gate runs before
        // any repository or file is touched.
        assertRefused(() -> Jsptzs.findAllFile("file:///nowhere", "u", "p"));
        assertRefused(() -> Jsptzs.findAllRecentChangeFile("file:///nowhere", "u", "p", 7));
        assertRefused(() -> Jsptzs.checkout("file:///nowhere", "u", "p", new File("nowhere")));
        assertRefused(() -> Jsptzs.checkSource("src", "5", "UTF-8"));
        assertRefused(() -> Jsptzs.generateReport(new ArrayList(), new ByteArrayOutputStream()));
    }

    @Test
    public void wrongSerialIsRefusedAndLeavesSystemOkUnset() {
        assertRefused(() -> Jsptzs.validLicense("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY", "code", "a", "b", "c", "d", "e"));
        // A failed check must not leave set the flag that later calls test.
        assertNull(System.getProperty("System.OK"));
    }

    @Test
    public void checkLicenseRefusesSerialNoOtherThanMachineCode() {
        System.setProperty("System.OK", "true");
        // System.OK alone is not enough: the stored serial must also match this machine's code.
        System.setProperty("System.serialNo", "another machine");
        assertRefused(() -> LicenseChecker.checkLicense("x"));
    }
}
