package com.example.thinkpad.jnzxapp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.HomeworkOpencv;
import com.ralvitec.packet.StFileTrans;
import com.ralvitec.packet.Transaction;

import java.io.File;

/**
 * Hands in one submission: a photo per page is read into the submission's answer card, then the
 * photos are uploaded and the answers sent.
 */
public class HomeworkCommitActivity extends ToolbarActivity {

    HomeworkCommitActivity selfActivity;
    DbInterface.DbHomework homework;
    DbInterface.DbHomeworkSubmit homeworkSubmit;
    /** Per page: the result of parseHomeworkQuestionCardPage, or -3 before the page was read. */
    int[] pageResults;
    TextView[] pageTexts;
    Button commitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.activity_homework_commit, "交作业");
        selfActivity = this;

        homework = Transaction.findHomework(getIntent().getIntExtra("homeworkID", 0));
        homeworkSubmit = Transaction.findHomeworkSubmit(homework, getIntent().getIntExtra("userID", 0));

        ((TextView) findViewById(R.id.textViewHomeworkName)).setText(homework.homeworkName);
        LinearLayout pageItems = findViewById(R.id.pageItems);
        pageResults = new int[homework.pages];
        pageTexts = new TextView[homework.pages];
        for (int pageNO = 1; pageNO <= homework.pages; pageNO++) {
            final int page = pageNO;
            LinearLayout line = new LinearLayout(this);
            Button takePhotoBtn = new Button(this);
            takePhotoBtn.setText("拍第" + pageNO + "页");
            takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(selfActivity,
                            "com.example.thinkpad.jnzxapp.fileprovider", new File(answerFile(1, page))));
                    // The request code is the page number.
                    startActivityForResult(intent, page);
                }
            });
            pageResults[pageNO - 1] = -3;
            pageTexts[pageNO - 1] = new TextView(this);
            pageTexts[pageNO - 1].setText("未拍照");
            line.addView(takePhotoBtn);
            line.addView(pageTexts[pageNO - 1]);
            pageItems.addView(line);
        }

        commitBtn = findViewById(R.id.commitBtn);
        commitBtn.setEnabled(false);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int pageNO = 1; pageNO <= homework.pages; pageNO++) {
                    for (int answerType = 1; answerType <= 2; answerType++) {
                        StFileTrans.addFileTrans(StFileTrans.TRANS_UPLOAD, answerFile(answerType, pageNO),
                                answerFileName(homework.homeworkID, homeworkSubmit.userID, answerType, pageNO));
                    }
                }
                // The reply comes back through MyHandler to commitHomeworkResult.
                Transaction.buildCommitHomeworkTransaction(homework, homeworkSubmit);
            }
        });
    }

    /**
     * The name, on the file server and under savePath's homework/, of a page's photo (answerType 1),
     * the photo warped to the card's frame (2) or the page the teacher corrected (3).
     */
    static String answerFileName(int homeworkID, int userID, int answerType, int pageNO) {
        return "answer_" + homeworkID + "_" + userID + "_" + answerType + "_" + pageNO + ".jpg";
    }

    /** This submission's local file of the page's photo (answerType 1) or of the warped photo (2). */
    String answerFile(int answerType, int pageNO) {
        return JlhsApp.savePath + "homework/" + answerFileName(homework.homeworkID, homeworkSubmit.userID, answerType, pageNO);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        pageTexts[requestCode - 1].setText("正在识别...");
        // Reading the photo takes a while and takes homeworkLock, so it runs off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                final int result = HomeworkOpencv.parseHomeworkQuestionCardPage(answerFile(1, requestCode), homework, homeworkSubmit, requestCode);
                runOnUiThread(new Runnable() {
                    public void run() {
                        showPageResult(requestCode, result);
                    }
                });
            }
        }).start();
    }

    /** Shows what came of reading the page; 提交 is usable once every page was read. */
    void showPageResult(int pageNO, int result) {
        pageResults[pageNO - 1] = result;
        if (result == 0) {
            pageTexts[pageNO - 1].setText("已识别");
        } else if (result == 1) {
            pageTexts[pageNO - 1].setText("已识别,有题未作答");
        } else if (result == -4) {
            pageTexts[pageNO - 1].setText("找不到定位点或二维码,请重拍");
        } else if (result == -2) {
            pageTexts[pageNO - 1].setText("照片无法读取,请重拍");
        } else {
            pageTexts[pageNO - 1].setText("答题卡数据错误");
        }
        boolean allRead = true;
        for (int pageResult : pageResults) {
            allRead = allRead && (pageResult == 0 || pageResult == 1);
        }
        commitBtn.setEnabled(allRead);
    }

    /**
     * The commit's reply: null when it was handed in, else the error text.
     */
    public void commitHomeworkResult(String error) {
        if (error == null) {
            Toast.makeText(JlhsApp.getApplication(), "作业已提交！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(JlhsApp.getApplication(), error, Toast.LENGTH_SHORT).show();
        }
    }
}
