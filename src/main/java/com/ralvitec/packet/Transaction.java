/*
 * Holds the homework and news lists that the screens share, each guarded by a read-write lock,
 * along with the queue of requests to the school server. Each build* method creates a Transaction
 * with a command name and a JSON request, then adds it to transQueue. The reply is later given to
 * processReply on the same object. processReply dispatches on the command, updates the shared data
 * under homeworkLock's write lock, and posts a MyHandler message carrying either the error text or
 * the result. The homework and homeworkSubmit fields carry the targets of a request from build
 * time to reply time.
 */
package com.ralvitec.packet;

import com.ralvitec.common.MyHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The data the screens show, with their locks, and the requests to the school server: build*
 * queue a request for NetInterface, and the reply updates the data and goes to MyHandler.
 */
public class Transaction {
    /**
     * Kept newest first by saveHomeworkList. Every method here reads or writes it under
     * homeworkLock.
     */
    public static ArrayList<DbInterface.DbHomework> homeworkList = new ArrayList<>();
    public static ReentrantReadWriteLock homeworkLock = new ReentrantReadWriteLock();
    /**
     * The news list and the notice list share the one lock, homenewsLock.
     */
    public static ArrayList<DbInterface.DbHomenews> homenewsList = new ArrayList<>();
    public static ArrayList<DbInterface.DbHomenews> homenoticeList = new ArrayList<>();
    public static ReentrantReadWriteLock homenewsLock = new ReentrantReadWriteLock();
    public static ReentrantReadWriteLock myquestionPaperLock = new ReentrantReadWriteLock();

    /** The requests waiting for NetInterface. */
    public static LinkedBlockingQueue<Transaction> transQueue = new LinkedBlockingQueue<>();

    public String command;
    /**
     * The request body. Its keys depend on command and are set by the matching build* method.
     */
    public JSONObject request = new JSONObject();
    /**
     * Set only by the commit and class-total builds. processReply writes into these objects when
     * the reply arrives.
     */
    public DbInterface.DbHomework homework;
    public DbInterface.DbHomeworkSubmit homeworkSubmit;

    Transaction(String command) {
        this.command = command;
    }

    /**
     * Asks for the homework of userID in courseID (0: all courses): records startRecord to
     * endRecord, newest first, or the newest ten when both are 0.
     */
    public static void buildGetStudentHomeworkListTransaction(int userID, int courseID, int startRecord, int endRecord) {
        Transaction trans = new Transaction("getStudentHomeworkList");
        try {
            trans.request.put("userID", userID);
            trans.request.put("courseID", courseID);
            trans.request.put("startRecord", startRecord);
            trans.request.put("endRecord", endRecord);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // transQueue is an unbounded LinkedBlockingQueue, so add never blocks the caller.
        transQueue.add(trans);
    }

    /**
     * Hands in the submission with the options read on each page's answer card.
     */
    public static void buildCommitHomeworkTransaction(DbInterface.DbHomework homework, DbInterface.DbHomeworkSubmit homeworkSubmit) {
        Transaction trans = new Transaction("commitHomework");
        trans.homework = homework;
        trans.homeworkSubmit = homeworkSubmit;
        // The read lock keeps the submission from changing under a writer while it is copied into
        // JSON. Only the answerCardList array of that JSON is sent.
        homeworkLock.readLock().lock();
        try {
            trans.request.put("homeworkID", homework.homeworkID);
            trans.request.put("userID", homeworkSubmit.userID);
            trans.request.put("answerCardList", DbInterface.toJson(homeworkSubmit).getJSONArray("answerCardList"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            homeworkLock.readLock().unlock();
        }
        transQueue.add(trans);
    }

    /**
     * Asks for the class's totals per question item of the homework.
     */
    public static void buildGetHomeworkItemClassTotalTransaction(DbInterface.DbHomework homework, DbInterface.DbHomeworkSubmit homeworkSubmit) {
        Transaction trans = new Transaction("getHomeworkItemClassTotal");
        trans.homework = homework;
        trans.homeworkSubmit = homeworkSubmit;
        try {
            trans.request.put("homeworkID", homework.homeworkID);
            trans.request.put("classID", homework.classID);
            trans.request.put("userID", homeworkSubmit.userID);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        transQueue.add(trans);
    }

    /**
     * Takes the server's reply: resCode "200" with a JSON body, or the error text when the reply
     * is an error or the server could not be reached.
     */
    public void processReply(String resCode, String body) {
        // A non-null error means failure: either a non-200 code, where the body is the message, or
        // a 200 reply whose body is not JSON, which gets a fixed message.
        String error = null;
        JSONObject reply = null;
        if (!"200".equals(resCode)) {
            error = body;
        } else {
            try {
                reply = new JSONObject(body);
            } catch (JSONException e) {
                error = "服务器应答错误";
            }
        }
        try {
            // Only these three commands get a reaction. Any other command posts nothing.
            if (command.equals("getStudentHomeworkList")) {
                if (error == null) {
                    // If homeworkList is missing from the reply, getJSONArray throws and the catch
                    // below prints it, so MSG_HOMEWORK_LIST is not sent for that reply.
                    saveHomeworkList(reply.getJSONArray("homeworkList"));
                }
                MyHandler.sendMessageTrans(MyHandler.MSG_HOMEWORK_LIST, error);
            } else if (command.equals("commitHomework")) {
                if (error == null) {
                    homeworkLock.writeLock().lock();
                    // State 1 is the handed-in, not yet graded state that the list shows for a
                    // row.
                    homeworkSubmit.state = 1;
                    homeworkLock.writeLock().unlock();
                }
                MyHandler.sendMessageTrans(MyHandler.MSG_HOMEWORK_COMMIT, error);
            } else if (command.equals("getHomeworkItemClassTotal")) {
                if (error == null) {
                    // Every total is parsed before the write lock is taken, so the lock is held
                    // only for the swap of the whole list.
                    JSONArray totals = reply.getJSONArray("itemClassTotalList");
                    ArrayList<DbInterface.DbHomeworkItemClassTotal> totalList = new ArrayList<>();
                    for (int i = 0; i < totals.length(); i++) {
                        totalList.add(DbInterface.fromJson(totals.getJSONObject(i), DbInterface.DbHomeworkItemClassTotal.class));
                    }
                    homeworkLock.writeLock().lock();
                    homework.itemClassTotalList = totalList;
                    homeworkLock.writeLock().unlock();
                    MyHandler.sendMessageTrans(MyHandler.MSG_HOMEWORK_PARSE_OK, new Object[]{homework, homeworkSubmit});
                } else {
                    MyHandler.sendMessageTrans(MyHandler.MSG_HOMEWORK_PARSE_ERROR, error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The held homework with this id, or null.
     */
    public static DbInterface.DbHomework findHomework(int homeworkID) {
        // ReentrantReadWriteLock lets a thread that holds the write lock also take the read lock,
        // so saveHomeworkList can call this.
        homeworkLock.readLock().lock();
        try {
            for (DbInterface.DbHomework homework : homeworkList) {
                if (homework.homeworkID == homeworkID) {
                    return homework;
                }
            }
            return null;
        } finally {
            homeworkLock.readLock().unlock();
        }
    }

    /**
     * The homework's submission of this user, or null.
     */
    public static DbInterface.DbHomeworkSubmit findHomeworkSubmit(DbInterface.DbHomework homework, int userID) {
        // The first submission with a matching userID wins if there are duplicates.
        homeworkLock.readLock().lock();
        try {
            for (DbInterface.DbHomeworkSubmit homeworkSubmit : homework.homeworkSubmitList) {
                if (homeworkSubmit.userID == userID) {
                    return homeworkSubmit;
                }
            }
            return null;
        } finally {
            homeworkLock.readLock().unlock();
        }
    }

    /**
     * Replaces each homework already held by its new copy in place, adds the others, and keeps
     * the list newest first.
     */
    static void saveHomeworkList(JSONArray array) throws JSONException {
        homeworkLock.writeLock().lock();
        try {
            for (int i = 0; i < array.length(); i++) {
                DbInterface.DbHomework homework = DbInterface.fromJson(array.getJSONObject(i), DbInterface.DbHomework.class);
                // A held copy is swapped at its own index, so the list never holds two entries for
                // one homeworkID.
                DbInterface.DbHomework held = findHomework(homework.homeworkID);
                if (held != null) {
                    homeworkList.set(homeworkList.indexOf(held), homework);
                } else {
                    homeworkList.add(homework);
                }
            }
            // Sorts ascending by assignmentTime and then homeworkID, then reverses the whole
            // order. Newer times come first, and for two homework with the same time, ids 12 and
            // 11 end up as 12 before 11.
            homeworkList.sort(Comparator.comparing((DbInterface.DbHomework homework) -> homework.assignmentTime)
                    .thenComparingInt(homework -> homework.homeworkID).reversed());
        } finally {
            homeworkLock.writeLock().unlock();
        }
    }
}
