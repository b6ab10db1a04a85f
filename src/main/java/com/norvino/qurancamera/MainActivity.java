/*
 * Shows one verse drawn over a background picture and lets the user pick the verse, the background
 * and where the text sits, then save and share the result. At creation it parses the raw quran XML
 * resource into a list of Sura objects, each holding its Aya list, and fills the two spinners from
 * it. Each spinner pick, touch, reset, background step or picked photo ends in drawVerse.
 * drawVerse builds a new 1280x720 bitmap from the spinner positions, the background state in
 * imgIndex and customImage, and the text anchor tx,ty. The share button saves that last bitmap as
 * a JPEG.
 */
package com.norvino.qurancamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Request codes for startActivityForResult; onActivityResult handles FROM_FILE and treats
     * every other OK result as a camera capture.
     */
    private static final int FROM_CAMERA = 1;
    private static final int FROM_FILE = 2;

    private ArrayList<Sura> suras;
    private ArrayAdapter<CharSequence> adpSuras, adpAyas;
    private Spinner spnSura,spnAya;
    private ImageView viewer;
    /**
     * Most recent composed picture; replaced on each drawVerse call and written out by the share
     * button.
     */
    private Bitmap bmpAya;
    /**
     * Target Uri of the camera photo, or the gallery's Uri; the camera branch of onActivityResult
     * reads the path from this field rather than from the result Intent, so it is saved across
     * recreation.
     */
    private Uri capturedImage;
    private Canvas canvas;
    /**
     * Built-in background number in 0..14, wrapping at both ends; getBackground maps it to a
     * drawable.
     */
    private int imgIndex = 0;
    private ImageButton btnPrev, btnNext, btnCamera;
    private Button btnReset, btnShare;
    /**
     * Path of a user photo; an empty string means the built-in background chosen by imgIndex is
     * used.
     */
    private String customImage = "";
    /**
     * Text anchor in touch coordinates; (0,0) means centred placement, so a touch exactly at the
     * corner also centres the text.
     */
    private float tx=0,ty=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Restores the pending camera target, so a capture that finishes after the activity is
        // recreated can still be found.
        if(savedInstanceState != null) capturedImage = savedInstanceState.getParcelable("capturedImage");

        viewer = (ImageView) findViewById(R.id.viewer);
        spnSura = (Spinner) findViewById(R.id.spnSura);
        spnAya = (Spinner) findViewById(R.id.spnAya);
        adpSuras = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item);
        adpAyas = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item);
        btnPrev = (ImageButton) findViewById(R.id.btnPrev);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnCamera = (ImageButton) findViewById(R.id.btnCamera);
        btnReset = (Button) findViewById(R.id.btnReset);
        btnShare = (Button) findViewById(R.id.btnShare);

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevBackground();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextBackground();
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Placeholder only; the drawVerse(0,0) call after parsing replaces it, using imgIndex 0.
        viewer.setImageResource(R.drawable.bg_05);
        viewer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    // Touching the image moves the verse to the touched point
                    case MotionEvent.ACTION_DOWN:
                        tx = event.getX();
                        ty = event.getY();
                        drawVerse(spnSura.getSelectedItemPosition(),spnAya.getSelectedItemPosition());
                        break;
                }
                return true;
            }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero on both axes switches drawVerse back to centred placement.
                tx = 0; ty = 0;
                drawVerse(spnSura.getSelectedItemPosition(),spnAya.getSelectedItemPosition());
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves into a quran_cam folder on external storage, with the file named by the
                // current time in milliseconds so each save gets a new name.
                File direct = new File(Environment.getExternalStorageDirectory(),"quran_cam");
                direct.mkdirs();
                File outImage = new File(direct,"QC_SAVE_"+System.currentTimeMillis()+".jpg");
                try {
                    FileOutputStream fos = new FileOutputStream(outImage);
                    // JPEG at quality 100, the top of the 0..100 range; the stream is closed
                    // before the file's Uri is handed to the share Intent.
                    bmpAya.compress(Bitmap.CompressFormat.JPEG,100,fos);
                    fos.flush();
                    fos.close();

                    Intent share = new Intent(Intent.ACTION_SEND);
                    Uri uri = Uri.fromFile(outImage);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_TEXT,"I Made this using Quran Camera");
                    share.putExtra(Intent.EXTRA_STREAM,uri);
                    startActivity(Intent.createChooser(share,"Share..."));
                }
                catch(Exception e){
                    // Any failure while writing or sharing only prints a message, and the user
                    // sees nothing.
                    System.out.println("Cannot save :(");
                }
            }
        });

        // Parses the raw XML with namespace processing off; chapter elements carry ChapterName and
        // ChapterID attributes, and verse elements carry VerseID plus their text.
        XmlPullParser parser = Xml.newPullParser();
        InputStream ins;
        try {
            ins = getResources().openRawResource(R.raw.quran);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
            parser.setInput(ins,null);

            suras = new ArrayList<Sura>();
            int eventType = parser.getEventType();
            Sura sura = null;

            while (eventType != XmlPullParser.END_DOCUMENT){
                // getName is null for text and document events, so those events are skipped here.
                String tag = parser.getName();
                if(tag == null){
                    eventType = parser.next();
                    continue;
                }
                if(eventType == XmlPullParser.START_TAG){
                    if(tag.equalsIgnoreCase("chapter")) {
                        // A new Sura starts at each chapter start tag; verses that follow are
                        // added to it until its end tag appends it to suras.
                        sura = new Sura();
                        sura.name = parser.getAttributeValue(null,"ChapterName");
                        sura.number = parser.getAttributeValue(null,"ChapterID");
                    }
                    else if(tag.equalsIgnoreCase("verse")){
                        Aya aya = new Aya();
                        if(sura.ayas == null) sura.ayas = new ArrayList<Aya>();
                        aya.number = parser.getAttributeValue(null,"VerseID");
                        // Steps onto the event right after the verse start tag, which is expected
                        // to be the verse text, and reads it.
                        parser.next();
                        aya.text = parser.getText();
                        sura.ayas.add(aya);
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    if(tag.equalsIgnoreCase("chapter")){
                        suras.add(sura);
                    }
                }
                eventType = parser.next();
            }

            // Labels read as number, dot, space, name; spinner positions match indexes in suras.
            for(Sura su : suras)
                adpSuras.add(su.number+". "+su.name);

            // The verse spinner starts with the first chapter's verse numbers, matching the
            // default chapter selection.
            for(Aya a : suras.get(0).ayas)
                adpAyas.add(a.number);

            adpSuras.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSura.setAdapter(adpSuras);
            // The activity handles both spinners; onItemSelected tells them apart by view id.
            spnSura.setOnItemSelectedListener(this);

            adpAyas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnAya.setAdapter(adpAyas);
            spnAya.setOnItemSelectedListener(this);

            drawVerse(0,0);
        } catch (Exception ex) {
            // A parse failure is only logged; the spinners stay empty and no verse is drawn.
            ex.printStackTrace();
        }

    }

    /**
     * Offers camera or gallery in a dialog; list position 0 is the camera and any other position
     * is the gallery.
     */
    private void selectImage() {
        final String[] items = {"From Camera","From Gallery"};

        ArrayAdapter<String> adp = new ArrayAdapter<>(this,android.R.layout.select_dialog_item,items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Image");

        builder.setAdapter(adp,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if(item == 0){
                    Intent toCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The photo file sits in the root of external storage, named by time in
                    // milliseconds; its Uri is stored before launch because the camera result is
                    // read back from capturedImage.
                    File photo = new File(Environment.getExternalStorageDirectory(), "QC_CAP_"+System.currentTimeMillis()+".jpg");
                    capturedImage = Uri.fromFile(photo);
                    try {
                        toCamera.putExtra(MediaStore.EXTRA_OUTPUT, capturedImage);
                        toCamera.putExtra("return-data", true);
                        startActivityForResult(toCamera, FROM_CAMERA);
                    }catch(Exception ex){ ex.printStackTrace(); }
                    dialog.cancel();
                }
                else{
                    Intent fromGallery = new Intent();
                    fromGallery.setType("image/*");
                    fromGallery.setAction(Intent.ACTION_GET_CONTENT);
                    // The gallery pick goes through a chooser, and the chosen Uri arrives in data
                    // for onActivityResult.
                    startActivityForResult(Intent.createChooser(fromGallery, "Pick Image"), FROM_FILE);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            if (requestCode == FROM_FILE) {
                capturedImage = data.getData();
                // Tries the MediaStore DATA column first and falls back to the Uri's own path;
                // only a non-null path is used.
                String path = getRealPathFromURI(capturedImage);
                if(path == null) path = capturedImage.getPath();
                if(path != null){
                    makeBackground(path);
                }
            } else {
                // Camera result: the photo is at the file Uri chosen in selectImage.
                String path = capturedImage.getPath();
                makeBackground(path);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capturedImage", capturedImage);
    }

    /**
     * A user photo overrides imgIndex until prev or next clears customImage.
     */
    private void makeBackground(String path){
        customImage=path;
        drawVerse(spnSura.getSelectedItemPosition(),spnAya.getSelectedItemPosition());
    }

    /**
     * Reads the MediaStore DATA column from the first row the resolver returns for the Uri;
     * returns null when the resolver gives no cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor!=null){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        }
        return res;
    }

    /**
     * Steps back one built-in background, wrapping 0 to 14 (bg_01 to bg_15), and drops any user
     * photo.
     */
    private void prevBackground(){
        customImage="";
        imgIndex--;
        if(imgIndex < 0) imgIndex = 14;
        drawVerse(spnSura.getSelectedItemPosition(),spnAya.getSelectedItemPosition());
    }

    /**
     * Steps forward one built-in background, wrapping 14 to 0, and drops any user photo.
     */
    private void nextBackground(){
        customImage="";
        imgIndex++;
        if(imgIndex > 14) imgIndex = 0;
        drawVerse(spnSura.getSelectedItemPosition(),spnAya.getSelectedItemPosition());
    }

    /**
     * Composes the verse at chapter index sn and verse index an onto a new 1280x720 ARGB bitmap
     * and shows it; both are spinner positions, so they must be in range of suras and that
     * chapter's ayas.
     */
    private void drawVerse(int sn, int an){

        String verse = suras.get(sn).ayas.get(an).text;
        bmpAya = Bitmap.createBitmap(1280,720,Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmpAya);
        canvas.drawBitmap(bmpAya,0,0,null);

        // White, 40px, anti-aliased text with a one-pixel black shadow offset down and right.
        TextPaint tp = new TextPaint();
        tp.setTextSize(40);
        tp.setShadowLayer(1,1,1, Color.BLACK);
        tp.setColor(Color.WHITE);
        tp.setAntiAlias(true);

        Rect bounds = new Rect();
        tp.getTextBounds(verse,0,verse.length(),bounds);

        // A blank path, or a file BitmapFactory cannot decode, gives null; the code then falls
        // back to the built-in background stretched over the full frame.
        Bitmap bg = customImage.trim().equals("") ? null : BitmapFactory.decodeFile(customImage);
        if(bg == null) {
            Drawable builtIn = getBackground();
            builtIn.setBounds(0, 0, 1280, 720);
            builtIn.draw(canvas);
        }
        else{
            // Scales the photo to 1280 wide, keeping its aspect, and crops the vertical middle 720
            // rows. For example, 4000x3000 gives ratio 3.125, nh 960 and top 120, so source rows
            // 120 to 840 are used.
            float ratio = bg.getWidth()/1280f;
            int nh = Math.round(bg.getHeight()/ratio);
            System.out.println(bg.getWidth()+": "+bg.getHeight()+": "+ratio+" : "+nh);
            bg = Bitmap.createScaledBitmap(bg,1280,nh,false);
            int top = (bg.getHeight()-720)/2;
            Rect bsr = new Rect(0,top,1280,top+720);
            canvas.drawBitmap(bg,bsr,new Rect(0,0,1280,720),null);
        }

        // save/restore keeps the translate below from affecting later drawing on this canvas.
        canvas.save();
        StaticLayout sl;
        if(tx == 0 && ty == 0) {
            // The layout is as wide as the canvas, so the x offset works out to 0 and only y
            // centres; for example, a 100px-tall layout moves down 360 - 50 = 310.
            sl = new StaticLayout(verse, tp, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            canvas.translate(canvas.getWidth() / 2 - sl.getWidth() / 2, canvas.getHeight() / 2 - sl.getHeight() / 2);
        }
        else{
            // In touch mode the full-width layout is drawn with its top-left corner at tx,ty, and
            // the text is aligned to the side opposite its paragraph direction.
            sl = new StaticLayout(verse,tp,canvas.getWidth(),Layout.Alignment.ALIGN_OPPOSITE,1.0f,0.0f,false);
            canvas.translate(tx,ty);
        }
        sl.draw(canvas);
        canvas.restore();

        // FIT_CENTER scales the 1280x720 bitmap into the view while keeping its aspect.
        viewer.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewer.setImageBitmap(bmpAya);
    }

    /**
     * Maps imgIndex 0..14 to bg_01..bg_15; any other value falls back to bg_01.
     */
    private Drawable getBackground(){
        Drawable drawable;
        switch(imgIndex){
            case 0: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_01); break;
            case 1: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_02); break;
            case 2: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_03); break;
            case 3: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_04); break;
            case 4: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_05); break;
            case 5: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_06); break;
            case 6: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_07); break;
            case 7: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_08); break;
            case 8: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_09); break;
            case 9: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_10); break;
            case 10: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_11); break;
            case 11: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_12); break;
            case 12: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_13); break;
            case 13: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_14); break;
            case 14: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_15); break;
            default: drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_01); break;
        }
        return drawable;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        // A chapter change rebuilds the verse list and draws that chapter's first verse; a verse
        // change redraws the current chapter at the picked verse.
        if(adapterView.getId() == R.id.spnSura) {
            adpAyas.clear();
            for(Aya a : suras.get(pos).ayas) {
                adpAyas.add(a.number);
            }
            spnAya.setSelection(0);
            drawVerse(spnSura.getSelectedItemPosition(),0);
        } else {
            drawVerse(spnSura.getSelectedItemPosition(),pos);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

}
