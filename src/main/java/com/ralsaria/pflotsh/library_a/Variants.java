package com.ralsaria.pflotsh.library_a;

/**
 * Holds a main value, member values, and a chosen member index.
 */
public class Variants {

    double main;
    double[] members;
    int chosenMemberIndex = -1;

}
