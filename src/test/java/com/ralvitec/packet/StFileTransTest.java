/*
 * Runs StFileTrans transfers against the file port that StubServerTestBase starts. One case
 * uploads and downloads a file spanning several chunks and compares it byte for byte on both ends.
 * The other downloads a name the server folder lacks and expects failure.
 */
package com.ralvitec.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static school.RunApp.waitFor;

import com.example.thinkpad.jnzxapp.StubServerTestBase;
import com.ralvitec.common.JlhsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class StFileTransTest extends StubServerTestBase {
    @Test
    public void aFileLargerThanAChunkGoesUpAndComesBackByteForByte() throws Exception {
        // Two full chunks plus 123 bytes, so the transfer ends with a partial chunk; the fixed
        // seed makes the content the same on every run.
        byte[] data = new byte[StFileTrans.CHUNK_SIZE * 2 + 123];
        new Random(1).nextBytes(data);
        File local = new File(JlhsApp.savePath + "homework/up.bin");
        Files.write(local.toPath(), data);

        StFileTrans upload = StFileTrans.addFileTrans(StFileTrans.TRANS_UPLOAD, local.getPath(), "up.bin");
        // waitFor idles the main looper while it polls, for at most 10 s; a transfer still in
        // STATE_WAIT after that fails the next assertion.
        waitFor(() -> upload.state != StFileTrans.STATE_WAIT);
        assertEquals(StFileTrans.STATE_DONE, upload.state);
        // serverFolder is the temporary copy of stubs/files, and the server stores uploads there
        // under their bare names.
        assertArrayEquals(data, Files.readAllBytes(new File(serverFolder, "up.bin").toPath()));

        File back = new File(JlhsApp.savePath + "homework/down.bin");
        StFileTrans download = StFileTrans.addFileTrans(StFileTrans.TRANS_DOWNLOAD, back.getPath(), "up.bin");
        waitFor(() -> download.state != StFileTrans.STATE_WAIT);
        assertEquals(StFileTrans.STATE_DONE, download.state);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        // After the transfers, FileTransTask is expected to hold the loopback address of the file
        // server.
        assertEquals("127.0.0.1", FileTransTask.fileServerIP);
    }

    @Test
    public void aFileTheServerDoesNotHoldEndsFailed() throws Exception {
        File local = new File(JlhsApp.savePath + "homework/none.jpg");
        StFileTrans download = StFileTrans.addFileTrans(StFileTrans.TRANS_DOWNLOAD, local.getPath(), "none.jpg");
        waitFor(() -> download.state != StFileTrans.STATE_WAIT);
        assertEquals(StFileTrans.STATE_FAILED, download.state);
        // A failed download leaves no local file behind.
        assertFalse(local.exists());
    }
}
