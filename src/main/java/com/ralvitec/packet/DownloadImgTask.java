/*
 * Runs a background worker that downloads the images of news records (taskFlags 1) or notice
 * records (taskFlags 2) from the shared Transaction lists into local files under JlhsApp.savePath,
 * then decodes each file into a bitmap on the record. A record's state goes from any other value
 * to 3 once its file is cached, and to 1 once its bitmap is loaded. The static taskStatus bits,
 * guarded by fileLock, let only one worker of each kind run at a time. A worker counts itself in
 * MainService's thread counter and loops until serviceRunning stops being 1. After each pass that
 * loaded a bitmap, it saves the matching table and sends message 300 through MyHandler.
 */
package com.ralvitec.packet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralvitec.common.GetSysTime;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MainService;
import com.ralvitec.common.MyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadImgTask extends Thread {
    /**
     * Shared by every worker: guards taskStatus and the file-name existence check. It is
     * reentrant, so run() can call the atomic helpers while already holding it.
     */
    public static Lock fileLock = new ReentrantLock();
    public int taskFlags;
    /**
     * Counts failures to open a local cache file across all workers; only the first failure shows
     * the toast.
     */
    public static int openFileTimes = 0;
    /**
     * Bit 1 is set while a news worker runs, and bit 2 while a notice worker runs.
     */
    public static int taskStatus = 0;
    /**
     * ORs bits in under the lock; for example, status 2 with setval 1 gives 3.
     */
    static public void atomicSetAndTaskstatus(int setval) {
        try {
            fileLock.lock();
            taskStatus |= setval;
        } finally {
            fileLock.unlock();
        }
    }
    /**
     * Clears bits under the lock; for example, status 3 with setval 1 gives 2.
     */
    static public void atomicSetNotTaskstatus(int setval) {
        try {
            fileLock.lock();
            taskStatus &= (~setval);
        } finally {
            fileLock.unlock();
        }
    }
    static public int atomicGetTaskstatus() {
        try {
            fileLock.lock();
            return taskStatus;
        } finally {
            fileLock.unlock();
        }
    }
    public DownloadImgTask() {
        taskFlags = 0;
    }
    /**
     * Builds a path from the part of the time string after index 8 plus a random number, and
     * retries until no such file exists. It returns null when the existence check throws
     * SecurityException.
     */
    public String generateImgFile() {
        String fileStr = JlhsApp.savePath;
        String timeStr = GetSysTime.getTimeString();
        String timestr = timeStr.substring(8);
        try {
            Random rdm = new Random(System.currentTimeMillis());
            // pick a random file name that does not exist yet
            while (true) {
                try {
                    fileLock.lock();
                    // Gives 0..999, so a name looks like timestr_417.jpg; a taken number just
                    // loops for another draw.
                    int rdmint = Math.abs(rdm.nextInt()) % 1000;
                    fileStr = JlhsApp.savePath + timestr + "_" + rdmint + ".jpg";
                    File nf = new File(fileStr);
                    if (!nf.exists()) {
                        break;
                    }
                } finally {
                    fileLock.unlock();
                }
            }
        } catch (SecurityException securityException) {
            fileStr = null;
        }

        return fileStr;
    }
    /**
     * Downloads newsRec.imgFile into newsRec.saveImgFile. It returns 0 and sets state 3 on
     * success, or -1 when no path can be made, the URL is malformed or any I/O step fails.
     */
    public int cacheNetImg(DbInterface.DbHomenews newsRec) {
        int step = 0;
        // An existing path is reused, so a retry overwrites the same file instead of making a new
        // one.
        if (newsRec.saveImgFile == null || newsRec.saveImgFile.length() == 0) {
            newsRec.saveImgFile = generateImgFile();
            if (newsRec.saveImgFile == null || newsRec.saveImgFile.length() == 0) {
                return -1;
            }
        }
        URL imageUrl = null;
        HttpURLConnection conn = null;
        try {
            imageUrl = new URL(newsRec.imgFile);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return -1;
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File fd = new File(newsRec.saveImgFile);
            fos = new FileOutputStream(fd);
            // From here on, a failure comes from the network rather than from opening the local
            // file; the catch block relies on this.
            step = 1;

            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.connect();
            is = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

            // Each resource is nulled after a normal close so the finally block doesn't close it a
            // second time.
            is.close();
            is = null;
            conn.disconnect();
            conn = null;
            fos.close();
            fos = null;

            // image is cached in the local file
            newsRec.state = 3;

            return 0;
        } catch (IOException e) {
            // A step-0 failure means the cache file couldn't be opened; only the first such
            // failure in the process posts the toast.
            if (step == 0) {
                if (openFileTimes == 0) {
                    // This thread has no message loop, so the Toast is made on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(JlhsApp.getApplication(), "对不起，缓存图片文件失败,请检查存储权限！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                openFileTimes += 1;
            }
            e.printStackTrace();
            return -1;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Decodes the cached file into newsRec.bmp and sets state 1 when decoding yields a bitmap. It
     * returns -1 without a path or on I/O failure.
     */
    public static int loadPic(DbInterface.DbHomenews newsRec) {
        if (newsRec.saveImgFile == null || newsRec.saveImgFile.length() == 0) {
            return -1;
        }
        FileInputStream fis = null;
        int ret = -1;
        try {
            File fd = new File(newsRec.saveImgFile);
            fis = new FileInputStream(fd);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves bitmap
            // memory and drops alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            newsRec.bmp = BitmapFactory.decodeStream(fis, null, opts);
            fis.close();
            fis = null;
            // bitmap is loaded into memory
            if (newsRec.bmp != null) {
                newsRec.state = 1;
            }
            // Returns 0 even when decoding gave null; the state then stays 3 and callers check bmp
            // themselves.
            ret = 0;
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    @Override
    public void run() {
        // counts processed records over the whole lifetime of the task
        int cnt = 0;
        // Exits at once if a thread of the same kind already holds its bit. This happens before
        // atomicIncThreads, so the thread count stays balanced. fileLock is held from the check
        // to the set, so two threads of one kind can't both pass.
        fileLock.lock();
        try {
            if (taskFlags == 1) {
                if ((atomicGetTaskstatus() & 1) > 0) {
                    return;
                }
                atomicSetAndTaskstatus(1);
            } else if (taskFlags == 2) {
                if ((atomicGetTaskstatus() & 2) > 0) {
                    return;
                }
                atomicSetAndTaskstatus(2);
            }
        } finally {
            fileLock.unlock();
        }

        // Registered only after passing the kind check, and paired with atomicDecThreads after the
        // outer loop.
        MainService.atomicIncThreads();
        while (MainService.serviceRunning == 1) {
            try {
                boolean success = false;
                // A news pass: each iteration handles the first record among the first five whose
                // bitmap isn't loaded.
                while (taskFlags == 1 && MainService.serviceRunning == 1) {
                    boolean hasJob = false;
                    boolean bRet = false;
                    DbInterface.DbHomenews newsRec = null;

                    Transaction.homenewsLock.readLock().lock();
                    for (int m = 0; m < Transaction.homenewsList.size() && m < 5; ++m) {
                        newsRec = Transaction.homenewsList.get(m);
                        if (newsRec.state != 1) {
                            hasJob = true;
                            break;
                        }
                    }
                    Transaction.homenewsLock.readLock().unlock();
                    if (hasJob == true) {
                        int ret;
                        // States other than 1 and 3 need a download first, while state 3 only
                        // needs decoding. A failed download leaves bRet false, so the pass ends
                        // and the same record is picked first next time.
                        if (newsRec.state != 3 && newsRec.state != 1) {
                            ret = cacheNetImg(newsRec);
                            if (ret == 0) {
                                ret = loadPic(newsRec);
                                if (ret == 0 && newsRec.bmp != null) {
                                    success = true;
                                }
                                bRet = true;
                            }
                        } else if (newsRec.state == 3) {
                            ret = loadPic(newsRec);
                            if (ret == 0 && newsRec.bmp != null) {
                                success = true;
                            }
                            bRet = true;
                        }
                    }
                    // cnt is never reset, so after six records in total, each later pass handles
                    // at most one record before sleeping.
                    if (bRet == false || (++cnt) > 5) {
                        break;
                    }
                }

                // A notice pass: the same as the news pass, but it scans up to 20 notices, skips
                // records whose imgFile is the fixed default image URL, and allows 20 records.
                while (taskFlags == 2 && MainService.serviceRunning == 1) {
                    boolean hasJob = false;
                    boolean bRet = false;
                    DbInterface.DbHomenews newsRec = null;

                    Transaction.homenewsLock.readLock().lock();
                    for (int m = 0; m < Transaction.homenoticeList.size() && m < 20; ++m) {
                        newsRec = Transaction.homenoticeList.get(m);
                        if (newsRec.state != 1 && !newsRec.imgFile.equals("http://www.school.example/images/default.jpg")) {
                            hasJob = true;
                            break;
                        }
                    }
                    Transaction.homenewsLock.readLock().unlock();
                    if (hasJob == true) {
                        int ret;
                        if (newsRec.state != 3 && newsRec.state != 1) {
                            ret = cacheNetImg(newsRec);
                            if (ret == 0) {
                                ret = loadPic(newsRec);
                                if (ret == 0 && newsRec.bmp != null) {
                                    success = true;
                                }
                                bRet = true;
                            }
                        } else if (newsRec.state == 3) {
                            ret = loadPic(newsRec);
                            if (ret == 0 && newsRec.bmp != null) {
                                success = true;
                            }
                            bRet = true;
                        }
                    }
                    if (bRet == false || (++cnt) > 20) {
                        break;
                    }
                }

                // The table is saved and message 300 is sent at most once per pass, and only if
                // some bitmap loaded.
                if (success == true) {
                    if (taskFlags == 1) {
                        DbInterface.saveDbhomenews();
                        MyHandler.sendMessageTrans(300, null);
                    } else if (taskFlags == 2) {
                        DbInterface.saveDbhomenotice();
                        MyHandler.sendMessageTrans(300, null);
                    }
                }

                // Exceptions from any step land in the catch below, so the loop just retries after
                // the next sleep.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clears this kind's bit so a later start call can launch a new worker.
        if (taskFlags == 1) {
            atomicSetNotTaskstatus(1);
        } else if (taskFlags == 2) {
            atomicSetNotTaskstatus(2);
        }
        MainService.atomicDecThreads();
    }

    /**
     * If a news worker is already running, the new thread returns at once from run().
     */
    public static void startDownloadHomenewsTask() {
        DownloadImgTask downloadImgTask = new DownloadImgTask();
        downloadImgTask.taskFlags = 1;
        downloadImgTask.start();
    }

    public static void startDownloadHomenoticeTask() {
        DownloadImgTask downloadImgTask = new DownloadImgTask();
        downloadImgTask.taskFlags = 2;
        downloadImgTask.start();
    }
}
