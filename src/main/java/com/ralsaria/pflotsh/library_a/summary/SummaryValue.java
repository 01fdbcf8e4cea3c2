/*
 * Holds one timestamped record whose readings sit in the nested Values object. Boxed Double,
 * Integer and String fields let any reading be null.
 */
package com.ralsaria.pflotsh.library_a.summary;

public class SummaryValue {
    public Values data;

    /**
     * Values is an inner (non-static) class, so creating one needs an enclosing SummaryValue
     * instance.
     */
    class Values {
		public Double clouds_low;
		public Double clouds_medium;
		public String daynight;
		public Double dewpoint;
		public Double gusts1h;
		public Double gusts3h ;
		public Double gusts6h ;
		public Integer pop ;
		public Integer pop1mm;
		public Integer pop10mm ;
		public Double precipitation1h ;
		public Double precipitation3h ;
		public Double precipitation6h ;
		public Double snow1h ;
		public Double snow3h ;
		public Double snow6h ;
		public Double sun ;
		public Double temperature;
		public String weather_symbol ;
    }
    public String timestamp;
}
