/*
 * Shows the signed-in user's homework as a pull-to-refresh list with one row per submission record
 * of each homework in the shared Transaction.homeworkList. getData copies that shared list into
 * homeworkItemList while holding its read lock, and MyHomeworkAdapter draws rows from the copy by
 * position. onCreate builds the list once with initHomeworkItem(0), and each onStart rebuilds and
 * redraws it with initHomeworkItem(1). Pull gestures only issue list transactions. The row buttons
 * open the submit or view screens, or start an analysis request whose spinner is closed by
 * getHomeworkParseOK or getHomeworkParseError.
 */
package com.example.thinkpad.jnzxapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.LoadingLayoutProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeworkActivity extends AppCompatActivity {

    /**
     * Its pull header and footer are set up in onCreate. The adapter and the refresh listener are
     * attached to it only once, in initHomeworkItem(0).
     */
    PullToRefreshListView ptlvHomeworkItems;

    LoadingLayoutProxy pullDownProxy;
    LoadingLayoutProxy pullUpProxy;
    /**
     * Flattened rows, each a map of field names to values. getData rebuilds it, and the adapter
     * indexes it directly, so it must be refilled before notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object> > homeworkItemList = new ArrayList<HashMap<String, Object>>();
    MyHomeworkAdapter myHomeworkAdapter;
    /**
     * Lets the anonymous listeners reach the activity, since inside them this refers to the
     * listener.
     */
    HomeworkActivity selfActivity;
    /**
     * One dialog is created in onCreate and reused. The analysis button shows it, and only
     * getHomeworkParseOK or getHomeworkParseError cancels it.
     */
    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework);

        selfActivity = this;
        JlhsApp.addActivity(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is hidden so the custom toolbar_title text view is the only title
        // shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textViewTitle = findViewById(R.id.toolbar_title);
        textViewTitle.setText(R.string.app_name);
        TextView textViewReturn = findViewById(R.id.toolbar_back);
        textViewReturn.setText("<返回");
        textViewReturn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        // Built once here rather than per click, so the callbacks at the end of the class can test
        // isShowing on the same instance.
        progressDialog = new ProgressDialog(selfActivity);

        ptlvHomeworkItems = findViewById(R.id.homeworkItems);
        //设置模式为上拉和下拉加载
        ptlvHomeworkItems.setMode(PullToRefreshBase.Mode.BOTH);
        //下拉刷新文字的描述
        pullDownProxy = (LoadingLayoutProxy) ptlvHomeworkItems.getLoadingLayoutProxy(true, false);
        pullDownProxy.setReleaseLabel("您好,松开将加载最新作业!");
        pullDownProxy.setRefreshingLabel("您好,正在获取最新家庭作业,请稍候...");

        // 上拉刷新文字的描述
        pullUpProxy = (LoadingLayoutProxy) ptlvHomeworkItems.getLoadingLayoutProxy(false, true);
        pullUpProxy.setReleaseLabel("您好,松开将加载更多作业!");
        pullUpProxy.setRefreshingLabel("您好,正在获取更多家庭作业,请稍候...");

        // Mode 0 creates the adapter. onCreate always runs before onStart, so myHomeworkAdapter is
        // non-null when onStart calls the refresh branch.
        initHomeworkItem(0);
    }


    @Override
    protected void onStart() {
        super.onStart();
        JlhsApp.atomicSetForeground(true);
        // Runs every time the screen becomes visible, including right after onCreate and on return
        // from the screens opened below. Rows therefore reflect whatever the shared list holds at
        // that moment.
        initHomeworkItem(1);
    }


    /**
     * dataSetChanged is a mode switch, not a flag about data. 0 performs first-time setup, and any
     * other value refreshes the rows, notifies the adapter and ends the pull animation.
     */
    public void initHomeworkItem(int dataSetChanged){
        if (dataSetChanged == 0){    //首次初始化列表
            // Filled before setAdapter so the first getCount already sees the rows.
            getData();
            //设置适配器
            myHomeworkAdapter = new MyHomeworkAdapter(this);
            ptlvHomeworkItems.setAdapter(myHomeworkAdapter);
            // 设置监听器
            ptlvHomeworkItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                // 下拉刷新
                public void onPullDownToRefresh(
                        PullToRefreshBase<ListView> refreshView) {
                    // Only sends the request. homeworkItemList is not touched here, so new rows
                    // appear only after a later initHomeworkItem call with a nonzero value.
                    Transaction.buildGetStudentHomeworkListTransaction(NetInterface.userID, 0, 0, 0);
                }
                // 上拉刷新
                public void onPullUpToRefresh(
                        PullToRefreshBase<ListView> refreshView) {
                    // Counts homework entries, not list rows, because homeworkList holds one entry
                    // per homework while a row exists per submission.
                    int records = Transaction.homeworkList.size();
                    // Asks for the next ten records after those held. For example, with 20 loaded
                    // it passes 21 and 30.
                    Transaction.buildGetStudentHomeworkListTransaction(NetInterface.userID, 0, records+1, records+10);
                }
            });
        }else{
            getData();
            myHomeworkAdapter.notifyDataSetChanged();
            // Stops the header or footer spinner left running by a pull; the pull listeners never
            // call it themselves.
            ptlvHomeworkItems.onRefreshComplete();
        }
    }

    /**
     * Builds one row per (homework, submission) pair. Two homeworks with 3 and 1 submissions give
     * 4 rows. A homework with an empty submission list gives no row.
     */
    public void getData()
    {
        // Cleared first so repeated refreshes replace rows instead of appending duplicates.
        homeworkItemList.clear();
        // The read lock is held across the whole copy so the shared list and its nested submit
        // lists are read in one consistent pass. It must be released by the unlock after the loop.
        Transaction.homeworkLock.readLock().lock();
        for (int i = 0; i < Transaction.homeworkList.size(); i++) {
            DbInterface.DbHomework homeworkItem = Transaction.homeworkList.get(i);
            for (int j = 0; j < homeworkItem.homeworkSubmitList.size(); j++) {
                DbInterface.DbHomeworkSubmit homeworkSubmitItem = homeworkItem.homeworkSubmitList.get(j);
                HashMap<String, Object> item_hashmap = new HashMap<String, Object>();
                // The whole homework object is stored besides the copied fields, because getView
                // and every button listener read it back through the "homework" key.
                item_hashmap.put("homework", homeworkItem);
                item_hashmap.put("homeworkID", homeworkItem.homeworkID);
                item_hashmap.put("homeworkName", homeworkItem.homeworkName);
                item_hashmap.put("questionCardID", homeworkItem.questionCardID);
                item_hashmap.put("questionPaperID", homeworkItem.questionPaperID);
                item_hashmap.put("questionPaperName", homeworkItem.questionPaperName);
                item_hashmap.put("courseID", homeworkItem.courseID);
                item_hashmap.put("courseName", homeworkItem.courseName);
                item_hashmap.put("classID", homeworkItem.classID);
                item_hashmap.put("className", homeworkItem.className);
                item_hashmap.put("teacherID", homeworkItem.teacherID);
                item_hashmap.put("teacherName", homeworkItem.teacherName);
                item_hashmap.put("assignmentTime", homeworkItem.assignmentTime);
                item_hashmap.put("fullScore", homeworkItem.fullScore);
                item_hashmap.put("pages", homeworkItem.pages);
                item_hashmap.put("remark", homeworkItem.remark);

                // The whole submission object is stored for the same reason. Its state and score
                // drive the row's buttons and score text.
                item_hashmap.put("homeworkSubmit", homeworkSubmitItem);
                item_hashmap.put("userID", homeworkSubmitItem.userID);
                item_hashmap.put("studentName", homeworkSubmitItem.userName);
                item_hashmap.put("studentID", homeworkSubmitItem.studentID);
                item_hashmap.put("submitScore", homeworkSubmitItem.score);
                item_hashmap.put("submitState", homeworkSubmitItem.state);

                homeworkItemList.add(item_hashmap);
            }
        }
        Transaction.homeworkLock.readLock().unlock();
    }

    /**
     * 作业列表 Item 的控件封装
     */
    class HomeworkItem
    {
        /**
         * View holder for one inflated row. It is set as the tag of the row view and of all four
         * buttons, so a click can reach the row's data through the button alone.
         */
        public RelativeLayout item_left;
        public RelativeLayout item_right;
        public TextView textViewCourseName;
        public TextView textViewHomeworkName;
        public TextView textViewAssignmentTime;
        public TextView textViewStudentName;
        public TextView textViewScore;
        public Button commitHomeworkBtn;
        public Button seeHomeworkCorrectBtn;
        public Button seeHomeworkBtn;
        public Button parseHomeworkBtn;

        /**
         * Reassigned on every getView call, so a recycled row view always points at the map for
         * the position it is currently showing.
         */
        public HashMap<String, Object> hashObject = null;
    }

    /**
     * 作业列表的适配器
     */
    class MyHomeworkAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public MyHomeworkAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return homeworkItemList.size();
        }

        public Object getItem(int position) {
            return homeworkItemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is offered, otherwise reuses the holder from
         * its tag. It then writes all texts and button states, since a recycled view still carries
         * the previous row's values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            HomeworkItem item = null;
            if(convertView == null){
                convertView = layoutInflater.inflate(R.layout.homework_item, null);
                item = new HomeworkItem();
                item.item_left = convertView.findViewById(R.id.item_left);
                item.item_right = convertView.findViewById(R.id.item_right);
                item.textViewCourseName = convertView.findViewById(R.id.textViewCourseName);
                item.textViewHomeworkName = convertView.findViewById(R.id.textViewHomeworkName);
                item.textViewAssignmentTime = convertView.findViewById(R.id.textViewAssignmentTime);
                item.textViewStudentName = convertView.findViewById(R.id.textViewStudentName);
                item.textViewScore = convertView.findViewById(R.id.textViewScore);

                item.commitHomeworkBtn = convertView.findViewById(R.id.commitHomeworkBtn);
                // The tag lets the listener read item.hashObject at click time instead of a
                // captured position.
                item.commitHomeworkBtn.setTag(item);
                item.seeHomeworkCorrectBtn = convertView.findViewById(R.id.seeHomeworkCorrectBtn);
                item.seeHomeworkCorrectBtn.setTag(item);
                item.seeHomeworkBtn = convertView.findViewById(R.id.seeHomeworkBtn);
                item.seeHomeworkBtn.setTag(item);
                item.parseHomeworkBtn = convertView.findViewById(R.id.parseHomeworkBtn);
                item.parseHomeworkBtn.setTag(item);

                item.hashObject = homeworkItemList.get(position);
                convertView.setTag(item);

            }else{
                item = (HomeworkItem)convertView.getTag();

                // Without this reassignment the buttons of a recycled row would act on the
                // homework it showed before.
                item.hashObject = homeworkItemList.get(position);
            }

            // 作业概要
            item.textViewCourseName.setText((String)(homeworkItemList.get(position).get("courseName")));
            item.textViewHomeworkName.setText((String)(homeworkItemList.get(position).get("homeworkName")));
            // Keeps characters 5 through 9 of assignmentTime. The string must be at least 10
            // characters long or substring throws.
            item.textViewAssignmentTime.setText(((String)(homeworkItemList.get(position).get("assignmentTime"))).substring(5,10));
            item.textViewStudentName.setText((String)(homeworkItemList.get(position).get("studentName")));

            DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");
            DbInterface.DbHomeworkSubmit homeworkSubmit = (DbInterface.DbHomeworkSubmit)item.hashObject.get("homeworkSubmit");
            // State 2 shows the score over the full mark. DecimalFormat "###.##" keeps at most two
            // decimals and drops trailing zeros, so 87.456 and 100.0 print as "87.46/100".
            if ( homeworkSubmit.state == 2){
                DecimalFormat dnf = new DecimalFormat("###.##");  //保留小数点后2位
                item.textViewScore.setText(dnf.format(homeworkSubmit.score)+"/"+dnf.format(homework.fullScore));
                item.commitHomeworkBtn.setVisibility(View.GONE);
                item.seeHomeworkCorrectBtn.setVisibility(View.VISIBLE);
                item.seeHomeworkBtn.setVisibility(View.VISIBLE);
                item.parseHomeworkBtn.setVisibility(View.VISIBLE);
            }else if ( homeworkSubmit.state == 1){
                item.textViewScore.setText("作业已交暂未批改");
                item.commitHomeworkBtn.setText("重交作业");
                item.commitHomeworkBtn.setVisibility(View.VISIBLE);
                item.seeHomeworkCorrectBtn.setVisibility(View.GONE);
                item.seeHomeworkBtn.setVisibility(View.VISIBLE);
                item.parseHomeworkBtn.setVisibility(View.GONE);
            }else{
                item.textViewScore.setText("作业未交");
                item.commitHomeworkBtn.setText("交作业");
                item.commitHomeworkBtn.setVisibility(View.VISIBLE);
                item.seeHomeworkCorrectBtn.setVisibility(View.GONE);
                item.seeHomeworkBtn.setVisibility(View.GONE);
                item.parseHomeworkBtn.setVisibility(View.GONE);
            }

            // Reapplied on every bind so a recycled view cannot keep a different gravity or
            // visibility.
            item.textViewHomeworkName.setGravity(Gravity.LEFT);

            item.textViewCourseName.setVisibility(View.VISIBLE);
            item.textViewAssignmentTime.setVisibility(View.VISIBLE);
            item.textViewStudentName.setVisibility(View.VISIBLE);
            item.textViewScore.setVisibility(View.VISIBLE);

            //监听事件
            item.commitHomeworkBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HomeworkItem item = (HomeworkItem)v.getTag();

                    DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");
                    DbInterface.DbHomeworkSubmit homeworkSubmit = (DbInterface.DbHomeworkSubmit)item.hashObject.get("homeworkSubmit");
                    // Only a result of 1 opens the submit screen; any other value shows a toast
                    // saying the homework data is still downloading. All four buttons use the same
                    // check.
                    if (DbInterface.checkHomeworkAnswerCardCanCommit(homework, homeworkSubmit) == 1) {
                        Intent intent = new Intent(getApplicationContext(), HomeworkCommitActivity.class);
                        intent.putExtra("homeworkID", homework.homeworkID);
                        intent.putExtra("userID", homeworkSubmit.userID);
                        startActivity(intent);
                    } else {
                        Toast.makeText(JlhsApp.getApplication(), "对不起，作业信息正在下载中,请稍后再交作业！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            item.seeHomeworkCorrectBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HomeworkItem item = (HomeworkItem)v.getTag();

                    DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");
                    DbInterface.DbHomeworkSubmit homeworkSubmit = (DbInterface.DbHomeworkSubmit)item.hashObject.get("homeworkSubmit");
                    if (DbInterface.checkHomeworkAnswerCardCanCommit(homework, homeworkSubmit) == 1) {
                        Intent intent = new Intent(getApplicationContext(), SeeHomeworkActivity.class);
                        // Uses the same screen and processType as the view button below; only
                        // answerType differs, 3 here and 2 there.
                        intent.putExtra("processType", 1);
                        intent.putExtra("homeworkID", homework.homeworkID);
                        intent.putExtra("userID", homeworkSubmit.userID);
                        intent.putExtra("answerType", 3);
                        startActivity(intent);
                    } else {
                        Toast.makeText(JlhsApp.getApplication(), "对不起，作业信息正在下载中,请稍后再看！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            item.seeHomeworkBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HomeworkItem item = (HomeworkItem)v.getTag();

                    DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");
                    DbInterface.DbHomeworkSubmit homeworkSubmit = (DbInterface.DbHomeworkSubmit)item.hashObject.get("homeworkSubmit");
                    if (DbInterface.checkHomeworkAnswerCardCanCommit(homework, homeworkSubmit) == 1) {
                        Intent intent = new Intent(getApplicationContext(), SeeHomeworkActivity.class);
                        intent.putExtra("processType", 1);
                        intent.putExtra("homeworkID", homework.homeworkID);
                        intent.putExtra("userID", homeworkSubmit.userID);
                        intent.putExtra("answerType", 2);
                        startActivity(intent);
                    } else {
                        Toast.makeText(JlhsApp.getApplication(), "对不起，作业信息正在下载中,请稍后再看！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            item.parseHomeworkBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HomeworkItem item = (HomeworkItem)v.getTag();

                    DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");
                    DbInterface.DbHomeworkSubmit homeworkSubmit = (DbInterface.DbHomeworkSubmit)item.hashObject.get("homeworkSubmit");
                    if (DbInterface.checkHomeworkAnswerCardCanCommit(homework, homeworkSubmit) == 1) {
                        // Starts the request, then shows a spinner that the back key cannot
                        // dismiss because setCancelable is false. It stays up until one of the two
                        // callbacks below cancels it.
                        Transaction.buildGetHomeworkItemClassTotalTransaction(homework, homeworkSubmit);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("作业分析");
                        progressDialog.setMessage("正在获取作业分析中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        Toast.makeText(JlhsApp.getApplication(), "对不起，作业信息正在下载中,请稍后再查看分析！", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Closes the spinner only if it is showing, then opens the analysis screen for the given
     * homework and submitting user.
     */
    public void getHomeworkParseOK(DbInterface.DbHomework homework, DbInterface.DbHomeworkSubmit homeworkSubmit){
        if (progressDialog.isShowing())
            progressDialog.cancel();
        Intent intent = new Intent(getApplicationContext(), HomeworkParseActivity.class);
        intent.putExtra("homeworkID", homework.homeworkID);
        intent.putExtra("userID", homeworkSubmit.userID);
        startActivity(intent);
    }

    /**
     * Closes the spinner the same way and shows the given error text as a short toast; the list is
     * left unchanged.
     */
    public void getHomeworkParseError(String errorInfo){
        if (progressDialog.isShowing())
            progressDialog.cancel();
        Toast.makeText(JlhsApp.getApplication(),errorInfo,Toast.LENGTH_SHORT).show();
    }
}
