package com.example.thinkpad.jnzxapp;

import static school.RunApp.waitFor;

import com.ralvitec.common.MainService;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import school.SchoolServer;

/**
 * Starts the stand-in of the school's servers on a copy of its files, and the app's service as the
 * stand-in's account; stops both after each test.
 */
public abstract class StubServerTestBase {
    protected SchoolServer server;
    protected File serverFolder;

    @Before
    public void startServerAndService() throws Exception {
        serverFolder = Files.createTempDirectory("files").toFile();
        for (File file : new File("stubs/files").listFiles()) {
            Files.copy(file.toPath(), new File(serverFolder, file.getName()).toPath());
        }
        server = SchoolServer.start(new File("stubs/school.json"), serverFolder);
        Transaction.homeworkList.clear();
        Transaction.transQueue.clear();
        NetInterface.userID = 1001;
        Robolectric.buildService(MainService.class).create();
    }

    @After
    public void stopServerAndService() throws Exception {
        MainService.serviceRunning = 0;
        waitFor(() -> MainService.atomicGetThreads() == 0);
        server.stop();
    }
}
