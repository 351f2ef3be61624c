package com.zaldato.badgemaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start of the badge maker, with Robolectric as its Android host: ScreenshotActivity renders a
 * badge of four images and a plate, shares it, and the shared picture is kept as target/badge.jpg.
 * Run it with: mvn -q test -Dtest=BadgeMakerStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgeMakerStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ScreenshotActivity activity;
        try (FileOutputStream picture = new FileOutputStream("target/badge.jpg")) {
            activity = BadgeHost.build(BadgeHost.LAYERS, Arrays.asList("Sergeant", "Jane Doe"), picture)
                    .create().get();
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started: " + chooser + " " + chooser.getExtras());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("Shared: " + share + " " + share.getExtras());
        System.out.println("Picture: target/badge.jpg");
    }
}
