// Stand-in for com.tonicartos:superslim (not served here): the linear section's id.
package com.tonicartos.superslim;

public class LinearSLM {
    public static final int ID = 1;
}
