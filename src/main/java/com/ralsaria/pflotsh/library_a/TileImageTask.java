package com.ralsaria.pflotsh.library_a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

// A background thread that creates an image, and then triggers a repaint
public class TileImageTask extends AsyncTask<Void, Void, String> {
	MapData mapData;
	private String TAG = "pflotshandroid";
	boolean retry=true;
	
	TileImageTask(MapData mapData) {
		this.mapData=mapData;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		Log.v(TAG,"Image construction started");
		if(mapData.cancelled) { return(null);};
		if(mapData.activity==null) { return(null);};
		
		DisplayMetrics metrics = new DisplayMetrics();
		mapData.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
		Bitmap bitmapH = Bitmap.createBitmap(metrics, mapData.gridWidth, mapData.gridHeight,Bitmap.Config.ARGB_8888);
		Canvas canvasH = new Canvas(bitmapH);
		
		// Draw all images in memory at the correct place in the canvas
		for(int y=0; y< mapData.rowCount; y++) {
			for(int x = 0; x< mapData.columnCount; x++) {
				try {
					// Tiles are stored row-major: tile (x, y) is at index columnCount*y + x, so
					// with 4 columns tile (1, 2) is entry 9.
					Bitmap bmp = mapData.decodeSafely((byte[]) mapData.tileBytes.get((mapData.columnCount*y)+x));
					
					// A single undecodable tile aborts the whole image; no partial image is
					// stored, and the image is built again later.
					if(bmp==null) {
						// Decoding failed - won't continue
						return("redraw");
					}
			
					double w = bmp.getWidth()/ mapData.scale;
					double h = bmp.getHeight()/ mapData.zoomFactor;
					// cellWidth and cellHeight shift the grid left/up by whole tiles; with w=256
					// and cellWidth=1, column 0 starts at -256 and is clipped by the canvas.
					double xx = x*w - mapData.cellWidth*w;
					double yy = y*h - mapData.cellHeight*h;
					Rect rect = new Rect((int) xx, (int) yy, (int) (xx+w), (int) (yy+h));
					canvasH.drawBitmap(bmp, null, rect, null);
					
				} catch(IndexOutOfBoundsException ex) {
					Log.e(TAG,"Index out of bound while creating Image");
					ex.printStackTrace();
				}
			}
		}
		
		// Recolor the pixels row by row, taking each source row from xIndices
		int pixels[] = new int[(bitmapH.getHeight()*bitmapH.getWidth())];
		int pixelw[] = new int[(bitmapH.getHeight()*bitmapH.getWidth())];
		bitmapH.getPixels(pixels, 0, bitmapH.getWidth(), 0, 0, bitmapH.getWidth(), bitmapH.getHeight());

		if(mapData.cancelled) { return(null);};
		
		boolean includeShades=false;
		if(mapData.type.equals("sat")||mapData.type.equals("RADARPR")) { includeShades=true;}
		
		int lastpos=-1;
		boolean hail=false;
		if(mapData.layerName==mapData.hailProduct) { hail=true;}
		for(int y= 0; y< mapData.gridHeight; y++) {
			// xIndices maps each output row to a source row; the first out-of-range entry stops
			// the loop, leaving all later output rows zero (transparent).
			if(mapData.xIndices[y]<0||mapData.xIndices[y]>= mapData.gridHeight) { break; }
			int pos= mapData.gridWidth*mapData.xIndices[y];
			// Source rows are expected not to decrease; a decrease is only logged and the row is
			// still copied.
			if(pos<lastpos) { Log.e(TAG,"pos<lastpos");};
			lastpos=pos;
			int posH = mapData.gridWidth*y;
			for(int x= 0; x< mapData.gridWidth; x++) {
				// pos is a row start in pixels, so pos+x reads source row xIndices[y], column x.
				int p = pixels[pos+x];
				
				if(!includeShades) {

					// The hail recoloring makes 96/110 gray transparent first, then turns white
					// into 96 gray, so white pixels end up opaque rather than being cleared.
					if(hail) {
						// Make the raster transparent where the color is gray 96 or 110
						if((Color.red(p)==96 && Color.green(p)==96 && Color.blue(p)==96) || (Color.red(p)==110 && Color.green(p)==110 && Color.blue(p)==110)) {
							p = Color.argb(0, 0, 0, 0);
						}
						// Make the raster always 96, 96 , 96 where it's currently pure white
						if(Color.red(p)==255 && Color.green(p)==255 && Color.blue(p)==255) {
							p = Color.argb(255, 96, 96, 96);
						}
					} else if(Color.alpha(p)==0) {
						// Give transparent pixels an opaque gray
						p = Color.argb(255, 96, 96, 96);
					} else if(Color.red(p)==Color.blue(p)&&Color.red(p)==Color.green(p)&&Color.red(p)!=170) {
						// Make gray pixels (except 170) transparent
						p = 0;
					}
					
					// Any strong pure red pixel in the hail layer marks the map ready, whichever
					// step produced it.
					if(hail&&Color.red(p)>200&&Color.green(p)==0&&Color.blue(p)==0) { mapData.mapReady=true;}
				}
				
				pixelw[posH+x]=p;
			}
		}
		
		if(mapData.cancelled) { return(null);};
		if(mapData.activity==null) { return(null);};

		// Compose final bitmap image
		bitmapH.setPixels(pixelw, 0, bitmapH.getWidth(), 0, 0, bitmapH.getWidth(), bitmapH.getHeight());
		// The PNG bytes are handed over only after the last cancel check, so a cancelled task
		// stores nothing.
		mapData.setImageBytes(mapData.toPngBytes(bitmapH));
		Log.v(TAG,"Image construction finished");
	
		return null;
	}
	
	/**
	 * constructing is cleared before the early returns so a cancelled run does not leave the map
	 * marked busy.
	 */
	protected void onPostExecute(String result) {
		mapData.constructing=false;
		
		if(mapData.cancelled) { return; };
		if(mapData.activity==null) { return; };
		if(mapData.loadingDone) { return; };
		
		// doInBackground returns "redraw" when a tile could not be decoded.
		if(result!=null&&result.equals("redraw")) {
			Log.e(TAG,"Something wrong ... redraw");
			mapData.scheduleRedraw();
		} else {
			if(retry) {
				mapData.loadingDone = true;
				mapData.checkReady();
			}
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		if(mapData.cancelled) { return; };
		if(mapData.activity==null) { return; };
		super.onPreExecute();
	}
}
