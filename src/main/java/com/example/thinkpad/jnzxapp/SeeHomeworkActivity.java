package com.example.thinkpad.jnzxapp;

import android.support.v7.app.AppCompatActivity;

public class SeeHomeworkActivity extends AppCompatActivity {
    public void commitHomeworkResult(String error) {}
    public void fileTransFinished(com.ralvitec.packet.StFileTrans trans) {}
}
