/*
 * Extracts colored polygons from KML bytes with a forward-only text scanner rather than an XML
 * parser. seekTo and readTextBefore share the position cursor, so each read starts where the last
 * match ended. parse first maps each Style id to its color text, then walks each Placemark for its
 * style, name and coordinates, building one Polygon per placemark. The cursor never moves back, so
 * Style blocks must come before the Placemarks.
 */
package com.ralsaria.pflotsh.library_a;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class KmlParser {
	final String tag = "KMLParser";
	byte data[];
	int length;
	/**
	 * Index into data of the next byte to scan; seekTo moves it just past each match.
	 */
	int position;
	
	/**
	 * Returns the text from the cursor up to the next key and leaves the cursor after the key;
	 * e.g. for "abc<x" with key "<", seekTo moves position from 0 to 4, so l=4-0-1=3 and the
	 * result is "abc". On a miss it returns "" and the cursor stays put.
	 */
	public String readTextBefore(String key) {
		int startPosition=position;
		boolean result=seekTo(key, 100000);
		if(!result) { Log.v(tag,"*** Not found in KML: "+key); return(""); }
		int l=position-startPosition-key.length();
		if(l<0||(startPosition+l)>=length) { Log.v(tag,"*** Invalid range in KML: "+key); return(""); }
		return(new String(data, startPosition,l));
	}
	
	/**
	 * Compares bytes to key chars from each start position in turn, up to the end of data; on a
	 * miss position is unchanged.
	 */
	public boolean seekTo(String key, int limit) {
		int p=position;
		int l=key.length();
		int match=0;
		while(p+match<length) {
			if(data[p+match]!=key.charAt(match)) {
				// Mismatch: restart the comparison at the next start position
				p++;
				match=0;
				continue;
			}
			match++;
			if(match>=l) {
				position=p+match;
				return(true);
			}
		}
		return(false);
	}
	
	/**
	 * Reads two lowercase hex digits at p and p+1: letters map by char code minus 87 (a=10),
	 * digits by code minus 48; e.g. "80" gives 128, and 128/255 is about 0.502.
	 */
	public float parseColorComponent(String colorStr, int p) {
		// Map 0..255 to 0.0 .. 1.0
		int hexVal = (16*(((int) colorStr.charAt(p))>=97?(((int) colorStr.charAt(p))-87):(((int) colorStr.charAt(p))-48)))
				+((((int) colorStr.charAt(p+1))>=97?(((int) colorStr.charAt(p+1))-87):(((int) colorStr.charAt(p+1))-48)));
		return(hexVal/255f);
	}
	
	public ArrayList parse(byte[] xmlData) {
		
		// A null input gives null; input without any "<Style" gives an empty list.
		if(xmlData==null) { return null; }
		data=xmlData; length=data.length; position=0;
		
		ArrayList<Polygon> result = new ArrayList<Polygon>();
		Map<String,String> styleColors = new HashMap<String,String>();
		boolean found = seekTo("<Style", 10000);
		if(!found) {
			Log.v(tag,"*** Style not found in KML");
			return(result); }
		
		while(found) {
			// Moves to the opening quote of the Style's id so the id is read up to the closing
			// quote.
			seekTo("\"", 20);
			String styleId = readTextBefore("\"");
			found = seekTo("<PolyStyle>",100);
			if(!found) { found=seekTo("<LineStyle>",100); }
			if(!found) {
				Log.v(tag,"*** PolyStyle not found in KML");
				return(result); }
			found=seekTo("<color>",100);
			if(!found) {
				Log.v(tag,"*** Color not found in KML");
				return(result); }

			// The color text runs up to the next tag and is keyed by style id.
			styleColors.put(styleId, readTextBefore("<"));

			found = seekTo("<Style", 200);
		}
		
		found = seekTo("<Placemark", 5000);
		while(found) {
			
			found = seekTo("<styleUrl>", 100);
			if(!found) {
				Log.v(tag,"*** <styleUrl> not found in KML");
				return(result); }
			// Skips the first char of the styleUrl text, e.g. the '#' of "#s1", so it matches an
			// id stored in styleColors.
			position++;
			String styleUrl = readTextBefore("<");
			found = seekTo("<name>", 200);
			if(!found) {
				Log.v(tag,"*** <name> not found in KML");
				return(result); }
			String legend = readTextBefore("</name>");
			found = seekTo("<coordinates>", 200);
			if(!found) {
				Log.v(tag,"*** <coodinates> not found in KML");
				return(result); }

			String coordStr=readTextBefore("</co");
			String[] coordinates = coordStr.split("\\s+");
			int cnt=0;
			for(String cord: coordinates) {
				// Tokens shorter than 5 chars are not vertices; the second loop skips the same
				// tokens, so cnt sizes the arrays.
				if(cord.length()>4) {
					cnt++;
				}
			}
		
			Polygon pg = new Polygon();
			pg.legend=legend;
			pg.lat = new float[cnt];
			pg.lon = new float[cnt];
			
			int p=0;
			for(String cord: coordinates) {
				if(cord.length()<5) { continue; }
				String[] vertext = cord.split(",");
				// A skipped vertex leaves a trailing slot in lat/lon, which is cut off after the loop.
				if(vertext.length<2) { Log.e(tag,"Cords length < 2"); continue; }
				try {
					float lon = Float.parseFloat(vertext[0]);
					float lat = Float.parseFloat(vertext[1]);
					// Latitude is clamped to plus or minus 89.9 and longitude wrapped by 360, e.g.
					// 190 becomes -170.
					if(lat>=90) { lat=89.9f; }
					if(lat<=-90.0f) { lat=-89.9f; }
					while(lon<-180.0f) { lon=(float) (lon+360.0); }
					while(lon>180.0f) { lon=(float) (lon-360.0); }
					pg.lat[p]=lat;
					pg.lon[p]=lon;
					p++;
				
					if(lat>pg.north) { pg.north=lat; };
					if(lat<pg.south) { pg.south=lat; };
					if(lon>pg.east) { pg.east=lon; };
					if(lon<pg.west) { pg.west=lon; };
				} catch(Exception ex) {
					Log.e(tag,"Number format exception for "+cord); continue;
				}
			}
			if(p<cnt) { pg.lat=Arrays.copyOf(pg.lat,p); pg.lon=Arrays.copyOf(pg.lon,p); }
			
			String colorStr=styleColors.get(styleUrl);
			if(colorStr!=null&&colorStr.length()>=8) {

				// KML colors are aabbggrr, so red is chars 6-7, green 4-5, blue 2-3, and alpha is
				// ignored; a missing or shorter string leaves the polygon's color unset.
				float red = parseColorComponent(colorStr,6);
				float green = parseColorComponent(colorStr,4);
				float blue = parseColorComponent(colorStr,2);

				pg.red = red;
				pg.green = green;
				pg.blue = blue;
				pg.rgb = colorStr;
			}
			
			result.add(pg);
			
			found = seekTo("<Placemark", 5000);
		}
		
		return(result);
	}
}
