/*
 * Holds one summary-table row for one day and one category (Type): three data sources, each with
 * 24 hourly integer values, plus a precipitation sum and model markers for each source. Callers
 * fill a row with setVal, addPrec and setModelEnd. getWeatherIcon then scans every row of the same
 * day in a list and combines the SUNCLOUD, THUNDERSTORM, GUSTS, SNOW and HISTOGRAMS rows. It
 * stores two icon-name strings and a min/max temperature on the row it is called on. hasData
 * reduces one source's hours to a bitmask, and getTemperatureColor maps a temperature to a colour
 * band.
 */
package com.ralsaria.pflotsh.library_a.summary;

import android.graphics.Color;

import com.ralsaria.pflotsh.library_a.MenuDataUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;

public class SummaryTableItem {
	public enum Type {
		SUNCLOUD, SNOW, THUNDERSTORM, HUMIDITY, GUSTS, FOG, HISTOGRAMS, HISTOGRAM_PROB, HEADER
	};

	public Calendar cal;
	public float maxtemp;
	public float mintemp;
	public String dayStr;
	public int dayNum;
	public String iconName;
	public String icon2Name;
	public Type type;
	/**
	 * These sentinels let the first precipitation sum seen in getWeatherIcon replace both bounds.
	 * getWeatherIcon never resets them, so the range can only widen across calls.
	 */
	double minprec=9999999.9;
	double maxprec=-9999999.9;
	double precipitation24hMax;
	double precipitation24hMin;
	boolean hasSuperHD;
	double sunset;
	double sunrise;

	/**
	 * Each array is indexed by data source 0..2, and the 2-D ones also by hour 0..23. Any other
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	int modelend[] = new int[3];
	double precsum[] = new double[3];
	int usedModel[][] = new int[3][24];
	int values[][] = new int[3][24];
    public Boolean isShown = false;

	/**
	 * Adds to the source's running sum; nothing in this class clears it.
	 */
	public void addPrec(int amodel, double delta) {
		this.precsum[amodel] += delta;
	}

	public int getModelEnd(int amodel) {
		return modelend[amodel];
	}

	public double getPrecSum(int amodel) {
		return precsum[amodel];
	}

	/**
	 * Non-metric input is treated as Fahrenheit and converted to Celsius, then matched against
	 * 3-degree bands from the top down. For example, 70°F gives (70-32)/1.8 ≈ 21.1, which first
	 * satisfies >= 20.5. Above 80, or at or below -99.8, the returned colour has alpha 0 and is
	 * fully transparent.
	 */
	public int getTemperatureColor(double temp) {
		if (!MenuDataUtils.metricUnits) {
			temp = (temp - 32.0) / 1.8;
		}

		if (temp > 80)
			return Color.argb(0, 115, 12, 98);
		if (temp > 41.5)
			return Color.argb(255, 115, 15, 98);
		if (temp >= 38.5)
			return Color.argb(255, 115, 3, 71);
		if (temp >= 35.5)
			return Color.argb(255, 147, 1, 33);
		if (temp >= 32.5)
			return Color.argb(255, 206, 14, 5);
		if (temp >= 29.5)
			return Color.argb(255, 242, 29, 17);
		if (temp >= 26.5)
			return Color.argb(255, 255, 102, 1);
		if (temp >= 23.5)
			return Color.argb(255, 253, 201, 12);
		if (temp >= 20.5)
			return Color.argb(255, 192, 202, 95);
		if (temp >= 17.5)
			return Color.argb(255, 135, 177, 83);
		if (temp >= 14.5)
			return Color.argb(255, 43, 122, 87);
		if (temp >= 11.5)
			return Color.argb(255, 30, 106, 81);
		if (temp >= 8.5)
			return Color.argb(255, 26, 99, 117);
		if (temp >= 5.5)
			return Color.argb(255, 35, 113, 143);
		if (temp >= 2.5)
			return Color.argb(255, 80, 131, 178);
		if (temp >= -0.5)
			return Color.argb(255, 64, 107, 159);
		if (temp >= -3.5)
			return Color.argb(255, 18, 69, 126);
		if (temp >= -6.5)
			return Color.argb(255, 16, 60, 106);
		if (temp >= -9.5)
			return Color.argb(255, 14, 59, 96);
		if (temp >= -12.5)
			return Color.argb(255, 13, 48, 86);
		if (temp > -99.8)
			return Color.argb(255, 7, 27, 50);
		return Color.argb(0, 7, 27, 50);
	}

	public int getVal(int ds, int hour) {
		return values[ds][hour];
	}


	public String getWeatherIcon(ArrayList<SummaryTableItem> items) {
		String cloud = "xx";
		String rain = "xx";
        String sun = "x";
        String thunder = "x";
        String gust = "x";
        String snow = "x";
		// These start beyond any plausible raw value so the first HISTOGRAMS value sets both. If
		// the day has no HISTOGRAMS row, they stay put and end as 99.9 and -99.9 after the
		// division below.
		mintemp=999;
		maxtemp = -999;


		// Rows are matched by dayNum only, and the switch uses each row's own type. This row's
		// type therefore does not matter, and this row may be in the list itself.
		for (int i = 0; i < items.size(); i++) {
			SummaryTableItem item = items.get(i);
			if (item.dayNum == dayNum) {
				for (int dataSource = 0; dataSource < 3; dataSource++) {
					
					for (int j = 0; j < 24; j++) {
						int val = item.getVal(dataSource, j);
						// Entries equal to 999 are skipped for every type.
						if (val==999)
							continue;
						
						switch (item.type) {
						case SUNCLOUD:
							// For cloud, -1 or -2 raise the default to "cx" but never lower "cc",
							// and any value below -2 forces "cc". Rain follows the same pattern:
							// 5/6 gives "px" and 7/8 gives "pp".
							if (val == -2 || val == -1) {
								if (cloud == "xx")
									cloud = "cx";
							}
							if (val < -2) {
								cloud = "cc";
							}

							if (val == 5 || val == 6) {
								if (rain == "xx")
									rain = "px";
							}
						
							if (val == 7 || val == 8) {
								rain = "pp";
							}

                            if (val == 1 || val == 2) {
                                sun = "s";
                            }

                            // The precipitation sum is per source, not per hour, so it is read
                            // once per source at hour 23, which the gap filling gives a value
                            // whenever the source has any that day (past hours may stay 999).
                            if (j == 23) {
                                double precSum = item.getPrecSum(dataSource);
                                if (precSum < minprec)
                                    minprec = precSum;

                                if (precSum > maxprec)
                                    maxprec = precSum;
                            }


							break;
						case THUNDERSTORM:
                            if (val > 0) {
                                thunder = "l";
                            }
							break;
						case HUMIDITY:

							break;
                        case GUSTS:
                            if (val > 0) {
                                gust = "g";
                            }
                            break;
						case FOG:

							break;
                        case SNOW:
                            if (val > 0) {
                                snow = "s";
                            }
                            break;
						case HISTOGRAMS:
                            // Only source 0 feeds the temperature range.
                            if (dataSource == 0) {
                                if (val < mintemp)
                                    mintemp = val;
                                if (val > maxtemp)
                                    maxtemp = val;
                            }
							break;
						case HISTOGRAM_PROB:

							break;
						case HEADER:
							break;
						}

					}
				}
			}

		}
		// Each part keeps its fixed width. For example, a SUNCLOUD row with a -3 and a 7, plus a
		// positive GUSTS value, gives "cc"+"pp"+"x" = "ccppx" and "x"+"g"+"x" = "xgx".
		iconName = cloud + rain + sun;
        icon2Name = thunder + gust + snow;
        // Dividing by 10 turns a raw 215 into 21.5.
        mintemp = (float) (mintemp / 10.0);
        maxtemp = (float) (maxtemp / 10.0);
		return iconName;
	}

	/**
	 * Adds 1 if any hour is positive, 2 if any is negative and 4 if any exceeds 4, ignoring 999.
	 * For example, hours {3, -1, 6, 999, 0, ...} give 1+2+4 = 7, and all zeros give 0.
	 */
	public int hasData(int ds) {
		int ret = 0;
		int positiveCount = 0;
		int negativeCount = 0;
		int aboveFourCount = 0;
		for (int i = 0; i < 24; i++) {
			int val = values[ds][i];
			if (val > 0 && val != 999)
				positiveCount++;

			if (val < 0 && val != 999)
				negativeCount++;

			if (val > (4) && val != 999)
				aboveFourCount++;
		}
		if (positiveCount != 0)
			ret += 1;
		if (negativeCount != 0)
			ret += 2;
		if (aboveFourCount != 0)
			ret += 4;
		return ret;
	}

	/**
	 * modelend keeps the largest hour passed for the source, starting from 0. A modelCode of 0
	 * sets hasSuperHD, which nothing here clears.
	 */
	public void setModelEnd(int ds, int hour, int modelCode) {
		if (hour > modelend[ds]) {
			modelend[ds] = hour;
		}
		if (modelCode==0){
			hasSuperHD=true;		
		}
		usedModel[ds][hour] = modelCode;
	}

	public void setVal(int ds, int hour, int value) {

		if (ds == 0 && hour == 12) {
			if (type == Type.SUNCLOUD) {

			}

		}

		values[ds][hour] = value;
	}

	@Override
	public String toString() {
		// Output is the type and day, then one brace-wrapped, comma-separated line of 24 values
		// per source. A null type throws NullPointerException.
		String ret = "\n" + type.toString() + " Daynum: " + dayNum + "\n";
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 24; k++) {

				if (k == 0) {
					ret += "{";
				}

				ret += getVal(i, k);

				if (k == 23) {
					ret += "}\n";
				} else {
					ret += ",";
				}

			}

		}
		return ret;
	}
}
