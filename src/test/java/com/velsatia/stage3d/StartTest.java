/*
 * Checks that a launcher start loads START, reports version 1.0, has an empty node error, and
 * registers the S3DAndroid bridge.
 */
package com.velsatia.stage3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends StageCase {
    @Test public void startsFromTheManifest() {
        launch();
        assertEquals(START, shadowOf(app.web).getLastLoadedUrl());
        assertEquals("1.0", app.VER);
        assertEquals("", app.node.err);
        assertNotNull(shadowOf(app.web).getJavascriptInterface("S3DAndroid"));
    }
}
