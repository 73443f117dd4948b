package com.ralvitec.packet;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.ralvitec.common.JlhsApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

/**
 * The app's records, their JSON form (the Java field names) and the local database.
 */
public class DbInterface {
    public class DbHomework {
        public int homeworkID;
        public String homeworkName;
        public int questionCardID;
        public int questionPaperID;
        public String questionPaperName;
        public int courseID;
        public String courseName;
        public int classID;
        public String className;
        public int teacherID;
        public String teacherName;
        /** yyyy-MM-dd hh:mm */
        public String assignmentTime;
        public double fullScore;
        public int pages;
        public String remark;
        public ArrayList<DbHomeworkSubmit> homeworkSubmitList = new ArrayList<>();
        /** Null until the homework's question card has arrived. */
        public DbQuestionCard questionCard;
        public ArrayList<DbHomeworkItemClassTotal> itemClassTotalList = new ArrayList<>();
    }
    public class DbHomeworkSubmit {
        public int userID;
        public String userName;
        public int studentID;
        public double score;
        /** 0 not handed in, 1 handed in and not graded, 2 graded */
        public int state;
        public ArrayList<DbHomeworkAnswerCard> answerCardList = new ArrayList<>();
    }
    /** The class's right answers out of its answers for one question item. */
    public class DbHomeworkItemClassTotal {
        public int itemSeq;
        public int rightCount;
        public int totalCount;
    }
    public class DbQuestionPaper {
        public int questionPaperID;
        public DbQuestionCard questionCard;
        public ArrayList<DbQuestionPaperAnswerCard> answerCardList = new ArrayList<>();
    }
    public class DbQuestionCard {
        public int questionCardID;
        public int cardType;
        public ArrayList<DbQuestionCardPage> questionCardPageList = new ArrayList<>();
    }
    /** One page of a card: the question card's template, or an answer card read from a photo. */
    public class DbCardPage {
        public int pageNO;
        public ArrayList<DbQuestionAnswer> questionAnswerList = new ArrayList<>();
        public ArrayList<DbQuestionAnswerLine> questionAnserLineList = new ArrayList<>();
    }
    public class DbQuestionCardPage extends DbCardPage {
        public int answerLines;
    }
    public class DbHomeworkAnswerCard extends DbCardPage {
    }
    public class DbQuestionPaperAnswerCard extends DbCardPage {
    }
    public class DbQuestionAnswer {
        /** 1 the page's photo, 2 the page warped to the card's frame */
        public int answerType;
        public String localFile;
    }
    public class DbQuestionAnswerLine {
        /** 1 choices A..G, 2 true/false, 3 and 4 other answers */
        public int itemType;
        public int realAreaLeft;
        public int realAreaTop;
        public int realAreaWidth;
        public int realAreaHeight;
        public ArrayList<DbQuestionAnswerItem> questionAnserItemList = new ArrayList<>();
    }
    public class DbQuestionAnswerItem {
        public int itemSeq;
        public int realAreaLeft;
        public int realAreaTop;
        public int realAreaWidth;
        public int realAreaHeight;
        public ArrayList<DbQuestionAnswerSelect> questionAnserSelectList = new ArrayList<>();
    }
    public class DbQuestionAnswerSelect {
        public int selectSeq;
        public int isSelected;
        public int realAreaCenterX;
        public int realAreaCenterY;
    }
    public class DbHomenews {
        public String imgFile;
        public String saveImgFile;
        /** 1 decoded into bmp, 3 saved in saveImgFile, else not fetched yet */
        public int state;
        public Bitmap bmp;
    }

    /**
     * The record's int, double, String, record and list fields as JSON, under their Java names.
     */
    public static JSONObject toJson(Object rec) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : rec.getClass().getFields()) {
                Object value = field.get(rec);
                if (value == null || field.isSynthetic() || Modifier.isStatic(field.getModifiers()) || value instanceof Bitmap) {
                    continue;
                }
                if (value instanceof ArrayList) {
                    JSONArray array = new JSONArray();
                    for (Object item : (ArrayList<?>) value) {
                        array.put(toJson(item));
                    }
                    json.put(field.getName(), array);
                } else if (value instanceof Number || value instanceof String) {
                    json.put(field.getName(), value);
                } else {
                    json.put(field.getName(), toJson(value));
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * A new record of class cls filled from the JSON fields that carry its field names.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        try {
            T rec = cls.getDeclaredConstructor(DbInterface.class).newInstance(new DbInterface());
            for (Field field : cls.getFields()) {
                if (!json.has(field.getName()) || json.isNull(field.getName())) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(rec, json.getInt(field.getName()));
                } else if (type == double.class) {
                    field.setDouble(rec, json.getDouble(field.getName()));
                } else if (type == String.class) {
                    field.set(rec, json.getString(field.getName()));
                } else if (type == ArrayList.class) {
                    Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    JSONArray array = json.getJSONArray(field.getName());
                    ArrayList<Object> list = (ArrayList<Object>) field.get(rec);
                    for (int i = 0; i < array.length(); i++) {
                        list.add(fromJson(array.getJSONObject(i), itemType));
                    }
                } else if (type != Bitmap.class) {
                    field.set(rec, fromJson(json.getJSONObject(field.getName()), type));
                }
            }
            return rec;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 1 when the homework's question card and all of its pages have arrived, else 0.
     */
    public static int checkHomeworkAnswerCardCanCommit(DbHomework homework, DbHomeworkSubmit submit) {
        Transaction.homeworkLock.readLock().lock();
        try {
            if (homework.questionCard == null) {
                return 0;
            }
            for (int pageNO = 1; pageNO <= homework.pages; pageNO++) {
                if (findQuestionCardPage(homework.questionCard, pageNO) == null) {
                    return 0;
                }
            }
            return 1;
        } finally {
            Transaction.homeworkLock.readLock().unlock();
        }
    }

    static DbQuestionCardPage findQuestionCardPage(DbQuestionCard questionCard, int pageNO) {
        for (DbQuestionCardPage page : questionCard.questionCardPageList) {
            if (page.pageNO == pageNO) {
                return page;
            }
        }
        return null;
    }

    /**
     * Puts a fresh copy of the question card's page into submit.answerCardList, in place of any
     * earlier card of that page. The caller holds homeworkLock.
     */
    public static void generateHomeworkAnswerCardWithoutLock(DbHomework homework, DbHomeworkSubmit submit, int pageNO) {
        putAnswerCard(homework.questionCard, submit.answerCardList, pageNO, DbHomeworkAnswerCard.class);
    }

    /**
     * Puts a fresh copy of the question card's page into questionPaper.answerCardList, in place of
     * any earlier card of that page. The caller holds myquestionPaperLock.
     */
    public static void generateQuestionPaperAnswerCardWithoutLock(DbQuestionPaper questionPaper, int pageNO) {
        putAnswerCard(questionPaper.questionCard, questionPaper.answerCardList, pageNO, DbQuestionPaperAnswerCard.class);
    }

    private static <T extends DbCardPage> void putAnswerCard(DbQuestionCard questionCard, ArrayList<T> answerCardList, int pageNO, Class<T> cls) {
        DbQuestionCardPage page = questionCard == null ? null : findQuestionCardPage(questionCard, pageNO);
        if (page != null) {
            answerCardList.removeIf(card -> card.pageNO == pageNO);
            answerCardList.add(fromJson(toJson(page), cls));
        }
    }

    public static void saveDbhomenews() {
        saveHomenewsTable("homenews", Transaction.homenewsList);
    }

    public static void saveDbhomenotice() {
        saveHomenewsTable("homenotice", Transaction.homenoticeList);
    }

    /**
     * Writes the list's records into the table in place of the rows saved before.
     */
    private static void saveHomenewsTable(String table, ArrayList<DbHomenews> list) {
        SQLiteDatabase db = JlhsApp.getApplication().openOrCreateDatabase("jlhs.db", 0, null);
        Transaction.homenewsLock.readLock().lock();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (imgFile TEXT, saveImgFile TEXT, state INTEGER)");
            db.beginTransaction();
            db.delete(table, null, null);
            for (DbHomenews rec : list) {
                ContentValues values = new ContentValues();
                values.put("imgFile", rec.imgFile);
                values.put("saveImgFile", rec.saveImgFile);
                values.put("state", rec.state);
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            Transaction.homenewsLock.readLock().unlock();
            db.close();
        }
    }
}
