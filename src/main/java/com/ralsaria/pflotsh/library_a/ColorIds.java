package com.ralsaria.pflotsh.library_a;

/** Colour resource ids. **/

public abstract class ColorIds {

    public static final int darkText = R.color.darkText;
    public static final int highlight = R.color.highlight;
    public static final int searchBackground = R.color.searchBackground;
    public static final int textColor = R.color.textColor;
    public static final int variantMember = R.color.variantMember;

}
