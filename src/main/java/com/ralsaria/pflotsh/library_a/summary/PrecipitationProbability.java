/*
 * Gson maps the JSON arrays stampw and pop into timestamp strings and integer probabilities.
 */
package com.ralsaria.pflotsh.library_a.summary;

import com.google.gson.annotations.SerializedName;

public class PrecipitationProbability {
    @SerializedName("stampw")
    String[] timeStamps;

    @SerializedName("pop")
    int[] probabilities;
}
