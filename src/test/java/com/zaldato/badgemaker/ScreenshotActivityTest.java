/*
 * Drives ScreenshotActivity through Robolectric via BadgeHost and checks its results: the measured
 * size and position of the layered view and the caption drawn on its plate, the share chooser with
 * the saved picture and its media-store row, the empty-input path, and the bitmap helper methods.
 * Each test builds its own activity, so none shares state with another.
 */
package com.zaldato.badgemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotActivityTest {
    private static final List<String> RANK_NAME = Arrays.asList("Sergeant", "Jane Doe");

    @Test
    public void rendersTheLayersAndTheCaptionedPlateAtTheBadgeSize() {
        // create() runs only onCreate, which these assertions show is enough to lay out the badge,
        // save it and start the chooser.
        ScreenshotActivity activity =
                BadgeHost.build(BadgeHost.LAYERS, RANK_NAME, new ByteArrayOutputStream()).create().get();

        for (LayeredImageView.Layer layer : activity.layer) {
            assertNotNull(layer);
        }
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The badge keeps a 9:16 ratio against the screen's height; a 1280-pixel tall screen gives
        // round(720.0) = 720 wide and 1280 high.
        int width = Math.round(screen.y * 9f / 16f);
        LayeredImageView view = activity.livMain;
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(screen.y, view.getMeasuredHeight());
        // Centred horizontally: on a 800 by 1280 screen the view's x is (800 - 720) / 2 = 40.
        assertEquals((screen.x - width) / 2, view.getX(), 0f);

        // Drawing into a bitmap of exactly the measured size lets captionPixels scan every row of
        // the badge.
        Bitmap drawn = Bitmap.createBitmap(width, screen.y, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // Over 100 dark pixels inside the plate show that text was drawn on it, not just the plate
        // alone.
        assertTrue(captionPixels(drawn) > 100);
    }

    @Test
    public void capturesTheBadgeSavesItAndOpensTheShareChooser() throws Exception {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        ScreenshotActivity activity = BadgeHost.build(BadgeHost.LAYERS, RANK_NAME, picture).create().get();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Badge", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // Equals SAVED only because BadgeHost made the next insert id 1, so the activity shares
        // the row it inserted.
        assertEquals(BadgeHost.SAVED, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Badge Maker", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.zaldato.badgemaker"));
        assertEquals("My badge", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // Playing is seen only because BadgeHost registered the camera sound's media info;
        // otherwise creating the player would give null.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.cameraSound).getState());
        assertTrue(activity.isFinishing());

        // The bytes come from the stream BadgeHost registered for SAVED, so the decoded JPEG must
        // match the view's measured size.
        Bitmap badge = BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size());
        assertEquals(activity.livMain.getMeasuredWidth(), badge.getWidth());
        assertEquals(activity.livMain.getMeasuredHeight(), badge.getHeight());
    }

    @Test
    public void sharesEvenWhenNothingIsChosen() {
        ScreenshotActivity activity = BadgeHost.build(Collections.emptyList(), Collections.emptyList(),
                new ByteArrayOutputStream()).create().get();

        // With no images and no caption, the activity still keeps five slots, all null, and logs
        // under the "bem" tag instead of failing.
        assertArrayEquals(new LayeredImageView.Layer[5], activity.layer);
        assertTrue(ShadowLog.getLogsForTag("bem").stream()
                .anyMatch(log -> log.msg.equals("no elements in arraylist")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share Badge", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());

        ScreenshotActivity noCaption = BadgeHost.build(BadgeHost.LAYERS, Collections.emptyList(),
                new ByteArrayOutputStream()).create().get();
        // Slot 3 holds an image, while slot 4 stays empty without a rank and name, so the plate
        // depends only on the caption list.
        assertNotNull(noCaption.layer[3]);
        assertNull(noCaption.layer[4]);
    }

    @Test
    public void bitmapCallsFollowTheirRules() {
        // setup() carries the activity through resume and makes it visible, so the decor view has
        // a real size for the snapshot.
        ScreenshotActivity activity = BadgeHost.build(Collections.emptyList(), Collections.emptyList(),
                new ByteArrayOutputStream()).setup().get();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 1800;
        // A source already within the requested size is not reduced.
        assertEquals(1, activity.calculateInSampleSize(options, 1080, 1920));
        options.outWidth = 2160;
        options.outHeight = 5760;
        // A source three times the requested height is still expected to give 2, not 3.
        assertEquals(2, activity.calculateInSampleSize(options, 1080, 1920));
        options.outWidth = 5760;
        options.outHeight = 2160;
        // Swapping both dimensions gives the same result, so a landscape request is handled like a
        // portrait one.
        assertEquals(2, activity.calculateInSampleSize(options, 1920, 1080));

        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Bitmap resized = activity.getResizedBitmap(source, 90, 160);
        assertEquals(90, resized.getWidth());
        assertEquals(160, resized.getHeight());
        // getResizedBitmap recycles its input, so callers must not use the source again
        // afterwards.
        assertTrue(source.isRecycled());

        View decor = activity.getWindow().getDecorView();
        Rect frame = new Rect();
        decor.getWindowVisibleDisplayFrame(frame);
        Bitmap snapshot = ScreenshotActivity.getActivitySnapshot(activity);
        assertEquals(decor.getWidth(), snapshot.getWidth());
        // The snapshot leaves out the band above the visible frame's top, so its height is smaller
        // than the decor's by frame.top.
        assertEquals(decor.getHeight() - frame.top, snapshot.getHeight());
    }

    /** Counts the dark-grey pixels that lie between the light plate's pixels of their row. */
    private static int captionPixels(Bitmap badge) {
        int dark = 0;
        int[] row = new int[badge.getWidth()];
        for (int y = 0; y < badge.getHeight(); y++) {
            badge.getPixels(row, 0, row.length, 0, y, row.length, 1);
            // Both stay -1 on a row without plate colour, and then the loop below runs zero times.
            int first = -1, last = -1;
            for (int x = 0; x < row.length; x++) {
                if (row[x] == Color.rgb(236, 228, 206)) {
                    first = first < 0 ? x : first;
                    last = x;
                }
            }
            // Only pixels strictly between the first and last plate pixel count, so the image
            // layers outside the plate add nothing.
            for (int x = first + 1; x < last; x++) {
                // Dark grey means red under 110 with red and blue within 16 of each other; a black
                // pixel counts, a dark blue one does not.
                if (Color.red(row[x]) < 110 && Math.abs(Color.red(row[x]) - Color.blue(row[x])) < 16) {
                    dark++;
                }
            }
        }
        return dark;
    }
}
