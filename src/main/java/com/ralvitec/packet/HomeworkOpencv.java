/*
 * Turns a photographed answer-card page into marked answers in two stages, for two kinds of
 * record: homework submissions and question papers. The page-level methods do the first stage.
 * They read the photo, rotate a landscape shot to portrait and scale it to 1044 by 1522. They then
 * find four corner markers, warp the page so those markers land on the image corners, and write
 * the warped page and the scaled photo as JPEG files before calling the matching answer-card
 * method. That second stage checks the QR codes in the two top corners against the expected paper,
 * card type and page, and locates the row markers in the left strip. Holding the record's write
 * lock, it lays the found rows onto the generated answer card and flags filled options with
 * contour tests. Both stages return a status code: -2 unreadable image, -4 recognition mismatch,
 * -1 missing card data, 1 an item left without a mark, 0 success.
 */
package com.ralvitec.packet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralvitec.common.JlhsApp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class HomeworkOpencv {
    /**
     * Every pixel threshold in this class is measured in this 1044 by 1522 frame: the photo is
     * scaled to it before the corner search, and the warped page has the same size. The thresholds
     * include the QR squares at x 0 and 876, the 60-pixel left strip, and the 300 and 800 corner
     * zones. lineHeight is the height given to each temporary row built from the left strip.
     */
    private static int imgwidth=1044, imgheight=1522, lineHeight=56;

    /**
     * Decodes one QR code from the image file at filename and returns its text, or null when the
     * file cannot be turned into a bitmap or no readable code is found. Every exception is printed
     * and swallowed, so callers only test for null. The answer-card methods call it with 168-pixel
     * square crops they have just written to disk.
     */
    public static String scanningImage(String filename) {
        try {
            Hashtable<DecodeHintType, String> hints = new Hashtable<>();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the file at full resolution, so the small QR crops keep
            // all their pixels.
            options.inSampleSize = 1;
            // BitmapFactory.decodeFile returns null for a missing or undecodable file. The
            // getWidth call on the next line then throws NullPointerException, which the last
            // catch absorbs, so the method returns null.
            Bitmap scanBitmap = BitmapFactory.decodeFile(filename,options);
            // One packed ARGB int per pixel, width times height; a 168 by 168 crop needs 28,224
            // entries.
            int[] data = new int[scanBitmap.getWidth()*scanBitmap.getHeight()];//创建色彩矩阵
            // 解析分两步，将彩色图转换为黑白图像数据
            scanBitmap.getPixels(data, 0, scanBitmap.getWidth(), 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight());//将bitmap转化为矩阵
            // RGBLuminanceSource reduces each ARGB int to a grey level. HybridBinarizer then
            // thresholds in local blocks rather than with one global cut, which copes with uneven
            // light inside the crop.
            RGBLuminanceSource rgbLuminanceSource = new RGBLuminanceSource(scanBitmap.getWidth(), scanBitmap.getHeight(), data);//将矩阵转化为能被解析原数据
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(rgbLuminanceSource));//将原数据转换为二进制位图
            // 解码，获取解析后的结果
            QRCodeReader qrCodeReader = new QRCodeReader();//解析器
            //调用解析器的解析方法
            com.google.zxing.Result result = qrCodeReader.decode(binaryBitmap);
            // 返回的结果
            return result.getText();
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All four catch blocks only print the stack trace and fall through to here. A missing
        // code, a checksum failure, a format error and any other failure therefore all reach the
        // caller as the same null.
        return null;
    }

    /**
     * Second stage for a homework page. It reads the perspective-corrected page from
     * adjustAnswerFile, which should be 1044 by 1522, and verifies both QR codes. It then counts
     * the row markers and, under Transaction.homeworkLock, fills the submission's answer card for
     * pageNO with row positions, local file paths and detected selections. Returns -2 when the
     * image cannot be read, -4 when a QR code or the row count does not match, and -1 when the
     * card page, the answer card or either answer type is missing. Returns 1 when a choice or
     * judgement item has no mark, otherwise 0.
     */
    public static int parseHomeworkAnswerCard(String originalAnswerFile, String adjustAnswerFile, DbInterface.DbHomework homework, DbInterface.DbHomeworkSubmit submit, int pageNO) {
        // Counts the row markers accepted from the left strip. It must equal the page's
        // answerLines before anything is written to the card.
        int questionCardAnswerLines = 0;

        // imread gives an empty Mat instead of throwing when the file is missing or not an image,
        // so emptiness is the only failure signal here and maps to -2.
        Mat srcImg= Imgcodecs.imread(adjustAnswerFile);
        if (srcImg.empty()) {
            return -2;
        }
        // This instance serves only as the enclosing instance needed to create the inner
        // DbQuestionAnswerLine objects below.
        DbInterface di=new DbInterface();
        // Holds the temporary rows built from the markers, kept sorted by top so that index i
        // lines up with the i-th row of the answer card later.
        ArrayList<DbInterface.DbQuestionAnswerLine> answerLineList=new ArrayList<>();
        DbInterface.DbQuestionCardPage questionCardPage=null;
        DbInterface.DbHomeworkAnswerCard homeworkAnswerCard=null;

        // The left QR code is read from the 168-pixel square in the top-left corner of the
        // corrected page. The crop is written to a fixed file under savePath/homework because
        // scanningImage takes a path, so each call overwrites the previous crop.
        Rect qrcodeRect=new Rect(0, 0, 168, 168);
        Mat qrcodeImg = srcImg.submat(qrcodeRect);
        String qrcodeFilename= JlhsApp.savePath+"homework/leftQrcodeImg.jpg";
        Imgcodecs.imwrite(qrcodeFilename, qrcodeImg);
        String leftQrcode=scanningImage(qrcodeFilename);
        qrcodeImg.release();
        // The expected text joins the paper ID, card type and page number with underscores and
        // adds a _left suffix; for paper 12, card type 3, page 2 it is 12_3_2_left. A null result
        // (no code found) and any other text both reject the page with -4 before any card data is
        // touched.
        if (leftQrcode==null || !leftQrcode.equals(homework.questionPaperID+"_"+homework.questionCard.cardType+"_"+pageNO+"_left")) {
            srcImg.release();
            System.out.println("!!!!####STEP ERROR parseHomeworkAnswerCard1:"+leftQrcode+","+homework.questionPaperID+"_"+homework.questionCard.cardType+"_"+pageNO+"_left");
            return -4;
        }

        // The right code sits in the square starting at x 876, which ends exactly at the page edge
        // (876 + 168 = 1044). It must carry the same text with a _right suffix.
        qrcodeRect=new Rect(876, 0, 168, 168);
        qrcodeImg = srcImg.submat(qrcodeRect);
        qrcodeFilename= JlhsApp.savePath+"homework/rightQrcodeImg.jpg";
        Imgcodecs.imwrite(qrcodeFilename, qrcodeImg);
        String rightQrcode=scanningImage(qrcodeFilename);
        qrcodeImg.release();
        if (rightQrcode==null || !rightQrcode.equals(homework.questionPaperID+"_"+homework.questionCard.cardType+"_"+pageNO+"_right")) {
            srcImg.release();
            System.out.println("!!!!####STEP ERROR parseHomeworkAnswerCard2");
            return -4;
        }

        // Row markers are searched only in a 60-pixel-wide strip along the left edge, over the
        // full page height. As a submat, the strip shares srcImg's pixels instead of copying them.
        Mat tmpLeftImg = srcImg.submat(new Rect(0, 0, 60, imgheight));
        Mat grayImg = new Mat(tmpLeftImg.rows(), tmpLeftImg.cols(), CvType.CV_8UC1);
        Mat binImg = new Mat(tmpLeftImg.rows(), tmpLeftImg.cols(), CvType.CV_8UC1);
        Imgproc.cvtColor(tmpLeftImg, grayImg, Imgproc.COLOR_BGR2GRAY);
        // The inverted adaptive threshold (Gaussian weights, 25-pixel block, constant 10) turns
        // dark ink into white foreground on black, which is what findContours traces. Each pixel
        // is judged against its neighbourhood rather than one global level.
        Imgproc.adaptiveThreshold(grayImg, binImg, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 25, 10);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_TREE returns outer and inner outlines alike, so a hollow shape can produce two
        // contours. Only the area and position filters below decide which contours count as rows.
        Imgproc.findContours(binImg, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        // Allocates one output polygon per contour up front, so approxPoint.get(idx) pairs with
        // contours.get(idx) and both lists can be released together after the loop.
        List<MatOfPoint2f> approxPoint=new ArrayList<>();
        for (int j=0;j<contours.size();j++) {
            approxPoint.add(new MatOfPoint2f());
        }

        for (int idx = 0; idx < contours.size(); idx++) {
            MatOfPoint2f oldMat = new MatOfPoint2f();
            contours.get(idx).convertTo(oldMat, CvType.CV_32FC2);
            // approxPolyDP with a tolerance of 12 pixels collapses a roughly rectangular marker to
            // its corners. Only contours that reduce to exactly four vertices go on.
            Imgproc.approxPolyDP(oldMat, approxPoint.get(idx), 12, true);
            oldMat.release();

            if (approxPoint.get(idx).total()!=4) {
                continue;
            }
            // The area comes from the raw contour, not the simplified polygon. The window from 200
            // to 1000 square pixels admits, for example, a 20 by 30 mark (600) but rejects a 40 by
            // 40 one (1600).
            double area = Imgproc.contourArea(contours.get(idx));
            if (area<200 || area>1000) {
                continue;
            }

            double []arrayX=new double[4];
            for (int j=0;j<arrayX.length;j++) {
                arrayX[j] = 0;
            }
            Point[] approxPoints = approxPoint.get(idx).toArray();
            // For vertex x values 15, 5, 16, 6 the array grows as [15], then [5,15], then
            // [5,15,16], then [5,6,15,16]. Each new value is placed before the first stored value
            // that is larger, or appended when there is none.
            arrayX[0]=approxPoints[0].x;
            // insertion sort of the four x coordinates
            for (int j=1;j<arrayX.length;j++) {
                boolean adjust=false;
                for (int k=0;k<j;k++) {
                    if (arrayX[k]<=approxPoints[j].x) {
                        continue;
                    }
                    for (int l = j; l > k; l--) {
                        arrayX[l] = arrayX[l - 1];
                    }
                    arrayX[k] = approxPoints[j].x;
                    adjust = true;
                    break;
                }
                if (!adjust) {
                    arrayX[j] = approxPoints[j].x;
                }
            }
            // p1 to p4 are vertex indexes in ascending x order: p1 and p2 are the two leftmost, p3
            // and p4 the two rightmost. With x values 15, 5, 16, 6 the tests below give p1=1,
            // p2=3, p3=0, p4=2. The p1!= and p3!= conditions stop a tied x from picking the same
            // vertex for both slots of a pair.
            int p1=0,p2=0,p3=0,p4=0;
            if (approxPoints[0].x==arrayX[0]) {
                p1=0;
            }
            else if (approxPoints[1].x==arrayX[0]) {
                p1=1;
            }
            else if (approxPoints[2].x==arrayX[0]) {
                p1=2;
            }
            else {
                p1=3;
            }
            if (approxPoints[0].x==arrayX[1] && p1!=0) {
                p2=0;
            }
            else if (approxPoints[1].x==arrayX[1] && p1!=1) {
                p2=1;
            }
            else if (approxPoints[2].x==arrayX[1] && p1!=2) {
                p2=2;
            }
            else {
                p2=3;
            }
            if (approxPoints[0].x==arrayX[2]) {
                p3=0;
            }
            else if (approxPoints[1].x==arrayX[2]) {
                p3=1;
            }
            else if (approxPoints[2].x==arrayX[2]) {
                p3=2;
            }
            else {
                p3=3;
            }
            if (approxPoints[0].x==arrayX[3] && p3!=0) {
                p4=0;
            }
            else if (approxPoints[1].x==arrayX[3] && p3!=1) {
                p4=1;
            }
            else if (approxPoints[2].x==arrayX[3] && p3!=2) {
                p4=2;
            }
            else {
                p4=3;
            }
            // p1 becomes the upper of the two left points
            if (approxPoints[p1].y>approxPoints[p2].y) {
                p1=p2;
            }
            if (approxPoints[p3].y>approxPoints[p4].y) {
                p3=p4;
            }

            // A marker counts as a row only when its upper-left vertex lies at x 4 to 20 and y 112
            // to 1449. A corner at (3, 500) or (12, 100) is skipped and does not add to the row
            // count.
            if (approxPoints[p1].x<4 || approxPoints[p1].x>20
                    || approxPoints[p1].y<112 || approxPoints[p1].y>=1450) {
                continue;
            }
            questionCardAnswerLines++;

            // The row starts 10 pixels left of the marker vertex, clamped at 0, and takes the
            // vertex's y as its top. For a vertex at (12.6, 340.9) the int casts give left 2 and
            // top 340; for x 7.5 the left would be negative and becomes 0.
            DbInterface.DbQuestionAnswerLine pageanswerLine=di.new DbQuestionAnswerLine();
            pageanswerLine.realAreaLeft=(int)(approxPoints[p1].x-10);
            if (pageanswerLine.realAreaLeft<0) {
                pageanswerLine.realAreaLeft=0;
            }
            pageanswerLine.realAreaTop=(int)(approxPoints[p1].y);
            // The width is the full page width here; when the row is copied onto the card, the
            // left offset is subtracted so the row ends at the right page edge.
            pageanswerLine.realAreaWidth=imgwidth;
            pageanswerLine.realAreaHeight=lineHeight;
            // keep the list ordered by top
            if (answerLineList.size()==0) {
                answerLineList.add(pageanswerLine);
            }
            else if (answerLineList.get(answerLineList.size()-1).realAreaTop>pageanswerLine.realAreaTop) {
                // Reached when the new top lies above the last stored row. The row is inserted
                // before the first row whose top is equal or greater. For example, tops [200, 400]
                // with a new 300 become [200, 300, 400].
                boolean adjust=false;
                for (int i=0;i<answerLineList.size();i++) {
                    if (answerLineList.get(i).realAreaTop>=pageanswerLine.realAreaTop) {
                        answerLineList.add(i, pageanswerLine);
                        adjust=true;
                        break;
                    }
                }
                if (adjust) {
                    continue;
                }
            }
            else {
                // A top equal to or below the last row is appended, which keeps ascending order
                // without a search.
                answerLineList.add(pageanswerLine);
            }
        }
        // The contour and polygon Mats hold native memory that the Java side does not free, so
        // they are released explicitly. The two lists are cleared and refilled later for each
        // answer row.
        for (int j=0;j<contours.size();j++) {
            contours.get(j).release();
            approxPoint.get(j).release();
        }
        hierarchy.release();
        grayImg.release();
        binImg.release();
        // tmpLeftImg is only a view into srcImg. srcImg itself stays alive because every answer
        // row is cropped from it again after the lock is taken.
        tmpLeftImg.release();

        // The write lock guards the homework data from here to the final unlock. Every return in
        // between unlocks it itself; an exception unlocks it in the catch at the end.
        Transaction.homeworkLock.writeLock().lock();
        // Only RuntimeException is caught. That covers, for example, CvException from an
        // out-of-range submat and IndexOutOfBoundsException when the card holds fewer rows than
        // were detected.
        try {
        // The card page is looked up on the shared homework record under the lock; the first page
        // whose pageNO matches is used.
        for (int i=0;i<homework.questionCard.questionCardPageList.size();i++) {
            if (homework.questionCard.questionCardPageList.get(i).pageNO==pageNO) {
                questionCardPage=homework.questionCard.questionCardPageList.get(i);
                break;
            }
        }
        if (questionCardPage==null) {
            srcImg.release();
            Transaction.homeworkLock.writeLock().unlock();
            return -1;
        }
        // The detected count must match exactly. Rows are paired with card rows by position, so
        // one missed or extra marker would shift every later row onto the wrong card line; the
        // page is rejected with -4 instead.
        if (questionCardAnswerLines!=questionCardPage.answerLines) {
            srcImg.release();
            System.out.println("!!!!####STEP ERROR parseHomeworkAnswerCard3");
            Transaction.homeworkLock.writeLock().unlock();
            return -4;
        }

        // Called while the homework write lock is held. The card it leaves in
        // submit.answerCardList is then found by page number, and if none exists the method
        // returns -1.
        DbInterface.generateHomeworkAnswerCardWithoutLock(homework, submit, pageNO);
        for (int i=0;i<submit.answerCardList.size();i++) {
            if (submit.answerCardList.get(i).pageNO==pageNO) {
                homeworkAnswerCard=submit.answerCardList.get(i);
                break;
            }
        }
        if (homeworkAnswerCard==null) {
            srcImg.release();
            Transaction.homeworkLock.writeLock().unlock();
            return -1;
        }

        // tmpFlag records which answer types were seen: bit 1 for type 1, which is pointed at the
        // scaled original photo, and bit 2 for type 2, which is pointed at the corrected page.
        // Both bits are required. The paths are assigned before the check, so a card with only one
        // type returns -1 after its paths have already been set.
        int tmpFlag=0;
        for (int i=0;i<homeworkAnswerCard.questionAnswerList.size();i++) {
            DbInterface.DbQuestionAnswer questionAnswer=homeworkAnswerCard.questionAnswerList.get(i);
            if (questionAnswer.answerType==1) {
                questionAnswer.localFile=originalAnswerFile;
                tmpFlag |= 1;
            }
            else if (questionAnswer.answerType==2) {
                questionAnswer.localFile=adjustAnswerFile;
                tmpFlag |= 2;
            }
        }
        // For example, a card whose answers are all type 2 leaves tmpFlag at 2; (2 & 1) is 0, so
        // the page is refused.
        if ((tmpFlag&1)==0 || (tmpFlag&2)==0) {
            srcImg.release();
            Transaction.homeworkLock.writeLock().unlock();
            return -1;
        }
        // Detected rows and card rows are both ordered top to bottom and are paired by index.
        // questionAnserLineList must have at least as many entries as were detected, or get(i)
        // throws and the catch releases the lock.
        for (int i=0;i<answerLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);
            DbInterface.DbQuestionAnswerLine pageanswerLine=answerLineList.get(i);
            answerLine.realAreaLeft=pageanswerLine.realAreaLeft;
            answerLine.realAreaTop=pageanswerLine.realAreaTop;
            // The card row spans from its left edge to the right page edge: a left of 2 gives a
            // width of 1044 - 2 = 1042.
            answerLine.realAreaWidth=pageanswerLine.realAreaWidth-pageanswerLine.realAreaLeft;
            // For row types 1 to 4 that have a following row, the height becomes the gap to the
            // next row's top whenever that gap is below the card height plus 20. With a height of
            // 56, a gap of 50 sets it to 50 and a gap of 70 stretches it to 70, while a gap of 120
            // keeps 56. The last row, and rows of other types, keep the height from the card.
            if (answerLine.itemType==1 || answerLine.itemType==2) {
                if (i<answerLineList.size()-1) {
                    if (answerLineList.get(i+1).realAreaTop-pageanswerLine.realAreaTop<answerLine.realAreaHeight+20) {
                        answerLine.realAreaHeight=answerLineList.get(i+1).realAreaTop-pageanswerLine.realAreaTop;
                    }
                }
            }
            else if (answerLine.itemType==3 || answerLine.itemType==4) {
                if (i<answerLineList.size()-1) {
                    if (answerLineList.get(i+1).realAreaTop-pageanswerLine.realAreaTop<answerLine.realAreaHeight+20) {
                        answerLine.realAreaHeight=answerLineList.get(i+1).realAreaTop-pageanswerLine.realAreaTop;
                    }
                }
            }
        }
        // Rewrites item and option positions into each row's own crop, for every card row. Tops
        // become 0, heights become the row height, and option centres sit at half the row height.
        // The x values move left by a third of the row's left offset using integer division, so a
        // left of 8 shifts them by 2.
        for (int i=0;i<homeworkAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);
            for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);

                answerItem.realAreaLeft = answerItem.realAreaLeft - answerLine.realAreaLeft / 3;
                answerItem.realAreaTop = 0;
                answerItem.realAreaWidth = answerItem.realAreaWidth - answerLine.realAreaLeft / 3;
                answerItem.realAreaHeight = answerLine.realAreaHeight;

                for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                    DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                    answerSelect.realAreaCenterX=answerSelect.realAreaCenterX-answerLine.realAreaLeft/3;
                    // With a row height of 50, each centre y becomes 25. The polygon tests below
                    // probe up to 15 pixels above and below this point, from 10 to 40.
                    answerSelect.realAreaCenterY=answerLine.realAreaHeight/2;
                }
            }
        }
        // Only rows of type 1 (options printed as letters A to G) and type 2 (options printed as 对
        // or 错) are scanned for marks; other rows are left as they are.
        for (int i=0;i<homeworkAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);
            if (answerLine.itemType != 1 && answerLine.itemType != 2) {
                continue;
            }
            // All options in the row are cleared first, so the result reflects only the marks
            // found in this image.
            for (int j=0;j<answerLine.questionAnserItemList.size();j++) {
                DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                    DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                    answerSelect.isSelected=0;
                }
            }
            // The crop uses the row's rectangle on the corrected page. If top plus height exceeds
            // 1522, or left plus width exceeds 1044, submat throws CvException, a RuntimeException
            // that the catch turns into an unlock and rethrow.
            Mat areaImg = srcImg.submat(new Rect(answerLine.realAreaLeft, answerLine.realAreaTop, answerLine.realAreaWidth, answerLine.realAreaHeight));
            Mat areaGrayImg = new Mat(areaImg.rows(), areaImg.cols(), CvType.CV_8UC1);
            Mat areaBinImg = new Mat(areaImg.rows(), areaImg.cols(), CvType.CV_8UC1);
            Imgproc.cvtColor(areaImg, areaGrayImg, Imgproc.COLOR_BGR2GRAY);
            Imgproc.adaptiveThreshold(areaGrayImg, areaBinImg, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 25, 10);

            // The Mats from earlier passes were already released, so clearing the lists just drops
            // stale references before findContours refills them.
            contours.clear();
            Mat areaHierarchy = new Mat();
            Imgproc.findContours(areaBinImg, contours, areaHierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

            approxPoint.clear();
            for (int j=0;j<contours.size();j++) {
                approxPoint.add(new MatOfPoint2f());
            }
            for (int idx = 0; idx < contours.size(); idx++) {
                MatOfPoint2f oldMat = new MatOfPoint2f();
                contours.get(idx).convertTo(oldMat, CvType.CV_32FC2);
                // Filled marks are simplified with a finer tolerance of 6. Any polygon with four
                // or more vertices is kept, so round or irregular marks pass as well as boxes.
                Imgproc.approxPolyDP(oldMat, approxPoint.get(idx), 6, true);

                // Fewer than four vertices means a line or a speck. oldMat is released on this
                // path because, unlike in the row-marker pass, it is kept until the end of the
                // iteration for pointPolygonTest.
                if (approxPoint.get(idx).total()<4) {
                    oldMat.release();
                    continue;
                }
                double area = Imgproc.contourArea(contours.get(idx));
                // The filled-mark window runs from 150 inclusive to 500 exclusive square pixels: a
                // 14 by 20 blob (280) qualifies, a 25 by 25 one (625) does not.
                if (area >= 150 && area<500) {
                    // a filled mark is matched if it covers the option center or a point around it
                    for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                        for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                            DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                            // pointPolygonTest with measureDist true returns the signed distance
                            // to the raw contour, so a value of 0 or more means inside or on the
                            // edge. Each option is probed at its centre, then 5, 10 and 15 pixels
                            // above and below, then at the same seven heights 4 pixels left and 4
                            // pixels right: 21 points in all. The first hit flags the option.
                            if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area:"+approxPoint.get(idx).total()+","+area);
                                // The break leaves only this item's option loop. The same contour
                                // can therefore flag at most one option per item, but it is still
                                // tested against the options of the remaining items in the row.
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY-5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area1:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY+5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area2:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY-10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area3:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY+10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area4:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY-15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area5:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY+15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area6:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY-5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area1:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY+5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area2:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY-10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area3:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY+10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area4:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY-15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area5:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY+15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area6:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY-5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area1:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY+5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area2:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY-10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area3:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY+10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area4:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY-15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area5:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY+15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area6:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                        }
                    }
                }
                // Releases the float copy of the contour for every contour that got past the
                // vertex check, whether or not it lay in the area window or matched an option.
                oldMat.release();
            }
            // Frees this row's contour and polygon Mats before the next row refills the same
            // lists.
            for (int j=0;j<contours.size();j++) {
                contours.get(j).release();
                approxPoint.get(j).release();
            }
            areaHierarchy.release();
            areaBinImg.release();
            areaGrayImg.release();
            areaImg.release();
        }
        // errorStatus becomes 1 when any choice or judgement item has no flagged option. Several
        // flagged options in a choice item are accepted and printed together, for example AC.
        int errorStatus=0;
        for (int i=0;i<homeworkAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine=homeworkAnswerCard.questionAnserLineList.get(i);
            if (answerLine.itemType==1) {
                for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    boolean isok=false;
                    System.out.print("!!!!####STEP 第"+answerItem.itemSeq+"题答案:");
                    for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        // Only flagged options with selectSeq 1 to 7, printed A to G, set isok. A
                        // flagged option with any other sequence number still leaves the item
                        // counted as unanswered.
                        if (answerSelect.isSelected == 1) {
                            if (answerSelect.selectSeq == 1) {
                                System.out.print("A");
                                isok = true;
                            } else if (answerSelect.selectSeq == 2) {
                                System.out.print("B");
                                isok = true;
                            } else if (answerSelect.selectSeq == 3) {
                                System.out.print("C");
                                isok = true;
                            } else if (answerSelect.selectSeq == 4) {
                                System.out.print("D");
                                isok = true;
                            } else if (answerSelect.selectSeq == 5) {
                                System.out.print("E");
                                isok = true;
                            } else if (answerSelect.selectSeq == 6) {
                                System.out.print("F");
                                isok = true;
                            } else if (answerSelect.selectSeq == 7) {
                                System.out.print("G");
                                isok = true;
                            }
                        }
                    }
                    if (!isok) {
                        System.out.println("该题未做选择");
                        errorStatus=1;
                    }
                    else {
                        System.out.println();
                    }
                }
            }
            else if (answerLine.itemType==2) {
                for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    boolean isok=false;
                    System.out.print("!!!!####STEP 第"+answerItem.itemSeq+"题答案:");
                    for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        // Judgement items accept only selectSeq 1 and 2; the printed text and the
                        // unanswered message differ from those of choice items.
                        if (answerSelect.isSelected == 1) {
                            if (answerSelect.selectSeq == 1) {
                                System.out.print("对");
                                isok = true;
                            } else if (answerSelect.selectSeq == 2) {
                                System.out.print("错");
                                isok = true;
                            }
                        }
                    }
                    if (!isok) {
                        errorStatus=1;
                        System.out.println("该题未做判断");
                    }
                    else {
                        System.out.println();
                    }
                }
            }
        }
        // Releases the lock before freeing srcImg. Card fields are already updated at this point,
        // so a return value of 1 still leaves the detected marks in place.
        Transaction.homeworkLock.writeLock().unlock();
        srcImg.release();

        if (errorStatus==1) {
            return 1;
        }
        return 0;
        } catch (RuntimeException e) {
            // Unlocks and rethrows the same exception, so callers see the original failure while
            // the lock is not left held.
            Transaction.homeworkLock.writeLock().unlock();
            throw e;
        }
    }

    /**
     * First stage for a homework page. It normalises the photo in originalAnswerFile to a 1044 by
     * 1522 portrait, finds the four corner markers, warps them onto the image corners and hands
     * the result to parseHomeworkAnswerCard. It overwrites originalAnswerFile with the scaled
     * portrait and writes the corrected page to
     * savePath/homework/answer_<homeworkID>_<userID>_2_<pageNO>.jpg, both at JPEG quality 30.
     * Returns -2 for an unreadable photo and -4 when a corner is missing; otherwise it returns
     * parseHomeworkAnswerCard's result.
     */
    public static int parseHomeworkQuestionCardPage(String originalAnswerFile, DbInterface.DbHomework homework, DbInterface.DbHomeworkSubmit submit, int pageNO) {
        // transposedImg exists only for landscape input, so it starts as null and is released only
        // when it was created.
        Mat transposedImg=null,srcImg= Imgcodecs.imread(originalAnswerFile);
        if (srcImg.empty()) {
            return -2;
        }
        Mat orientedImg;
        // landscape photos are rotated to portrait
        if (srcImg.cols()>srcImg.rows()) {
            transposedImg=new Mat();
            orientedImg=new Mat();
            // A transpose followed by a flip about the vertical axis (flip code 1) rotates the
            // image 90 degrees clockwise; a 4000 by 3000 photo becomes 3000 by 4000.
            Core.transpose(srcImg, transposedImg);
            Core.flip(transposedImg, orientedImg, 1);
        }
        else {
            // Cloning gives orientedImg its own data on the portrait path too, so the cleanup can
            // release it and srcImg separately.
            orientedImg=srcImg.clone();
        }
        Mat adjustImg=new Mat(imgheight, imgwidth, srcImg.type());
        // Size takes width first, so the page is forced to 1044 wide by 1522 tall whatever the
        // photo's aspect ratio. Every coordinate zone used in the corner search assumes this
        // frame.
        Imgproc.resize(orientedImg, adjustImg, new Size(imgwidth, imgheight));
        Mat grayImg = new Mat(adjustImg.rows(), adjustImg.cols(), CvType.CV_8UC1);
        Mat binImg = new Mat(adjustImg.rows(), adjustImg.cols(), CvType.CV_8UC1);
        Imgproc.cvtColor(adjustImg, grayImg, Imgproc.COLOR_BGR2GRAY);
        // The same inverted Gaussian threshold as for the row markers, now over the whole scaled
        // page, so the printed bars and squares become white shapes for contour tracing.
        Imgproc.adaptiveThreshold(grayImg, binImg, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 25, 10);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(binImg, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        List<MatOfPoint2f> approxPoint=new ArrayList<>();
        for (int j=0;j<contours.size();j++) {
            approxPoint.add(new MatOfPoint2f());
        }

        // Corners are stored in the order top-left, top-right, bottom-left, bottom-right, which is
        // the same order as the destination points of the homography below.
        Point[] cornerPoint=new Point[4];
        for (int i=0;i<cornerPoint.length;i++) {
            cornerPoint[i] = new Point();
        }
        // These limits bound how far a replacement candidate may sit from the current corner: 80
        // pixels in x and 20 in y, in the mixed-direction cases below.
        int imgxOffset=80,imgyOffset=20;
        // 2000 marks a corner that has not been found yet
        cornerPoint[0].x=2000;
        // 2000 lies outside the 1044 by 1522 frame in both axes, so no real vertex can be mistaken
        // for an unset corner.
        cornerPoint[0].y=2000;
        cornerPoint[1].x=2000;
        cornerPoint[1].y=2000;
        cornerPoint[2].x=2000;
        cornerPoint[2].y=2000;
        cornerPoint[3].x=2000;
        cornerPoint[3].y=2000;

        for (int idx = 0; idx < contours.size(); idx++) {
            MatOfPoint2f oldMat = new MatOfPoint2f();
            contours.get(idx).convertTo(oldMat, CvType.CV_32FC2);
            // The same 12-pixel simplification as for row markers; only contours that become
            // quadrilaterals can supply a corner.
            Imgproc.approxPolyDP(oldMat, approxPoint.get(idx), 12, true);
            oldMat.release();

            if (approxPoint.get(idx).total()!=4) {
                continue;
            }
            double area = Imgproc.contourArea(contours.get(idx));
            // Candidates range from 600 to 200000 square pixels. The tests below split them into
            // long bars (20000 or more) and small squares (under 3000); areas from 3000 up to
            // 19999 supply no corner.
            if (area<600 || area>200000) {
                continue;
            }

            double []arrayX=new double[4];
            for (int j=0;j<arrayX.length;j++) {
                arrayX[j] = 0;
            }
            Point[] approxPoints = approxPoint.get(idx).toArray();
            arrayX[0]=approxPoints[0].x;
            // insertion sort of the four x coordinates
            for (int j=1;j<arrayX.length;j++) {
                boolean adjust=false;
                for (int k=0;k<j;k++) {
                    if (arrayX[k]<=approxPoints[j].x) {
                        continue;
                    }
                    for (int l = j; l > k; l--) {
                        arrayX[l] = arrayX[l - 1];
                    }
                    arrayX[k] = approxPoints[j].x;
                    adjust = true;
                    break;
                }
                if (!adjust) {
                    arrayX[j] = approxPoints[j].x;
                }
            }
            // With vertex x values 900, 100, 905, 95 the sorted array is 95, 100, 900, 905, so
            // p1=3, p2=1, p3=0 and p4=2 before the y swaps below.
            int p1=0,p2=0,p3=0,p4=0;
            if (approxPoints[0].x==arrayX[0]) {
                p1=0;
            }
            else if (approxPoints[1].x==arrayX[0]) {
                p1=1;
            }
            else if (approxPoints[2].x==arrayX[0]) {
                p1=2;
            }
            else {
                p1=3;
            }
            if (approxPoints[0].x==arrayX[1] && p1!=0) {
                p2=0;
            }
            else if (approxPoints[1].x==arrayX[1] && p1!=1) {
                p2=1;
            }
            else if (approxPoints[2].x==arrayX[1] && p1!=2) {
                p2=2;
            }
            else {
                p2=3;
            }
            if (approxPoints[0].x==arrayX[2]) {
                p3=0;
            }
            else if (approxPoints[1].x==arrayX[2]) {
                p3=1;
            }
            else if (approxPoints[2].x==arrayX[2]) {
                p3=2;
            }
            else {
                p3=3;
            }
            if (approxPoints[0].x==arrayX[3] && p3!=0) {
                p4=0;
            }
            else if (approxPoints[1].x==arrayX[3] && p3!=1) {
                p4=1;
            }
            else if (approxPoints[2].x==arrayX[3] && p3!=2) {
                p4=2;
            }
            else {
                p4=3;
            }
            // order each left/right pair top first: p1 top-left, p2 bottom-left, p3 top-right, p4 bottom-right
            if (approxPoints[p1].y>approxPoints[p2].y) {
                // Unlike in the row-marker pass, the indexes are fully swapped here, because p2
                // and p4 are used later as bottom vertices.
                int tmp=p1;
                p1=p2;
                p2=tmp;
            }
            if (approxPoints[p3].y>approxPoints[p4].y) {
                int tmp=p3;
                p3=p4;
                p4=tmp;
            }

            // For large shapes, line1 is the left side (p1 to p2) and line2 the diagonal from the
            // upper-left to the lower-right vertex (p1 to p4). A ratio of 4 to 8 marks a flat bar.
            // For example, a 600 by 120 bar gives line1 120, line2 about 611.9 and a ratio of
            // about 5.1, so it is accepted; its area of 72000 also passes.
            if (area>=20000) {
                double line1=Math.sqrt((approxPoints[p2].y-approxPoints[p1].y)*(approxPoints[p2].y-approxPoints[p1].y)+(approxPoints[p2].x-approxPoints[p1].x)*(approxPoints[p2].x-approxPoints[p1].x));
                double line2=Math.sqrt((approxPoints[p4].y-approxPoints[p1].y)*(approxPoints[p4].y-approxPoints[p1].y)+(approxPoints[p4].x-approxPoints[p1].x)*(approxPoints[p4].x-approxPoints[p1].x));
                double per=line2/line1;
                if (per>=4 && per<=8) {
                    // A bar whose upper-left vertex lies in x < 300, y < 300 is a candidate for
                    // the top-left corner. The first candidate is taken. A later one replaces it
                    // when it is at least as far left and up, or lies right of it by under 80 and
                    // by less than it is higher, or lies left of it while lower by under 20 and by
                    // less than it is further left. From (50,60), a new (70,20) replaces it, while
                    // (90,20) does not.
                    if (approxPoints[p1].x<300 && approxPoints[p1].y<300) {
                        if (cornerPoint[0].x==2000 && cornerPoint[0].y==2000) {
                            cornerPoint[0].x=approxPoints[p1].x;
                            cornerPoint[0].y=approxPoints[p1].y;
                        }
                        else if (cornerPoint[0].x>=approxPoints[p1].x && cornerPoint[0].y>=approxPoints[p1].y) {
                            cornerPoint[0].x=approxPoints[p1].x;
                            cornerPoint[0].y=approxPoints[p1].y;
                        }
                        else if (cornerPoint[0].x<=approxPoints[p1].x && cornerPoint[0].y>=approxPoints[p1].y) {
                            double xOffset=Math.abs(cornerPoint[0].x-approxPoints[p1].x);
                            double yOffset=Math.abs(cornerPoint[0].y-approxPoints[p1].y);
                            if (xOffset<imgxOffset && xOffset<yOffset) {
                                cornerPoint[0].x=approxPoints[p1].x;
                                cornerPoint[0].y=approxPoints[p1].y;
                            }
                        }
                        else if (cornerPoint[0].x>=approxPoints[p1].x && cornerPoint[0].y<=approxPoints[p1].y) {
                            double xOffset=Math.abs(cornerPoint[0].x-approxPoints[p1].x);
                            double yOffset=Math.abs(cornerPoint[0].y-approxPoints[p1].y);
                            if (yOffset<imgyOffset && xOffset>yOffset) {
                                cornerPoint[0].x=approxPoints[p1].x;
                                cornerPoint[0].y=approxPoints[p1].y;
                            }
                        }
                    }
                    // The mirrored rule for the top-right corner, using the bar's upper-right
                    // vertex in x > 800, y < 300. The candidate replaces the current one when it
                    // is further right and up, when it is slightly left (under 80) but higher by
                    // more, or when it is slightly lower (under 20) but further right by more.
                    if (approxPoints[p3].x>800 && approxPoints[p3].y<300) {
                        if (cornerPoint[1].x==2000 && cornerPoint[1].y==2000) {
                            cornerPoint[1].x=approxPoints[p3].x;
                            cornerPoint[1].y=approxPoints[p3].y;
                        }
                        else if (cornerPoint[1].x<=approxPoints[p3].x && cornerPoint[1].y>=approxPoints[p3].y) {
                            cornerPoint[1].x=approxPoints[p3].x;
                            cornerPoint[1].y=approxPoints[p3].y;
                        }
                        else if (cornerPoint[1].x>=approxPoints[p3].x && cornerPoint[1].y>=approxPoints[p3].y) {
                            double xOffset=Math.abs(cornerPoint[1].x-approxPoints[p3].x);
                            double yOffset=Math.abs(cornerPoint[1].y-approxPoints[p3].y);
                            if (xOffset<imgxOffset && xOffset<yOffset) {
                                cornerPoint[1].x=approxPoints[p3].x;
                                cornerPoint[1].y=approxPoints[p3].y;
                            }
                        }
                        else if (cornerPoint[1].x<=approxPoints[p3].x && cornerPoint[1].y<=approxPoints[p3].y) {
                            double xOffset=Math.abs(cornerPoint[1].x-approxPoints[p3].x);
                            double yOffset=Math.abs(cornerPoint[1].y-approxPoints[p3].y);
                            if (yOffset<imgyOffset && xOffset>yOffset) {
                                cornerPoint[1].x=approxPoints[p3].x;
                                cornerPoint[1].y=approxPoints[p3].y;
                            }
                        }
                    }
                }
            }
            else if (area<3000) {
                // For small shapes the ratio is diagonal over side. A 40 by 40 square (area 1600)
                // gives 56.6 / 40 ≈ 1.41, and a 30 wide by 60 tall box gives 67.1 / 60 ≈ 1.12;
                // both lie inside the accepted band of 0.5 to 2.
                double line1=Math.sqrt((approxPoints[p2].y-approxPoints[p1].y)*(approxPoints[p2].y-approxPoints[p1].y)+(approxPoints[p2].x-approxPoints[p1].x)*(approxPoints[p2].x-approxPoints[p1].x));
                double line2=Math.sqrt((approxPoints[p4].y-approxPoints[p1].y)*(approxPoints[p4].y-approxPoints[p1].y)+(approxPoints[p4].x-approxPoints[p1].x)*(approxPoints[p4].x-approxPoints[p1].x));
                double per=line2/line1;
                if (per>=0.5 && per<=2) {
                    // The bottom-left corner comes from a square's lower-left vertex in x < 300, y
                    // > 800. It replaces the current one when it is further left and down, when it
                    // is slightly higher (under 20) but further left by more, or when it is
                    // slightly right (under 80) but lower by more.
                    if (approxPoints[p2].x<300 && approxPoints[p2].y>800) {
                        if (cornerPoint[2].x==2000 && cornerPoint[2].y==2000) {
                            cornerPoint[2].x=approxPoints[p2].x;
                            cornerPoint[2].y=approxPoints[p2].y;
                        }
                        else if (cornerPoint[2].x>=approxPoints[p2].x && cornerPoint[2].y<=approxPoints[p2].y) {
                            cornerPoint[2].x=approxPoints[p2].x;
                            cornerPoint[2].y=approxPoints[p2].y;
                        }
                        else if (cornerPoint[2].x>=approxPoints[p2].x && cornerPoint[2].y>=approxPoints[p2].y) {
                            double xOffset=Math.abs(cornerPoint[2].x-approxPoints[p2].x);
                            double yOffset=Math.abs(cornerPoint[2].y-approxPoints[p2].y);
                            if (yOffset<imgyOffset && xOffset>yOffset) {
                                cornerPoint[2].x=approxPoints[p2].x;
                                cornerPoint[2].y=approxPoints[p2].y;
                            }
                        }
                        else if (cornerPoint[2].x<=approxPoints[p2].x && cornerPoint[2].y<=approxPoints[p2].y) {
                            double xOffset=Math.abs(cornerPoint[2].x-approxPoints[p2].x);
                            double yOffset=Math.abs(cornerPoint[2].y-approxPoints[p2].y);
                            if (xOffset<imgxOffset && xOffset<yOffset) {
                                cornerPoint[2].x=approxPoints[p2].x;
                                cornerPoint[2].y=approxPoints[p2].y;
                            }
                        }
                    }
                    // The bottom-right corner uses the square's lower-right vertex in x > 800, y >
                    // 800, with the mirrored rules: further right and down wins outright, slightly
                    // higher needs a y offset under 20 that is smaller than the x offset, and
                    // slightly left needs an x offset under 80 that is smaller than the y offset.
                    if (approxPoints[p4].x>800 && approxPoints[p4].y>800) {
                        if (cornerPoint[3].x==2000 && cornerPoint[3].y==2000) {
                            cornerPoint[3].x=approxPoints[p4].x;
                            cornerPoint[3].y=approxPoints[p4].y;
                        }
                        else if (cornerPoint[3].x<=approxPoints[p4].x && cornerPoint[3].y<=approxPoints[p4].y) {
                            cornerPoint[3].x=approxPoints[p4].x;
                            cornerPoint[3].y=approxPoints[p4].y;
                        }
                        else if (cornerPoint[3].x<=approxPoints[p4].x && cornerPoint[3].y>=approxPoints[p4].y) {
                            double xOffset=Math.abs(cornerPoint[3].x-approxPoints[p4].x);
                            double yOffset=Math.abs(cornerPoint[3].y-approxPoints[p4].y);
                            if (yOffset<imgyOffset && xOffset>yOffset) {
                                cornerPoint[3].x=approxPoints[p4].x;
                                cornerPoint[3].y=approxPoints[p4].y;
                            }
                        }
                        else if (cornerPoint[3].x>=approxPoints[p4].x && cornerPoint[3].y<=approxPoints[p4].y) {
                            double xOffset=Math.abs(cornerPoint[3].x-approxPoints[p4].x);
                            double yOffset=Math.abs(cornerPoint[3].y-approxPoints[p4].y);
                            if (xOffset<imgxOffset && xOffset<yOffset) {
                                cornerPoint[3].x=approxPoints[p4].x;
                                cornerPoint[3].y=approxPoints[p4].y;
                            }
                        }
                    }
                }
            }
        }

        // All four corners must have been set; a single coordinate still at 2000 fails the page
        // with -4 once everything allocated so far has been freed.
        if (cornerPoint[0].x==2000 || cornerPoint[0].y==2000 ||
                cornerPoint[1].x==2000 || cornerPoint[1].y==2000 ||
                cornerPoint[2].x==2000 || cornerPoint[2].y==2000 ||
                cornerPoint[3].x==2000 || cornerPoint[3].y==2000) {
            System.out.println("!!!!####STEP 找不到点:"+cornerPoint[0].x+","+cornerPoint[0].y+";"+cornerPoint[1].x+","+cornerPoint[1].y+";"+cornerPoint[2].x+","+cornerPoint[2].y+";"+cornerPoint[3].x+","+cornerPoint[3].y);

            for (int j=0;j<contours.size();j++) {
                contours.get(j).release();
                approxPoint.get(j).release();
            }
            hierarchy.release();
            srcImg.release();
            if (transposedImg != null) {
                transposedImg.release();
            }
            orientedImg.release();
            grayImg.release();
            binImg.release();
            adjustImg.release();

            return -4;
        }

        MatOfPoint2f srcPoints = new MatOfPoint2f();
        MatOfPoint2f dstPoints = new MatOfPoint2f();

        // The corners map to (0,0), (1043,0), (0,1521) and (1043,1521). After warping, the markers
        // sit on the page corners, so the QR squares and the left strip used in the next stage
        // fall at fixed pixel positions.
        Mat warpDst=new Mat(imgheight, imgwidth, srcImg.type());
        List<Point> pointList=new ArrayList<>();
        pointList.add(new Point(0, 0));
        pointList.add(new Point(warpDst.cols()-1, 0));
        pointList.add(new Point(0, warpDst.rows()-1));
        pointList.add(new Point(warpDst.cols()-1, warpDst.rows()-1));
        srcPoints.fromArray(cornerPoint);
        dstPoints.fromList(pointList);
        // With exactly four point pairs, findHomography yields the perspective transform that maps
        // each found corner onto its target. This only works because both lists use the same
        // corner order.
        Mat transMat=Calib3d.findHomography(srcPoints, dstPoints);

        // The warp samples adjustImg, the scaled portrait, rather than the raw photo, because the
        // corners were found in that frame.
        Imgproc.warpPerspective(adjustImg, warpDst, transMat, new Size(warpDst.cols(),warpDst.rows()),Imgproc.INTER_LINEAR);

        // The name includes the submission's userID and the page number, so each submitter and
        // page of the same homework gets its own corrected file; type-2 answers are later pointed
        // at this path.
        String adjustAnswerFile=JlhsApp.savePath+"homework/answer_"+ homework.homeworkID +"_"+ submit.userID +"_2_"+pageNO+".jpg";
        List<Integer> compressionParamsList=new ArrayList<>();
        // IMWRITE_JPEG_QUALITY set to 30 keeps the files small. The same parameters are used for
        // both images written below.
        compressionParamsList.add(Imgcodecs.IMWRITE_JPEG_QUALITY);
        compressionParamsList.add(30);
        MatOfInt compressionParams=new MatOfInt();
        compressionParams.fromList(compressionParamsList);
        Imgcodecs.imwrite(adjustAnswerFile, warpDst, compressionParams);

        // The original photo file is replaced by the rotated and resized image; the next stage
        // records this path as the local file of type-1 answers.
        Imgcodecs.imwrite(originalAnswerFile, adjustImg, compressionParams);

        srcPoints.release();
        dstPoints.release();

        for (int j=0;j<contours.size();j++) {
            contours.get(j).release();
            approxPoint.get(j).release();
        }
        hierarchy.release();
        transMat.release();
        warpDst.release();
        srcImg.release();
        if (transposedImg != null) {
            transposedImg.release();
        }
        orientedImg.release();
        grayImg.release();
        binImg.release();
        adjustImg.release();
        // Everything native is released before the second stage, which rereads the corrected page
        // from disk instead of receiving a Mat.
        return parseHomeworkAnswerCard(originalAnswerFile, adjustAnswerFile, homework, submit, pageNO);
    }

    /**
     * Second stage for a question-paper page, working like parseHomeworkAnswerCard but keyed by
     * the paper. The QR texts use questionPaper's ID and card type, rows are laid onto
     * questionPaper's own answer card for pageNO, and the card work runs under
     * Transaction.myquestionPaperLock. Only answers of type 2 get a local file, namely
     * adjustAnswerFile. Return codes are the same: -2, -4, -1, 1 or 0.
     */
    public static int parseQuestionPaperAnswerCard(String originalAnswerFile, String adjustAnswerFile, DbInterface.DbQuestionPaper questionPaper, int pageNO) {
        int questionCardAnswerLines = 0;

        // An empty Mat from imread, for a missing file or one that is not an image, gives -2
        // before any QR or card work.
        Mat srcImg= Imgcodecs.imread(adjustAnswerFile);
        if (srcImg.empty()) {
            return -2;
        }
        // Needed only as the enclosing instance for the inner DbQuestionAnswerLine objects built
        // from the markers.
        DbInterface di=new DbInterface();
        ArrayList<DbInterface.DbQuestionAnswerLine> answerLineList=new ArrayList<>();
        DbInterface.DbQuestionCardPage questionCardPage=null;
        DbInterface.DbQuestionPaperAnswerCard questionPaperAnswerCard=null;

        // The top-left 168-pixel square of the corrected page holds the left QR code. It goes
        // through the same fixed temporary file as in the homework flow, so concurrent scans would
        // share that file.
        Rect qrcodeRect=new Rect(0, 0, 168, 168);
        Mat qrcodeImg = srcImg.submat(qrcodeRect);
        String qrcodeFilename= JlhsApp.savePath+"homework/leftQrcodeImg.jpg";
        Imgcodecs.imwrite(qrcodeFilename, qrcodeImg);
        String leftQrcode=scanningImage(qrcodeFilename);
        qrcodeImg.release();
        // The expected text is <questionPaperID>_<cardType>_<pageNO>_left. On a mismatch the log
        // line shows the decoded text, or null, next to the expected one, and the method returns
        // -4.
        if (leftQrcode==null || !leftQrcode.equals(questionPaper.questionPaperID+"_"+questionPaper.questionCard.cardType+"_"+pageNO+"_left")) {
            srcImg.release();
            System.out.println("!!!!####STEP ERROR parseQuestionPaperAnswerCard:"+leftQrcode+","+questionPaper.questionPaperID+"_"+questionPaper.questionCard.cardType+"_"+pageNO+"_left");
            return -4;
        }

        // The right code occupies the square from x 876 to the page edge at 1044 and must end in
        // _right.
        qrcodeRect=new Rect(876, 0, 168, 168);
        qrcodeImg = srcImg.submat(qrcodeRect);
        qrcodeFilename= JlhsApp.savePath+"homework/rightQrcodeImg.jpg";
        Imgcodecs.imwrite(qrcodeFilename, qrcodeImg);
        String rightQrcode=scanningImage(qrcodeFilename);
        qrcodeImg.release();
        if (rightQrcode==null || !rightQrcode.equals(questionPaper.questionPaperID+"_"+questionPaper.questionCard.cardType+"_"+pageNO+"_right")) {
            srcImg.release();
            System.out.println("!!!!####STEP ERROR parseQuestionPaperAnswerCard2");
            return -4;
        }

        // The row markers are searched in the leftmost 60 columns over the full 1522 rows, with
        // the same threshold as the homework flow.
        Mat tmpLeftImg = srcImg.submat(new Rect(0, 0, 60, imgheight));
        Mat grayImg = new Mat(tmpLeftImg.rows(), tmpLeftImg.cols(), CvType.CV_8UC1);
        Mat binImg = new Mat(tmpLeftImg.rows(), tmpLeftImg.cols(), CvType.CV_8UC1);
        Imgproc.cvtColor(tmpLeftImg, grayImg, Imgproc.COLOR_BGR2GRAY);
        Imgproc.adaptiveThreshold(grayImg, binImg, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 25, 10);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_TREE lists nested outlines too; a marker's inner edge can add a contour, and the
        // size and position filters decide whether it counts.
        Imgproc.findContours(binImg, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        List<MatOfPoint2f> approxPoint=new ArrayList<>();
        for (int j=0;j<contours.size();j++) {
            approxPoint.add(new MatOfPoint2f());
        }

        for (int idx = 0; idx < contours.size(); idx++) {
            MatOfPoint2f oldMat = new MatOfPoint2f();
            contours.get(idx).convertTo(oldMat, CvType.CV_32FC2);
            // A 12-pixel tolerance; anything that does not reduce to four vertices is skipped and
            // its polygon Mat is released after the loop.
            Imgproc.approxPolyDP(oldMat, approxPoint.get(idx), 12, true);
            oldMat.release();

            if (approxPoint.get(idx).total()!=4) {
                continue;
            }
            // Markers must cover 200 to 1000 square pixels; a 10 by 15 speck (150) is ignored.
            double area = Imgproc.contourArea(contours.get(idx));
            if (area<200 || area>1000) {
                continue;
            }

            double []arrayX=new double[4];
            for (int j=0;j<arrayX.length;j++) {
                arrayX[j] = 0;
            }
            Point[] approxPoints = approxPoint.get(idx).toArray();
            arrayX[0]=approxPoints[0].x;
            // insertion sort of the four x coordinates
            for (int j=1;j<arrayX.length;j++) {
                boolean adjust=false;
                for (int k=0;k<j;k++) {
                    if (arrayX[k]<=approxPoints[j].x) {
                        continue;
                    }
                    for (int l = j; l > k; l--) {
                        arrayX[l] = arrayX[l - 1];
                    }
                    arrayX[k] = approxPoints[j].x;
                    adjust = true;
                    break;
                }
                if (!adjust) {
                    arrayX[j] = approxPoints[j].x;
                }
            }
            // Tied x values are handled by the exclusion tests. For an upright rectangle with x
            // values 10, 10, 30, 30 the sort keeps both 10s, and the tests give p1=0, p2=1, p3=2,
            // p4=3 instead of choosing vertex 0 or 2 twice.
            int p1=0,p2=0,p3=0,p4=0;
            if (approxPoints[0].x==arrayX[0]) {
                p1=0;
            }
            else if (approxPoints[1].x==arrayX[0]) {
                p1=1;
            }
            else if (approxPoints[2].x==arrayX[0]) {
                p1=2;
            }
            else {
                p1=3;
            }
            if (approxPoints[0].x==arrayX[1] && p1!=0) {
                p2=0;
            }
            else if (approxPoints[1].x==arrayX[1] && p1!=1) {
                p2=1;
            }
            else if (approxPoints[2].x==arrayX[1] && p1!=2) {
                p2=2;
            }
            else {
                p2=3;
            }
            if (approxPoints[0].x==arrayX[2]) {
                p3=0;
            }
            else if (approxPoints[1].x==arrayX[2]) {
                p3=1;
            }
            else if (approxPoints[2].x==arrayX[2]) {
                p3=2;
            }
            else {
                p3=3;
            }
            if (approxPoints[0].x==arrayX[3] && p3!=0) {
                p4=0;
            }
            else if (approxPoints[1].x==arrayX[3] && p3!=1) {
                p4=1;
            }
            else if (approxPoints[2].x==arrayX[3] && p3!=2) {
                p4=2;
            }
            else {
                p4=3;
            }
            // p1 becomes the upper of the two left points
            if (approxPoints[p1].y>approxPoints[p2].y) {
                p1=p2;
            }
            if (approxPoints[p3].y>approxPoints[p4].y) {
                p3=p4;
            }

            // The upper-left vertex must fall at x 4 to 20 and y 112 to 1449; for example, a
            // vertex at (3, 500) is rejected because its x is below 4.
            if (approxPoints[p1].x<4 || approxPoints[p1].x>20
                    || approxPoints[p1].y<112 || approxPoints[p1].y>=1450) {
                continue;
            }
            questionCardAnswerLines++;

            // Each accepted marker becomes a row starting 10 pixels to its left (not below 0),
            // with the marker's y truncated to an int as its top and the default width and height.
            DbInterface.DbQuestionAnswerLine pageanswerLine=di.new DbQuestionAnswerLine();
            pageanswerLine.realAreaLeft=(int)(approxPoints[p1].x-10);
            if (pageanswerLine.realAreaLeft<0) {
                pageanswerLine.realAreaLeft=0;
            }
            pageanswerLine.realAreaTop=(int)(approxPoints[p1].y);
            pageanswerLine.realAreaWidth=imgwidth;
            pageanswerLine.realAreaHeight=lineHeight;
            // keep the list ordered by top
            if (answerLineList.size()==0) {
                answerLineList.add(pageanswerLine);
            }
            else if (answerLineList.get(answerLineList.size()-1).realAreaTop>pageanswerLine.realAreaTop) {
                // For equal tops the new row goes first: with tops [200, 300] and a new 200, the
                // first row with a top of at least 200 is index 0, giving [200 new, 200, 300].
                boolean adjust=false;
                for (int i=0;i<answerLineList.size();i++) {
                    if (answerLineList.get(i).realAreaTop>=pageanswerLine.realAreaTop) {
                        answerLineList.add(i, pageanswerLine);
                        adjust=true;
                        break;
                    }
                }
                if (adjust) {
                    continue;
                }
            }
            else {
                // A top at or below the current last row goes to the end, which keeps the list
                // ascending.
                answerLineList.add(pageanswerLine);
            }
        }
        // Frees the marker-pass Mats; the lists are cleared and reused for each answer row below.
        for (int j=0;j<contours.size();j++) {
            contours.get(j).release();
            approxPoint.get(j).release();
        }
        hierarchy.release();
        grayImg.release();
        binImg.release();
        // Only the strip view is released here; srcImg stays alive because the answer rows are
        // cropped from it later.
        tmpLeftImg.release();

        // The write lock covers everything up to the final unlock. Every return in between unlocks
        // it itself; an exception unlocks it in the catch at the end.
        Transaction.myquestionPaperLock.writeLock().lock();
        // Only runtime exceptions reach the catch, for example CvException from a crop beyond the
        // page or an index error when the card has fewer rows than were detected.
        try {
        // The card page is found by page number on the shared paper record, which is why the
        // lookup happens after locking.
        for (int i=0;i<questionPaper.questionCard.questionCardPageList.size();i++) {
            if (questionPaper.questionCard.questionCardPageList.get(i).pageNO==pageNO) {
                questionCardPage=questionPaper.questionCard.questionCardPageList.get(i);
                break;
            }
        }
        if (questionCardPage==null) {
            srcImg.release();
            Transaction.myquestionPaperLock.writeLock().unlock();
            return -1;
        }
        // A count mismatch is logged with both numbers, for example 9 detected against 10
        // expected, and returns -4 before the card is generated.
        if (questionCardAnswerLines!=questionCardPage.answerLines) {
            srcImg.release();
            System.out.println("!!!!####STEP ERROR parseQuestionPaperAnswerCard3:"+questionCardAnswerLines+","+questionCardPage.answerLines);
            Transaction.myquestionPaperLock.writeLock().unlock();
            return -4;
        }

        // Called while myquestionPaperLock is held. Its result is then looked up in
        // questionPaper.answerCardList by page number, and -1 is returned when no card matches.
        DbInterface.generateQuestionPaperAnswerCardWithoutLock(questionPaper, pageNO);
        for (int i=0;i<questionPaper.answerCardList.size();i++) {
            if (questionPaper.answerCardList.get(i).pageNO==pageNO) {
                questionPaperAnswerCard=questionPaper.answerCardList.get(i);
                break;
            }
        }
        if (questionPaperAnswerCard==null) {
            srcImg.release();
            Transaction.myquestionPaperLock.writeLock().unlock();
            return -1;
        }

        // Only the type-2 bit is required here. Type-2 answers point at the corrected page, and
        // answers of other types get no path from this method.
        int tmpFlag=0;
        for (int i=0;i<questionPaperAnswerCard.questionAnswerList.size();i++) {
            DbInterface.DbQuestionAnswer questionAnswer=questionPaperAnswerCard.questionAnswerList.get(i);
            if (questionAnswer.answerType==2) {
                questionAnswer.localFile=adjustAnswerFile;
                tmpFlag |= 2;
            }
        }
        if ((tmpFlag&2)==0) {
            srcImg.release();
            Transaction.myquestionPaperLock.writeLock().unlock();
            return -1;
        }
        // Pairs the i-th detected row with the i-th card row, both ordered top to bottom, copying
        // the left and top positions and deriving the width from the left offset.
        for (int i=0;i<answerLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = questionPaperAnswerCard.questionAnserLineList.get(i);
            DbInterface.DbQuestionAnswerLine pageanswerLine=answerLineList.get(i);
            answerLine.realAreaLeft=pageanswerLine.realAreaLeft;
            answerLine.realAreaTop=pageanswerLine.realAreaTop;
            answerLine.realAreaWidth=pageanswerLine.realAreaWidth-pageanswerLine.realAreaLeft;
            // For example, a card height of 60 and a next row 70 pixels lower gives 70 < 80, so
            // the height becomes 70. A gap of 45 sets it to 45, and a gap of 80 or more keeps 60.
            if (answerLine.itemType==1 || answerLine.itemType==2) {
                if (i<answerLineList.size()-1) {
                    if (answerLineList.get(i+1).realAreaTop-pageanswerLine.realAreaTop<answerLine.realAreaHeight+20) {
                        answerLine.realAreaHeight=answerLineList.get(i+1).realAreaTop-pageanswerLine.realAreaTop;
                    }
                }
            }
            else if (answerLine.itemType==3 || answerLine.itemType==4) {
                if (i<answerLineList.size()-1) {
                    if (answerLineList.get(i+1).realAreaTop-pageanswerLine.realAreaTop<answerLine.realAreaHeight+20) {
                        answerLine.realAreaHeight=answerLineList.get(i+1).realAreaTop-pageanswerLine.realAreaTop;
                    }
                }
            }
        }
        // Moves item and option positions into the row's own crop: tops become 0, centres drop to
        // half the row height, and x values shift left by the row's left offset divided by 3 in
        // integer division, so a left of 15 shifts them by 5.
        for (int i=0;i<questionPaperAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = questionPaperAnswerCard.questionAnserLineList.get(i);
            for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);

                answerItem.realAreaLeft = answerItem.realAreaLeft - answerLine.realAreaLeft / 3;
                answerItem.realAreaTop = 0;
                answerItem.realAreaWidth = answerItem.realAreaWidth - answerLine.realAreaLeft / 3;
                answerItem.realAreaHeight = answerLine.realAreaHeight;

                for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                    DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                    answerSelect.realAreaCenterX=answerSelect.realAreaCenterX-answerLine.realAreaLeft/3;
                    answerSelect.realAreaCenterY=answerLine.realAreaHeight/2;
                }
            }
        }
        // Only rows of type 1 and 2 are cropped and searched for filled marks; rows of other types
        // skip the image work completely.
        for (int i=0;i<questionPaperAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = questionPaperAnswerCard.questionAnserLineList.get(i);
            if (answerLine.itemType != 1 && answerLine.itemType != 2) {
                continue;
            }
            // Clearing every option first means a mark missed in this image is not carried over
            // from an earlier run.
            for (int j=0;j<answerLine.questionAnserItemList.size();j++) {
                DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                    DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                    answerSelect.isSelected=0;
                }
            }
            // The crop stays inside the page only if the row's top plus height is at most 1522.
            // Otherwise submat throws, and the catch unlocks and rethrows.
            Mat areaImg = srcImg.submat(new Rect(answerLine.realAreaLeft, answerLine.realAreaTop, answerLine.realAreaWidth, answerLine.realAreaHeight));
            Mat areaGrayImg = new Mat(areaImg.rows(), areaImg.cols(), CvType.CV_8UC1);
            Mat areaBinImg = new Mat(areaImg.rows(), areaImg.cols(), CvType.CV_8UC1);
            Imgproc.cvtColor(areaImg, areaGrayImg, Imgproc.COLOR_BGR2GRAY);
            Imgproc.adaptiveThreshold(areaGrayImg, areaBinImg, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 25, 10);

            // The list objects are reused. Their Mats were freed after the previous row or the
            // marker pass, so clearing them here only removes old references.
            contours.clear();
            Mat areaHierarchy = new Mat();
            Imgproc.findContours(areaBinImg, contours, areaHierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

            approxPoint.clear();
            for (int j=0;j<contours.size();j++) {
                approxPoint.add(new MatOfPoint2f());
            }
            for (int idx = 0; idx < contours.size(); idx++) {
                MatOfPoint2f oldMat = new MatOfPoint2f();
                contours.get(idx).convertTo(oldMat, CvType.CV_32FC2);
                // Mark contours are simplified with a tolerance of 6, and any result with four or
                // more vertices goes on to the area test.
                Imgproc.approxPolyDP(oldMat, approxPoint.get(idx), 6, true);

                // The float copy must be freed on this early path, because otherwise it lives
                // until the end of the iteration, where pointPolygonTest uses it.
                if (approxPoint.get(idx).total()<4) {
                    oldMat.release();
                    continue;
                }
                double area = Imgproc.contourArea(contours.get(idx));
                // A contour must cover 150 to 499 square pixels to count as a filled mark; the
                // comparison against the options uses the full contour, not the simplified
                // polygon.
                if (area >= 150 && area<500) {
                    // a filled mark is matched if it covers the option center or a point around it
                    for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                        for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                            DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                            // A signed distance of 0 or more means the probe lies inside or on the
                            // mark. Probes are tried from the centre outward in 5-pixel steps up
                            // to 15 above and below, first on the centre column and then 4 pixels
                            // to each side.
                            if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area:"+approxPoint.get(idx).total()+","+area);
                                // Setting the flag and breaking ends the search for this item
                                // only; other items in the row are still tested against the same
                                // contour.
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY-5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area1:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY+5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area2:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY-10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area3:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY+10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area4:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY-15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area5:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY+15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest1 area6:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY-5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area1:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY+5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area2:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY-10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area3:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY+10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area4:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY-15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area5:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX-4, answerSelect.realAreaCenterY+15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest2 area6:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY-5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area1:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY+5), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area2:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY-10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area3:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY+10), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area4:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY-15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area5:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                            else if (Imgproc.pointPolygonTest(oldMat, new Point(answerSelect.realAreaCenterX+4, answerSelect.realAreaCenterY+15), true) >= 0) {
                                System.out.println("!!!!####STEP pointPolygonTest3 area6:"+approxPoint.get(idx).total()+","+area);
                                answerSelect.isSelected = 1;
                                break;
                            }
                        }
                    }
                }
                // The float copy is freed whether the contour lay inside the area window or not.
                oldMat.release();
            }
            for (int j=0;j<contours.size();j++) {
                contours.get(j).release();
                approxPoint.get(j).release();
            }
            areaHierarchy.release();
            areaBinImg.release();
            areaGrayImg.release();
            areaImg.release();
        }
        // The result is 1 as soon as one scanned item has no recognised flag. Flags stay set on
        // the card either way, and nothing is returned until the loop has printed every item.
        int errorStatus=0;
        for (int i=0;i<questionPaperAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine=questionPaperAnswerCard.questionAnserLineList.get(i);
            if (answerLine.itemType==1) {
                for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    boolean isok=false;
                    System.out.print("!!!!####STEP 第"+answerItem.itemSeq+"题答案:");
                    for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        // Sequence numbers 1 to 7 print as the letters A to G. Only these set
                        // isok, so a flagged option with a higher number does not count as an
                        // answer.
                        if (answerSelect.isSelected == 1) {
                            if (answerSelect.selectSeq == 1) {
                                System.out.print("A");
                                isok = true;
                            } else if (answerSelect.selectSeq == 2) {
                                System.out.print("B");
                                isok = true;
                            } else if (answerSelect.selectSeq == 3) {
                                System.out.print("C");
                                isok = true;
                            } else if (answerSelect.selectSeq == 4) {
                                System.out.print("D");
                                isok = true;
                            } else if (answerSelect.selectSeq == 5) {
                                System.out.print("E");
                                isok = true;
                            } else if (answerSelect.selectSeq == 6) {
                                System.out.print("F");
                                isok = true;
                            } else if (answerSelect.selectSeq == 7) {
                                System.out.print("G");
                                isok = true;
                            }
                        }
                    }
                    if (!isok) {
                        System.out.println("该题未做选择");
                        errorStatus=1;
                    }
                    else {
                        System.out.println();
                    }
                }
            }
            else if (answerLine.itemType==2) {
                for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    boolean isok=false;
                    System.out.print("!!!!####STEP 第"+answerItem.itemSeq+"题答案:");
                    for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        // Judgement items recognise sequence 1 and 2 only; a missing flag prints
                        // the no-judgement message and sets errorStatus.
                        if (answerSelect.isSelected == 1) {
                            if (answerSelect.selectSeq == 1) {
                                System.out.print("对");
                                isok = true;
                            } else if (answerSelect.selectSeq == 2) {
                                System.out.print("错");
                                isok = true;
                            }
                        }
                    }
                    if (!isok) {
                        errorStatus=1;
                        System.out.println("该题未做判断");
                    }
                    else {
                        System.out.println();
                    }
                }
            }
        }
        // Unlocks before freeing srcImg; all card updates are complete at this point.
        Transaction.myquestionPaperLock.writeLock().unlock();
        srcImg.release();

        if (errorStatus==1) {
            return 1;
        }
        return 0;
        } catch (RuntimeException e) {
            // Releases myquestionPaperLock and rethrows the exception unchanged, so the caller
            // gets the original error.
            Transaction.myquestionPaperLock.writeLock().unlock();
            throw e;
        }
    }

    /**
     * First stage for a question-paper page, following the same steps as
     * parseHomeworkQuestionCardPage: rotate a landscape photo, scale it to 1044 by 1522, find the
     * corner markers, warp, save and call parseQuestionPaperAnswerCard. The corrected page is
     * written to savePath/homework/paperanswer_<questionPaperID>_<userID>_2_<pageNO>.jpg, with the
     * user ID taken from NetInterface.userID. Returns -2 for an unreadable photo and -4 for a
     * missing corner; otherwise it returns the second stage's result.
     */
    public static int parseQuestionPaperQuestionCardPage(String originalAnswerFile, DbInterface.DbQuestionPaper questionPaper, int pageNO) {
        // transposedImg is created only on the landscape path; on the portrait path it stays null
        // and the cleanup skips it.
        Mat transposedImg=null,srcImg= Imgcodecs.imread(originalAnswerFile);
        if (srcImg.empty()) {
            return -2;
        }
        Mat orientedImg;
        // landscape photos are rotated to portrait
        if (srcImg.cols()>srcImg.rows()) {
            transposedImg=new Mat();
            orientedImg=new Mat();
            // Transposing and then flipping around the y axis turns a landscape photo 90 degrees
            // clockwise, so its width becomes its height.
            Core.transpose(srcImg, transposedImg);
            Core.flip(transposedImg, orientedImg, 1);
        }
        else {
            // On the portrait path the photo is copied, so both paths own an orientedImg that can
            // be released on its own.
            orientedImg=srcImg.clone();
        }
        Mat adjustImg=new Mat(imgheight, imgwidth, srcImg.type());
        // Forces the page to 1044 by 1522 regardless of the photo's proportions. A 3000 by 4000
        // portrait is therefore scaled by about 0.35 across and 0.38 down.
        Imgproc.resize(orientedImg, adjustImg, new Size(imgwidth, imgheight));
        Mat grayImg = new Mat(adjustImg.rows(), adjustImg.cols(), CvType.CV_8UC1);
        Mat binImg = new Mat(adjustImg.rows(), adjustImg.cols(), CvType.CV_8UC1);
        Imgproc.cvtColor(adjustImg, grayImg, Imgproc.COLOR_BGR2GRAY);
        // The whole scaled page is thresholded so that the printed corner bars and squares become
        // foreground shapes.
        Imgproc.adaptiveThreshold(grayImg, binImg, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 25, 10);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(binImg, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        List<MatOfPoint2f> approxPoint=new ArrayList<>();
        for (int j=0;j<contours.size();j++) {
            approxPoint.add(new MatOfPoint2f());
        }

        // Indexes 0 to 3 are the top-left, top-right, bottom-left and bottom-right corners; the
        // homography below depends on this order.
        Point[] cornerPoint=new Point[4];
        for (int i=0;i<cornerPoint.length;i++) {
            cornerPoint[i] = new Point();
        }
        // The allowed sideways offset is 80 in x and 20 in y when a candidate lies on the far side
        // of the current corner in one axis.
        int imgxOffset=80,imgyOffset=20;
        // 2000 marks a corner that has not been found yet
        cornerPoint[0].x=2000;
        // Both coordinates start at 2000, a value outside the page frame, so the final check can
        // tell which corner was never assigned.
        cornerPoint[0].y=2000;
        cornerPoint[1].x=2000;
        cornerPoint[1].y=2000;
        cornerPoint[2].x=2000;
        cornerPoint[2].y=2000;
        cornerPoint[3].x=2000;
        cornerPoint[3].y=2000;

        for (int idx = 0; idx < contours.size(); idx++) {
            MatOfPoint2f oldMat = new MatOfPoint2f();
            contours.get(idx).convertTo(oldMat, CvType.CV_32FC2);
            // Quadrilateral test with a 12-pixel tolerance; the polygon is kept in approxPoint and
            // freed after the search.
            Imgproc.approxPolyDP(oldMat, approxPoint.get(idx), 12, true);
            oldMat.release();

            if (approxPoint.get(idx).total()!=4) {
                continue;
            }
            double area = Imgproc.contourArea(contours.get(idx));
            // Shapes below 600 or above 200000 square pixels are dropped before any corner logic
            // runs.
            if (area<600 || area>200000) {
                continue;
            }

            double []arrayX=new double[4];
            for (int j=0;j<arrayX.length;j++) {
                arrayX[j] = 0;
            }
            Point[] approxPoints = approxPoint.get(idx).toArray();
            arrayX[0]=approxPoints[0].x;
            // insertion sort of the four x coordinates
            for (int j=1;j<arrayX.length;j++) {
                boolean adjust=false;
                for (int k=0;k<j;k++) {
                    if (arrayX[k]<=approxPoints[j].x) {
                        continue;
                    }
                    for (int l = j; l > k; l--) {
                        arrayX[l] = arrayX[l - 1];
                    }
                    arrayX[k] = approxPoints[j].x;
                    adjust = true;
                    break;
                }
                if (!adjust) {
                    arrayX[j] = approxPoints[j].x;
                }
            }
            // With x values 10, 10, 30, 30 the exclusion tests give p1=0, p2=1, p3=2 and p4=3, so
            // each vertex is used once even when the left or right side is perfectly vertical.
            int p1=0,p2=0,p3=0,p4=0;
            if (approxPoints[0].x==arrayX[0]) {
                p1=0;
            }
            else if (approxPoints[1].x==arrayX[0]) {
                p1=1;
            }
            else if (approxPoints[2].x==arrayX[0]) {
                p1=2;
            }
            else {
                p1=3;
            }
            if (approxPoints[0].x==arrayX[1] && p1!=0) {
                p2=0;
            }
            else if (approxPoints[1].x==arrayX[1] && p1!=1) {
                p2=1;
            }
            else if (approxPoints[2].x==arrayX[1] && p1!=2) {
                p2=2;
            }
            else {
                p2=3;
            }
            if (approxPoints[0].x==arrayX[2]) {
                p3=0;
            }
            else if (approxPoints[1].x==arrayX[2]) {
                p3=1;
            }
            else if (approxPoints[2].x==arrayX[2]) {
                p3=2;
            }
            else {
                p3=3;
            }
            if (approxPoints[0].x==arrayX[3] && p3!=0) {
                p4=0;
            }
            else if (approxPoints[1].x==arrayX[3] && p3!=1) {
                p4=1;
            }
            else if (approxPoints[2].x==arrayX[3] && p3!=2) {
                p4=2;
            }
            else {
                p4=3;
            }
            // order each left/right pair top first: p1 top-left, p2 bottom-left, p3 top-right, p4 bottom-right
            if (approxPoints[p1].y>approxPoints[p2].y) {
                // Swapping both indexes lets p2 serve as the lower-left vertex and p4 as the
                // lower-right vertex in the small-square branch.
                int tmp=p1;
                p1=p2;
                p2=tmp;
            }
            if (approxPoints[p3].y>approxPoints[p4].y) {
                int tmp=p3;
                p3=p4;
                p4=tmp;
            }

            // A 900 by 150 bar has area 135000, a left side of 150 and a diagonal of about 912.4,
            // giving a ratio of about 6.1, inside 4 to 8. A square of the same area would give
            // about 1.41 and is not taken as a bar.
            if (area>=20000) {
                double line1=Math.sqrt((approxPoints[p2].y-approxPoints[p1].y)*(approxPoints[p2].y-approxPoints[p1].y)+(approxPoints[p2].x-approxPoints[p1].x)*(approxPoints[p2].x-approxPoints[p1].x));
                double line2=Math.sqrt((approxPoints[p4].y-approxPoints[p1].y)*(approxPoints[p4].y-approxPoints[p1].y)+(approxPoints[p4].x-approxPoints[p1].x)*(approxPoints[p4].x-approxPoints[p1].x));
                double per=line2/line1;
                if (per>=4 && per<=8) {
                    // A worked case: with the current corner at (120,140), a new vertex at
                    // (110,150) is 10 left and 10 lower; 10 is under 20, but 10 > 10 fails, so it
                    // is kept. A new vertex at (100,150) is 20 left and 10 lower and replaces it.
                    if (approxPoints[p1].x<300 && approxPoints[p1].y<300) {
                        if (cornerPoint[0].x==2000 && cornerPoint[0].y==2000) {
                            cornerPoint[0].x=approxPoints[p1].x;
                            cornerPoint[0].y=approxPoints[p1].y;
                        }
                        else if (cornerPoint[0].x>=approxPoints[p1].x && cornerPoint[0].y>=approxPoints[p1].y) {
                            cornerPoint[0].x=approxPoints[p1].x;
                            cornerPoint[0].y=approxPoints[p1].y;
                        }
                        else if (cornerPoint[0].x<=approxPoints[p1].x && cornerPoint[0].y>=approxPoints[p1].y) {
                            double xOffset=Math.abs(cornerPoint[0].x-approxPoints[p1].x);
                            double yOffset=Math.abs(cornerPoint[0].y-approxPoints[p1].y);
                            if (xOffset<imgxOffset && xOffset<yOffset) {
                                cornerPoint[0].x=approxPoints[p1].x;
                                cornerPoint[0].y=approxPoints[p1].y;
                            }
                        }
                        else if (cornerPoint[0].x>=approxPoints[p1].x && cornerPoint[0].y<=approxPoints[p1].y) {
                            double xOffset=Math.abs(cornerPoint[0].x-approxPoints[p1].x);
                            double yOffset=Math.abs(cornerPoint[0].y-approxPoints[p1].y);
                            if (yOffset<imgyOffset && xOffset>yOffset) {
                                cornerPoint[0].x=approxPoints[p1].x;
                                cornerPoint[0].y=approxPoints[p1].y;
                            }
                        }
                    }
                    // The top-right candidate must lie at x > 800, y < 300; ties at equal x and y
                    // fall into the first replacing case, so an identical point simply overwrites
                    // the corner.
                    if (approxPoints[p3].x>800 && approxPoints[p3].y<300) {
                        if (cornerPoint[1].x==2000 && cornerPoint[1].y==2000) {
                            cornerPoint[1].x=approxPoints[p3].x;
                            cornerPoint[1].y=approxPoints[p3].y;
                        }
                        else if (cornerPoint[1].x<=approxPoints[p3].x && cornerPoint[1].y>=approxPoints[p3].y) {
                            cornerPoint[1].x=approxPoints[p3].x;
                            cornerPoint[1].y=approxPoints[p3].y;
                        }
                        else if (cornerPoint[1].x>=approxPoints[p3].x && cornerPoint[1].y>=approxPoints[p3].y) {
                            double xOffset=Math.abs(cornerPoint[1].x-approxPoints[p3].x);
                            double yOffset=Math.abs(cornerPoint[1].y-approxPoints[p3].y);
                            if (xOffset<imgxOffset && xOffset<yOffset) {
                                cornerPoint[1].x=approxPoints[p3].x;
                                cornerPoint[1].y=approxPoints[p3].y;
                            }
                        }
                        else if (cornerPoint[1].x<=approxPoints[p3].x && cornerPoint[1].y<=approxPoints[p3].y) {
                            double xOffset=Math.abs(cornerPoint[1].x-approxPoints[p3].x);
                            double yOffset=Math.abs(cornerPoint[1].y-approxPoints[p3].y);
                            if (yOffset<imgyOffset && xOffset>yOffset) {
                                cornerPoint[1].x=approxPoints[p3].x;
                                cornerPoint[1].y=approxPoints[p3].y;
                            }
                        }
                    }
                }
            }
            else if (area<3000) {
                // A 30 wide by 60 tall box of area 1800 gives a left side of 60 and a diagonal of
                // about 67.1, a ratio of about 1.12, which passes the 0.5 to 2 band.
                double line1=Math.sqrt((approxPoints[p2].y-approxPoints[p1].y)*(approxPoints[p2].y-approxPoints[p1].y)+(approxPoints[p2].x-approxPoints[p1].x)*(approxPoints[p2].x-approxPoints[p1].x));
                double line2=Math.sqrt((approxPoints[p4].y-approxPoints[p1].y)*(approxPoints[p4].y-approxPoints[p1].y)+(approxPoints[p4].x-approxPoints[p1].x)*(approxPoints[p4].x-approxPoints[p1].x));
                double per=line2/line1;
                if (per>=0.5 && per<=2) {
                    // For example, with the current bottom-left corner at (60,1400), a vertex at
                    // (50,1410) is further left and lower and replaces it directly, while one at
                    // (70,1480) replaces it only because 10 < 80 and 10 < 80.
                    if (approxPoints[p2].x<300 && approxPoints[p2].y>800) {
                        if (cornerPoint[2].x==2000 && cornerPoint[2].y==2000) {
                            cornerPoint[2].x=approxPoints[p2].x;
                            cornerPoint[2].y=approxPoints[p2].y;
                        }
                        else if (cornerPoint[2].x>=approxPoints[p2].x && cornerPoint[2].y<=approxPoints[p2].y) {
                            cornerPoint[2].x=approxPoints[p2].x;
                            cornerPoint[2].y=approxPoints[p2].y;
                        }
                        else if (cornerPoint[2].x>=approxPoints[p2].x && cornerPoint[2].y>=approxPoints[p2].y) {
                            double xOffset=Math.abs(cornerPoint[2].x-approxPoints[p2].x);
                            double yOffset=Math.abs(cornerPoint[2].y-approxPoints[p2].y);
                            if (yOffset<imgyOffset && xOffset>yOffset) {
                                cornerPoint[2].x=approxPoints[p2].x;
                                cornerPoint[2].y=approxPoints[p2].y;
                            }
                        }
                        else if (cornerPoint[2].x<=approxPoints[p2].x && cornerPoint[2].y<=approxPoints[p2].y) {
                            double xOffset=Math.abs(cornerPoint[2].x-approxPoints[p2].x);
                            double yOffset=Math.abs(cornerPoint[2].y-approxPoints[p2].y);
                            if (xOffset<imgxOffset && xOffset<yOffset) {
                                cornerPoint[2].x=approxPoints[p2].x;
                                cornerPoint[2].y=approxPoints[p2].y;
                            }
                        }
                    }
                    // The bottom-right zone is x > 800 and y > 800; a vertex that is further right
                    // and lower than the current corner always takes its place.
                    if (approxPoints[p4].x>800 && approxPoints[p4].y>800) {
                        if (cornerPoint[3].x==2000 && cornerPoint[3].y==2000) {
                            cornerPoint[3].x=approxPoints[p4].x;
                            cornerPoint[3].y=approxPoints[p4].y;
                        }
                        else if (cornerPoint[3].x<=approxPoints[p4].x && cornerPoint[3].y<=approxPoints[p4].y) {
                            cornerPoint[3].x=approxPoints[p4].x;
                            cornerPoint[3].y=approxPoints[p4].y;
                        }
                        else if (cornerPoint[3].x<=approxPoints[p4].x && cornerPoint[3].y>=approxPoints[p4].y) {
                            double xOffset=Math.abs(cornerPoint[3].x-approxPoints[p4].x);
                            double yOffset=Math.abs(cornerPoint[3].y-approxPoints[p4].y);
                            if (yOffset<imgyOffset && xOffset>yOffset) {
                                cornerPoint[3].x=approxPoints[p4].x;
                                cornerPoint[3].y=approxPoints[p4].y;
                            }
                        }
                        else if (cornerPoint[3].x>=approxPoints[p4].x && cornerPoint[3].y<=approxPoints[p4].y) {
                            double xOffset=Math.abs(cornerPoint[3].x-approxPoints[p4].x);
                            double yOffset=Math.abs(cornerPoint[3].y-approxPoints[p4].y);
                            if (xOffset<imgxOffset && xOffset<yOffset) {
                                cornerPoint[3].x=approxPoints[p4].x;
                                cornerPoint[3].y=approxPoints[p4].y;
                            }
                        }
                    }
                }
            }
        }

        // Any unset coordinate stops the page with -4, after the log line lists all four corners
        // so the missing one can be seen.
        if (cornerPoint[0].x==2000 || cornerPoint[0].y==2000 ||
                cornerPoint[1].x==2000 || cornerPoint[1].y==2000 ||
                cornerPoint[2].x==2000 || cornerPoint[2].y==2000 ||
                cornerPoint[3].x==2000 || cornerPoint[3].y==2000) {
            System.out.println("!!!!####STEP 找不到点:"+cornerPoint[0].x+","+cornerPoint[0].y+";"+cornerPoint[1].x+","+cornerPoint[1].y+";"+cornerPoint[2].x+","+cornerPoint[2].y+";"+cornerPoint[3].x+","+cornerPoint[3].y);

            for (int j=0;j<contours.size();j++) {
                contours.get(j).release();
                approxPoint.get(j).release();
            }
            hierarchy.release();
            srcImg.release();
            if (transposedImg != null) {
                transposedImg.release();
            }
            orientedImg.release();
            grayImg.release();
            binImg.release();
            adjustImg.release();

            return -4;
        }

        MatOfPoint2f srcPoints = new MatOfPoint2f();
        MatOfPoint2f dstPoints = new MatOfPoint2f();

        // The destination points are the four corners of the 1044 by 1522 output, from (0,0) to
        // (1043,1521), listed in the same order as cornerPoint.
        Mat warpDst=new Mat(imgheight, imgwidth, srcImg.type());
        List<Point> pointList=new ArrayList<>();
        pointList.add(new Point(0, 0));
        pointList.add(new Point(warpDst.cols()-1, 0));
        pointList.add(new Point(0, warpDst.rows()-1));
        pointList.add(new Point(warpDst.cols()-1, warpDst.rows()-1));
        srcPoints.fromArray(cornerPoint);
        dstPoints.fromList(pointList);
        // Four point pairs give the homography that carries each detected corner exactly onto its
        // page corner.
        Mat transMat=Calib3d.findHomography(srcPoints, dstPoints);

        // The warp uses bilinear interpolation on the scaled portrait, the frame in which the
        // corners were measured.
        Imgproc.warpPerspective(adjustImg, warpDst, transMat, new Size(warpDst.cols(),warpDst.rows()),Imgproc.INTER_LINEAR);

        // The file name includes the paper ID, NetInterface.userID and the page number, so each
        // page of a paper has one corrected image per user.
        String adjustAnswerFile=JlhsApp.savePath+"homework/paperanswer_"+questionPaper.questionPaperID+"_"+NetInterface.userID+"_2_"+pageNO+".jpg";
        List<Integer> compressionParamsList=new ArrayList<>();
        compressionParamsList.add(Imgcodecs.IMWRITE_JPEG_QUALITY);
        compressionParamsList.add(30);
        MatOfInt compressionParams=new MatOfInt();
        compressionParams.fromList(compressionParamsList);
        // The corrected page is saved at JPEG quality 30; the second stage reads it back from this
        // path.
        Imgcodecs.imwrite(adjustAnswerFile, warpDst, compressionParams);

        // Replaces the photo at originalAnswerFile with the rotated and scaled version at the same
        // quality.
        Imgcodecs.imwrite(originalAnswerFile, adjustImg, compressionParams);

        srcPoints.release();
        dstPoints.release();

        for (int j=0;j<contours.size();j++) {
            contours.get(j).release();
            approxPoint.get(j).release();
        }
        hierarchy.release();
        transMat.release();
        warpDst.release();
        srcImg.release();
        if (transposedImg != null) {
            transposedImg.release();
        }
        orientedImg.release();
        grayImg.release();
        binImg.release();
        adjustImg.release();
        // All native Mats are freed first; the answer-card stage reopens the corrected file and
        // returns its own status code.
        return parseQuestionPaperAnswerCard(originalAnswerFile, adjustAnswerFile, questionPaper, pageNO);
    }

}
