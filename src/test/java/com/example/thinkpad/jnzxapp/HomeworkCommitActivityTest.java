/*
 * Drives the hand-in path against the server set up by StubServerTestBase. The list is pulled, and
 * a row's commit button opens HomeworkCommitActivity. A built page image is written where the
 * camera intent asked, and its recognition result is read from the page's line. Committing then
 * uploads the answer page files and sets the server's submission state to 1. The second test
 * covers a row whose card is missing and a photo with part of the page painted over, which must
 * leave commit disabled.
 */
package com.example.thinkpad.jnzxapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static school.RunApp.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.HomeworkOpencvTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import school.RunApp;

@RunWith(RobolectricTestRunner.class)
public class HomeworkCommitActivityTest extends StubServerTestBase {
    ActivityController<HomeworkActivity> listController;

    /** The list pulled from the stand-in: row 3 is homework 11 of user 1001, row 5 homework 9, whose card is missing. */
    @Before
    public void pullTheList() throws Exception {
        // FileProvider keeps the folders it found first; each test has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        listController = Robolectric.buildActivity(HomeworkActivity.class).setup();
        PullToRefreshListView list = listController.get().findViewById(R.id.homeworkItems);
        RunApp.pull(list, 600);
    }

    View row(int position) {
        return listController.get().myHomeworkAdapter.getView(position, null, null);
    }

    /** Clicks the row's 交作业 and opens what it started, or gives null when it started nothing. */
    HomeworkCommitActivity clickCommit(int position) {
        row(position).findViewById(R.id.commitHomeworkBtn).performClick();
        Intent intent = shadowOf(listController.get()).getNextStartedActivity();
        // Robolectric records started intents instead of launching them, so a null intent shows
        // that the click started nothing.
        return intent == null ? null : Robolectric.buildActivity(HomeworkCommitActivity.class, intent).setup().get();
    }

    /** Takes page 1's photo: the camera saves page where it was asked to; gives what the page's line then says. */
    static String takePhoto(HomeworkCommitActivity activity, Mat page) throws Exception {
        ((ViewGroup) activity.pageTexts[0].getParent()).getChildAt(0).performClick();
        // The camera was asked for a result with EXTRA_OUTPUT. The checked file name carries
        // homework 11 and user 1001.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("answer_11_1001_1_1.jpg", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // No camera runs under Robolectric, so the test writes the image itself to the file the
        // intent named.
        Imgcodecs.imwrite(JlhsApp.savePath + "homework/answer_11_1001_1_1.jpg", page);
        // Data is null because with EXTRA_OUTPUT the photo is in the file, not in the result
        // intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // Recognition runs in the background. The line starts with 正在 while it works, so the test
        // waits until that text is gone.
        waitFor(() -> !activity.pageTexts[0].getText().toString().startsWith("正在"));
        return activity.pageTexts[0].getText().toString();
    }

    @Test
    public void aPagePhotoIsReadAndHandedInAndTheListShowsIt() throws Exception {
        HomeworkCommitActivity activity = clickCommit(3);
        // Paused and stopped as when the commit screen covers the list, so that restart().resume()
        // at the end replays the return to it.
        listController.pause().stop();
        assertEquals("语文作业11", ((TextView) activity.findViewById(R.id.textViewHomeworkName)).getText().toString());
        // Commit stays disabled until at least one page has been read.
        assertFalse(activity.commitBtn.isEnabled());

        assertEquals("已识别", takePhoto(activity, HomeworkOpencvTest.photo("511_1_1", 210, 300, 630, 300, 150, 400, 510, 400)));
        assertTrue(activity.commitBtn.isEnabled());
        activity.commitBtn.performClick();
        waitFor(activity::isFinishing);
        assertEquals("作业已提交！", ShadowToast.getTextOfLatestToast());

        // Committing uploads page 1's photo and a second file for page 2. Uploads finish after the
        // activity closes, so each file is awaited until its length matches and then compared byte
        // for byte.
        for (String name : new String[]{"answer_11_1001_1_1.jpg", "answer_11_1001_2_1.jpg"}) {
            File local = new File(JlhsApp.savePath + "homework/" + name);
            File uploaded = new File(serverFolder, name);
            waitFor(() -> uploaded.length() == local.length());
            assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(uploaded.toPath()));
        }
        // Locked because the server thread changes server.data while handling requests.
        synchronized (server.data) {
            JSONObject submit = server.data.getJSONArray("homeworkList").getJSONObject(1).getJSONArray("homeworkSubmitList").getJSONObject(0);
            assertEquals(1, submit.getInt("state"));
            // Counts the selected options: splitting on the marker gives one more piece than it
            // has occurrences, so four marks give five pieces.
            assertEquals(4, submit.getJSONArray("answerCardList").toString().split("\"isSelected\":1").length - 1);
        }

        listController.restart().resume();
        assertEquals("作业已交暂未批改", ((TextView) row(3).findViewById(R.id.textViewScore)).getText().toString());
    }

    @Test
    public void aRowWithoutItsCardOpensNothingAndAPhotoWithoutCornerMarksKeepsCommitUnusable() throws Exception {
        // Row 5 is the homework whose card is missing, so the click shows a toast and starts no
        // screen.
        assertNull(clickCommit(5));
        assertEquals("对不起，作业信息正在下载中,请稍后再交作业！", ShadowToast.getTextOfLatestToast());

        HomeworkCommitActivity activity = clickCommit(3);
        Mat page = HomeworkOpencvTest.photo("511_1_1", 210, 300, 630, 300, 150, 400, 510, 400);
        // Thickness -1 fills the rectangle, painting a solid white square over that area of the
        // page so that recognition fails.
        Imgproc.rectangle(page, new Point(1023, 1501), new Point(1063, 1541), new Scalar(255, 255, 255), -1);
        assertEquals("找不到定位点或二维码,请重拍", takePhoto(activity, page));
        assertFalse(activity.commitBtn.isEnabled());
    }
}
