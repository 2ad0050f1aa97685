/*
 * Drives MesReportPlugin through the bridge as the web app would, with BridgeHarness posting
 * messages and reading back the evaluated answer scripts. It also plays the system's part: picker
 * results are delivered with receiveResult, and the chosen document is backed by an in-memory
 * stream. The tests cover a full save, rejected payloads, a second save while one waits, a
 * dismissed picker and a non-content result. They also cover sharing through the report provider
 * with cleanup of old copies, and the rejection of a waiting save on cancelPending or on destroy.
 */
package com.valvilia.mesmaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, BridgeHarness.RecordingWebView.class})
public class MesReportPluginTest {
    // A small payload that starts like a PDF file; the save and share tests compare the written
    // bytes against it exactly.
    private static final byte[] PDF = "%PDF-1.4\nreport\n".getBytes(StandardCharsets.US_ASCII);
    // The slash in the filename is expected to come back as an underscore, with .pdf added, both
    // in the picker title and in the shared file name.
    private static final String PDF_OPTIONS =
            "{\"base64\":\"" + Base64.encodeToString(PDF, Base64.NO_WRAP) + "\",\"filename\":\"점검/보고서\"}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void launch() {
        // Each test gets a fresh activity, and launch also clears the recorded scripts.
        controller = BridgeHarness.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        shadow = shadowOf(activity);
    }

    /** Calls savePDF and returns the picker it opens. */
    private Intent savePicker(String callbackId) {
        BridgeHarness.call(activity, callbackId, "savePDF", PDF_OPTIONS);
        // Polls until the call opens an activity for result, then takes it off the queue so a
        // later peek sees only new starts.
        return BridgeHarness.await(() -> shadow.peekNextStartedActivityForResult() == null
                ? null : shadow.getNextStartedActivityForResult().intent);
    }

    @Test
    public void savePdfWritesTheBytesToTheChosenDocument() {
        Intent picker = savePicker("1");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        assertEquals("점검_보고서.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));

        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Backs the chosen URI with an in-memory stream so the written bytes can be compared.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertTrue(BridgeHarness.answer("1").contains("\"success\":true"));
        assertArrayEquals(PDF, written.toByteArray());
    }

    @Test
    public void savePdfRejectsBadInput() {
        // The length is (20971520 + 2) / 3 * 4 + 4 = 27962032 characters, one 4-character group
        // more than the Base64 of 20 MiB, so it would decode to 20971524 bytes.
        char[] tooLong = new char[(20 * 1024 * 1024 + 2) / 3 * 4 + 4];
        Arrays.fill(tooLong, 'A');
        String[] bad = {
            Base64.encodeToString("hello".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP),
            "JVBERi0xLjQK-_-_",
            "JVBERi0x LjQK",
            new String(tooLong),
        };
        // Each payload, including encoded non-PDF text, non-standard alphabet characters and an
        // embedded space, must be answered with success false.
        for (int i = 0; i < bad.length; i++) {
            BridgeHarness.call(activity, "bad" + i, "savePDF", "{\"base64\":\"" + bad[i] + "\"}");
            assertTrue(BridgeHarness.answer("bad" + i).contains("\"success\":false"));
        }
        // None of the bad payloads may get as far as opening the picker.
        assertNull(shadow.peekNextStartedActivityForResult());
    }

    @Test
    public void savePdfRefusesBusyDismissedAndNonContentPickers() {
        Intent picker = savePicker("1");
        // The first save's picker is still open, so this call is refused while call 1 stays
        // pending.
        BridgeHarness.call(activity, "2", "savePDF", PDF_OPTIONS);
        assertTrue(BridgeHarness.answer("2").contains("\"success\":false"));

        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(BridgeHarness.answer("1").contains("\"cancelled\":true"));

        picker = savePicker("3");
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getFilesDir(), "x.pdf"))));
        assertTrue(BridgeHarness.answer("3").contains("\"success\":false"));
    }

    @Test
    public void sharePdfOffersAProviderStreamAndCleansExpiredCopies() throws Exception {
        File directory = new File(activity.getCacheDir(), "safety-reports");
        directory.mkdirs();
        File expired = new File(directory, "old.pdf");
        File fresh = new File(directory, "new.pdf");
        Files.write(expired.toPath(), PDF);
        Files.write(fresh.toPath(), PDF);
        // The file is backdated sixteen minutes, so sharing should delete it while the file just
        // written stays.
        expired.setLastModified(System.currentTimeMillis() - 16 * 60 * 1000L);

        BridgeHarness.call(activity, "1", "sharePDF", PDF_OPTIONS);
        assertTrue(BridgeHarness.answer("1").contains("\"success\":true"));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app needs the read grant to open the provider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.valvilia.mesmaint.reportprovider", stream.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
        assertTrue(stream.getLastPathSegment().endsWith("-점검_보고서.pdf"));
        assertFalse(expired.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void cancelPendingAndDestroyRejectThePendingSave() {
        savePicker("1");
        BridgeHarness.call(activity, "2", "cancelPending", "{}");
        assertTrue(BridgeHarness.answer("1").contains("\"success\":false"));
        assertTrue(BridgeHarness.answer("2").contains("\"success\":true"));

        savePicker("3");
        controller.pause().stop().destroy();
        assertTrue(BridgeHarness.answer("3").contains("\"success\":false"));
    }
}
