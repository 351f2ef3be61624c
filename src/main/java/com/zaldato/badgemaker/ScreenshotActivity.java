/*
 * Builds a badge picture from drawable resources named in the starting Intent, captures the window
 * as a bitmap, saves it to the media store and offers it through a share chooser, then finishes.
 * onCreate reads the "resIds" and "rankName" extras, stacks the first four ids as stretched layers
 * on a LayeredImageView and, when names are given, draws the two strings onto the plate drawable
 * and adds it as a fifth layer. takeScreenshot then forces measure and layout on the decor view
 * itself, copies its drawing cache, plays the camera sound and inserts the copy into MediaStore
 * before sharing its URI. All of this runs inside onCreate, with finish called right after the
 * capture.
 */
package com.zaldato.badgemaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

/**
 * State is filled once in onCreate: the layered view, a 9:16 frame size derived from the screen
 * height, the five layers and the shutter sound.
 */
public class ScreenshotActivity extends AppCompatActivity {
    LayeredImageView livMain;
    int screenHeight;
    int screenWidth;

    /**
     * Static handle to the running instance, set in onCreate and cleared in onDestroy so it does
     * not outlive the activity.
     */
    static Activity act;

    Resources res;
    /**
     * Slots 0 to 3 hold the resource layers added in onCreate; slot 4 holds the captioned plate
     * added by setPlateCaption.
     */
    final LayeredImageView.Layer[] layer = new LayeredImageView.Layer[5];
    MediaPlayer cameraSound;
    Matrix matrix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        ArrayList<Integer> resIds = getIntent().getIntegerArrayListExtra("resIds");
        ArrayList<String> rankName = getIntent().getStringArrayListExtra("rankName");
        act = this;

        cameraSound = MediaPlayer.create(this, R.raw.camera1);
        res = getResources();
        livMain = findViewById(R.id.livMain);

        Display display = getWindowManager().getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);

        screenHeight = screen.y;
        // Width follows from height for a 9:16 portrait frame, e.g. a height of 1920 gives
        // round(1920 * 0.5625) = 1080.
        screenWidth = Math.round(screenHeight*(9f/16f));

        livMain.setKeepScreenOn(true);

        Log.e("Width" , "" + screenWidth);
        Log.e("height" , "" + screenHeight);

        Log.e("bem", "Liv Width " + String.valueOf(livMain.getWidth()));
        Log.e("bem", "Liv height "+ String.valueOf(livMain.getHeight()));

        if(resIds.size() > 0) {
            int size = resIds.size();
            int[] result = new int[size];
            // The boxed list is unboxed into a plain int array so the ids can be indexed directly
            // below.
            Integer[] temp = resIds.toArray(new Integer[size]);

            for(int n = 0; n < size; n++) {
                result[n] = temp[n];
            }

            // This sampled decode of the first id is used only for the size logged on each loop
            // pass; the layers themselves come from resizedDrawable.
            Bitmap bm = loadScaledBitmap(result[0], screenWidth, screenHeight);

            for (int i = 0; i < 4; i++) {

                Log.i("bem", "image: [w=" + bm.getWidth() + ":h="+ bm.getHeight()  +"]");
                livMain.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Each layer is stretched to exactly screenWidth by screenHeight, so every source
                // image is drawn at the same size whatever its own aspect ratio.
                layer[i] = livMain.addLayer(resizedDrawable(result[i], screenWidth, screenHeight));
                Log.i("bem", resIds.get(i).toString());
            }

            // Index 0 is read as the rank and index 1 as the name; they become the two caption
            // lines on the plate.
            if(rankName.size() > 0) {
                String rank = rankName.get(0);
                String name = rankName.get(1);
                setPlateCaption(rank, name);
            }

            // Centres the 9:16 frame horizontally with integer division, e.g. a screen 1440 wide
            // and a frame 1080 wide give x = 180.
            livMain.setX((screen.x - screenWidth)/2);

        } else {
            Log.i("bem", "no elements in arraylist");
        }
        // The capture runs before finish so the share chooser is started while this activity still
        // exists.
        takeScreenshot();

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        act = null;
    }


    /**
     * The resource must decode to a BitmapDrawable, otherwise the cast throws ClassCastException;
     * the result is a new bitmap scaled to w by h with filtering.
     */
    public Drawable resizedDrawable(int resId, int w, int h) {

        Drawable original = getResources().getDrawable(resId);
        Bitmap bitmap = ((BitmapDrawable) original).getBitmap();
        return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, w, h, true));
    }


    /**
     * Two passes: the first decode reads only the bounds into options, which calculateInSampleSize
     * turns into a sample factor for the real decode.
     */
    private Bitmap loadScaledBitmap(int resId, int reqWidth, int reqHeight) {

        Resources res = getResources();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Divides the shorter side by its requested size and rounds, e.g. a 2160x3840 image with a
     * 1080x1920 request gives round(2160 / 1080) = 2; an image within both bounds keeps 1, and the
     * decoder treats any value below 1 as 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (width > height) {

                inSampleSize = Math.round((float)height / (float)reqHeight);

            } else {

                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }


        return inSampleSize;
    }


    private void setPlateCaption(String rank, String name) {

        // The plate gets its text at its own resolution first and is then stretched to the frame
        // size, so the text is scaled along with it.
        Bitmap bm = drawTextOnBitmap(this, R.drawable.layer4_plate, rank, name);
        bm = getResizedBitmap(bm,screenWidth, screenHeight);

        livMain.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapDrawable plateDrawable = new BitmapDrawable(getResources(), bm);

        matrix = new Matrix();
        matrix.preTranslate(0, 0);
        // With bitmap and target density equal, the drawable reports its pixel size as its
        // intrinsic size, so no density scaling is applied on top of the resize.
        plateDrawable.getBitmap().setDensity(DisplayMetrics.DENSITY_DEFAULT);
        plateDrawable.setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);
        Log.e("bem", "drawable valid: " +  String.valueOf(livMain.verifyDrawable(plateDrawable)));
        // The matrix is identity (a zero translation) and the given size is the resized bitmap's,
        // so the plate sits at the frame origin.
        layer[4] = livMain.addLayer(plateDrawable, matrix, bm.getWidth(), bm.getHeight());
        Log.e("bem", "drawable valid: " +  String.valueOf(bm.getHeight() + "  " + bm.getWidth()));
        Log.e("bem", "drawable valid: " +  String.valueOf(livMain.verifyDrawable(plateDrawable)));
    }

    /**
     * Each axis is scaled independently, e.g. 540x960 to 1080x1920 gives factors 2 and 2; the
     * input bitmap is recycled, so callers must use only the returned one.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }


    public Bitmap drawTextOnBitmap(Context context, int resId,  String text1, String text2) {

        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Log.e("bem", "scale:  " + String.valueOf(scale));
        // A decoded resource is not mutable, so it is copied below with a mutable flag before a
        // Canvas can draw on it.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);

        Bitmap.Config bitmapConfig =   bitmap.getConfig();

        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint1 = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint1.setColor(Color.rgb(61, 61, 61));
        // Text sizes scale with screen density, e.g. a density of 3 gives 150 px for the first
        // line and 180 px for the second.
        textPaint1.setTextSize((int) (50 * scale));
        textPaint1.setTypeface(Typeface.create("Arial", Typeface.BOLD));

        TextPaint textPaint2 = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint2.setColor(Color.rgb(61, 61, 61));
        textPaint2.setTextSize((int) (60 * scale));
        textPaint2.setTypeface(Typeface.create("Arial", Typeface.BOLD));

        // One shared emboss filter makes both lines look raised in the same way.
        EmbossMaskFilter filter = new EmbossMaskFilter(new float[] { 0f, 1f, 0.5f }, 0.4f, 1.1f, 9.0f);
        textPaint1.setMaskFilter(filter);
        textPaint2.setMaskFilter(filter);

        // The layout width leaves 16 dp in total, which the x offset below splits into 8 dp on
        // each side.
        int mTextWidth = canvas.getWidth() - (int) (16 * scale);

        StaticLayout mTextLayout1 = new StaticLayout(text1, textPaint1, mTextWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        StaticLayout mTextLayout2 = new StaticLayout(text2, textPaint2, mTextWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);

        // calculate x and y position where your text will be placed

        int textHeight = mTextLayout1.getHeight();
        float x = (bitmap.getWidth() - mTextWidth) / 2;
        // Centres the first line's height vertically and then moves down 370 dp, e.g. a 2000 px
        // bitmap, 100 px text and density 2 give 950 + 740 = 1690.
        float y = (bitmap.getHeight() - textHeight)/2 + (370*scale);


        canvas.save();
        canvas.translate(x, y);
        mTextLayout1.draw(canvas);
        // The second line starts 2 dp below the bottom of the first; restore then undoes both
        // translations.
        canvas.translate(0, textHeight + (2 * scale));
        mTextLayout2.draw(canvas);
        canvas.restore();
        Log.e("bem", "iscrtao, valjda??");
        return bitmap;
    }




    /**
     * Crops the top of the decor view's cache by the visible frame's top, e.g. a 1080x1920 cache
     * with a frame top of 63 gives a 1080x1857 snapshot.
     */
    public static Bitmap getActivitySnapshot(Activity activity) {
        View view = activity.getWindow().getDecorView();

        view.setDrawingCacheEnabled(true);
        Bitmap cache = view.getDrawingCache();

        Rect statusBarRect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarRect);
        int statusBarHeight = statusBarRect.top;

        int width = cache.getWidth();
        int height =cache.getHeight() -statusBarHeight;

        Bitmap snapshot = Bitmap.createBitmap(cache, 0, statusBarHeight, width, height, null, true);

        view.setDrawingCacheEnabled(false);

        return snapshot;
    }


    private void takeScreenshot() {
        Date now = new Date();
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {

            String mPath = Environment.getExternalStorageDirectory().toString() + "/test.jpg";

            Log.d("bem", mPath);

            // create bitmap screen capture

            View v1 = getWindow().getDecorView().getRootView();
            Log.d("bem", "298!");
            v1.setDrawingCacheEnabled(true);
            // Measuring unconstrained and laying out at the origin gives the view a size, so the
            // drawing cache can be built even before the window has laid it out.
            v1.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v1.layout(0, 0, v1.getMeasuredWidth(), v1.getMeasuredHeight());
            v1.buildDrawingCache(true);
            // A copy is taken before the cache is disabled, since disabling the cache frees the
            // bitmap it returned.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());

            Log.d("bem", "301!");
            v1.setDrawingCacheEnabled(false);

            // The player is released once the sound has played, as the activity finishes before it.
            cameraSound.setOnCompletionListener(MediaPlayer::release);
            cameraSound.start();

            // insertImage returns the new entry's URI as a string, or null when the picture could
            // not be saved. Any failure from here to the chooser is caught below, logged and told
            // to the user.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "My badge", null);
            Uri screenshotUri = Uri.parse(path);

            // The share intent carries the stored image's content URI as the stream, with the
            // subject and link text as extras for apps that show them.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            share.putExtra(Intent.EXTRA_SUBJECT, "Badge Maker");

            String appLink = "\nCheck this cool, fake badges creator app : \n\n";
            appLink += "https://play.google.com/store/apps/details?id=com.zaldato.badgemaker \n\n";

            share.putExtra(Intent.EXTRA_TEXT, appLink);

            // The chooser lets the user pick the target app each time rather than using a saved
            // default.
            startActivity(Intent.createChooser(share, "Share Badge"));

        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("bem", e.toString());
            Toast.makeText(this, "The badge could not be shared", Toast.LENGTH_LONG).show();
        }
    }

}
