package com.norvino.qurancamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Bitmap picture() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.viewer)).getDrawable()).getBitmap();
    }

    private int colourOf(int drawable) {
        return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
    }

    /** True when the picture has the verse's white text somewhere in the given rectangle. */
    private boolean whiteIn(Bitmap bmp, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (bmp.getPixel(x, y) == Color.WHITE) return true;
        return false;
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
        assertTrue(whiteIn(bmp, 440, 340, 840, 380));
    }
}
