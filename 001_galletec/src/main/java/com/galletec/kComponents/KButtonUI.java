package com.galletec.kComponents;

import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Plain button look: icon, text and the look and feel's button border.
 */
public class KButtonUI extends BasicButtonUI {
}
