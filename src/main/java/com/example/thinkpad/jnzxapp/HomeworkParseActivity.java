package com.example.thinkpad.jnzxapp;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

import java.text.DecimalFormat;

/**
 * The analysis of one submission (extras homeworkID and userID): the homework's name, the score
 * out of the full score, and per question item the class's right answers out of its answers.
 */
public class HomeworkParseActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.activity_homework_parse, "作业分析");

        int homeworkID = getIntent().getIntExtra("homeworkID", 0);
        int userID = getIntent().getIntExtra("userID", 0);
        TextView textViewHomeworkName = (TextView) findViewById(R.id.textViewHomeworkName);
        TextView textViewScore = (TextView) findViewById(R.id.textViewScore);
        LinearLayout itemTotals = (LinearLayout) findViewById(R.id.itemTotals);
        DecimalFormat dnf = new DecimalFormat("###.##");  //保留小数点后2位
        Transaction.homeworkLock.readLock().lock();
        for (DbInterface.DbHomework homework : Transaction.homeworkList) {
            if (homework.homeworkID != homeworkID) {
                continue;
            }
            textViewHomeworkName.setText(homework.homeworkName);
            for (DbInterface.DbHomeworkSubmit homeworkSubmit : homework.homeworkSubmitList) {
                if (homeworkSubmit.userID == userID) {
                    textViewScore.setText(dnf.format(homeworkSubmit.score) + "/" + dnf.format(homework.fullScore));
                }
            }
            // One line per item, e.g. "第1题 30/42".
            for (DbInterface.DbHomeworkItemClassTotal total : homework.itemClassTotalList) {
                TextView line = new TextView(this);
                line.setText("第" + total.itemSeq + "题 " + total.rightCount + "/" + total.totalCount);
                itemTotals.addView(line);
            }
        }
        Transaction.homeworkLock.readLock().unlock();
    }
}
