/*
 * Exercises ImageDownloaderTask against a TestServer that serves the same 400x300 PNG at three
 * paths. Each load runs the task's background work inline and then idles the main looper so the
 * result reaches the ImageView. The tests check the three output sizes and the files kept in the
 * external "zalverel" directory. They also check cache reuse without a new request, and the
 * fallbacks when the download fails or a stored file cannot be decoded.
 */
package com.zalverel.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.zalverel.TestServer;
import com.zalverel.android.zoneski.R;
import com.zalverel.application.BaseApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTaskTest {

    private final Resources resources = BaseApplication.getInstance().getResources();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        server = new TestServer();
        for (String path : new String[] {"/a.png", "/b.png", "/c.png"}) {
            server.serve(path, png.toByteArray());
        }
        // Background work runs on the calling thread, so each download has finished before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ImageView load(String path, LruCache<String, Bitmap> cache, boolean isExtended, boolean isForSquare) {
        ImageView view = new ImageView(BaseApplication.getInstance());
        new ImageDownloaderTask(view, cache, isExtended, resources, 300, isForSquare).execute(server.url() + path);
        // Delivers the posted result, which either sets the bitmap or hides the view.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static List<String> storedFiles() {
        return Arrays.asList(new File(Environment.getExternalStorageDirectory(), "zalverel").list());
    }

    private static String stored(String suffix) {
        for (String name : storedFiles()) {
            // The prefixed files are variants of the same image, so skipping them finds the plain
            // stored copy.
            if (name.endsWith(suffix) && !name.startsWith("ext-") && !name.startsWith("square-")) {
                return name;
            }
        }
        throw new AssertionError("no stored file for " + suffix + " in " + storedFiles());
    }

    @Test
    public void loadsCropsAndKeepsEachSize() {
        // An LruCache with default sizing counts entries, so at most three bitmaps here are far
        // from any eviction.
        LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

        Bitmap compact = bitmap(load("/a.png", cache, false, false));
        assertSize(resources.getDimensionPixelSize(R.dimen.img_width), resources.getDimensionPixelSize(R.dimen.img_height), compact);
        // A compact load also leaves a file named "ext-" plus the plain name.
        String stored = stored("a.png");
        assertTrue(storedFiles().contains("ext-" + stored));

        // In extended mode the width passed to the task, 300, replaces img_width while the height
        // stays img_height.
        assertSize(300, resources.getDimensionPixelSize(R.dimen.img_height), bitmap(load("/b.png", cache, true, false)));

        Bitmap square = bitmap(load("/c.png", cache, false, true));
        assertSize(resources.getDimensionPixelSize(R.dimen.square_width), resources.getDimensionPixelSize(R.dimen.square_height), square);
        // Stored names differ only by the url's tail here, so the square copy of c.png is found by
        // swapping the file name.
        assertTrue(storedFiles().contains("square-" + stored.replace("a.png", "c.png")));

        int requests = server.hits("/a.png");
        // The same instance and an unchanged request count show that the second load came from the
        // cache.
        assertSame(compact, bitmap(load("/a.png", cache, false, false)));
        assertEquals(requests, server.hits("/a.png"));
    }

    @Test
    public void storedFileServesWhenTheDownloadFails() {
        load("/a.png", new LruCache<String, Bitmap>(20), false, false);
        // With the server gone, the next load can only use the file kept by the first.
        server.stop();

        ImageView view = load("/a.png", new LruCache<String, Bitmap>(20), false, false);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.getDrawable() instanceof BitmapDrawable);

        // b.png was never loaded in this test, so with nothing to fall back on a failed download
        // hides the view.
        assertEquals(View.GONE, load("/b.png", new LruCache<String, Bitmap>(20), false, false).getVisibility());
    }

    @Test
    public void unreadableStoredFileIsNotCached() throws Exception {
        // As on a device, a file that holds no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        load("/a.png", new LruCache<String, Bitmap>(20), false, false);
        File dir = new File(Environment.getExternalStorageDirectory(), "zalverel");
        String stored = stored("a.png");
        // An undecodable "ext-" file does not stop the load; a bitmap still reaches the view from
        // another source.
        Files.write(new File(dir, "ext-" + stored).toPath(), new byte[] {1, 2, 3});
        assertTrue(load("/a.png", new LruCache<String, Bitmap>(20), false, false).getDrawable() instanceof BitmapDrawable);

        Files.write(new File(dir, stored).toPath(), new byte[] {1, 2, 3});
        server.stop();
        // With the plain copy unreadable too and the server down, nothing decodes and the view is
        // hidden rather than left with a broken image.
        assertEquals(View.GONE, load("/a.png", new LruCache<String, Bitmap>(20), false, false).getVisibility());
    }
}
