/*
 * Holds one filled map polygon: its bounding box, fill colour, vertex arrays and a legend range
 * text such as "5 to 10", and turns that legend into a display label for a weather parameter key.
 * decodeLegend and getValue read the shared static MenuDataUtils.metricUnits flag and pick a unit
 * branch through the key predicates at the end of the class (isTemperature, isSpeed, isAMSL,
 * isDistance and others), so a key's category depends on which predicate is tested first.
 * isBackground classifies the polygon from the legend's upper bound on its first call and caches
 * that in polyType. Legends without " to " get the raw "key: legend" form from the decoders but
 * make isBackground throw for the keys it parses.
 */
package com.ralsaria.pflotsh.library_a;

import java.util.Arrays;
import java.util.Formatter;

public class Polygon {

  /**
   * The bounds start inverted, with north at the lowest latitude, south at the highest and
   * likewise east below west, so they describe an empty box until assigned.
   */
  public double north = -90.0;
  public double south = 90.0;
  public double east = -180;
  public double west = 180;
  public float red;
  public float green;
  public float blue;
  public String rgb;
  public String legend;
  public float[] lat;
  public float[] lon;

  /**
   * 0 means not yet classified; isBackground sets it to 1 for a normal polygon or 2 for a
   * background polygon and never resets it.
   */
  public int polyType;

  /** Parameter key dependent legend decoding. */
  public String decodeLegendOld( String key ) {

    String[] name_values;
    double value1;
    double value2 ;
    StringBuilder builder;
    Formatter formatter;

    // A legend like "5 to 10" splits into two numbers; text without the separator yields one
    // element and falls through to the "key: legend" return.
    name_values = legend.split( " to " );
    if ( name_values.length > 1 ) {
      value1 = Double.parseDouble( name_values[ 0 ] );
      value2 = Double.parseDouble( name_values[ 1 ] );
      // Equal bounds are turned into the -100 sentinel, which the wind branch reads (value1 < -99)
      // as an open lower bound.
      if ( value1 == value2 ) value1 = -100;
 
      builder = new StringBuilder();
      formatter = new Formatter( builder );

      if ( "TMP2m".equals( key )
        || "TMAX2m".equals( key ) || "TMIN2m".equals( key ) ) {

        // Celsius range with Fahrenheit in brackets, e.g. 20 to 25 gives "20°  –  25° C   (68°  –
        // 77° F)".
        formatter.format(
          "%.0f°  –  %.0f° C   (%.0f°  –  %.0f° F)",
          value1, value2,
          value1 * 1.80 + 32.0, value2 * 1.80 + 32.0 );

      } else if ( "meanwind".equals( key )
        || "GUST10m3h6heuro".equals( key )
        || key.startsWith( "wind" )
        || "jkwind".equals( key ) ) {

        // Sentinel case, e.g. upper bound 50 prints "< 50 km/h   (27 kts  31 mph)" since 50 ×
        // 0.539957 ≈ 27.0 and 50 × 0.621371 ≈ 31.1.
        if ( value1 < -99 ) {
          formatter.format(
            "< %.0f km/h   (%.0f kts  %.0f mph)",
            value2,
            0.539957 * value2,
            value2 * 0.621371
          );
        } else {
          formatter.format(
            "%.0f – %.0f km/h   (%.0f – %.0f kts  %.0f – %.0f mph)",
            value1, value2,
            value1 * 0.539957, 0.539957 * value2,
            value1 * 0.621371, value2 * 0.621371
          );
        }

      } else {
        // Keys other than temperature and wind return an empty label, because nothing was written
        // to the builder.
        return builder.toString();
      }

      return builder.toString();
    } else {
      return key + ": " + legend;
    }
  }

  /** Parameter key dependent legend decoding. */
  public String decodeLegend( String key ) {

    String[] name_values;
    double value1;
    double value2;
    double lowRainRate;
    StringBuilder builder;
    Formatter formatter;

    String formatted1;
    String formatted2;

    // Read once so every branch below formats with the same unit setting.
    boolean metricUnits = MenuDataUtils.metricUnits;

    name_values = legend.split( " to " );
    if ( name_values.length > 1 ) {
      value1 = Double.parseDouble( name_values[ 0 ] );
      value2 = Double.parseDouble( name_values[ 1] );
      // Same -100 sentinel as the old decoder; branches test it with different thresholds (< -99,
      // < -1 or < 0), so with the looser tests a negative lower bound also gives the open form.
      if ( value1 == value2 ) value1 = -100;

      builder = new StringBuilder();
      formatter = new Formatter( builder );

      if ( isTemperature( key ) ) {
        if ( metricUnits ) {
          formatter.format(
            "%.0f°  –  %.0f° C",
            value1, value2 );
        } else {
          formatter.format(
            "%.0f°  –  %.0f° F",
            value1 * 1.80 + 32.0,
            value2 * 1.80 + 32.0 );
        }

      } else if ( isSpeed( key ) ) {
        // Below -1 catches the sentinel as well as any real lower bound under -1, both shown as "<
        // upper".
        if ( value1 < -1 ) {
          formatter.format(
            "< %s",
            MenuDataUtils.formatWindSpeed( value2, true ) );
        } else {
          formatter.format(
            "%s – %s",
            MenuDataUtils.formatWindSpeed( value1, false ),
            MenuDataUtils.formatWindSpeed( value2, true ) );
        }

      } else if ( isAMSL( key ) ) {
        // Only HGT0deg2 and HGTsnowfall reach this branch; it is tested before isDistance, which
        // would otherwise claim them through the "HGT" prefix.
        if ( metricUnits ) {
          formatter.format(
            "%.0f m  –  %.0f m",
            value1,
            value2 );
        } else {
          formatter.format(
            "%.0f ft  –  %.0f ft",
            value1 * 3.28084,
            value2 * 3.28084 );
        }

      } else if ( isDistance( key ) ) {
        if ( value1 < -99 ) {
          if ( metricUnits ) {
            formatter.format( "< %.0f km", value2 / 1_000 );
          } else {
            formatter.format(
              "< %.1f mi", value2 * 0.000621371 );
          }
        } else if ( value2 > 3_000 && ! key.endsWith( "mb" ) ) {
          if ( metricUnits ) {
            formatter.format(
              "%.0f - %.0f km", value1 / 1_000, value2 / 1_000 );
          } else {
            formatter.format(
              "%.1f - %.1f mi",
              value1 * 0.000621371, value2 * 0.000621371 );
          }
        } else {
          if ( metricUnits ) {
            formatter.format( "%.0f - %.0f m", value1, value2 );
          } else {
            formatter.format(
              "%.0f - %.0f ft",
              value1 * 3.28084, value2 * 3.28084 );
          }
        }

      } else if ( key.equals( "SIGWAVEHGT" ) ) {
        if ( value1 < -99 ) {
          if ( metricUnits ) {
            formatter.format( "< %.1f m", value2 );
          } else {
            formatter.format( "< %.0f ft", value2 * 3.28084 );
          }
        } else if ( value2 < 5 ) {
          if ( metricUnits ) {
            formatter.format( "%.1f - %.1f m", value1, value2 );
          } else {
            formatter.format(
              "%.0f - %.0f ft", value1 * 3.28084, value2 * 3.28084 );
          }
        } else {
          if ( metricUnits ) {
            formatter.format( "%.0f - %.0f m", value1, value2 );
          } else {
            formatter.format(
              "%.0f - %.0f ft", value1 * 3.28084, value2 * 3.28084 );
          }
        }

      } else if ( key.startsWith( "TOTPREC" ) ) {
        // Prefix match, so the exact key "TOTPREC" lands here rather than in the isMMHeight branch
        // further down.
        if ( value1 < -99 ) {
          if ( metricUnits ) {
            formatter.format( "< %.1f mm", value2 );
          } else {
            // 25.4 mm per inch, e.g. 10 mm prints "< 0.39 in".
            formatter.format( "< %.2f in", value2 / 25.4 );
          }
        } else {
          if ( metricUnits ) {
            formatter.format(
              "%.1f -  %.1f mm", value1, value2 );
          } else {
            formatter.format(
              "%.2f -  %.2f in", value1 / 25.4, value2 / 25.4 );
          }
        }

      } else if ( "maxDBZ".equals( key ) ) {
        // For this key the bounds are indices into the ICON_D2 rain-rate table, not rates; the
        // cast to int truncates any fraction.
        if ( value1 < -99 ) {
          formatter.format(
            "~ %s",
            MenuDataUtils.formatRainRate(
              MenuDataUtils.indexToRainRate(
                "ICON_D2", key, (int) value2 ),
              true ) );
        } else {
          if ( metricUnits ) {
            formatter.format(
              "%.1f",
              MenuDataUtils.indexToRainRate(
                "ICON_D2", key, (int) value1 ) );
          } else {
            formatter.format(
              "%.2f",
              MenuDataUtils.indexToRainRate(
                "ICON_D2", key, (int) value1 ) / 25.4f );
          }
          // Each bound is formatted alone so the two texts can be compared; setLength(0) empties
          // the builder the Formatter writes into before the second number.
          formatted1 = builder.toString();
          builder.setLength( 0 );
          if ( metricUnits ) {
            formatter.format(
              "%.1f",
              MenuDataUtils.indexToRainRate(
                "ICON_D2", key, (int) value2 ) );
          } else {
            formatter.format(
              "%.2f",
              MenuDataUtils.indexToRainRate(
                "ICON_D2", key, (int) value2 ) / 25.4f );
          }
          formatted2 = builder.toString();
          if ( metricUnits ) {
            // When both bounds round to the same text the range collapses to "~ x"; this branch
            // returns directly instead of reaching the shared return at the end.
            if ( formatted2.equals( formatted1 ) ) {
              return "~ " + formatted1 + " mm/h";
            } else {
              return formatted1 + " - " + formatted2 + " mm/h";
            }
          } else {
            if ( formatted2.equals( formatted1 ) ) {
              return "~ " + formatted1 + " in/h";
            } else {
              return formatted1 + " - " + formatted2 + " in/h";
            }
          }

        }

      } else if ( isIndex( key ) ) {
        // Lower bounds are clamped to at least -1, and both bounds to at most 1 only for EF keys;
        // after the clamp the sentinel can no longer be below -99, so the single-value form is
        // reached only through equal bounds.
        if ( value1 < -1 ) value1 = -1;
        // Example: an EFIRR legend "0.5 to 1.5" has its upper bound clamped to 1 and prints "0.50
        // -  1.00 ".
        if ( value2 > 1 ) {
          if ( key.startsWith( "EF" ) ) value2 = 1;
        }
        if ( value1 > 1 && key.startsWith( "EF" ) ) value1 = 1;
        if ( value1 < -99 || value1 == value2 ) {
          formatter.format( "< %.1f ", value2 );
        } else {
          formatter.format( "%.2f -  %.2f ", value1, value2 );
        }

      } else if ( key.startsWith( "MASSDEN" ) ) {
        // Any negative lower bound, the sentinel included, prints the open "< upper" form; the
        // same test is used by the pressure, CAPE, wind-shear, gas, sunshine, vorticity, Lave,
        // lightning and pollen branches below.
        if ( value1 < 0 ) {
          formatter.format(
            "< %.0f µg/m³ ", value2 );
        } else {
          formatter.format(
            "%.0f -  %.0f µg/m³ ", value1, value2 );
        }

      } else if (
        key.startsWith( "PRMSLmsl" )
        || key.equals( "PRMSLdiff3h" )
        || key.equals( "combi3" ) ) {

        if ( value1 < 0 ) {
          formatter.format(
            "< %.0f hPa ", value2 );
        } else {
          formatter.format(
            "%.0f -  %.0f hPa ", value1, value2 );
        }

      } else if ( key.startsWith( "CAPEsfc" ) || key.startsWith( "CINsfc" ) ) {
        if ( value1 < 0 ) {
          formatter.format(
            "< %.0f J/kg ", value2 );
        } else {
          formatter.format(
            "%.0f -  %.0f J/kg ", value1, value2
            );
        }

      } else if ( key.startsWith( "baseDBZ" ) ) {
        // baseDBZ keys reuse the maxDBZ index table, and the rate helper formats with units,
        // unlike the maxDBZ branch above.
        if ( value1 < 0 ) {
          formatter.format(
            "~ %s",
            MenuDataUtils.formatRainRate(
              MenuDataUtils.indexToRainRate(
                "ICON_D2", "maxDBZ", (int) value2 ),
              true ) );
        } else {
          lowRainRate = MenuDataUtils.indexToRainRate(
            "ICON_D2", "maxDBZ", (int) value1 );
          // Compared as rates, not indices, so two different indices that map to the same rate
          // still show as "~ rate".
          if ( lowRainRate == MenuDataUtils.indexToRainRate(
            "ICON_D2", "maxDBZ", (int) value2 ) ) {

            formatter.format(
              "~ %s",
              MenuDataUtils.formatRainRate(
                lowRainRate, true ) );
          } else {
            formatter.format(
              "%s - %s",
              MenuDataUtils.formatRainRate(
                lowRainRate, false ),
              MenuDataUtils.formatRainRate(
                MenuDataUtils.indexToRainRate(
                  "ICON_D2", "maxDBZ", (int) value2 ),
                true ) );
          }
        }

      } else if ( isPercentage( key ) ) {
        // Capped at 100 first, e.g. "80 to 120" prints "80 -  100 % ".
        if ( value2 > 100 ) value2 = 100;
        if ( value1 < 0 ) {
          formatter.format(
            "< %.0f %% ", value2 );
        } else if ( value2 < 1 ) {
          formatter.format(
            "%.1f -  %.1f %% ", value1, value2 );
        } else {
          formatter.format(
            "%.0f -  %.0f %% ", value1, value2 );
        }

      } else if ( key.equals( "SNODsfc" ) ) {
        if ( value1 < 0 ) {
          formatter.format(
            "~ %s",
            MenuDataUtils.formatSnowDepth( value2, true ) );
        } else {
          // "~" here separates the two snow depths; the boolean passed to formatSnowDepth differs
          // between the lower and upper bound.
          formatter.format(
            "%s ~ %s",
            MenuDataUtils.formatSnowDepth( value1, false ),
            MenuDataUtils.formatSnowDepth( value2, true ) );
        }

      } else if ( isMMHeight( key ) ) {
        if ( value1 < 0 ) {
          if ( metricUnits ) {
            // In metric an upper bound under 0.101 prints as "< 0.1 mm", larger ones as "~ x mm";
            // imperial always uses "~".
            if ( value2 < 0.101 ) {
              formatter.format( "< %.1f mm", value2 );
            } else {
              formatter.format( "~ %.1f mm", value2 );
            }
          } else {
            formatter.format( "~ %.1f in", value2 / 25.4 );
          }
        } else {
          if ( metricUnits ) {
            formatter.format(
              "%.1f mm  –  %.1f mm", value1, value2 );
          } else {
            formatter.format(
              "%.1f in  –  %.1f in",
              value1 / 25.4, value2 / 25.4 );
          }
        }
      } else if ( key.equals( "LLSsfc850" ) || key.equals( "DLSsfc500" ) ) {
        if ( value1 < 0 ) {
          formatter.format(
            "< %.0f kn ", value2 );
        } else {
          formatter.format(
            "%.0f -  %.0f kn ", value1, value2
          );
        }

      } else if (
        key.startsWith( "TCNO2sfc" ) || key.startsWith( "TCCOsfc" ) ) {

        if ( value1 < 0 ) {
          formatter.format(
            "< %.0f µg/m³ ", value2 );
        } else {
          formatter.format(
            "%.0f -  %.0f µg/m³ ", value1, value2 );
        }

      } else if (
        key.startsWith( "sunminutes" )
        || key.startsWith( "SUNSDecmwf1h" )
        || key.equals( "combi4" ) ) {

        // combi4 returns an empty label whenever the lower bound is under 30, which includes the
        // -100 sentinel.
        if ( value1 < 30 && key.equals( "combi4" ) ) return "";

        // Sunshine cannot exceed 60 minutes per hour, so the upper bound is capped there.
        if ( value2 > 60 ) value2 = 60;
        if ( value1 < 0 ) {
          formatter.format(
            "< %.0f min/h ", value2 );
        } else {
          formatter.format(
            "%.0f -  %.0f min/h ", value1, value2 );
        }

      } else if ( key.startsWith( "vort" ) ) {
        if ( value1 < 0 ) {
          formatter.format(
            "< %.0f 10^-5/s ", value2 );
        } else {
          formatter.format(
            "%.0f -  %.0f 10^-5/s ", value1, value2
          );
        }

      } else if ( key.endsWith( "Lavesfc3h" ) ) {
        if ( value1 < 0 ) {
          formatter.format(
            "< %.0f Wh/m² ", value2 );
        } else {
          formatter.format(
            "%.0f -  %.0f Wh/m² ", value1, value2
          );
        }

      } else if ( key.startsWith( "Lightning0" ) ) {
        if ( value1 < 0 ) {
          if ( metricUnits ) {
            formatter.format(
              "~ %.2f /km²/d", value2 );
          } else {
            // 2.589988 converts per km² to per square mile; e.g. 10 /km² gives 25.90.
            formatter.format(
              "~ %.2f /sqm/d", value2 * 2.589988 );
          }
        } else {
          if ( metricUnits ) {
            formatter.format(
              "%.2f /km²/d  –  %.2f /km²/d", value1, value2
            );
          } else {
            formatter.format(
              "%.2f /sqm/d  –  %.2f /sqm/d",
              value1 * 2.589988, value2 * 2.589988
            );
          }
        }

      } else if ( key.startsWith( "POLLEN" ) ) {
        if ( value1 < 0 ) {
          formatter.format(
            "<%.0f %%", value2
          );
        } else {
          formatter.format(
            "%.0f  –  %.0f %%", value1, value2
          );
        }

      } else if ( key.startsWith( "LFrate" ) ) {
        if ( value1 < 0 ) {
          if ( metricUnits ) {
            formatter.format(
              "~ %.2f /km²/h", value2 );
          } else {
            // Same km² to square-mile factor as the lightning density branch above.
            formatter.format(
              "~ %.2f /sqm/h", value2 * 2.589988 );
          }
        } else {
          if ( metricUnits ) {
            formatter.format(
              "%.2f /km²/h  –  %.2f /km²/h", value1, value2
            );
          } else {
            formatter.format(
              "%.2f /sqm/h  –  %.2f /sqm/h",
              value1 * 2.589988, value2 * 2.589988
            );
          }
        }

      } else if ( value1 < -99 ) {
        formatter.format(
          "< %.0f ???", value2
        );
      } else {
        formatter.format(
          "%.0f -  %.0f ???", value1, value2
        );
      }

      // Shared return for every branch except the maxDBZ range and the combi4 early exit.
      return builder.toString();
    } else {
      return key + ": " + legend;
    }
  }

  /**
   * Returns the parameter value in user units.
   *
   * @param value the parameter value
   * @param key the parameter key
   * @return the value in user units
   */
  double getValue( double value, String key ) {

    boolean metricUnits = MenuDataUtils.metricUnits;

    // Radar keys treat the value as a table index; the imperial branch divides the rate by 25.4.
    if ( key.equals( "maxDBZ" ) || key.startsWith( "baseDBZ" ) ) {
      if ( metricUnits ) {
        return MenuDataUtils.indexToRainRate(
          "ICON_D2", "maxDBZ", (int) value );
      } else {
        return MenuDataUtils.indexToRainRate(
          "ICON_D2", "maxDBZ", (int) value ) / 25.4;
      }
    } else if ( isPercentage( key ) ) {
      // Clamped to 0..100 in both unit systems, before the metric shortcut below.
      if ( value > 100 ) return 100;
      else if ( value < 0 ) return 0;
      else return value;
    } else if ( isSpeed( key ) ) {
      // Takes the number text that formatWindSpeed produces with false and parses it back, so the
      // result follows that method's units and rounding.
      return Double.parseDouble( MenuDataUtils.formatWindSpeed( value, false ) );
    }

    // Every key below is returned unchanged in metric; the following branches are imperial
    // conversions only.
    if ( metricUnits ) return value;

    if ( isTemperature( key ) ) {
      return value * 1.80 + 32.0;
    } else if ( isAMSL( key ) ) {
      return value * 3.28084;
    } else if ( isDistance( key ) ) {
      // Distance keys always become miles here, whereas decodeLegend shows feet when the upper
      // bound is 3000 or less.
      return value * 0.000621371;
    } else if ( key.equals( "SIGWAVEHGT" ) ) {
      return value * 3.28084;
    } else if ( key.startsWith( "TOTPREC" ) ) {
      return value / 25.4;
    } else if ( key.equals( "SNODsfc" ) ) {
      // SNODsfc divides by 2.54, unlike the 25.4 used for the millimetre keys.
      return value / 2.54;
    } else if ( isMMHeight( key ) ) {
      return value / 25.4;
    } else {
      return value;
    }
  }

  /**
   * Must be tested before isDistance, because isDistance matches every "HGT" prefix including
   * these two keys.
   */
  boolean isAMSL( String key ) {
    return key.equals( "HGT0deg2" ) || key.equals( "HGTsnowfall" );
  }

  /**
   * Identifies backgroud color i.e. 0 value color.
   *
   * @param key of the weather parameter
   * @return true if backgroud color.
   */
  public boolean isBackground( String key ) {

    // Classification runs only while polyType is 0; later calls return the cached result even if
    // they pass a different key.
    if ( polyType == 0 ) {
      // Exact "baseDBZ" here, unlike the prefix match in decodeLegend and getValue; an upper-bound
      // index whose rain rate is under 0.01 marks the polygon as background.
      if ( key.equals( "maxDBZ" ) || key.equals( "baseDBZ" ) ) {
        if ( MenuDataUtils.indexToRainRate(
          "ICON_D2", "maxDBZ", (int) Double.parseDouble( legend.split( " to " )[ 1 ] ) )
            < 0.01 ) {
          polyType = 2;
        } else polyType = 1;
      } else if ( isMMHeight( key ) || key.equals( "SNODsfc" ) ) {
        // Upper bound under 0.11 counts as background, e.g. legend "0 to 0.1".
        if ( Double.parseDouble( legend.split( " to " )[ 1 ] ) < 0.11 ) {
          polyType = 2;
        } else polyType = 1;
      } else polyType = 1;
    }
    return polyType == 2;
  }

  boolean isDistance( String key ) {
    // Also matches HGT-prefixed height keys such as pressure-level heights ending in "mb", which
    // decodeLegend keeps in metres.
    return key.equals( "VIS2m" )
      || key.startsWith( "VIS2mwrf" )
      || key.startsWith( "HGT" );
  }

  /** returns true if the parameter is a non dimensional index.
   *
   * @param key the parameter key
   * @return true if the parameter is an index
   */
  boolean isIndex( String key ) {
    // The EF-prefixed keys listed here are the ones decodeLegend clamps to at most 1.
    return key.startsWith( "AOT" )
      || key.startsWith( "EFITMIN" )
      || key.startsWith( "EFITMAX" )
      || key.startsWith( "EFIRR" )
      || key.startsWith( "EFIGUST" )
      || key.equals( "KX" );

  }

  boolean isMMHeight( String key ) {
    return key.equals( "SNOLsfc" )
      || key.equals( "PWATclm" )
      || key.equals( "prec01wrfalps" )
      || key.equals( "snowprec01wrf" )
      || key.equals( "TOTPREC" )
      || key.equals( "combi1" );
  }

  boolean isPercentage( String key ) {
    // Tested in getValue before the metric shortcut, so these values are clamped in both unit
    // systems.
    return key.startsWith( "FRACICE" )
      || key.startsWith( "RH" )
      || key.endsWith( "Csfc100" )
      || key.endsWith( "POLLUTEINDEX" )
      || key.equals( "combi2" )
      || key.startsWith( "PROBTD" )
      || key.startsWith( "PROBTS" )
      || key.startsWith( "PROBTC" )
      || key.startsWith( "RRPROB" )
      || key.equals( "FFWI_ecmwf" );
  }

  boolean isSpeed( String key ) {
    // GUST10m3h6heuro is also covered by the "GUST10m" prefix.
    return key.equals( "meanwind" )
      || key.equals( "GUST10m3h6heuro" )
      || key.startsWith( "wind" )
      || key.startsWith( "jkwind" )
      || key.startsWith( "GUST10m" );
  }

  boolean isTemperature( String key ) {
    // && binds tighter than ||, so the TMP term needs both the "TMP" prefix and the "mb" suffix.
    return key.equals( "TMP2m" ) || key.equals( "TMAX2m" )
      || key.equals( "TMIN2m" ) || key.equals( "SatIR10p8" )
      || key.equals( "DPT2m" ) || key.equals( "SatWV6p3" )
      || key.equals( "Tsfceuro" ) || key.equals( "Tsfcwrf" )
      || key.startsWith( "TMP" ) && key.endsWith( "mb" )
      || key.equals( "TMPWATwrf" ) || key.equals( "TW2m" )
      || key.equals( "TMPWATeuro" );
  }

  @Override
  public String toString() {
    // rgb and polyType are not included in the text.
    return "Polygon{" + "north=" + north + ", south=" + south + ", east=" + east + ", west=" + west + ", red=" + red + ", green=" + green + ", blue=" + blue + ", legend='" + legend + "', lat=" + Arrays.toString( lat ) + ", lon=" + Arrays.toString( lon ) + '}';
  }

}
