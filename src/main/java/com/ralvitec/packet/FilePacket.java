/*
 * Parses an HTTP-like message held in a byte array: a first line that is either a GET request or
 * an HTTP/1.1 response, then "Name: value" header lines, a blank line and a body. parsePacket
 * finds the header end, calls parseFilePacketFirstLine and then parseFilePacketHdr, and the latter
 * hands the ContentLength and FILE values to their own parsers, which attach the results to the
 * header's additional field. Every parsed piece is a PacketString recording an offset and length
 * into msg, plus a copied string for the first line and the headers. The parse methods work on the
 * packet argument, and return codes are 0 (parsed), 1 (more bytes needed) and 2 (malformed).
 */
package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.PacketString;

import java.util.ArrayList;

public class FilePacket {
    public int packetType;
    public PacketString request;
    public PacketString resCode;
    public FilePacketHdr commandHdr;
    public FilePacketHdr cookieHdr;
    public FilePacketHdr fileHdr;
    public FilePacketHdr contentTypeHdr;
    public FilePacketHdr contentLengthHdr;
    public ArrayList<FilePacketHdr> headerPacketHdr;
    public byte[] msg;
    public PacketString body;
    /**
     * Set by parsePacket to the first byte after the blank line, which is the start of the body.
     */
    public int packetHeaderOffset;
    /**
     * One past the body's last byte: first msgLen, then trimmed to the ContentLength value.
     */
    public int packetEndOffset;

    public FilePacket() {
        packetType = 0;
        request = new PacketString();
        resCode = new PacketString();
        commandHdr = null;
        cookieHdr = null;
        fileHdr = null;
        contentTypeHdr = null;
        contentLengthHdr = null;
        headerPacketHdr = null;
        msg = null;
        body = new PacketString();
        packetHeaderOffset = 0;
        packetEndOffset = 0;
    }

    /**
     * name and value are slices of msg. additional holds a FilePacketContentLength for the
     * ContentLength header or a FilePacketFile for the FILE header, and stays null for the others.
     */
    public class FilePacketHdr {
        public PacketString name;
        public PacketString value;
        public Object additional;

        public FilePacketHdr() {
            this.name = new PacketString();
            this.value = new PacketString();
            this.additional = null;
        }
    }
    /**
     * This inner class and the one below it are non-static, so they can only be created through an
     * enclosing FilePacket; the parse methods create them with this.
     */
    public class FilePacketFile {
        public int transType;
        public PacketString filename;
        public int offset;
        public int size;

        public FilePacketFile() {
            this.transType = 0;
            this.filename = new PacketString();
        }
    }
    public class FilePacketContentLength {
        public int contentLength;

        public FilePacketContentLength() {
            this.contentLength = 0;
        }
    }

    /**
     * Accepts only ASCII digits. A value too large for int, such as "99999999999", fails parseInt
     * and also returns 2.
     */
    int parsePacketContentLengthHdr(FilePacket packet) {
        for (int i = 0; i < packet.contentLengthHdr.value.len; i++) {
            if (packet.msg[packet.contentLengthHdr.value.offset + i] < '0' || packet.msg[packet.contentLengthHdr.value.offset + i] > '9') {
                return 2;
            }
        }

        FilePacketContentLength addS = new FilePacketContentLength();
        String tmp = new String(packet.msg, packet.contentLengthHdr.value.offset, packet.contentLengthHdr.value.len);
        try {
            addS.contentLength = Integer.parseInt(tmp);
        } catch (NumberFormatException e) {
            return 2;
        }
        packet.contentLengthHdr.additional = addS;
        return 0;
    }
    /**
     * Expects the exact layout transType="0|1", filename="...", offset="digits", size="digits",
     * with optional spaces after each comma. For example, transType="1", filename="a.jpg",
     * offset="0", size="512" gives transType 1, filename a.jpg, offset 0 and size 512. additional
     * is set before any check, so a failing value still leaves a partly filled FilePacketFile.
     */
    int parsePacketFileHdr(FilePacket packet) {
        int offset = packet.fileHdr.value.offset;
        int pend = packet.fileHdr.value.offset + packet.fileHdr.value.len;

        FilePacketFile fFile = new FilePacketFile();
        packet.fileHdr.additional = fFile;

        String transTypeKey = "transType=\"";
        String filenameKey = "filename=\"";
        String offsetKey = "offset=\"";
        String sizeKey = "size=\"";
        // The length check against pend comes first, so the key comparison never reaches past this
        // header's value.
        if (offset + transTypeKey.getBytes().length > pend || CommFuncs.strncmp(packet.msg, transTypeKey.getBytes(), offset) != 0) {
            return 2;
        }
        offset += transTypeKey.getBytes().length;
        if (offset >= pend) {
            return 2;
        }
        if (packet.msg[offset] == '0') {
            fFile.transType = 0;
        }
        else if (packet.msg[offset] == '1') {
            fFile.transType = 1;
        }
        else {
            return 2;
        }

        ++offset;
        if (offset >= pend || packet.msg[offset] != '\"') {
            return 2;
        }
        ++offset;
        if (offset >= pend || packet.msg[offset] != ',') {
            return 2;
        }
        ++offset;
        while (offset < pend && packet.msg[offset] == ' ') {
            ++offset;
        }
        if (offset + filenameKey.getBytes().length > pend || CommFuncs.strncmp(packet.msg, filenameKey.getBytes(), offset) != 0) {
            return 2;
        }
        offset += filenameKey.getBytes().length;
        fFile.filename.offset = offset;
        fFile.filename.len = 0;
        // The filename runs to the next quote; if none comes before pend, the comma check after
        // ++offset fails and 2 is returned.
        while (offset < pend && packet.msg[offset] != '\"') {
            ++offset; ++fFile.filename.len;
        }
        fFile.filename.str = new String(packet.msg, fFile.filename.offset, fFile.filename.len);

        ++offset;
        if (offset >= pend || packet.msg[offset] != ',') {
            return 2;
        }
        ++offset;
        while (offset < pend && packet.msg[offset] == ' ') {
            ++offset;
        }
        if (offset + offsetKey.getBytes().length > pend || CommFuncs.strncmp(packet.msg, offsetKey.getBytes(), offset) != 0) {
            return 2;
        }
        offset += offsetKey.getBytes().length;
        int tmpoffset = offset;
        int tmplen = 0;
        while (offset < pend && packet.msg[offset] != '\"') {
            if (packet.msg[offset] < '0' || packet.msg[offset] > '9') {
                return 2;
            }
            ++offset; ++tmplen;
        }
        // Empty digits, as in offset="", make parseInt throw, which returns 2.
        String tmpStr = new String(packet.msg, tmpoffset, tmplen);
        try {
            fFile.offset = Integer.parseInt(tmpStr);
        } catch (NumberFormatException e) {
            return 2;
        }
        ++offset;
        if (offset >= pend || packet.msg[offset] != ',') {
            return 2;
        }
        ++offset;
        while (offset < pend && packet.msg[offset] == ' ') {
            ++offset;
        }
        if (offset + sizeKey.getBytes().length > pend || CommFuncs.strncmp(packet.msg, sizeKey.getBytes(), offset) != 0) {
            return 2;
        }
        offset += sizeKey.getBytes().length;
        tmpoffset = offset;
        tmplen = 0;
        while (offset < pend && packet.msg[offset] != '\"') {
            if (packet.msg[offset] < '0' || packet.msg[offset] > '9') {
                return 2;
            }
            ++offset; ++tmplen;
        }
        tmpStr = new String(packet.msg, tmpoffset, tmplen);
        try {
            fFile.size = Integer.parseInt(tmpStr);
        } catch (NumberFormatException e) {
            return 2;
        }

        return 0;
    }
    /**
     * For a response such as "HTTP/1.1 200 OK", resCode gets "200" and request gets the rest,
     * "OK". For a request such as "GET /a HTTP/1.1", request gets "/a". CommFuncs.strncmp
     * returning 0 is treated as a match.
     */
    public int parseFilePacketFirstLine(int offset, int len, FilePacket packet) {
        int pend = offset + len;
        String requestPrefix = "GET ";
        String responsePrefix = "HTTP/1.1 ";
        if (CommFuncs.strncmp(packet.msg, requestPrefix.getBytes(), offset) != 0) {
            if (CommFuncs.strncmp(packet.msg, responsePrefix.getBytes(), offset) != 0) {
                return 2;
            }

            packet.packetType = 1;

            offset += responsePrefix.getBytes().length;
            packet.resCode.offset = offset;
            // Only digits may come before the next space, and there must be exactly three of them,
            // so "20 OK" or "2000 OK" is rejected.
            while (offset < pend && packet.msg[offset] != ' ') {
                if (packet.msg[offset] < '0' || packet.msg[offset] > '9') {
                    return 2;
                }
                ++offset;
            }

            packet.resCode.len = offset - packet.resCode.offset;
            if (packet.resCode.len != 3) {
                return 2;
            }
            packet.resCode.str = new String(packet.msg, packet.resCode.offset, packet.resCode.len);

            if (pend <= offset + 1) {
                return 2;
            }
            packet.request.offset = offset + 1;
            packet.request.len = pend - packet.request.offset;
            packet.request.str = new String(packet.msg, packet.request.offset, packet.request.len);
        }
        else {
            packet.packetType = 0;

            offset += requestPrefix.getBytes().length;
            packet.request.offset = offset;
            while (offset < pend && packet.msg[offset] != ' ') {
                if (packet.msg[offset] == '\r') {
                    return 2;
                }
                ++offset;
            }

            packet.request.len = offset - packet.request.offset;
            if (packet.request.len == 0) {
                return 2;
            }
            packet.request.str = new String(packet.msg, packet.request.offset, packet.request.len);

            ++offset;
            // After the path and its space, exactly eight bytes must remain, the length of
            // "HTTP/1.1", so any trailing text is rejected.
            if (pend - offset != responsePrefix.getBytes().length - 1) {
                return 2;
            }
            if (CommFuncs.strncmp(packet.msg, "HTTP/1.1".getBytes(), offset) != 0) {
                return 2;
            }
        }
        return 0;
    }
    /**
     * Walks lines of the form "Name: value\r\n". The last header's CRLF is the first half of the
     * blank-line sequence at pend, so offset becomes pend + 2 and the loop ends.
     */
    public int parseFilePacketHdr(int offset, int len, FilePacket packet) {
        int pend = offset + len;
        while (offset < pend) {
            int ret = CommFuncs.strstr(packet.msg, ": ".getBytes(), offset);
            int ret2 = CommFuncs.strstr(packet.msg, "\r\n".getBytes(), offset);
            if (ret < 0) {
                return 2;
            }
            else if (ret == offset) {
                return 2;
            }
            else if (ret + 2 >= ret2) {
                return 2;
            }

            FilePacketHdr curHdr = new FilePacketHdr();
            curHdr.name.offset = offset;
            curHdr.name.len = ret - offset;
            curHdr.name.str = new String(packet.msg, curHdr.name.offset, curHdr.name.len);
            curHdr.value.offset = ret + 2;
            curHdr.value.len = ret2 - ret - 2;
            curHdr.value.str = new String(packet.msg, curHdr.value.offset, curHdr.value.len);

            if (packet.headerPacketHdr == null) {
                packet.headerPacketHdr = new ArrayList<>();
            }
            packet.headerPacketHdr.add(curHdr);

            // Names match case-sensitively. Other headers are only kept in the list, and a
            // repeated known name replaces the earlier reference.
            if (curHdr.name.str.equals("Command")) {
                packet.commandHdr = curHdr;
            }
            else if (curHdr.name.str.equals("Cookie")) {
                packet.cookieHdr = curHdr;
            }
            else if (curHdr.name.str.equals("ContentType")) {
                packet.contentTypeHdr = curHdr;
            }
            else if (curHdr.name.str.equals("ContentLength")) {
                packet.contentLengthHdr = curHdr;
                ret = parsePacketContentLengthHdr(packet);
                if (ret != 0) {
                    return ret;
                }
            }
            else if (curHdr.name.str.equals("FILE")) {
                packet.fileHdr = curHdr;
                ret = parsePacketFileHdr(packet);
                if (ret != 0) {
                    return ret;
                }
            }

            offset = ret2 + 2;
        }
        return 0;
    }

    /**
     * Returns 1 while the blank line hasn't arrived in fewer than 2048 bytes, or while the body is
     * shorter than ContentLength. Without both ContentType and ContentLength the packet is
     * rejected with 2.
     */
    public int parsePacket(byte[] fullmsg, int msgLen, FilePacket packet) {
        packet.msg = fullmsg;

        packet.packetEndOffset = msgLen;
        int end = CommFuncs.strstr(packet.msg, "\r\n\r\n".getBytes(), 0);

        // A terminator at index 0 is treated like a missing one.
        if (end <=0 || end >= msgLen) {
            if (msgLen >= 2048) {
                System.out.println("ERROR: parsePacket() invalid packet\n");
                return 2;
            }
            return 1;
        }

        int ret = 0;
        int curIndex = 0;
        // This is always found, since the blank-line terminator exists.
        int len = CommFuncs.strstr(packet.msg, "\r\n".getBytes(), 0);
        ret = parseFilePacketFirstLine(curIndex, len, packet);
        if (ret != 0) {
            return ret;
        }

        // With no header lines, the first CRLF is the terminator itself, so the header length
        // comes out at -2 and the header loop doesn't run.
        curIndex = len + 2;
        ret = parseFilePacketHdr(curIndex, end-curIndex, packet);
        if (ret != 0) {
            return ret;
        }

        // For example, with msgLen 120 and the terminator at 96, the body starts at 100 with
        // length 20.
        curIndex = end + 4;
        packet.body.offset = curIndex;
        packet.body.len = msgLen - curIndex;
        packet.packetHeaderOffset = curIndex;
        packet.packetEndOffset = packet.packetHeaderOffset + packet.body.len;

        // With ContentLength 30 the result is 1, since more bytes are needed. With 15, body.len
        // becomes 15 and packetEndOffset becomes 115, which leaves extra bytes outside the body.
        if (packet.contentTypeHdr != null && packet.contentLengthHdr != null && packet.contentLengthHdr.additional != null) {
            if (((FilePacketContentLength)packet.contentLengthHdr.additional).contentLength > packet.body.len) {
                return 1;
            }
            else if (((FilePacketContentLength)packet.contentLengthHdr.additional).contentLength < packet.body.len) {
                packet.body.len = ((FilePacketContentLength)packet.contentLengthHdr.additional).contentLength;
                packet.packetEndOffset = packet.packetHeaderOffset + packet.body.len;
            }
            return 0;
        }

        // packets without content type and length headers are rejected
        return 2;
    }
}
