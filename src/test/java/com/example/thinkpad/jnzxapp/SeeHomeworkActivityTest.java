/*
 * Checks the screen that shows a homework's answer pages. A row's see-corrections or see-homework
 * button opens SeeHomeworkActivity, and the test watches its pages container. A page counts as
 * shown once it is an ImageView with a bitmap of nonzero width. A page the device already holds
 * must show at once, pages are downloaded into JlhsApp.savePath, and a page that fails to download
 * is replaced by a text line.
 */
package com.example.thinkpad.jnzxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static school.RunApp.waitFor;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.JlhsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

import school.RunApp;

@RunWith(RobolectricTestRunner.class)
public class SeeHomeworkActivityTest extends StubServerTestBase {
    HomeworkActivity list;

    /** Clicks the button of the list's row and opens the screen it starts; returns its pages. */
    LinearLayout open(int position, int buttonId) throws Exception {
        // JUnit makes a new test instance for each test, so the list is built and pulled once per
        // test and reused by later open calls in it.
        if (list == null) {
            list = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
            PullToRefreshListView view = list.findViewById(R.id.homeworkItems);
            RunApp.pull(view, 600);
        }
        list.myHomeworkAdapter.getView(position, null, null).findViewById(buttonId).performClick();
        // The intent the list started builds the page screen, and the pages container is returned.
        return Robolectric.buildActivity(SeeHomeworkActivity.class, Shadows.shadowOf(list).getNextStartedActivity())
                .setup().get().findViewById(R.id.pages);
    }

    static boolean shown(LinearLayout pages, int index) {
        return pages.getChildAt(index) instanceof ImageView
                && ((BitmapDrawable) ((ImageView) pages.getChildAt(index)).getDrawable()).getBitmap().getWidth() > 0;
    }

    @Test
    public void seeCorrectionsDownloadsThePagesAndShowsThem() throws Exception {
        LinearLayout pages = open(0, R.id.seeHomeworkCorrectBtn);
        assertEquals("数学作业12", ((TextView) pages.getRootView().findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(1, pages.getChildCount());
        waitFor(() -> shown(pages, 0));
        assertTrue(shown(pages, 0));
        // The downloaded page is kept under its own name in the homework folder.
        assertTrue(new File(JlhsApp.savePath + "homework/answer_12_1001_3_1.jpg").isFile());
    }

    @Test
    public void seeHomeworkShowsThePagesHeldWithoutADownload() throws Exception {
        String held = JlhsApp.savePath + "homework/answer_12_1001_2_1.jpg";
        Files.copy(new File("stubs/files/answer_12_1001_3_1.jpg").toPath(), new File(held).toPath());
        LinearLayout pages = open(0, R.id.seeHomeworkBtn);
        // Checked without waiting, because a page held on the device needs no download.
        assertTrue(shown(pages, 0));
        // Transfers run in turn: once a later download is in, no download of the held page was made.
        LinearLayout corrected = open(0, R.id.seeHomeworkCorrectBtn);
        waitFor(() -> shown(corrected, 0));
        assertTrue(shown(corrected, 0));
        // StFileTrans renames a .tmp file only on success, so a failed download of the held page
        // would have left this file behind.
        assertFalse(new File(held + ".tmp").exists());
        assertTrue(shown(pages, 0));
    }

    @Test
    public void aPageMissingOnTheServerShowsTheFailure() throws Exception {
        LinearLayout pages = open(4, R.id.seeHomeworkCorrectBtn);
        // Page 2 is missing on the server, so its slot turns into a text line once the download
        // fails, while page 1 still shows.
        waitFor(() -> pages.getChildAt(1) instanceof TextView);
        assertEquals("对不起，第2页下载失败！", ((TextView) pages.getChildAt(1)).getText().toString());
        assertTrue(shown(pages, 0));
    }
}
