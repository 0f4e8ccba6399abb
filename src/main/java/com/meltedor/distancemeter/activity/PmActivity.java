/*
 * Lets the user pick a photo from the gallery or take one with the camera app, shows it scaled
 * into a DrawingView, and sets the real distance that view uses from a horizontal wheel. Until
 * showImage runs, only the chooser layout is visible, and drawingView, the floating menu and
 * distanceText are still null. showImage swaps the layouts, wires the views and waits for the
 * first layout pass before loading the bitmap. Camera and gallery results come back through
 * onActivityResult, which calls showImage, and storage-permission results resume the action that
 * asked for them, chosen by request code.
 */
package com.meltedor.distancemeter.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.photometer.DrawingView;
import com.meltedor.distancemeter.photometer.MagnifyView;
import com.meltedor.distancemeter.photometer.RoundedView;

import java.io.File;

import h5.MathUtils;

import i5.BaseActivity;
import i5.MenuButtonListener;
import i5.ResetDialogListener;

import k5.ImageUtils;

import l5.PermissionResultListener;
import l5.ActivityContract;
import l5.ProgressDialog;

import n5.DrawMode;

public class PmActivity extends BaseActivity implements View.OnClickListener, PermissionResultListener, ActivityContract {
    /**
     * Compared with "cam" to decide whether the decoded file is deleted after loading; gallery
     * files are kept.
     */
    public String imageSource;// "cam" or "gallery"
    public String imagePath;
    /**
     * Content URI of the row that launchCamera inserts for the camera to write into. It is kept in
     * the saved instance state so the 1888 result can still be resolved after the activity is
     * recreated.
     */
    public Uri imageUri;
    public DrawingView drawingView;
    public FloatingActionMenu fabMenu;
    public FloatingActionButton lineFab;
    public FloatingActionButton polygonFab;
    public HorizontalWheelView wheelView;
    public ProgressDialog progressDialog=null;
    /**
     * Distance in metres handed to drawingView.setDistance: 0.00 to 1.00 when the wheel is turned
     * left, 1 to 10 when it is turned right; it starts at 1.0.
     */
    public double distance = 1.0;
    /**
     * Stays null until showImage runs, which makes updateDistanceDisplay return early before an
     * image is shown.
     */
    public TextView distanceText =null;
    @Override
    public final int getLayoutResId(){
        return R.layout.fragment_pm;
    }
    public final FabClickListener fabClickListener = new FabClickListener();
    /**
     * Shared by the line and polygon buttons: it hides the second arrow hint, sets the matching
     * draw mode and then calls fabMenu.a(true). A click from any other view returns before that
     * call.
     */
    final class FabClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            findViewById(R.id.arrowline2).setVisibility(View.GONE);
            findViewById(R.id.arrowText2).setVisibility(View.GONE);
            switch (v.getId()) {
                case R.id.fab1:
                    drawingView.drawMode= DrawMode.Line;
                    break;
                case R.id.fab3:
                    drawingView.drawMode= DrawMode.Polygon;
                    break;
                default:
                    return;
            }
            fabMenu.a(true);
        }
    }

    @Override
    public final void p() { }

    @Override
    public final void i() { }

    @Override
    public final void a() { }

    @Override
    public final void resetCamera() { }

    @Override
    public final void c() { }

    /**
     * Called with the path from a gallery pick or a camera capture. The path may be null when the
     * camera row has no DATA value; the layout listener checks for null or empty before decoding,
     * so the canvas is then only reset. It must run before any drawing, menu or distance code
     * touches drawingView, fabMenu or distanceText.
     */
    public final void showImage(String path,String source){
        imagePath=path;
        imageSource=source;
        findViewById(R.id.chooserLayout).setVisibility(View.GONE);
        findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
        drawingView = findViewById(R.id.signature_canvas);
        drawingView.setActivity(this);
        MagnifyView magnifyView = findViewById(R.id.magnify_canvas);
        drawingView.magnifyView =magnifyView;
        RoundedView roundedView = findViewById(R.id.rounded);
        drawingView.roundedView =roundedView;
        // The bitmap is loaded in a global layout callback because drawingView's width and height
        // are only known after layout. The listener removes itself at the end so that later
        // layouts neither reset the canvas nor try to decode the possibly deleted file again.
        drawingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public final void onGlobalLayout() {
                drawingView.reset();
                if(imagePath != null && !imagePath.equals("")) {
                    Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
                    if (imageBitmap != null) {
                        int scaleToUseX = drawingView.getWidth();
                        int scaleToUseY = drawingView.getHeight();
                        int width = imageBitmap.getWidth();
                        int height = imageBitmap.getHeight();
                        float scaleX = ((float) width) / ((float) scaleToUseX);
                        float scaleY = ((float) height) / ((float) scaleToUseY);
                        // fit the image inside the canvas, keeping its aspect ratio
                        Matrix matrix = new Matrix();
                        // Example: a 4000x3000 image on a 1000x1500 canvas gives scaleX 4 and
                        // scaleY 2, so the width is the limit. The scale is 1000/4000 = 0.25 and
                        // the result is 1000x750, which fits on both sides.
                        if (scaleX > scaleY) {
                            float scale = ((float) scaleToUseX) / ((float) width);
                            matrix.postScale(scale, scale);
                        } else {
                            float scale = ((float) scaleToUseY) / ((float) height);
                            matrix.postScale(scale, scale);
                        }
                        Bitmap scaledBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, width, height, matrix, false);
                        if (scaledBitmap != null) {
                            drawingView.setBitmap(scaledBitmap);
                        }
                    }
                    // A camera file is only a carrier. Once decoded it is deleted and rescanned, so
                    // its gallery entry goes too. Scan errors are ignored.
                    if(imageSource.equals("cam")){
                        File file = new File(imagePath);
                        if (file.exists()) {
                            if (file.delete()) {
                                try {
                                    MediaScannerConnection.scanFile(PmActivity.this, new String[] {
                                            imagePath}, null, null);
                                }
                                catch (Exception ignored) {
                                }
                            }
                        }


                    }
                }
                drawingView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        fabMenu = findViewById(R.id.menu_red2);
        lineFab = findViewById(R.id.fab1);
        polygonFab = findViewById(R.id.fab3);
        fabMenu.setClosedOnTouchOutside(true);
        lineFab.setOnClickListener(fabClickListener);
        polygonFab.setOnClickListener(fabClickListener);
        fabMenu.setOnMenuButtonClickListener(new MenuButtonListener(this));

        // Set only here, so the distance label starts updating only once an image is shown.
        distanceText = findViewById(R.id.textView6);

    }
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the gallery pick started from takeLibrary. The chosen URI is turned into a
        // file path through the DATA column, because showImage and BitmapFactory.decodeFile work
        // on paths.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            String[] mediaProjection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, mediaProjection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(mediaProjection[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                showImage(picturePath,"gallery");
            }
        }
                // Request 1888 is the camera capture. Its intent data is not read; the photo is
                // found through the imageUri set by launchCamera. Failures in the lookup or in
                // showImage are caught and only printed.
                if (requestCode == 1888 && resultCode == RESULT_OK) {
                    try {
                        Cursor cursor = getContentResolver().query(imageUri, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
                        String selectedImage = null;
                        if (cursor != null && cursor.moveToFirst()){
                            selectedImage = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        showImage(selectedImage,"cam");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // In Edit mode this removes a single selected shape, checking text first, then line,
            // then arrow, then polygon. It clears that selection and leaves Edit mode, and the
            // canvas is reset in every mode.
            case R.id.bottom_img_del:
                if (drawingView.drawMode==DrawMode.Edit) {
                    if (drawingView.selectedText != null) {
                        drawingView.textShapes.remove(drawingView.selectedText);
                        drawingView.selectedText = null;
                    } else {
                        if (drawingView.selectedLine != null) {
                            drawingView.lineShapes.remove(drawingView.selectedLine);
                            drawingView.selectedLine = null;
                        } else {
                            if (drawingView.selectedArrow != null) {
                                drawingView.arrowShapes.remove(drawingView.selectedArrow);
                                drawingView.selectedArrow = null;
                            } else {
                                if (drawingView.selectedPolygon != null) {
                                    drawingView.polygonShapes.remove(drawingView.selectedPolygon);
                                    drawingView.selectedPolygon = null;
                                }
                            }
                        }
                    }
                    drawingView.drawMode = DrawMode.None;
                    drawingView.invalidate();
                }
                drawingView.reset();
                break;
            case R.id.downloadImagePm:
                // Below Android 10, saving needs storage permission. The click then only asks for
                // it, and request code 101 resumes the save in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasStoragePermission()) {
                    requestPermission("screen", 101);
                    return;
                }
                saveCanvasImage();
                break;

            case R.id.resetPm:
                // The reset itself is done by ResetDialogListener on the positive button; cancel
                // only closes the dialog.
                new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.reset)).setMessage(getResources().getString(R.string.resetpm))
                        .setPositiveButton(getResources().getString(R.string.yes), new ResetDialogListener(this))
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .show();
                break;


            case R.id.takeLibrary:
                // Gallery picking asks for storage permission on every Android version, unlike
                // saving and the camera.
                if (hasStoragePermission()) {
                    startActivityForResult(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                } else {
                    requestPermission("screen", 102);
                }
                break;
            case R.id.takeCamera:
                // Same version gate as saving, with request code 103 resuming launchCamera.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasStoragePermission()) {
                    requestPermission("screen", 103);
                    return;
                }
                launchCamera();
                break;

        }
    }
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 101, 102 and 103 share one path. The result is acted on only when pendingRequest
        // equals "screen", the tag every request in this class passes, and only the first grant
        // result is checked. A denial shows a toast and nothing is retried.
        switch (requestCode) {
            case 101:
            case 102:
            case 103:
                boolean isGranted =(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED);
            if (!pendingRequest.equals("screen")) {
                return;
            }
            if (!isGranted){
                Toast.makeText(getApplicationContext(), "storage permission is required",Toast.LENGTH_LONG).show();
            }
            else
            {
                if (requestCode == 101) {
                    saveCanvasImage();
                } else
                if (requestCode == 102) {
                    startActivityForResult(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                } else
                if (requestCode == 103) {
                    launchCamera();
                }
            }

        }
    }
    /**
     * Shows the progress dialog first, then captures and saves the canvas 800 ms later on the
     * thread that created the Handler. The dialog gets onImageSaved with the file name on success,
     * or onImageSaveFailed if saving throws.
     */
    public final void saveCanvasImage() {
        progressDialog=new ProgressDialog(this);
        progressDialog.show(getSupportFragmentManager(),"");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = drawingView.getCanvasAsBitmap();
                if (bitmap != null) {
                    // File names are "photo_" plus the ImageUtils timestamp plus ".jpg".
                    String imageName = "photo_" + ImageUtils.getInstance().timestamp() + ".jpg";
                    try {
                        ImageUtils.saveBitmap(PmActivity.this, bitmap, imageName);
                        progressDialog.onImageSaved(imageName);
                    } catch (Exception e) {
                        progressDialog.onImageSaveFailed();
                        Toast.makeText(getApplicationContext(), "error occured! couldn't save image",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, 800);
    }
    @Override
    public final void onResume() {
        super.onResume();
        // Refreshes the label on return from the camera or gallery; before showImage it does
        // nothing, because distanceText is still null.
        updateDistanceDisplay();
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this activity; its result is read back from imageUri.
        if (savedInstanceState != null) imageUri = savedInstanceState.getParcelable("imageUri");

        // Only the chooser layout starts visible; the main layout and its views are wired in
        // showImage.
        findViewById(R.id.takeCamera).setOnClickListener(this);
        findViewById(R.id.takeLibrary).setOnClickListener(this);
        findViewById(R.id.chooserLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.mainLayout).setVisibility(View.GONE);
        findViewById(R.id.bottom_img_del).setOnClickListener(this);
        findViewById(R.id.downloadImagePm).setOnClickListener(this);
        findViewById(R.id.resetPm).setOnClickListener(this);

        wheelView = (HorizontalWheelView)this.findViewById(R.id.horizontalWheelView);
        // The wheel callback recomputes the distance on each call, so updateDistanceDisplay must
        // cope with running before an image is shown.
        wheelView.setListener(new HorizontalWheelView.Listener(){
            @Override
            public void a() {
                updateDistanceDisplay();
            }
        });
    }

    public final void updateDistanceDisplay(){
        if (distanceText == null){
            return;
        }
        findViewById(R.id.arrowline).setVisibility(View.GONE);
        findViewById(R.id.arrowText).setVisibility(View.GONE);
        double wheelAngle=wheelView.getDegreesAngle();
        // turning left selects centimetres (0-100), turning right metres (1-10)
        if (wheelAngle < 0.0) {
            // The mapped value is cut to whole centimetres before use, so distance moves in 0.01 m
            // steps. Example: a scaledDistance of 50 gives distance 0.5 and the text "50 cm", or
            // 50 × 0.0328 = 1.64 passed to formatDistance for feet.
            double scaledDistance = (int) MathUtils.map(wheelAngle, -360.0, 0.0, 0.0, 100.0);
            this.distance = scaledDistance / 100.0;
            // Any unit other than "meter" is shown in feet.
            if (!MathUtils.unit.equals("meter")) {
                this.distanceText.setText(MathUtils.formatDistance(scaledDistance * 0.0328) + " ft");
            } else {
                this.distanceText.setText(((int) scaledDistance) + " cm");
            }
        } else {
            // Example: a mapped distance of 2.5 m shows as 2.5 m in metric, or 2.5 × 3.28 = 8.2
            // passed to formatDistance in feet.
            this.distance = MathUtils.map(wheelAngle, 0.0, 360.0, 1.0, 10.0);
            if (!MathUtils.unit.equals("meter")) {
                this.distanceText.setText(MathUtils.formatDistance(this.distance * 3.28) + " ft");
            } else {
                this.distanceText.setText(MathUtils.formatDistance(this.distance) + " m");
            }
        }
        // Reached only once distanceText is set, and showImage assigns drawingView before that, so
        // drawingView is not null here.
        drawingView.setDistance(this.distance);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate.
        outState.putParcelable("imageUri", imageUri);
    }
    /**
     * Holds the values of the last inserted camera row; only launchCamera writes it.
     */
    public ContentValues contentValues;
    public final void launchCamera() {
        contentValues = new ContentValues();
        contentValues.put("isprivate", "TRUE");
        contentValues.put("title", "Distance Meter");
        contentValues.put("description", "Picture taken by Distance Meter");
        // Inserting a row first gives a URI the camera app can write the full-size photo to
        // through EXTRA_OUTPUT. onActivityResult reads the file path back through the DATA column.
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, 1888);
    }

}
