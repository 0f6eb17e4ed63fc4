package com.ixrotor.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/** Waits for the old game process to exit, then starts the game again. */
public class RestartActivity extends Activity {

    static final String EXTRA_PID = "pid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on the UI thread, before the worker starts.
        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        int tries = getIntent().getIntExtra(GameActivity.EXTRA_TRIES, 0);
        var exe = getIntent().getStringExtra(GameActivity.EXTRA_EXE);
        // The wait runs off the UI thread so sleeping does not block it.
        new Thread(() -> {
            // Wait up to five seconds for the old process to go away.
            for (int i = 0; i < 50; i++) {
                // 50 polls of 100 ms give five seconds. A missing pid (-1) skips the wait. A gone
                // /proc entry means the process has exited.
                if (pid <= 0 || !new File("/proc/" + pid).exists()) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            runOnUiThread(() -> {
                // CLEAR_TASK starts the game in a fresh task.
                startActivity(new Intent(this, GameActivity.class)
                        .putExtra(GameActivity.EXTRA_TRIES, tries)
                        .putExtra(GameActivity.EXTRA_EXE, exe)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                overridePendingTransition(0, 0);
                // Ends this process too once the game has been started.
                android.os.Process.killProcess(android.os.Process.myPid());
            });
        }).start();
    }
}
