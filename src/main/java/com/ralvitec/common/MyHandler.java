package com.ralvitec.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.example.thinkpad.jnzxapp.HomeworkActivity;
import com.example.thinkpad.jnzxapp.HomeworkCommitActivity;
import com.example.thinkpad.jnzxapp.SeeHomeworkActivity;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.StFileTrans;

/**
 * Carries the background threads' results to the main thread and hands each to the open screen that
 * waits for it.
 */
public class MyHandler extends Handler {
    /** The homework list changed; obj is null, or the error text when the request failed. */
    public static final int MSG_HOMEWORK_LIST = 100;
    /** Class totals arrived; obj is Object[]{homework, homeworkSubmit}. */
    public static final int MSG_HOMEWORK_PARSE_OK = 110;
    /** Class totals failed; obj is the error text. */
    public static final int MSG_HOMEWORK_PARSE_ERROR = 111;
    /** A homework commit ended; obj is null on success, else the error text. */
    public static final int MSG_HOMEWORK_COMMIT = 120;
    /** A file transfer ended, done or failed; obj is the StFileTrans. */
    public static final int MSG_FILE_TRANS = 200;

    private static MyHandler handler;

    private MyHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized void sendMessageTrans(int what, Object obj) {
        if (handler == null) {
            handler = new MyHandler();
        }
        handler.obtainMessage(what, obj).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        HomeworkActivity homeworkActivity = JlhsApp.getActivity(HomeworkActivity.class);
        switch (msg.what) {
            case MSG_HOMEWORK_LIST:
                if (msg.obj != null) {
                    Toast.makeText(JlhsApp.getApplication(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                }
                if (homeworkActivity != null) {
                    homeworkActivity.initHomeworkItem(1);
                }
                break;
            case MSG_HOMEWORK_PARSE_OK:
                if (homeworkActivity != null) {
                    Object[] objs = (Object[]) msg.obj;
                    homeworkActivity.getHomeworkParseOK((DbInterface.DbHomework) objs[0], (DbInterface.DbHomeworkSubmit) objs[1]);
                }
                break;
            case MSG_HOMEWORK_PARSE_ERROR:
                if (homeworkActivity != null) {
                    homeworkActivity.getHomeworkParseError((String) msg.obj);
                }
                break;
            case MSG_HOMEWORK_COMMIT:
                HomeworkCommitActivity commitActivity = JlhsApp.getActivity(HomeworkCommitActivity.class);
                if (commitActivity != null) {
                    commitActivity.commitHomeworkResult((String) msg.obj);
                }
                break;
            case MSG_FILE_TRANS:
                SeeHomeworkActivity seeActivity = JlhsApp.getActivity(SeeHomeworkActivity.class);
                if (seeActivity != null) {
                    seeActivity.fileTransFinished((StFileTrans) msg.obj);
                }
                break;
            default:
                break;
        }
    }
}
