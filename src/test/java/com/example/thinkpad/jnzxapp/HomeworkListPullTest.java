/*
 * Checks pulling the homework list against the server from StubServerTestBase. A pull down fetches
 * the newest homework. A second pull after the server's data changes must update entries in place
 * rather than add them. A pull up from the bottom appends older homework. A stopped server must
 * end the indicator with a toast.
 */
package com.example.thinkpad.jnzxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.packet.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import school.RunApp;

@RunWith(RobolectricTestRunner.class)
public class HomeworkListPullTest extends StubServerTestBase {
    @Test
    public void pullDownAndUpFillTheListFromTheServer() throws Exception {
        HomeworkActivity activity = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        PullToRefreshListView list = activity.findViewById(R.id.homeworkItems);

        RunApp.pull(list, 600);
        // Ten homework are held but there are 12 rows, because the adapter shows one row per
        // submission rather than per homework.
        assertEquals(10, Transaction.homeworkList.size());
        assertEquals(12, activity.myHomeworkAdapter.getCount());
        assertEquals(12, Transaction.homeworkList.get(0).homeworkID);

        synchronized (server.data) {
            server.data.getJSONArray("homeworkList").getJSONObject(1).put("homeworkName", "语文作业11(改)");
        }
        RunApp.pull(list, 600);
        // Still 10, because saveHomeworkList swaps each returned homework for the held one with
        // the same id.
        assertEquals(10, Transaction.homeworkList.size());
        assertEquals("语文作业11(改)", Transaction.homeworkList.get(1).homeworkName);
        // Row 3 belongs to homework 11, so the rows are rebuilt from the updated list and not only
        // the shared data.
        assertEquals("语文作业11(改)", activity.homeworkItemList.get(3).get("homeworkName"));

        ListView rows = list.getRefreshableView();
        // After the selection, measure and layout are run by hand so that the last rows count as
        // on screen before the pull from the bottom.
        rows.setSelection(rows.getCount() - 2);
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        RunApp.pull(list, -600);
        assertEquals(12, Transaction.homeworkList.size());
        assertEquals(14, activity.myHomeworkAdapter.getCount());
        // The two older homework are added and the list is re-sorted newest first, which puts id 1
        // last at index 11.
        assertEquals(1, Transaction.homeworkList.get(11).homeworkID);
    }

    @Test
    public void aStoppedServerGivesAToastAndEndsTheIndicator() throws Exception {
        HomeworkActivity activity = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        PullToRefreshListView list = activity.findViewById(R.id.homeworkItems);
        // Stopped before the pull, so the request cannot reach the server.
        server.stop();
        RunApp.pull(list, 600);
        // The refresh indicator must end on failure too, not only when data arrives.
        assertFalse(list.isRefreshing());
        assertEquals("对不起，无法连接服务器！", ShadowToast.getTextOfLatestToast());
    }
}
