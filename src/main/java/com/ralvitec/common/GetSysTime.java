package com.ralvitec.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetSysTime {
    /**
     * The current time as yyyyMMddHHmmssSSS: the date in the first 8 characters, the time after.
     */
    public static String getTimeString() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }
}
