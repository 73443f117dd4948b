/*
 * Checks the analysis button of a homework row. The list is pulled, 分析 is clicked, and the test
 * waits for the progress dialog to close. A graded row must open HomeworkParseActivity with one
 * line per question item of the class totals. A homework the server has no totals for must show
 * the server's reply text as a toast and open nothing.
 */
package com.example.thinkpad.jnzxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static school.RunApp.waitFor;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import school.RunApp;

@RunWith(RobolectricTestRunner.class)
public class HomeworkParseActivityTest extends StubServerTestBase {
    HomeworkActivity activity;

    /** Pulls the list, clicks 分析 on the row, and waits for the spinner to close. */
    void parse(int position) throws Exception {
        activity = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        PullToRefreshListView list = activity.findViewById(R.id.homeworkItems);
        RunApp.pull(list, 600);
        // The refreshable ListView is given as the parent so the row is inflated as the list would
        // inflate it.
        activity.myHomeworkAdapter.getView(position, null, list.getRefreshableView()).findViewById(R.id.parseHomeworkBtn).performClick();
        // The dialog opens on the click itself, before any reply. The check after waitFor fails
        // the test if the wait ended with the dialog still open.
        assertTrue(activity.progressDialog.isShowing());
        waitFor(() -> !activity.progressDialog.isShowing());
        assertFalse(activity.progressDialog.isShowing());
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void parseOnAGradedRowShowsTheClassTotals() throws Exception {
        parse(0);
        HomeworkParseActivity parse = Robolectric.buildActivity(HomeworkParseActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("<返回", text(parse.findViewById(R.id.toolbar_back)));
        assertEquals("数学作业12", text(parse.findViewById(R.id.textViewHomeworkName)));
        assertEquals("85.5/100", text(parse.findViewById(R.id.textViewScore)));
        LinearLayout items = parse.findViewById(R.id.itemTotals);
        // Four lines, one for each entry of the homework's itemClassTotalList.
        assertEquals(4, items.getChildCount());
        assertEquals("第1题 30/42", text((TextView) items.getChildAt(0)));
        assertEquals("第4题 18/42", text((TextView) items.getChildAt(3)));
        parse.findViewById(R.id.toolbar_back).performClick();
        assertTrue(parse.isFinishing());
    }

    @Test
    public void aHomeworkWithoutTotalsShowsTheServersText() throws Exception {
        parse(4);
        // The server answered with an error, so processReply passed the body as the error text,
        // and that text appears here unchanged.
        assertEquals("对不起，该作业还未批改完，暂无分析！", ShadowToast.getTextOfLatestToast());
        // Nothing is started on the error path.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
