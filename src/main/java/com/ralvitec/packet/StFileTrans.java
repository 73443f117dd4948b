/*
 * Keeps a shared queue of file transfers and runs them one at a time in queue order. addFileTrans
 * appends under the list's monitor. processAllFileTrans repeatedly takes the head, resolves the
 * file server, opens a socket and runs upload or download, then sets state, removes the entry and
 * posts it to MyHandler. The head stays in the list while it runs, so transfers queued meanwhile
 * wait behind it. Both directions exchange one request packet and one reply per chunk, and any
 * reply other than "200" ends the transfer as STATE_FAILED.
 */
package com.ralvitec.packet;

import com.ralvitec.common.MyHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The queue of file transfers with the file server. FileTransTask runs the waiting ones; each
 * moves its file in chunks and, done or failed, is handed to MyHandler.
 */
public class StFileTrans {
    public static final int TRANS_DOWNLOAD = 0;
    public static final int TRANS_UPLOAD = 1;
    public static final int STATE_WAIT = 0;
    public static final int STATE_DONE = 1;
    public static final int STATE_FAILED = 2;
    /**
     * Largest body in one upload packet. For example, a 40000-byte file goes up as 16384, 16384
     * and 7232 bytes in three request/reply rounds. Download chunk lengths are whatever the server
     * sends.
     */
    static final int CHUNK_SIZE = 16384;

    /**
     * Guarded by its own monitor. Its head is the transfer running now or the next to run.
     */
    static final ArrayList<StFileTrans> transList = new ArrayList<>();

    public int transType;
    public String localFile;
    /** The file's name on the server. */
    public String serverFile;
    /**
     * Stays STATE_WAIT until processAllFileTrans sets the final value. It is volatile so another
     * thread reading it sees that write.
     */
    public volatile int state = STATE_WAIT;

    /**
     * Queues a download (TRANS_DOWNLOAD) of serverFile into localFile, or an upload
     * (TRANS_UPLOAD) of localFile under the name serverFile.
     */
    public static StFileTrans addFileTrans(int transType, String localFile, String serverFile) {
        StFileTrans trans = new StFileTrans();
        trans.transType = transType;
        trans.localFile = localFile;
        trans.serverFile = serverFile;
        synchronized (transList) {
            transList.add(trans);
        }
        return trans;
    }

    /**
     * Runs the waiting transfers in the order they were queued.
     */
    public static void processAllFileTrans() {
        // The head is read under the lock, but the network work runs outside it, so addFileTrans
        // never waits on a transfer. The entry is removed only after it finishes, and the loop
        // returns once the list is empty.
        while (true) {
            StFileTrans trans;
            synchronized (transList) {
                if (transList.isEmpty()) {
                    return;
                }
                trans = transList.get(0);
            }
            try {
                // A nonzero result is treated as no server. It goes through the same catch, so
                // this transfer is failed, removed and posted, and the loop moves on to the next
                // one.
                if (FileTransTask.getFileServerIPWithDomain() != 0) {
                    throw new IOException("file server not found");
                }
                try (Socket socket = NetInterface.connect(FileTransTask.fileServerIP, FileTransTask.fileServerPort)) {
                    if (trans.transType == TRANS_UPLOAD) {
                        trans.upload(socket);
                    } else {
                        trans.download(socket);
                    }
                }
                // Reached only when upload or download returned normally and the socket was
                // closed.
                trans.state = STATE_DONE;
            } catch (IOException e) {
                e.printStackTrace();
                trans.state = STATE_FAILED;
            }
            synchronized (transList) {
                transList.remove(trans);
            }
            // Posted after removal, so the receiver no longer finds this transfer in transList and
            // reads the result from its state.
            MyHandler.sendMessageTrans(MyHandler.MSG_FILE_TRANS, trans);
        }
    }

    /**
     * Builds the packet's value header. For example, the second upload chunk of a 40000-byte file
     * gives offset="16384", size="40000". Downloads always pass size 0.
     */
    private String fileValue(int offset, int size) {
        return "transType=\"" + transType + "\",filename=\"" + serverFile + "\", offset=\"" + offset + "\", size=\"" + size + "\"";
    }

    /**
     * Only the exact string "200" passes. The thrown message carries the code and the request
     * text.
     */
    private static void checkReply(FilePacket reply) throws IOException {
        if (!"200".equals(reply.resCode.str)) {
            throw new IOException("file server: " + reply.resCode.str + " " + reply.request.str);
        }
    }

    private void upload(Socket socket) throws IOException {
        // The whole file is read into memory. Because of the do-while, an empty file still sends
        // one packet, with a zero-length chunk at offset 0.
        byte[] data = Files.readAllBytes(new File(localFile).toPath());
        int offset = 0;
        do {
            int len = Math.min(CHUNK_SIZE, data.length - offset);
            byte[] chunk = new byte[len];
            System.arraycopy(data, offset, chunk, 0, len);
            // Each chunk waits for its own reply before the next one is sent, so the server
            // acknowledges chunks in order.
            NetInterface.writePacket(socket.getOutputStream(), "GET /upload HTTP/1.1", "upload", fileValue(offset, data.length),
                    "application/octet-stream", chunk);
            checkReply(NetInterface.readPacket(socket.getInputStream()));
            offset += len;
        } while (offset < data.length);
    }

    /**
     * Writes the chunks into localFile.tmp and renames it to localFile once the whole file is in.
     */
    private void download(Socket socket) throws IOException {
        // Chunks go to the .tmp file so that localFile is never left partly written. On failure
        // the .tmp stays behind and localFile is untouched.
        File tmpFile = new File(localFile + ".tmp");
        try (RandomAccessFile out = new RandomAccessFile(tmpFile, "rw")) {
            // Truncates whatever an earlier failed attempt left in the .tmp file.
            out.setLength(0);
            int offset = 0;
            int size;
            do {
                // Only the offset is sent. The server chooses the chunk length and reports the
                // file's total size in the reply's file header.
                NetInterface.writePacket(socket.getOutputStream(), "GET /download HTTP/1.1", "download", fileValue(offset, 0),
                        "application/octet-stream", new byte[0]);
                FilePacket reply = NetInterface.readPacket(socket.getInputStream());
                checkReply(reply);
                FilePacket.FilePacketFile fFile = reply.fileHdr == null ? null : (FilePacket.FilePacketFile) reply.fileHdr.additional;
                // An empty body before the end fails the transfer, because otherwise offset would
                // never advance and the same offset would be requested forever. For a file of size
                // 0, the first empty reply passes and the loop ends.
                if (fFile == null || (reply.body.len == 0 && offset < fFile.size)) {
                    throw new IOException("file server sent no data");
                }
                // The total is re-read from every reply. For example, with size 20000 and replies
                // of 16384 and 3616 bytes, offset goes to 16384 and then 20000, and the loop
                // stops.
                size = fFile.size;
                out.seek(offset);
                // body.offset is where the body starts inside the whole reply buffer msg.
                out.write(reply.msg, reply.body.offset, reply.body.len);
                offset += reply.body.len;
            } while (offset < size);
        }
        // Runs after try-with-resources has closed the .tmp file. A false result fails the
        // transfer and leaves the .tmp in place.
        if (!tmpFile.renameTo(new File(localFile))) {
            throw new IOException("cannot rename " + tmpFile);
        }
    }
}
