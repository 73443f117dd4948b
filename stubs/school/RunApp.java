package school;

import android.os.SystemClock;
import android.view.MotionEvent;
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
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
     * A finger's pull on the list: down, dy pixels down (or up, when negative), and release; then
     * waits until the list's refresh has ended.
     */
    public static void pull(PullToRefreshListView view, int dy) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        int[] ys = {200, 200 + dy / 20, 200 + dy / 10, 200 + dy};
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, 100, ys[Math.min(i, ys.length - 1)], 0));
        }
        waitFor(() -> !view.isRefreshing());
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }
}
