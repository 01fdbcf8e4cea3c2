package com.ralsaria.pflotsh.library_a.summary;

/**
 * Short field names must match the keys of the source data. Boxed types let absent keys stay null.
 */
public class SummaryValue2 {
	 String ru; //rain_str
	 Double prs;
	 Double tl; // temp low
	 Double td; // temp_dm
	 Double dp; // daypeak
	 Double pr;// precipitation 24h
	 Double sn;// snow 24h
	 Double gu;// gusts 24h
	 String sn_st;//snow serh
	 String th;// thunder
	 String pr_st;// precipitation serh
	 String tls;// temp low serh
	 String fo;// fog
	 String mo;// humidity
	 Double su;// sun 24h
	 Double ws;// wind speed
	 Double wd;// wind dir
	 String ts;// summarytimestamp
	 String gu_st;// gusts serh
	 Double ct;// total cloud cover %

     Integer pop1;//popm M
     Integer pop10;//poht H
     Integer pop;//pops S
}
