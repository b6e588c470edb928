package com.galletec.kComponents;

/**
 * Header panel, painted and given margins as a file item is. Not opaque, so the three unpainted
 * rows at its bottom show what lies behind.
 */
public class KHeader extends KFileItemPanel {

    public KHeader() {
        setOpaque(false);
    }
}
