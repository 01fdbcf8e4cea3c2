package com.ralsaria.pflotsh.library_a;

/**
 * One lightning strike, filled by Gson: position, type t (1 = ground, else cloud), current a in
 * kA (signed), age class c (0 = newest .. 5) and time d in UTC as "yyyyMMdd HH:mm:ss". x and y
 * hold the screen position that StormView last computed.
 */
public class Lightning {
    double lat, lon, a;
    int t, c;
    String d;
    transient double x, y;
}
