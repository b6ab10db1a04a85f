/*
 * Robolectric tests that drive MainActivity through its views and check the rendered verse image
 * pixel by pixel. Each test gets a freshly set-up activity from launch(). The helpers click
 * buttons or change spinners and then idle the main looper, so queued work finishes before
 * picture() reads the viewer's bitmap. Image-source results are fed back with the shadow's
 * receiveResult. Native graphics mode makes real drawing reach the bitmap, so pixel colours can be
 * asserted.
 */
package com.norvino.qurancamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Kept as a field because the camera test recreates the activity through it and then replaces
     * activity with the new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the first verse is
        // already drawn when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Bitmap picture() {
        // Assumes the viewer holds a BitmapDrawable; any other drawable would make this cast throw
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.viewer)).getDrawable()).getBitmap();
    }

    private int colourOf(int drawable) {
        // A background is identified by its resource's top-left pixel, which the tests compare
        // with the rendered image's top-left corner.
        return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
    }

    /** True when the picture has the verse's white text somewhere in the given rectangle. */
    private boolean whiteIn(Bitmap bmp, int left, int top, int right, int bottom) {
        // Right and bottom are exclusive, and every point must lie inside the bitmap or getPixel
        // throws. Only an exact white match counts, so blended edge pixels are ignored.
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (bmp.getPixel(x, y) == Color.WHITE) return true;
        return false;
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
        // Idling runs tasks posted to the main looper, such as spinner callbacks and redraws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the camera button and the dialog's item, and returns the activity it started for a result. */
    private IntentForResult chooseImage(int item) {
        click(R.id.btnCamera);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Select Image", title.getText().toString());
        ListView items = dialog.getListView();
        assertEquals("From Camera", items.getItemAtPosition(0));
        assertEquals("From Gallery", items.getItemAtPosition(1));
        // The view is null and the position and id both equal item: 0 picks the camera, 1 the
        // gallery.
        items.performItemClick(null, item, item);
        // This takes the entry off the shadow's queue, so a second call would not return it again.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void writeImage(File file, Bitmap bmp, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(format, 100, out);
        }
    }

    /**
     * Each of red, green and blue may differ by at most 15, which absorbs JPEG compression drift;
     * alpha is not compared.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
    }

    @Test
    public void launchDrawsTheFirstVerseOnTheFirstBackground() {
        Spinner suras = (Spinner) activity.findViewById(R.id.spnSura);
        Spinner ayas = (Spinner) activity.findViewById(R.id.spnAya);
        assertEquals(4, suras.getCount());
        assertEquals("1. الفاتحة", suras.getItemAtPosition(0));
        assertEquals(7, ayas.getCount());
        assertEquals("1", ayas.getItemAtPosition(0));

        Bitmap bmp = picture();
        assertEquals(1280, bmp.getWidth());
        assertEquals(720, bmp.getHeight());
        assertEquals(colourOf(R.drawable.bg_01), bmp.getPixel(0, 0));
        // This band straddles the centre of the 1280x720 image at (640, 360), where the verse sits
        // by default.
        assertTrue(whiteIn(bmp, 440, 340, 840, 380));
    }

    @Test
    public void choosingASuraListsItsAyasAndDrawsTheChosenVerse() {
        Bitmap first = picture();
        select(R.id.spnSura, 1);
        Spinner ayas = (Spinner) activity.findViewById(R.id.spnAya);
        assertEquals(4, ayas.getCount());
        Bitmap suraStart = picture();
        // Returning to aya 0 later must reproduce this exact bitmap, so the render depends only on
        // the current selection.
        assertFalse(first.sameAs(suraStart));

        select(R.id.spnAya, 2);
        assertFalse(suraStart.sameAs(picture()));
        select(R.id.spnAya, 0);
        assertTrue(suraStart.sameAs(picture()));
    }

    @Test
    public void nextAndPrevStepThroughTheBackgroundsAndWrapRound() {
        click(R.id.btnNext);
        assertEquals(colourOf(R.drawable.bg_02), picture().getPixel(0, 0));
        // Two steps back from bg_02 reach bg_01 and then wrap to bg_15, the last background; one
        // step forward wraps back to bg_01.
        click(R.id.btnPrev);
        click(R.id.btnPrev);
        assertEquals(colourOf(R.drawable.bg_15), picture().getPixel(0, 0));
        click(R.id.btnNext);
        assertEquals(colourOf(R.drawable.bg_01), picture().getPixel(0, 0));
    }

    @Test
    public void touchPlacesTheVerseAndResetCentresIt() {
        // The down event is at (100, 100). The asserts expect the text to move to that corner and
        // to leave the centre band empty.
        activity.findViewById(R.id.viewer).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(whiteIn(picture(), 100, 100, 400, 150));
        assertFalse(whiteIn(picture(), 440, 340, 840, 380));

        click(R.id.btnReset);
        assertFalse(whiteIn(picture(), 100, 100, 400, 150));
        assertTrue(whiteIn(picture(), 440, 340, 840, 380));
    }

    @Test
    public void aPhotoFromTheCameraBecomesTheBackgroundScaledAndCropped() throws Exception {
        IntentForResult camera = chooseImage(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        Bitmap before = picture();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // assertSame checks identity, not equal pixels, so a cancelled capture must leave the same
        // Bitmap object in place.
        assertSame(before, picture());
        // Android may recreate the activity while the camera app is open
        activity = controller.recreate().get();

        // 640x480 scales to 1280x960; its 40 rows at the top and bottom fall outside the middle 720
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        // Worked through: the red bands at rows 0–40 and 440–480 scale to 0–80 and 880–960, and
        // trimming 120 rows from each end of 960 keeps rows 120–840, which are all green. So both
        // corners must read green.
        new Canvas(photo).drawRect(0, 40, 640, 440, green);
        // This plays the camera app by writing to the EXTRA_OUTPUT path. The OK result carries no
        // data, so the recreated activity has to load the photo from that location itself.
        writeImage(new File(output.getPath()), photo, Bitmap.CompressFormat.JPEG);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(near(Color.GREEN, picture().getPixel(0, 0)));
        assertTrue(near(Color.GREEN, picture().getPixel(1279, 719)));
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheBackground() throws Exception {
        IntentForResult chooser = chooseImage(1);
        // The gallery request is a chooser that wraps a GET_CONTENT intent for any image type.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File missing = new File(activity.getCacheDir(), "missing.png");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        // A URI to a file that does not exist must leave the first background in place rather than
        // fail.
        assertEquals(colourOf(R.drawable.bg_01), picture().getPixel(0, 0));

        Bitmap image = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        File file = new File(activity.getCacheDir(), "gallery.png");
        writeImage(file, image, Bitmap.CompressFormat.PNG);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // PNG is lossless, so exact equality holds here, unlike the JPEG case that needs near().
        assertEquals(Color.BLUE, picture().getPixel(0, 0));
    }

    @Test
    public void shareSavesTheJpegAndOffersIt() {
        click(R.id.btnShare);
        // Sharing uses a plain startActivity, so it is read from the started-activity queue and
        // not the for-result one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("I Made this using Quran Camera", share.getStringExtra(Intent.EXTRA_TEXT));

        // The stream extra is taken to be a file URI, whose path must sit in a quran_cam folder at
        // the external storage root with a QC_SAVE_ digits .jpg name.
        File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "quran_cam"), saved.getParentFile());
        assertTrue(saved.getName().matches("QC_SAVE_\\d+\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        // The saved JPEG keeps the full 1280x720 size of the rendered picture.
        assertEquals(1280, jpeg.getWidth());
        assertEquals(720, jpeg.getHeight());
    }
}
