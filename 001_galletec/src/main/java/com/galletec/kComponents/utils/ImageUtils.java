package com.galletec.kComponents.utils;

import java.awt.Color;
import java.awt.GradientPaint;

public class ImageUtils {

    /**
     * White at the first point, light grey at the second.
     */
    public static GradientPaint getWebGradientPaint(int x1, int y1, int x2, int y2) {
        return new GradientPaint(x1, y1, Color.WHITE, x2, y2, new Color(223, 223, 223));
    }
}
