package com.pelretec.panda;

import java.io.Serializable;

/**
 * A home screen row that opens an activity, such as the city quiz.
 */
public class HSActivityModel implements Serializable {
    public String buttonText;
    public int buttonColor;
    public String heading1;
    public String heading2;
    public String backgroundImageUrl;
}
