package school;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.example.thinkpad.jnzxapp.HomeworkActivity;
import com.example.thinkpad.jnzxapp.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.MainService;
import com.ralvitec.packet.NetInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/**
 * STAND-IN for Android's part of a start, in the host Robolectric: creates the app and its service,
 * opens the homework list as the stand-in's account, pulls it down, and prints the rows it then
 * shows. Run against a running SchoolServer: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        NetInterface.userID = 1001;
        Robolectric.buildService(MainService.class).create();
        HomeworkActivity activity = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        PullToRefreshListView list = activity.findViewById(R.id.homeworkItems);
        pull(list, 600);
        for (int i = 0; i < 200 && list.isRefreshing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ListAdapter rows = ((ListView) list.getRefreshableView()).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Map) {
                Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
                System.out.println(row.get("assignmentTime") + "  " + row.get("courseName") + "  " + row.get("homeworkName")
                        + "  " + row.get("studentName") + "  state " + row.get("submitState") + "  score " + row.get("submitScore"));
            }
        }
        MainService.serviceRunning = 0;
    }

    /**
     * A finger's pull on the view: down, dy pixels down (or up, when negative), and release.
     */
    public static void pull(View view, int dy) {
        long time = SystemClock.uptimeMillis();
        int[] ys = {200, 200 + dy / 20, 200 + dy / 10, 200 + dy};
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, 100, ys[Math.min(i, ys.length - 1)], 0));
        }
        ShadowLooper.idleMainLooper();
    }
}
