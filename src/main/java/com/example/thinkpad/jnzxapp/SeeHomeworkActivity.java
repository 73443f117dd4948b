package com.example.thinkpad.jnzxapp;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.StFileTrans;
import com.ralvitec.packet.Transaction;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows one image per page of a submission: answerType 2 the pages handed in, 3 the pages the
 * teacher corrected. A page not held locally is downloaded from the file server and shown when it
 * arrives.
 */
public class SeeHomeworkActivity extends ToolbarActivity {

    LinearLayout pagesLayout;
    /** The local file of each page, in page order, matching pagesLayout's children. */
    ArrayList<String> pageFiles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int homeworkID = getIntent().getIntExtra("homeworkID", 0);
        int userID = getIntent().getIntExtra("userID", 0);
        int answerType = getIntent().getIntExtra("answerType", 2);
        DbInterface.DbHomework homework = Transaction.findHomework(homeworkID);
        setContentViewWithToolbar(R.layout.activity_see_homework, homework.homeworkName);

        pagesLayout = (LinearLayout) findViewById(R.id.pages);
        for (int pageNO = 1; pageNO <= homework.pages; pageNO++) {
            String fileName = HomeworkCommitActivity.answerFileName(homeworkID, userID, answerType, pageNO);
            String localFile = JlhsApp.savePath + "homework/" + fileName;
            pageFiles.add(localFile);
            pagesLayout.addView(new View(this));
            if (new File(localFile).exists()) {
                showPage(pageNO - 1, true);
            } else {
                StFileTrans.addFileTrans(StFileTrans.TRANS_DOWNLOAD, localFile, fileName);
            }
        }
    }

    /**
     * Puts the page's image, or the failure text when it could not be had, in the page's place.
     */
    void showPage(int index, boolean ok) {
        View view;
        if (ok) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(BitmapFactory.decodeFile(pageFiles.get(index)));
            view = imageView;
        } else {
            TextView textView = new TextView(this);
            textView.setText("对不起，第" + (index + 1) + "页下载失败！");
            view = textView;
        }
        pagesLayout.removeViewAt(index);
        pagesLayout.addView(view, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Called on the main thread when a file transfer ends; shows the page it brought, if it is one
     * of this screen's.
     */
    public void fileTransFinished(StFileTrans trans) {
        int index = pageFiles.indexOf(trans.localFile);
        if (index >= 0) {
            showPage(index, trans.state == StFileTrans.STATE_DONE);
        }
    }
}
