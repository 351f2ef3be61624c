package com.zaldato.badgemaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Robolectric is the badge maker's Android host here: this builds ScreenshotActivity as Android starts it. */
final class BadgeHost {
    /** Four bitmap drawables of the framework, standing for the badge's images. */
    static final List<Integer> LAYERS = Arrays.asList(android.R.drawable.ic_menu_camera,
            android.R.drawable.ic_menu_gallery, android.R.drawable.ic_menu_share, android.R.drawable.star_big_on);

    /** Where the media store keeps the picture that the activity saves. */
    static final Uri SAVED = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);

    /** Builds the activity, not yet created; the picture that it saves is written to the stream. */
    static ActivityController<ScreenshotActivity> build(List<Integer> resIds, List<String> rankName,
            OutputStream picture) {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's MediaPlayer plays nothing, and create() gives null until it knows the media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName()
                + "/" + R.raw.camera1), new ShadowMediaPlayer.MediaInfo(120, 0));
        Intent intent = new Intent(context, ScreenshotActivity.class)
                .putIntegerArrayListExtra("resIds", new ArrayList<>(resIds))
                .putStringArrayListExtra("rankName", new ArrayList<>(rankName));
        ActivityController<ScreenshotActivity> controller =
                Robolectric.buildActivity(ScreenshotActivity.class, intent);
        shadowOf(controller.get().getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(controller.get().getContentResolver()).registerOutputStream(SAVED, picture);
        return controller;
    }
}
