/*
 * Runs MainService against a local HTTP server and checks how it fetches the images of the records
 * in the static lists homenewsList and homenoticeList. Records with a reachable URL are
 * downloaded, decoded, saved under JlhsApp.savePath and marked state 1. The default image URL, the
 * closed-port URL and the record with a preset save path are not. The test then reads back the
 * rows written to the jlhs.db tables, and idles the main looper to check the queued messages 300
 * and the single toast.
 */
package com.ralvitec.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MainService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class DownloadImgTaskTest {
    /**
     * DbHomenews is an inner class, so it is built through an outer DbInterface instance; only
     * imgFile is set, and the other fields keep their defaults unless a test sets them.
     */
    static DbInterface.DbHomenews rec(String imgFile) {
        DbInterface.DbHomenews rec = new DbInterface().new DbHomenews();
        rec.imgFile = imgFile;
        return rec;
    }

    /** The messages 300 on the main looper's queue (its hidden list, read under the queue's lock). */
    static int queued300() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int n = 0;
        synchronized (queue) {
            // mMessages heads a singly linked list joined by next; walking it only counts pending
            // messages and dispatches none, so the count changes only as messages arrive or the
            // looper is idled.
            for (Message m = getField(queue, "mMessages"); m != null; m = getField(m, "next")) {
                n += m.what == 300 ? 1 : 0;
            }
        }
        return n;
    }

    static SQLiteDatabase db() {
        // Mode 0 is Context.MODE_PRIVATE; each call opens a new handle, which the callers close
        // with try-with-resources.
        return JlhsApp.getApplication().openOrCreateDatabase("jlhs.db", 0, null);
    }

    static String rows(String table) {
        String rows = "";
        // There is no ORDER BY, so the assertions rely on rows coming back in insertion order; a
        // NULL column is concatenated as the text null.
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                rows += c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + "\n";
            }
        }
        return rows;
    }

    @Test
    public void serviceDownloadsAndSavesImagesSkipsDefaultAndLeavesUnreachableOrUnsaved() throws Exception {
        MatOfByte jpg = new MatOfByte();
        // Mat.zeros(6, 8, ...) is 6 rows by 8 columns, so the served JPEG is a black 8x6 image
        // whose 48 pixels the bitmap check below expects.
        Imgcodecs.imencode(".jpg", Mat.zeros(6, 8, CvType.CV_8UC3), jpg);
        byte[] body = jpg.toArray();
        // Port 0 picks a free port; the handler answers every request to /a.jpg with status 200,
        // the exact length and the same JPEG bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.jpg", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Binding and at once closing a socket on the same address gives a port with nothing
        // listening, so badUrl fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.jpg";
        String badUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/a.jpg";
        // The test expects this record to be left untouched: state 0 and saveImgFile still null.
        String defaultUrl = "http://www.school.example/images/default.jpg";
        DbInterface.DbHomenews news = rec(url), bad = rec(badUrl), dflt = rec(defaultUrl), notice = rec(url), unsaved = rec(url);
        // A save path set before the service starts; this is the one record with the working URL
        // that is expected to end at state 0.
        unsaved.saveImgFile = JlhsApp.savePath + "missing/unsaved.jpg";
        Transaction.homenewsList.add(news);
        Transaction.homenewsList.add(bad);
        Transaction.homenoticeList.add(dflt);
        Transaction.homenoticeList.add(notice);
        Transaction.homenoticeList.add(unsaved);
        // homenews exists beforehand with one stale row; the rows expected after the service runs
        // hold only the list's two records, so that row must be gone.
        try (SQLiteDatabase db = db()) {
            db.execSQL("CREATE TABLE homenews (imgFile TEXT, saveImgFile TEXT, state INTEGER)");
            db.execSQL("INSERT INTO homenews VALUES ('old', 'old', 1)");
        }

        // The service's work runs off the test thread; the finally block polls its thread count
        // down to zero after destroy().
        var service = Robolectric.buildService(MainService.class).create();
        try {
            // The main looper is idled only at the end, so each message 300 stays on its queue.
            for (int i = 0; i < 200 && !(news.state == 1 && notice.state == 1 && queued300() == 2); i++) {
                Thread.sleep(50);
            }
            assertEquals(2, queued300());
            // news and notice both use the working URL with no preset save path, so each must end
            // at state 1 with an existing file under savePath and a bitmap of 8*6 pixels.
            for (DbInterface.DbHomenews r : new DbInterface.DbHomenews[]{news, notice}) {
                assertEquals(1, r.state);
                assertTrue(r.saveImgFile.startsWith(JlhsApp.savePath) && new File(r.saveImgFile).exists());
                assertEquals(8 * 6, r.bmp.getWidth() * r.bmp.getHeight());
            }
            assertTrue(dflt.state == 0 && dflt.saveImgFile == null);
            assertTrue(bad.state != 1 && bad.bmp == null);
            // Rows follow list order; bad is stored with state 0, although in memory the test only
            // requires it not to be 1.
            assertEquals(url + " " + news.saveImgFile + " 1\n" + badUrl + " " + bad.saveImgFile + " 0\n", rows("homenews"));
            // homenotice gets dflt, notice and unsaved in list order, and the default image's save
            // path is stored as NULL.
            assertEquals(defaultUrl + " null 0\n" + url + " " + notice.saveImgFile + " 1\n" + url + " " + unsaved.saveImgFile + " 0\n", rows("homenotice"));
            assertTrue(DownloadImgTask.openFileTimes > 0);
            // Only now are the queued messages 300 handled; afterwards none remain and exactly one
            // toast, with the text below, has been shown.
            ShadowLooper.idleMainLooper();
            assertEquals(0, queued300());
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals("对不起，缓存图片文件失败,请检查存储权限！", ShadowToast.getTextOfLatestToast());
        } finally {
            service.destroy();
            // The service's threads are not joined, so this polls their count for up to 10 s
            // before the HTTP server stops.
            for (int i = 0; i < 200 && MainService.atomicGetThreads() != 0; i++) {
                Thread.sleep(50);
            }
            server.stop(0);
            // Both lists are static, so they are emptied for later tests whether or not the
            // assertions passed.
            Transaction.homenewsList.clear();
            Transaction.homenoticeList.clear();
        }
        // Checked after finally, so leftover threads fail the test only when the main assertions
        // passed.
        assertEquals(0, MainService.atomicGetThreads());
    }
}
