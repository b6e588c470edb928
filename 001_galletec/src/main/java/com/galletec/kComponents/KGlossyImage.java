package com.galletec.kComponents;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Shows an image at its own size.
 */
public class KGlossyImage extends JLabel {

    public KGlossyImage(ImageIcon image) {
        super(image);
    }
}
