/*
 * Panel that paints a vertical gradient with a grey outline, leaving a 3-pixel strip at the
 * bottom, and lets a margin be combined with its border. setBorder and setMargin each store their
 * own part and rebuild a compound border, with the empty margin outside and the given border
 * inside, so they can be called in either order.
 */
package com.galletec.kComponents;

import com.galletec.kComponents.utils.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class KFileItemPanel extends JPanel {

    private class Margins {

        int top;
        int left;
        int bottom;
        int right;

        public Margins(int top, int left, int bottom, int right) {
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
        }
    }
    private Border brd = null;
    private Margins mrg = null;

    @Override
    public void setBorder(Border border) {
        if (mrg != null) {
            super.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(mrg.top, mrg.left, mrg.bottom, mrg.right), border));
        } else {
            super.setBorder(border);
        }
        brd = border;
    }

    public void setMargin(int top, int left, int bottom, int right) {
        // Combines the new margin with the last border passed to setBorder, which is null if none
        // was set.
        super.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(top, left, bottom, right), brd));
        mrg = new Margins(top, left, bottom, right);
    }

    @Override
    protected void paintComponent(Graphics g) {

        Graphics2D g2d = (Graphics2D) g;
        Dimension d = getSize();
        // For height 40 the gradient fills rows 0 to 36, and the outline runs from row 1 to row
        // 36, so the bottom three rows are left unpainted.
        g2d.setPaint(ImageUtils.getWebGradientPaint(0, 0, 0, d.height - 3));
        g2d.fillRect(0, 0, d.width, d.height - 3);

        g2d.setColor(new Color(176, 182, 188));
        g2d.drawLine(0, 1, d.width, 1);
        g2d.drawLine(0, d.height - 4, d.width, d.height - 4);
        g2d.drawLine(0, 1, 0, d.height - 4);
        g2d.drawLine(d.width - 1, 1, d.width - 1, d.height - 4);
    }
}
