/*
 * Counts down whole seconds on a daemon Timer thread and reports each step and the end to one
 * listener through a Handler, so callbacks run on the looper of the thread that created the
 * instance. start() may be called again at any time to replace the running countdown, and the
 * instance lock stops an old task from ticking after that. A shared instance is offered through
 * getInstance, and the constructor is public too.
 */
package com.quaravik.camera.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {

    public interface CountdownListener {

        void onTick(long seconds);

        void onFinish();
    }

    private static CountdownTimer instance;

    private CountdownListener listener;
    private volatile long	remaining;
    private Timer       timer;
    private TimerTask   tickTask;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    if (listener != null)
                        listener.onTick(remaining);
                    break;
                }
                case 1: {
                    if (listener != null)
                        listener.onFinish();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    public static CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }

    public CountdownTimer() {

    }

    /**
     * For start(3): onTick(3) fires at once, then 2 and 1 at one-second steps, and at three
     * seconds onFinish fires with no tick for zero. A start of zero or less still reports its
     * value first, then finishes after one second.
     */
    public synchronized void start(long seconds) {

        remaining = seconds;

        if (timer != null) {
            timer.cancel();         // terminate old
        }
        if (tickTask != null) {
            tickTask.cancel();      // terminate old
        }

        tickTask = new TickTask();
        timer = new Timer(true);
        timer.schedule(tickTask, 1000, 1000);
        handler.sendEmptyMessage(0);    // start the first time
    }

    /**
     * True before the first start and after a countdown finishes. start() sets a new timer, so
     * this becomes false again.
     */
    public boolean isStopped() {
        return timer == null;
    }

    public void setListener(CountdownListener linstener) {
        this.listener = linstener;
    }

    private class TickTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread, while the handler reads remaining on its own thread. A
            // task that a later start() replaced stops here.
            synchronized (CountdownTimer.this) {
                if (tickTask != this) {
                    return;
                }
                remaining--;
                if (remaining <= 0) {
                    timer.cancel();
                    tickTask.cancel();
                    timer = null;
                    handler.sendEmptyMessage(1);
                    return;
                }

                handler.sendEmptyMessage(0);
            }
        }
    }
}
