/*
 * Timer task that holds a frame and cancels itself on its first run, which ends its periodic
 * schedule.
 */
package com.galletec.kComponents;

import java.util.TimerTask;

import javax.swing.JFrame;

public class JFrameFader extends TimerTask {

    private JFrame jFrame;

    public JFrameFader(JFrame jFrame) {
        this.jFrame = jFrame;
    }

    @Override
    public void run() {
        cancel();
    }
}
