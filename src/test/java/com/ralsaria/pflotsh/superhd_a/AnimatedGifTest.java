/*
 * Checks that the Animated GIF mode, given a start and an end frame, shares a GIF whose frames
 * match the map's size. The test first stores the default layer on the data server and copies lead
 * hour 5's KML to hour 6, so the second frame has data. It then launches the app and waits until
 * the slider reports both frames loaded. Next it walks the drawer, Ok, frame tap, Ok sequence and
 * catches the chooser intent the app starts. Finally it reads the shared stream back through the
 * content resolver and decodes it with ImageIO.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralsaria.pflotsh.library_a.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The drawer's Animated GIF makes a GIF of the frames between the picked start and end and shares it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifTest {

    @Rule
    public DataServerRule server = new DataServerRule();

    @Test
    public void twoPickedFramesAreSharedAsAnAnimatedGifOfTheMapSize() throws Exception {
        long init = MainActivityStartTest.storeDefaultLayer(server);
        // The frame after the first one, also when the start crosses an hour.
        String kml = "v01/rasterlayermodel/WRF_GER/TMP2m/" + MainActivityStartTest.timeKey(init) + "/fchours/";
        // The hour-5 file is read straight from the store folder on disk. It must be written
        // before the launch so the app's request for hour 6 finds it.
        server.put(kml + 6 + "/wms2/" + MainActivityStartTest.ZURICH_BOX + "/500/600/kml",
                Files.readAllBytes(Paths.get(server.store.getPath(), kml + 5 + "/wms2/" + MainActivityStartTest.ZURICH_BOX + "/500/600/kml")));
        MainActivity activity = MainActivityStartTest.launch();
        // The length check guards the index reads until the array holds two entries. The failure
        // message lists the requests the server logged.
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(
                () -> activity.mTimeView.imagesReady != null && activity.mTimeView.imagesReady.length > 1
                        && activity.mTimeView.imagesReady[0] && activity.mTimeView.imagesReady[1], 20000));

        MapScreen.drawer(activity, R.string.menuAnimatedGif);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gifView).getVisibility());
        assertEquals(activity.getString(R.string.gifSelectStart), MapScreen.text(activity, R.id.gifText));
        // The first Ok confirms the start. The frame tap and the second Ok then pick the end,
        // frame 1.
        activity.findViewById(R.id.gifOk).performClick();
        FramesAndTimeTest.tapFrame(activity.mTimeView, 1);
        activity.findViewById(R.id.gifOk).performClick();

        // A one-element array lets the lambda keep the intent it finds, because a lambda may only
        // capture effectively final locals.
        Intent[] chooser = new Intent[1];
        assertTrue(DataServerRule.waitUntil(() -> (chooser[0] = MapScreen.started(activity, Intent.ACTION_CHOOSER)) != null, 30000));
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralsaria.pflotsh.superhd_a.provider", uri.getAuthority());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            in.transferTo(bytes);
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream to count the frames.
            assertEquals(2, reader.getNumImages(true));
            View map = activity.findViewById(R.id.mapFragment);
            float density = activity.getResources().getDisplayMetrics().density;
            for (int i = 0; i < 2; i++) {
                assertNotNull(reader.read(i));
                // The expected size is the map's pixel size in dp, less one, truncated. For
                // example, 1080 px at density 2.0 gives 540 - 1 = 539.
                assertEquals((int) (map.getWidth() / density - 1), reader.getWidth(i));
                assertEquals((int) (map.getHeight() / density - 1), reader.getHeight(i));
            }
        }
    }
}
