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

        DbInterface.DbHomework homework = Transaction.findHomework(getIntent().getIntExtra("homeworkID", 0));
        DbInterface.DbHomeworkSubmit homeworkSubmit = Transaction.findHomeworkSubmit(homework, getIntent().getIntExtra("userID", 0));
        DecimalFormat dnf = new DecimalFormat("###.##");  //保留小数点后2位
        ((TextView) findViewById(R.id.textViewHomeworkName)).setText(homework.homeworkName);
        ((TextView) findViewById(R.id.textViewScore)).setText(dnf.format(homeworkSubmit.score) + "/" + dnf.format(homework.fullScore));
        LinearLayout itemTotals = findViewById(R.id.itemTotals);
        // One line per item, e.g. "第1题 30/42".
        for (DbInterface.DbHomeworkItemClassTotal total : homework.itemClassTotalList) {
            TextView line = new TextView(this);
            line.setText("第" + total.itemSeq + "题 " + total.rightCount + "/" + total.totalCount);
            itemTotals.addView(line);
        }
    }
}
