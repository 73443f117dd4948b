package com.ralvitec.common;

/**
 * A view of len bytes at offset inside a message buffer, with str holding them as text once parsed.
 */
public class PacketString {
    public int offset;
    public int len;
    public String str;

    public PacketString() {
        offset = 0;
        len = 0;
        str = null;
    }
}
