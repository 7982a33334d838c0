package com.jaltevia.lms.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void normalizeUrlAddsSchemeAndSlashAndRejectsInputWithoutHost() {
        assertEquals("http://lms.school.edu/", ServerConfig.normalizeUrl("  lms.school.edu "));
        assertEquals("https://lms.school.edu/LMS/", ServerConfig.normalizeUrl("https://lms.school.edu/LMS"));
        assertEquals("https://lms.school.edu/", ServerConfig.normalizeUrl("https://lms.school.edu/"));
        assertEquals("", ServerConfig.normalizeUrl(null));
        assertEquals("", ServerConfig.normalizeUrl("   "));
        assertEquals("", ServerConfig.normalizeUrl("http://"));
    }
}
