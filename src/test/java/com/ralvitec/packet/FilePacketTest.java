/*
 * Feeds whole header-and-body strings to FilePacket.parsePacket and checks its result code and the
 * fields it fills: 0 for a complete packet, 1 when more bytes are needed, 2 for input it rejects.
 * Each parse uses a new packet, so no field carries over between cases.
 */
package com.ralvitec.packet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FilePacketTest {
    private static final String CT = "ContentType: application/json\r\n";
    private FilePacket p;

    private int parse(String s) {
        p = new FilePacket();
        // All strings here are ASCII, so getBytes gives one byte per char and string lengths
        // double as byte offsets in the assertions.
        byte[] b = s.getBytes();
        return p.parsePacket(b, b.length, p);
    }

    @Test
    public void getRequestWithHeadersAndFile() {
        String head = "GET /upload HTTP/1.1\r\nCommand: upload\r\nCookie: userID=7\r\n" + CT
                + "FILE: transType=\"1\",filename=\"a.jpg\", offset=\"0\", size=\"100\"\r\n"
                + "ContentLength: 2\r\n\r\n";
        assertEquals(0, parse(head + "{}"));
        assertEquals(0, p.packetType);
        assertEquals("/upload", p.request.str);
        assertEquals("upload", p.commandHdr.value.str);
        assertEquals("userID=7", p.cookieHdr.value.str);
        assertEquals("application/json", p.contentTypeHdr.value.str);
        // Five header lines follow the request line: Command, Cookie, ContentType, FILE and
        // ContentLength.
        assertEquals(5, p.headerPacketHdr.size());
        FilePacket.FilePacketFile f = (FilePacket.FilePacketFile) p.fileHdr.additional;
        assertEquals(1, f.transType);
        assertEquals("a.jpg", f.filename.str);
        assertEquals(0, f.offset);
        assertEquals(100, f.size);
        // The body starts right after the blank line, and the packet ends ContentLength bytes
        // later.
        assertEquals(head.length(), p.body.offset);
        assertEquals(2, p.body.len);
        assertEquals(head.length() + 2, p.packetEndOffset);
    }

    @Test
    public void responseAndBadFirstLines() {
        String rest = "\r\n" + CT + "ContentLength: 0\r\n\r\n";
        assertEquals(0, parse("HTTP/1.1 200 OK" + rest));
        assertEquals(1, p.packetType);
        assertEquals("200", p.resCode.str);
        // For a response, the status code goes to resCode and the reason phrase is kept in
        // request.
        assertEquals("OK", p.request.str);
        assertEquals(2, parse("PUT / HTTP/1.1" + rest));
        // A two-digit status code is rejected just like an unknown method such as PUT.
        assertEquals(2, parse("HTTP/1.1 20 OK" + rest));
    }

    @Test
    public void brokenFileValues() {
        String pre = "GET / HTTP/1.1\r\n" + CT + "ContentLength: 0\r\nFILE: transType=\"";
        // Here only the transType value 2 is out of place; in the next case transType is 0 but
        // size is not a number.
        assertEquals(2, parse(pre + "2\",filename=\"a\", offset=\"0\", size=\"1\"\r\n\r\n"));
        assertEquals(2, parse(pre + "0\",filename=\"a\", offset=\"0\", size=\"x\"\r\n\r\n"));
    }

    @Test
    public void contentLengthAndMissingHeaders() {
        String head = "GET / HTTP/1.1\r\n" + CT + "ContentLength: 2\r\n\r\n";
        // Only one of the two promised body bytes is present, so the packet is incomplete; with
        // bytes after the body, the end offset stops at the body's end.
        assertEquals(1, parse(head + "{"));
        assertEquals(0, parse(head + "{}NEXT"));
        assertEquals(2, p.body.len);
        assertEquals(head.length() + 2, p.packetEndOffset);
        // Without ContentType, or without ContentLength, the packet is rejected.
        assertEquals(2, parse("GET / HTTP/1.1\r\nContentLength: 0\r\n\r\n"));
        assertEquals(2, parse("GET / HTTP/1.1\r\n" + CT + "\r\n"));
    }

    @Test
    public void blankLineNotYetOrTooLate() {
        String part = "GET / HTTP/1.1\r\n" + CT;
        assertEquals(1, parse(part));
        StringBuilder big = new StringBuilder(part);
        // Padding the unfinished header to 2048 bytes with no blank line turns the incomplete
        // result 1 into a rejection.
        while (big.length() < 2048) {
            big.append('x');
        }
        assertEquals(2, parse(big.toString()));
    }
}
