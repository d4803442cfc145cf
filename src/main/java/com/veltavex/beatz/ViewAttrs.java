/*
 * Holds the attribute array that custom views pass when reading their styled layout attributes.
 */
package com.veltavex.beatz;

/**
 * Attribute sets the custom views read from their layout attributes.
 */
public class ViewAttrs {

    public static class Styleable {
        /**
         * Index 0 is the "typeface" attribute: a font path inside assets.
         */
        public static final int[] CustomView = {R.attr.typeface};
    }
}
