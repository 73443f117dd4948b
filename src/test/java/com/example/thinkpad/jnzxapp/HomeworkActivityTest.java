/*
 * Fills Transaction.homeworkList directly, with no server, then opens HomeworkActivity and checks
 * what the adapter shows for each submission state. The row count shows one row per submission.
 * Recycled row views must be fully rewritten for a new state, and the toolbar back view must
 * finish the activity.
 */
package com.example.thinkpad.jnzxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeworkActivityTest {
    /**
     * Builds a homework from relaxed JSON, with unquoted keys and single quotes, through the same
     * DbInterface.fromJson that saveHomeworkList uses.
     */
    static DbInterface.DbHomework homework(String json) throws Exception {
        return DbInterface.fromJson(new JSONObject(json), DbInterface.DbHomework.class);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Joins the texts of the visible buttons in a fixed order, so one assertion checks both which
     * buttons show and their order. Hidden buttons are left out.
     */
    static String buttons(View row) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.commitHomeworkBtn, R.id.seeHomeworkCorrectBtn, R.id.seeHomeworkBtn, R.id.parseHomeworkBtn}) {
            Button button = row.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                shown.append(button.getText()).append(' ');
            }
        }
        return shown.toString().trim();
    }

    @Test
    public void listShowsOneRowPerSubmissionWithItsStateAndBackCloses() throws Exception {
        // homeworkList is static and survives between tests in the same process, so it is emptied
        // first.
        Transaction.homeworkList.clear();
        Transaction.homeworkList.add(homework("{homeworkID:2,homeworkName:'数学练习',courseName:'数学',assignmentTime:'2026-12-15 08:30',fullScore:100.0,"
                + "homeworkSubmitList:[{userID:7,userName:'张三',state:2,score:85.5},{userID:8,userName:'李四',state:1},{userID:9,userName:'王五',state:0}]}"));
        Transaction.homeworkList.add(homework("{homeworkID:1,homeworkName:'语文',courseName:'语文',assignmentTime:'2026-12-14 09:00',fullScore:50,"
                + "homeworkSubmitList:[{userID:7,userName:'张三',state:3}]}"));
        Transaction.homeworkList.add(homework("{homeworkID:3,homeworkName:'空',courseName:'英语',assignmentTime:'2026-12-13 09:00'}"));

        ActivityController<HomeworkActivity> controller = Robolectric.buildActivity(HomeworkActivity.class).setup();
        HomeworkActivity activity = controller.get();
        HomeworkActivity.MyHomeworkAdapter adapter = activity.myHomeworkAdapter;
        // 4 comes from the three submissions of homework 2 plus the one of homework 1. Homework 3
        // has no submissions and so adds no row.
        assertEquals(4, adapter.getCount());

        View row = adapter.getView(0, null, null);
        assertEquals("数学", text(row, R.id.textViewCourseName));
        assertEquals("12-15", text(row, R.id.textViewAssignmentTime));
        assertEquals("张三", text(row, R.id.textViewStudentName));
        // A graded row (state 2) shows score/fullScore, with 85.5 and 100.0 printed as "85.5/100".
        assertEquals("85.5/100", text(row, R.id.textViewScore));
        assertEquals("看批改 看作业 分析", buttons(row));

        // The same view recycled through the other states keeps nothing of the row before.
        View recycled = adapter.getView(1, row, null);
        // Row 1 is a state-1 submission. Passing the old view as convertView checks that the score
        // text and buttons of row 0 are replaced.
        assertEquals("作业已交暂未批改", text(recycled, R.id.textViewScore));
        assertEquals("重交作业 看作业", buttons(recycled));
        // Row 3 is homework 1's only submission, whose state 3 is shown as not handed in, with
        // only the hand-in button.
        adapter.getView(3, recycled, null);
        assertEquals("作业未交", text(recycled, R.id.textViewScore));
        assertEquals("交作业", buttons(recycled));
        assertEquals("张三", text(recycled, R.id.textViewStudentName));

        ((TextView) activity.findViewById(R.id.toolbar_back)).performClick();
        assertTrue(activity.isFinishing());
    }
}
