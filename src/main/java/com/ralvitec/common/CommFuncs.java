package com.ralvitec.common;

/**
 * C-style string helpers on byte arrays.
 */
public class CommFuncs {
    /**
     * Compares the bytes of s2 with those of s1 starting at offset. Returns 0 when they match, a
     * non-zero value when they differ or s1 ends first.
     */
    public static int strncmp(byte[] s1, byte[] s2, int offset) {
        for (int i = 0; i < s2.length; i++) {
            if (offset + i >= s1.length) {
                return -1;
            }
            if (s1[offset + i] != s2[i]) {
                return s1[offset + i] - s2[i];
            }
        }
        return 0;
    }

    /**
     * Returns the index of the first occurrence of s2 in s1 at or after offset, or -1.
     */
    public static int strstr(byte[] s1, byte[] s2, int offset) {
        for (int i = Math.max(offset, 0); i + s2.length <= s1.length; i++) {
            if (strncmp(s1, s2, i) == 0) {
                return i;
            }
        }
        return -1;
    }
}
