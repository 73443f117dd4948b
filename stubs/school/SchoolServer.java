package school;

import com.ralvitec.packet.FilePacket;
import com.ralvitec.packet.NetInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the school's servers, which can't be had here. One program, two ports on 127.0.0.1:
 * the school server (NetInterface.serverPort) answers getStudentHomeworkList, commitHomework and
 * getHomeworkItemClassTotal from one JSON data file, kept in memory; the file server
 * (FileTransTask.fileServerPort) stores uploaded chunks in, and serves downloads from, its folder.
 * Requests are read with the app's own FilePacket, in the wire protocol both ends share.
 */
public class SchoolServer {
    static final int CHUNK_SIZE = 16384;

    public final JSONObject data;
    final File folder;
    final List<ServerSocket> sockets = new ArrayList<>();
    final List<Thread> acceptors = new ArrayList<>();

    SchoolServer(File dataFile, File folder) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        this.folder = folder;
        folder.mkdirs();
    }

    /** Starts both ports; stop() closes them. */
    public static SchoolServer start(File dataFile, File folder) throws IOException, JSONException {
        SchoolServer server = new SchoolServer(dataFile, folder);
        server.listen(NetInterface.serverPort);
        server.listen(com.ralvitec.packet.FileTransTask.fileServerPort);
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/school.json"), new File(args.length > 1 ? args[1] : "stubs/files"));
        System.out.println("school server on 127.0.0.1:" + NetInterface.serverPort + ", file server on 127.0.0.1:"
                + com.ralvitec.packet.FileTransTask.fileServerPort);
    }

    /** Closes both ports and waits until neither accepts any more. */
    public void stop() throws IOException, InterruptedException {
        for (ServerSocket socket : sockets) {
            socket.close();
        }
        for (Thread acceptor : acceptors) {
            acceptor.join();
        }
    }

    void listen(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        sockets.add(serverSocket);
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptors.add(acceptor);
        acceptor.start();
    }

    /** Answers each request on the connection until the client closes it. */
    void serve(Socket socket) {
        try (Socket s = socket) {
            while (true) {
                FilePacket req = NetInterface.readPacket(s.getInputStream());
                String command = req.request.str.substring(1);
                byte[] body = new byte[req.body.len];
                System.arraycopy(req.msg, req.body.offset, body, 0, req.body.len);
                if (req.fileHdr != null) {
                    serveFile(s, command, (FilePacket.FilePacketFile) req.fileHdr.additional, body);
                    continue;
                }
                String reply;
                try {
                    synchronized (data) {
                        reply = answer(command, new JSONObject(new String(body, StandardCharsets.UTF_8))).toString();
                    }
                } catch (Exception e) {
                    reply(s, "404 Not Found", null, e.getMessage().getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                reply(s, "200 OK", null, reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    static void reply(Socket s, String status, String fileValue, byte[] body) throws IOException {
        NetInterface.writePacket(s.getOutputStream(), "HTTP/1.1 " + status, null, fileValue, "application/json", body);
    }

    void serveFile(Socket s, String command, FilePacket.FilePacketFile fFile, byte[] body) throws IOException {
        File file = new File(folder, new File(fFile.filename.str).getName());
        if (command.equals("upload")) {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                if (fFile.offset == 0) {
                    out.setLength(0);
                }
                out.seek(fFile.offset);
                out.write(body);
            }
            reply(s, "200 OK", null, new byte[0]);
        } else if (!file.isFile()) {
            reply(s, "404 Not Found", null, ("文件不存在: " + fFile.filename.str).getBytes(StandardCharsets.UTF_8));
        } else {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] chunk = new byte[(int) Math.max(0, Math.min(CHUNK_SIZE, in.length() - fFile.offset))];
                in.seek(fFile.offset);
                in.readFully(chunk);
                reply(s, "200 OK", "transType=\"0\",filename=\"" + fFile.filename.str + "\", offset=\"" + fFile.offset
                        + "\", size=\"" + in.length() + "\"", chunk);
            }
        }
    }

    JSONObject answer(String command, JSONObject req) throws JSONException {
        if (command.equals("getStudentHomeworkList")) {
            if (req.getInt("userID") != data.getInt("userID")) {
                throw new JSONException("对不起，没有该用户！");
            }
            return new JSONObject().put("homeworkList", homeworkList(req.getInt("courseID"), req.getInt("startRecord"), req.getInt("endRecord")));
        } else if (command.equals("commitHomework")) {
            JSONObject submit = submit(req.getInt("homeworkID"), req.getInt("userID"));
            submit.put("state", 1).put("answerCardList", req.getJSONArray("answerCardList"));
            return new JSONObject();
        } else if (command.equals("getHomeworkItemClassTotal")) {
            JSONArray totals = data.getJSONArray("classTotals");
            for (int i = 0; i < totals.length(); i++) {
                JSONObject total = totals.getJSONObject(i);
                if (total.getInt("homeworkID") == req.getInt("homeworkID") && total.getInt("classID") == req.getInt("classID")) {
                    return new JSONObject().put("itemClassTotalList", total.getJSONArray("itemClassTotalList"));
                }
            }
            throw new JSONException("对不起，该作业还未批改完，暂无分析！");
        }
        throw new JSONException("对不起，不支持的请求: " + command);
    }

    /**
     * The homework of courseID (0: all), newest first: records startRecord to endRecord (from 1),
     * or the newest ten when both are 0; each with its question card when the card is there.
     */
    JSONArray homeworkList(int courseID, int startRecord, int endRecord) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("homeworkList");
        for (int i = 0; i < all.length(); i++) {
            if (courseID == 0 || all.getJSONObject(i).getInt("courseID") == courseID) {
                list.add(all.getJSONObject(i));
            }
        }
        list.sort((a, b) -> b.optString("assignmentTime").compareTo(a.optString("assignmentTime")));
        if (startRecord == 0 && endRecord == 0) {
            startRecord = 1;
            endRecord = 10;
        }
        JSONArray reply = new JSONArray();
        for (int i = startRecord - 1; i < endRecord && i < list.size(); i++) {
            JSONObject homework = new JSONObject(list.get(i).toString());
            JSONObject card = data.getJSONObject("questionCards").optJSONObject(String.valueOf(homework.getInt("questionCardID")));
            if (card != null) {
                homework.put("questionCard", card);
            }
            reply.put(homework);
        }
        return reply;
    }

    JSONObject submit(int homeworkID, int userID) throws JSONException {
        JSONArray all = data.getJSONArray("homeworkList");
        for (int i = 0; i < all.length(); i++) {
            JSONArray submits = all.getJSONObject(i).getJSONArray("homeworkSubmitList");
            for (int j = 0; j < submits.length() && all.getJSONObject(i).getInt("homeworkID") == homeworkID; j++) {
                if (submits.getJSONObject(j).getInt("userID") == userID) {
                    return submits.getJSONObject(j);
                }
            }
        }
        throw new JSONException("对不起，没有该作业！");
    }
}
