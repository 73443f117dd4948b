/*
 * Starts the app's background threads when the service is created and lets them stop when it is
 * destroyed, through the shared serviceRunning flag that their loops check. Threads such as
 * NetInterface count themselves in and out with the synchronized thread counter.
 */
package com.ralvitec.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvitec.packet.DownloadImgTask;
import com.ralvitec.packet.FileTransTask;
import com.ralvitec.packet.NetInterface;

/**
 * Runs the background threads: file transfers, the school server link and the image downloads.
 * They run while serviceRunning is 1.
 */
public class MainService extends Service {
    /**
     * Volatile so the threads' loops see onDestroy's change without locking.
     */
    public static volatile int serviceRunning = 0;
    private static int threads = 0;

    public static synchronized void atomicIncThreads() {
        threads++;
    }

    public static synchronized void atomicDecThreads() {
        threads--;
    }

    public static synchronized int atomicGetThreads() {
        return threads;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the threads start; a loop like NetInterface's that began while this was still
        // 0 would exit at once.
        serviceRunning = 1;
        FileTransTask.startFileTransTask();
        NetInterface.startNetInterfaceTask();
        DownloadImgTask.startDownloadHomenewsTask();
        DownloadImgTask.startDownloadHomenoticeTask();
    }

    @Override
    public void onDestroy() {
        serviceRunning = 0;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
