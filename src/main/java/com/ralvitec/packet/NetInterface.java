/*
 * A thread that, while the service runs, takes queued transactions one by one and sends each to
 * the school server. For each it resolves the server name, opens a new socket, writes one
 * header-and-body message, reads one reply and hands the reply code and body text to the
 * transaction's processReply. Any connection, timeout or message failure becomes the code "000"
 * with an error text instead.
 */
package com.ralvitec.packet;

import com.ralvitec.common.MainService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The link to the school server: sends the queued transactions one by one and hands each reply
 * to its Transaction.
 */
public class NetInterface extends Thread {
    public static int userID = 0;
    public static String serverDomain = "server.example";
    public static String serverIP = "";
    public static int serverPort = 20001;

    /**
     * Resolves serverDomain into serverIP. On failure the previous address stays and -1 is
     * returned.
     */
    public static int getServerIPWithDomain() {
        try {
            serverIP = InetAddress.getByName(serverDomain).getHostAddress();
            return 0;
        } catch (UnknownHostException e) {
            return -1;
        }
    }

    @Override
    public void run() {
        MainService.atomicIncThreads();
        while (MainService.serviceRunning == 1) {
            try {
                // The timed poll makes the loop recheck serviceRunning at least every 100 ms, so
                // the thread ends soon after the service stops.
                Transaction trans = Transaction.transQueue.poll(100, TimeUnit.MILLISECONDS);
                if (trans != null) {
                    sendTransaction(trans);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MainService.atomicDecThreads();
    }

    public static void startNetInterfaceTask() {
        new NetInterface().start();
    }

    static void sendTransaction(Transaction trans) {
        FilePacket reply;
        try {
            // Resolving per transaction picks up address changes; a failure is thrown so it joins
            // the IOException path below.
            if (getServerIPWithDomain() != 0) {
                throw new UnknownHostException(serverDomain);
            }
            // The socket is closed after each reply, so every transaction uses its own connection.
            try (Socket socket = connect(serverIP, serverPort)) {
                writePacket(socket.getOutputStream(), "GET /" + trans.command + " HTTP/1.1", trans.command, null,
                        "application/json", trans.request.toString().getBytes(StandardCharsets.UTF_8));
                reply = readPacket(socket.getInputStream());
            }
        } catch (IOException e) {
            trans.processReply("000", "对不起，无法连接服务器！");
            return;
        }
        // The body text is decoded from the read buffer at the offset and length the parser
        // recorded.
        trans.processReply(reply.resCode.str, new String(reply.msg, reply.body.offset, reply.body.len, StandardCharsets.UTF_8));
    }

    static Socket connect(String ip, int port) throws IOException {
        Socket socket = new Socket();
        // 5 s to connect, then 10 s per read; a read timeout raises an IOException, which gives
        // the "000" reply.
        socket.connect(new InetSocketAddress(ip, port), 5000);
        socket.setSoTimeout(10000);
        return socket;
    }

    /**
     * Sends one message: the first line, the Command, Cookie, ContentType, ContentLength and
     * (when fileValue is not null) FILE headers, a blank line and the body.
     */
    public static void writePacket(OutputStream out, String firstLine, String command, String fileValue, String contentType, byte[] body) throws IOException {
        StringBuilder hdr = new StringBuilder(firstLine).append("\r\n");
        if (command != null) {
            hdr.append("Command: ").append(command).append("\r\n");
        }
        hdr.append("Cookie: userID=").append(userID).append("\r\n");
        hdr.append("ContentType: ").append(contentType).append("\r\n");
        // The length is the body's byte count, since the body is already encoded.
        hdr.append("ContentLength: ").append(body.length).append("\r\n");
        if (fileValue != null) {
            hdr.append("FILE: ").append(fileValue).append("\r\n");
        }
        hdr.append("\r\n");
        out.write(hdr.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /**
     * Reads until FilePacket.parsePacket has one whole message; an invalid message or a closed
     * connection throw IOException.
     */
    public static FilePacket readPacket(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        int len = 0;
        while (true) {
            FilePacket packet = new FilePacket();
            // With no bytes yet, ret is forced to 1 so the loop reads first; 0 means one whole
            // message and 2 an invalid one, and any other value keeps reading.
            int ret = len == 0 ? 1 : packet.parsePacket(buf, len, packet);
            if (ret == 0) {
                return packet;
            } else if (ret == 2) {
                throw new IOException("invalid packet");
            }
            // A full buffer doubles, e.g. 4096 to 8192 bytes, so read is never asked for zero
            // bytes and longer messages still fit.
            if (len == buf.length) {
                buf = Arrays.copyOf(buf, len * 2);
            }
            int n = in.read(buf, len, buf.length - len);
            // A negative count means the stream ended before a whole message arrived.
            if (n < 0) {
                throw new IOException("connection closed");
            }
            len += n;
        }
    }
}
