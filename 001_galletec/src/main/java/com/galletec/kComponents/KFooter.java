package com.galletec.kComponents;

import com.galletec.kComponents.utils.ImageUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Panel filled with the web gradient from top to bottom.
 */
public class KFooter extends JPanel {

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setPaint(ImageUtils.getWebGradientPaint(0, 0, 0, getHeight()));
        g2d.fillRect(0, 0, getWidth(), getHeight());
    }
}
