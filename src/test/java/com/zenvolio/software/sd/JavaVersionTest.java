/*
 * Checks that the running JVM counts as Java 9 or newer, and that the major version is read from
 * the java.version property under both the 1.x and the newer numbering.
 */
package com.zenvolio.software.sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.runtime.JavaVersion;

import org.junit.Test;

public class JavaVersionTest {
    @Test
    public void readsTheMajorVersionOfOldAndNewNumbering() {
        assertTrue(JavaVersion.isJava9OrNewer());
        String running = System.getProperty("java.version");
        try {
            System.setProperty("java.version", "1.8.0_292");
            assertEquals(8, JavaVersion.determineJavaVersion());
            System.setProperty("java.version", "17.0.2");
            assertEquals(17, JavaVersion.determineJavaVersion());
        } finally {
            // Puts back the real value so that later tests in the same JVM read the true version.
            System.setProperty("java.version", running);
        }
    }
}
