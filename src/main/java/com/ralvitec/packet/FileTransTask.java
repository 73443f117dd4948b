/*
 * Runs a background thread that calls StFileTrans.processAllFileTrans about every 100 ms while
 * MainService.serviceRunning is 1, and counts itself in MainService's thread counter.
 */
package com.ralvitec.packet;

import com.ralvitec.common.MainService;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class FileTransTask extends Thread {
    public static String fileServerDomain = "fileserver.example";
    public static String fileServerIP = "192.168.31.5";
    public static int fileServerPort = 20000;

    /**
     * Resolves fileServerDomain and replaces fileServerIP; on failure it returns -1 and keeps the
     * previous IP.
     */
    public static int getFileServerIPWithDomain() {
        try {
            fileServerIP = InetAddress.getByName(fileServerDomain).getHostAddress();
            return 0;
        }
        catch (UnknownHostException e) {
            return -1;
        }
    }

    @Override
    public void run() {
        MainService.atomicIncThreads();
        while (MainService.serviceRunning == 1) {
            try {
                StFileTrans.processAllFileTrans();

                // Exceptions are caught so one failing round doesn't end the loop.
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MainService.atomicDecThreads();
    }

    public static void startFileTransTask() {
        new FileTransTask().start();
    }
}
