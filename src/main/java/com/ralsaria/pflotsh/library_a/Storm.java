/*
 * Plain data holder for one storm cell: coordinates as doubles, and intensity, movement, warning
 * texts and landmark data as strings.
 */
package com.ralsaria.pflotsh.library_a;

public class Storm {
    double lat, lon, forecast_lat, forecast_lon, lat_p2, lon_p2, rotation_nullrad_neg_meanlat, rotation_nullrad_neg_meanlon, rotation_nullrad_pos_meanlat, rotation_nullrad_pos_meanlon;
    String intensity, movement_degree, movement_kmh, hailsize, windgusts_kmh, Boen, Schwerpunkt;
    String rotation_level_neg, rotation_level_pos;
    String warntext_headline_de, warntext_headline_en, warntext_notice_de, warntext_notice_en, warntext_long_de, warntext_long_en, landmark_name, landmark_distance_km, landmark_direction;
}
