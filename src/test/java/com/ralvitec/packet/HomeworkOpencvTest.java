/*
 * Draws synthetic answer-sheet photos with OpenCV and ZXing and runs HomeworkOpencv's readers on
 * them. parseHomeworkQuestionCardPage fills a submit's answer card for a homework,
 * parseQuestionPaperQuestionCardPage fills a paper's own card, and scanningImage decodes one QR
 * code. The card JSON places options by centre x on answer lines that the photo marks at frame y
 * 300 and 400. The selected helper turns what was read into digit groups per item. The tests cover
 * portrait and rotated photos, a blank item, a wrong code, a missing corner, an unreadable file, a
 * card without answerType 1, a line overflowing the page, and lock release after an exception.
 */
package com.ralvitec.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvitec.common.JlhsApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeworkOpencvTest {
    /**
     * Two answer lines on page 1, each 56 px high. The first holds items 1 and 2 with four options
     * each, centred at x 200 to 380 and 500 to 680. The second holds item 3 with two options at x
     * 200 and 260.
     */
    static final String CARD = "{cardType:3,questionCardPageList:[{pageNO:1,answerLines:2,questionAnswerList:[{answerType:1},{answerType:2}],questionAnserLineList:["
            + "{itemType:1,realAreaHeight:56,questionAnserItemList:["
            + "{itemSeq:1,realAreaLeft:180,realAreaWidth:240,questionAnserSelectList:[{selectSeq:1,realAreaCenterX:200},{selectSeq:2,realAreaCenterX:260},{selectSeq:3,realAreaCenterX:320},{selectSeq:4,realAreaCenterX:380}]},"
            + "{itemSeq:2,realAreaLeft:480,realAreaWidth:240,questionAnserSelectList:[{selectSeq:1,realAreaCenterX:500},{selectSeq:2,realAreaCenterX:560},{selectSeq:3,realAreaCenterX:620},{selectSeq:4,realAreaCenterX:680}]}]},"
            + "{itemType:2,realAreaHeight:56,questionAnserItemList:["
            + "{itemSeq:3,realAreaLeft:180,realAreaWidth:120,questionAnserSelectList:[{selectSeq:1,realAreaCenterX:200},{selectSeq:2,realAreaCenterX:260}]}]}]}]}";
    static final String HOMEWORK = "{homeworkID:5,questionPaperID:12,pages:1,homeworkSubmitList:[{userID:7}],questionCard:" + CARD + "}";

    /**
     * A photo of page 1 with a 20 px margin around the 1044x1522 frame: the header box holding the
     * QR codes qr_left and qr_right, the bottom corner squares, markers for lines at frame y 300
     * and 400, and a filled mark at each (option x, line y) pair of marks.
     */
    public static Mat photo(String qr, int... marks) throws Exception {
        // 1562 rows by 1084 columns is the 1044x1522 frame plus 20 px on every side.
        Mat m = new Mat(1562, 1084, CvType.CV_8UC3, new Scalar(255, 255, 255));
        Scalar black = new Scalar(0, 0, 0);
        // Header box across the frame's top, drawn with 3 px lines; its bottom edge is at photo y
        // 200.
        Imgproc.rectangle(m, new Point(20, 20), new Point(1063, 200), black, 3);
        // Filled 40 px squares in the frame's two bottom corners; one test whites out the right
        // one to get -4.
        Imgproc.rectangle(m, new Point(20, 1501), new Point(60, 1541), black, -1);
        Imgproc.rectangle(m, new Point(1023, 1501), new Point(1063, 1541), black, -1);
        for (int i = 0; i < 2; i++) {
            // Line markers at the left edge at photo y 320 and 420, which are frame y 300 and 400
            // once the 20 px margin is taken off.
            Imgproc.rectangle(m, new Point(32, 320 + 100 * i), new Point(62, 334 + 100 * i), black, -1);
            // With width and height 0, QRCodeWriter returns its smallest matrix, one cell per
            // module.
            BitMatrix code = new QRCodeWriter().encode(qr + (i == 0 ? "_left" : "_right"), BarcodeFormat.QR_CODE, 0, 0);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Each set module becomes a 4 px square, since rectangle corners are
                        // inclusive. The left code starts at x 70 and the right one at x 900, both
                        // at y 40 inside the header box.
                        Imgproc.rectangle(m, new Point(70 + 830 * i + 4 * x, 40 + 4 * y), new Point(73 + 830 * i + 4 * x, 43 + 4 * y), black, -1);
                    }
                }
            }
        }
        for (int i = 0; i < marks.length; i += 2) {
            // A mark (x, y) fills photo x+10..x+30 and y+38..y+58, a 21 px square centred at photo
            // (x+20, y+48). That is frame (x, y+28): the option's centre x, halfway down the 56 px
            // line that starts at y. For (260, 300) it spans photo x 270 to 290 and y 338 to 358.
            Imgproc.rectangle(m, new Point(marks[i] + 10, marks[i + 1] + 38), new Point(marks[i] + 30, marks[i + 1] + 58), black, -1);
        }
        return m;
    }

    static String selected(List<DbInterface.DbQuestionAnswerLine> lines) {
        // Appends each option's isSelected in card order and a space after every item, so "0100
        // 0001 01" reads item 1 option 2, item 2 option 4, item 3 option 2.
        StringBuilder s = new StringBuilder();
        for (DbInterface.DbQuestionAnswerLine line : lines) {
            for (DbInterface.DbQuestionAnswerItem item : line.questionAnserItemList) {
                for (DbInterface.DbQuestionAnswerSelect select : item.questionAnserSelectList) {
                    s.append(select.isSelected);
                }
                s.append(' ');
            }
        }
        return s.toString().trim();
    }

    @Test
    public void portraitAndLandscapePhotosAreReadIntoTheSubmitsCard() throws Exception {
        DbInterface.DbHomework homework = DbInterface.fromJson(new JSONObject(HOMEWORK), DbInterface.DbHomework.class);
        DbInterface.DbHomeworkSubmit submit = homework.homeworkSubmitList.get(0);
        String file = JlhsApp.savePath + "homework/photo.jpg";
        Imgcodecs.imwrite(file, photo("12_3_1", 260, 300, 680, 300, 260, 400));
        // Marks at (260,300), (680,300) and (260,400) pick item 1 option 2, item 2 option 4 and
        // item 3 option 2; result 0 comes with every item marked.
        assertEquals(0, HomeworkOpencv.parseHomeworkQuestionCardPage(file, homework, submit, 1));
        assertEquals("0100 0001 01", selected(submit.answerCardList.get(0).questionAnserLineList));
        assertEquals(file, submit.answerCardList.get(0).questionAnswerList.get(0).localFile);
        // The parse is expected to write a page image of exactly the frame's size, without the
        // margin.
        Mat warped = Imgcodecs.imread(JlhsApp.savePath + "homework/answer_5_7_2_1.jpg");
        assertEquals("1044x1522", warped.cols() + "x" + warped.rows());

        Mat landscape = new Mat();
        // Rotated 90° counterclockwise the page is landscape; its marks pick option 1, option 3
        // and option 1 of the three items.
        Core.rotate(photo("12_3_1", 200, 300, 620, 300, 200, 400), landscape, Core.ROTATE_90_COUNTERCLOCKWISE);
        Imgcodecs.imwrite(file, landscape);
        assertEquals(0, HomeworkOpencv.parseHomeworkQuestionCardPage(file, homework, submit, 1));
        // Parsing the page again replaces the submit's card instead of adding a second one.
        assertEquals(1, submit.answerCardList.size());
        assertEquals("1000 0010 10", selected(submit.answerCardList.get(0).questionAnserLineList));
        // The homework's own card stays all zero, so the readings are not written into it.
        assertEquals("0000 0000 00", selected(homework.questionCard.questionCardPageList.get(0).questionAnserLineList));
    }

    @Test
    public void blankItemWrongCodeMissingCornerAndUnreadableFileAreReported() throws Exception {
        DbInterface.DbHomework homework = DbInterface.fromJson(new JSONObject(HOMEWORK), DbInterface.DbHomework.class);
        DbInterface.DbHomeworkSubmit submit = homework.homeworkSubmitList.get(0);
        String file = JlhsApp.savePath + "homework/photo.jpg";
        Imgcodecs.imwrite(file, photo("12_3_1", 320, 300, 260, 400));
        // Item 2 has no mark, so the result is 1, and its options all read 0 while the other items
        // are still filled in.
        assertEquals(1, HomeworkOpencv.parseHomeworkQuestionCardPage(file, homework, submit, 1));
        assertEquals("0010 0000 01", selected(submit.answerCardList.get(0).questionAnserLineList));

        Imgcodecs.imwrite(file, photo("13_3_1", 320, 300, 560, 300, 260, 400));
        // Only the QR text differs from a page that passes, and the result is -4, the same as for
        // the missing corner below.
        assertEquals(-4, HomeworkOpencv.parseHomeworkQuestionCardPage(file, homework, submit, 1));

        Mat page = photo("12_3_1", 320, 300, 560, 300, 260, 400);
        Imgproc.rectangle(page, new Point(1023, 1501), new Point(1063, 1541), new Scalar(255, 255, 255), -1);
        Imgcodecs.imwrite(file, page);
        assertEquals(-4, HomeworkOpencv.parseHomeworkQuestionCardPage(file, homework, submit, 1));

        // A file OpenCV cannot decode as an image gives -2.
        Files.write(Paths.get(file), "not a photo".getBytes());
        assertEquals(-2, HomeworkOpencv.parseHomeworkQuestionCardPage(file, homework, submit, 1));
    }

    @Test
    public void aCardWithoutPhotoAnswersFailsForHomeworkButReadsForAQuestionPaper() throws Exception {
        // Dropping the {answerType:1} entry leaves only answerType 2 in questionAnswerList.
        String card = CARD.replace("{answerType:1},", "");
        String file = JlhsApp.savePath + "homework/photo.jpg";
        Mat page = photo("12_3_1", 320, 300, 560, 300, 260, 400);
        Imgcodecs.imwrite(file, page);
        DbInterface.DbHomework homework = DbInterface.fromJson(new JSONObject(HOMEWORK.replace("{answerType:1},", "")), DbInterface.DbHomework.class);
        // For a homework this card gives -1, while the same page read for a question paper below
        // gives 0.
        assertEquals(-1, HomeworkOpencv.parseHomeworkQuestionCardPage(file, homework, homework.homeworkSubmitList.get(0), 1));

        DbInterface.DbQuestionPaper paper = DbInterface.fromJson(new JSONObject("{questionPaperID:12,questionCard:" + card + "}"), DbInterface.DbQuestionPaper.class);
        Imgcodecs.imwrite(file, page);
        assertEquals(0, HomeworkOpencv.parseQuestionPaperQuestionCardPage(file, paper, 1));
        // Marks (320,300), (560,300) and (260,400) pick item 1 option 3, item 2 option 2 and item
        // 3 option 2.
        assertEquals("0010 0100 01", selected(paper.answerCardList.get(0).questionAnserLineList));
    }

    @Test
    public void aLastLineReachingPastThePageThrowsAndLeavesNoLockHeld() throws Exception {
        // The second line starts at frame y 400, so a height of 1200 reaches y 1600, past the 1522
        // px page, and cutting out its region throws CvException.
        String tall = "{itemType:2,realAreaHeight:1200";
        String file = JlhsApp.savePath + "homework/photo.jpg";
        Mat page = photo("12_3_1", 320, 300, 560, 300, 260, 400);
        Imgcodecs.imwrite(file, page);
        DbInterface.DbHomework homework = DbInterface.fromJson(new JSONObject(HOMEWORK.replace("{itemType:2,realAreaHeight:56", tall)), DbInterface.DbHomework.class);
        assertThrows(CvException.class, () -> HomeworkOpencv.parseHomeworkQuestionCardPage(file, homework, homework.homeworkSubmitList.get(0), 1));
        // The write lock is checked after the exception, so the parser must release it even when
        // it throws.
        assertFalse(Transaction.homeworkLock.isWriteLocked());

        DbInterface.DbQuestionPaper paper = DbInterface.fromJson(new JSONObject("{questionPaperID:12,questionCard:" + CARD.replace("{itemType:2,realAreaHeight:56", tall) + "}"), DbInterface.DbQuestionPaper.class);
        Imgcodecs.imwrite(file, page);
        assertThrows(CvException.class, () -> HomeworkOpencv.parseQuestionPaperQuestionCardPage(file, paper, 1));
        assertFalse(Transaction.myquestionPaperLock.isWriteLocked());
    }

    @Test
    public void scanningImageReadsAQrCodeOrGivesNull() throws Exception {
        String file = JlhsApp.savePath + "homework/code.png";
        // The 150 px crop from (50, 20) holds the left code, drawn from (70, 40), and none of the
        // right one at x 900.
        Imgcodecs.imwrite(file, photo("12_3_1").submat(new Rect(50, 20, 150, 150)));
        assertEquals("12_3_1_left", HomeworkOpencv.scanningImage(file));
        Imgcodecs.imwrite(file, new Mat(150, 150, CvType.CV_8UC3, new Scalar(255, 255, 255)));
        // An all-white image holds no code, so the result is null.
        assertNull(HomeworkOpencv.scanningImage(file));
    }
}
