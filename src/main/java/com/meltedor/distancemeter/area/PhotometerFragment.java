/*
 * Drives a photo measuring screen: the user picks a camera shot or a gallery image, the chooser
 * layout gives way to the main layout, and the image is decoded, scaled to the drawing view and
 * shown there for line or polygon measurement. The host activity passes activity results and
 * permission outcomes into handleActivityResult and onPermissionResult, which lead back to
 * showImage, captureImage, pickImage or saveCanvasImage. showImage must run before anything
 * touches drawingView, distanceText or the FAB menu, because it is where they are looked up. The
 * wheel's angle becomes a reference distance in updateDistance, which pushes it to the drawing
 * view on each rotation and on resume.
 */
package com.meltedor.distancemeter.area;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.meltedor.distancemeter.AppRater;
import com.meltedor.distancemeter.ImageSaver;
import com.meltedor.distancemeter.ImageUtils;
import com.meltedor.distancemeter.MainActivity;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.dialogs.DialogListener;
import com.meltedor.distancemeter.dialogs.SaveScreenshotDialog;
import com.meltedor.distancemeter.dialogs.SaveScreenshotDialogListener;
import com.meltedor.distancemeter.photometer.DrawingView;
import com.meltedor.distancemeter.photometer.MagnifyView;
import com.meltedor.distancemeter.photometer.MeasureMode;
import com.meltedor.distancemeter.photometer.RoundedView;

import java.io.File;

/**
 * Lets the user take or pick a photo, draw line or polygon measurements on it, and set the
 * reference distance with a wheel. Request codes 1, 1888, 101, 102 and 103 must match between the
 * callers, handleActivityResult and onPermissionResult.
 */
public class PhotometerFragment extends Fragment implements View.OnClickListener, SaveScreenshotDialogListener, DialogListener {

    /**
     * Target of the camera capture, set by captureImage and kept across recreation so the 1888
     * result can still resolve it to a path.
     */
    Uri imageUri;
    /**
     * Set by showImage; loadImageIntoCanvas decodes this file, then deletes it when imageSource is
     * "cam".
     */
    String imagePath;
    /**
     * Either "cam" or "gallery", as passed from handleActivityResult to showImage.
     */
    String imageSource;
    ContentValues imageValues;
    /**
     * Stays null until showImage looks it up.
     */
    private DrawingView drawingView;
    /**
     * Replaced by a new dialog on every save.
     */
    SaveScreenshotDialog saveDialog = null;
    private MagnifyView magnifyView;
    private RoundedView roundedView;

    private HorizontalWheelView wheelView;

    private FloatingActionMenu fabMenu;
    private FloatingActionButton lineButton;
    private FloatingActionButton polygonButton;

    public boolean ready;

    /**
     * Reference distance in metres; starts at 1 and is rewritten by every updateDistance that gets
     * past its null check.
     */
    double distance = 1;
    /**
     * Stays null until showImage, so updateDistance does nothing before an image is shown.
     */
    TextView distanceText = null;

    public static PhotometerFragment newInstance(){
        return new PhotometerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pm, container, false);
        // The camera app may outlive this screen; its result is read back from imageUri.
        if (savedInstanceState != null) imageUri = savedInstanceState.getParcelable("imageUri");

        v.findViewById(R.id.takeCamera).setOnClickListener(this);
        v.findViewById(R.id.takeLibrary).setOnClickListener(this);
        // showImage swaps these two layouts and resetMeasure swaps them back.
        v.findViewById(R.id.chooserLayout).setVisibility(View.VISIBLE);
        v.findViewById(R.id.mainLayout).setVisibility(View.GONE);

        v.findViewById(R.id.bottom_img_del).setOnClickListener(this);
        v.findViewById(R.id.downloadImagePm).setOnClickListener(this);
        v.findViewById(R.id.resetPm).setOnClickListener(this);

        wheelView = v.findViewById(R.id.horizontalWheelView);
        wheelView.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onRotationChanged(double angle) {

                AppRater.ratingRequested = true;

                // Before an image is shown this returns at once, since distanceText is still null.
                updateDistance();
            }
        });

        // Gets the inflated view because getView() is still null until onCreateView returns.
        loadNativeAd(v);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView when the fragment is recreated.
        outState.putParcelable("imageUri", imageUri);
    }


    /**
     * Asks the media scanner to rescan imagePath after the camera file is deleted; any exception
     * is swallowed.
     */
    void scanStorage(){
        try{
            MediaScannerConnection.scanFile(getActivity(), new String[] { imagePath }, null, null);
        }catch (Exception ignored){}
    }

    void captureImage(){
        // Inserts the MediaStore row first so the camera app has imageUri to write into.
        // handleActivityResult later resolves that same uri to a file path.
        imageValues = new ContentValues();
        imageValues.put(MediaStore.Images.Media.IS_PRIVATE,"TRUE");
        imageValues.put(MediaStore.Images.Media.TITLE, "Distance Meter");
        imageValues.put(MediaStore.Images.Media.DESCRIPTION, "Picture taken by Distance Meter");
        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Started from the activity, so the activity receives the result and has to hand it to
        // handleActivityResult with code 1888.
        getActivity().startActivityForResult(cameraIntent, 1888);
    }
    /**
     * Below Android 10 storage permission is needed first; without it, request 103 is made and
     * onPermissionResult calls captureImage once it is granted. From Android 10 on, capture starts
     * at once.
     */
    void checkCameraPermission(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!((MainActivity)getActivity()).hasStoragePermission()) {
                ((MainActivity)getActivity()).requestStoragePermission("screen",103);
            } else {
                captureImage();
            }
        }else{
            captureImage();
        }
    }
    /**
     * Shows the dialog, then 800 ms later renders the canvas to a bitmap and saves it under
     * "photo_" plus a timestamp plus ".jpg". Success shows that name in the dialog; an exception
     * calls confirmSave and shows a toast. A null bitmap leaves the dialog as it is.
     */
    void saveCanvasImage(){

        saveDialog = new SaveScreenshotDialog(this);
        saveDialog.show(getActivity().getSupportFragmentManager(), "");

        //delay image saving
        final Handler handler = new Handler();
        // The Handler is made on the calling thread, the UI thread here, so the Runnable reads
        // drawingView on that thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Bitmap bitmap = drawingView.getCanvasAsBitmap();
                if (bitmap != null) {
                    ImageSaver imageSaver = ImageSaver.getInstance();


                    String fileName = "photo_"+ imageSaver.timestamp() +   ".jpg";

                    try {
                        imageSaver.saveBitmap(getActivity(), bitmap, fileName);

                        // Reached only when saveBitmap returned without throwing.
                        saveDialog.showSaved(fileName);
                    } catch (Exception e) {
                        saveDialog.confirmSave();
                        Toast.makeText(getContext(), "error occured! couldn't save image", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, 800);

    }
    /**
     * Same pattern as checkCameraPermission, with request code 101 leading to saveCanvasImage.
     */
    void checkSavePermission(){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!((MainActivity)getActivity()).hasStoragePermission()) {
                ((MainActivity)getActivity()).requestStoragePermission("screen",101);
            } else {
                saveCanvasImage();
            }
        }else{
            saveCanvasImage();
        }
    }
    void pickImage(){
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result comes back to the activity with code 1, which handleActivityResult reads from
        // the returned intent's data.
        getActivity().startActivityForResult(pickPhoto, 1);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateDistance();

    }

    /**
     * Unlike the camera and save paths, this checks storage permission on every Android version,
     * asking with code 102 when it is missing.
     */
    void checkPickPermission(){
        if (((MainActivity)getActivity()).hasStoragePermission()) {
            pickImage();
        }else{
            ((MainActivity)getActivity()).requestStoragePermission("screen",102);
        }

    }
    /**
     * Returns null when the cursor is null or has no row. The cursor is closed on both paths. A
     * missing DATA column throws, which handleActivityResult catches for the camera case.
     */
    public String getRealPathFromUri(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        String result = null;

        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            result = cursor.getString(columnIndex);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
    /**
     * Scales by one factor so the bitmap fits inside the drawing view with its aspect ratio kept.
     * It needs the view to be laid out, which is why it runs from the layout listener set in
     * showImage.
     */
    Bitmap scaleBitmapToCanvas(Bitmap bitmap) {


        int canvasWidth = drawingView.getWidth();
        int canvasHeight = drawingView.getHeight();
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        float canvasWidthF = canvasWidth;
        float canvasHeightF = canvasHeight;

        float bmpWidthF = bmpWidth;
        float bmpHeightF = bmpHeight;

        Matrix matrix = new Matrix();

        //fit bitmap inside canvas.
        if (bmpWidthF / canvasWidthF > bmpHeightF / canvasHeightF) {
            float scaleFactor = canvasWidthF / bmpWidthF;
            matrix.postScale(scaleFactor, scaleFactor);

        } else {
            float scaleFactor = canvasHeightF / bmpHeightF;
            matrix.postScale(scaleFactor, scaleFactor);

        }

        // The filter flag is false, so scaling uses no bilinear filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);
    }
    void loadImageIntoCanvas(){

        drawingView.hideDeleteButton();
        // A null path, which handleActivityResult passes when the cursor has no row or no DATA
        // column, skips both loading and deleting.
        if (imagePath != null && !imagePath.equals("")) {

                // decodeFile returns null for a file it cannot decode; then no bitmap is set, but
                // a camera file is still deleted below.
                Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
            if(imageBitmap != null) {
                Bitmap resizedBitmap = scaleBitmapToCanvas(imageBitmap);
                if (resizedBitmap != null) {
                    drawingView.setBitmap(resizedBitmap);
                }
            }
            // Camera shots are written to a new MediaStore entry by captureImage. After decoding,
            // that file is deleted and rescanned, so its gallery entry goes too. Gallery images are
            // never deleted.
            if(imageSource.equals("cam")) {
                File imgFile = new File(imagePath);
                if (imgFile.exists()) {
                    if(imgFile.delete())
                        scanStorage();
                }
            }
        }
    }

    /**
     * Both FAB buttons hide the arrow hint, set the drawing mode and close the menu. Any other id
     * returns after hiding the hint and leaves the menu open.
     */
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            getView().findViewById(R.id.arrowline2).setVisibility(View.GONE);
            getView().findViewById(R.id.arrowText2).setVisibility(View.GONE);

            switch (v.getId()) {
                case R.id.fab1:
                    drawingView.mode = MeasureMode.Line;
                    break;
                case R.id.fab3:
                    drawingView.mode = MeasureMode.Polygon;
                    break;
                default:
                    return;
            }

            fabMenu.close(true);
        }
    };

    /**
     * Runs on every showImage, so each call sets these listeners again and replaces the earlier
     * ones.
     */
    void setupFabMenu(){

        View view = getView();
        fabMenu = view.findViewById(R.id.menu_red2);

        lineButton = view.findViewById(R.id.fab1);
        polygonButton = view.findViewById(R.id.fab3);
        

        fabMenu.setClosedOnTouchOutside(true);


        lineButton.setOnClickListener(fabClickListener);
        polygonButton.setOnClickListener(fabClickListener);

        fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fabMenu.isOpened();
                // Opens or closes the menu with animation, whichever state it is in.
                fabMenu.toggle(true);
            }
        });
    }

    /**
     * Requests one native ad and shows it in the template view when it loads. A failed load does
     * nothing, so the template keeps the visibility the layout gives it.
     */
    public void loadNativeAd(final View view){

        AdLoader.Builder builder = new AdLoader.Builder(getContext(),  "ca-app-pub-0000000000000000/0000000000");
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // Show the ad.
                // Also when the user has left this screen (detached: no activity).
                if (getActivity() == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed()) {
                    nativeAd.destroy();
                    return;
                }

                NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                        .build();

                // Uses the view from onCreateView rather than getView(), since the ad may load at
                // any later time.
                TemplateView template = view.findViewById(R.id.my_template);
                template.setStyles(styles);
                template.setVisibility(View.VISIBLE);
                template.setNativeAd(nativeAd);
            }
        });
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        });
        NativeAdOptions adOptions = new NativeAdOptions.Builder().build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());

    }

    /**
     * Maps a granted request code back to the action that asked for it; an unknown code does
     * nothing. Any denial shows the same toast whatever the code.
     */
    public void onPermissionResult(boolean granted, int requestCode) {
        if (granted) {
            if(requestCode == 101){
                saveCanvasImage();
            }else if(requestCode == 102) {
                pickImage();
            }else if(requestCode == 103){
                captureImage();
            }
        }else{
            Toast.makeText(getActivity(), "storage permission is required", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * These dialog callbacks do nothing on this screen.
     */
    @Override
    public void onResultOk() {


    }



    @Override
    public void onSaveRequested() {

    }

    @Override
    public void onInfoOk() {

    }

    @Override
    public void onTakeAgain() {

    }

    @Override
    public void onGetHeight() {

    }

    /**
     * Clears the drawing and returns to the chooser. imagePath, distance and the wheel angle stay
     * as they are, and distanceText stays set, so later wheel turns still reach drawingView.
     */
    void resetMeasure(){
        drawingView.clearDrawing();

        getView().findViewById(R.id.chooserLayout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.mainLayout).setVisibility(View.GONE);

    }
    /**
     * Only the positive button resets; the negative button has no listener and just closes the
     * dialog.
     */
    void showResetDialog(){

        //ask to delete first
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getResources().getString(R.string.reset));
        dialog.setMessage(getResources().getString(R.string.resetpm));
        dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                resetMeasure();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
        dialog.create().show();

    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        // The gallery case needs RESULT_OK and a returned intent. A null cursor shows nothing at
        // all, while an empty one still calls showImage with a null path.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && null != data) {
            Uri pickedImage = data.getData();
            // Let's read picked image path using content resolver
            String[] filePath = { MediaStore.Images.Media.DATA };
            Cursor cursor = getActivity().getContentResolver().query(pickedImage, filePath, null, null, null);
            if(cursor != null) {
                // An empty cursor, or one without the DATA column, gives no path.
                int columnIndex = cursor.getColumnIndex(filePath[0]);
                String imagePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

                cursor.close();

                showImage(imagePath, "gallery");
            }
        }
        // Does not check data because the camera writes to imageUri, given as EXTRA_OUTPUT, rather
        // than returning the image in the intent. An exception while resolving the path shows a
        // toast.
        if(requestCode == 1888 && resultCode == Activity.RESULT_OK){

            try {
                showImage(getRealPathFromUri(imageUri), "cam");
            }catch (Exception e){
                Toast.makeText(getContext(), "error occured!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
    }
    /**
     * Stores the path and source, swaps to the main layout and links the magnify and rounded views
     * into drawingView. Loading waits for the next layout pass so the drawing view has a size for
     * scaleBitmapToCanvas.
     */
    void showImage(String imagePath, String imageSource){

        this.imagePath = imagePath;
        this.imageSource = imageSource;
        View view = getView();

        view.findViewById(R.id.chooserLayout).setVisibility(View.GONE);
        view.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);

        drawingView = view.findViewById(R.id.signature_canvas);
        magnifyView = view.findViewById(R.id.magnify_canvas);
        drawingView.magnifyView = magnifyView;

        roundedView = view.findViewById(R.id.rounded);
        drawingView.roundedView = roundedView;

        drawingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                loadImageIntoCanvas();
                // Removing the listener after its first call loads the image once for each
                // showImage.
                drawingView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });


        setupFabMenu();
        // From here on updateDistance no longer returns early. showImage itself does not call it,
        // so drawingView gets a distance at the next wheel turn or onResume.
        distanceText = view.findViewById(R.id.textView6);
    }

    void updateDistance() {

        if (distanceText == null)
            return;

        getView().findViewById(R.id.arrowline).setVisibility(View.GONE);
        getView().findViewById(R.id.arrowText).setVisibility(View.GONE);

        double degrees = wheelView.getDegreesAngle();
        // negative angles map to 0-100 cm, positive ones to 1-10 m
        if (degrees < 0) {

            // The int cast drops the fraction, so the centimetre value is whole: a result of 37.9
            // becomes 37, distance 0.37, shown as "37 cm" or as 37*0.0328 = 1.2136 passed to
            // formatOneDecimal for feet.
            double res = (int) ImageUtils.interpolate(degrees, -360, 0, 0, 100);

            distance = res / 100;


            // Any unit other than "meter" shows feet.
            if(!ImageUtils.unit.equals("meter")){
                distanceText.setText(ImageUtils.formatOneDecimal(res*0.0328) + " ft");
            }else{
                distanceText.setText( ((int)res) + " cm");
            }

        } else {

            // An angle of exactly 0 takes this branch. There is no truncation here: a result of
            // 2.5 gives distance 2.5, shown through formatOneDecimal as metres or as 2.5*3.28 =
            // 8.2 ft.
            double res = ImageUtils.interpolate(degrees, 0, 360, 1, 10);

            distance = res;

            if(!ImageUtils.unit.equals("meter")){
                distanceText.setText(ImageUtils.formatOneDecimal(res*3.28) + " ft");
            }else{
                distanceText.setText( ImageUtils.formatOneDecimal(res) + " m");
            }
        }

        // Both branches hand over the distance in metres.
        drawingView.setDistance(distance);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.takeCamera:
                checkCameraPermission();
                break;
            case R.id.takeLibrary:
                checkPickPermission();

                break;

            case R.id.downloadImagePm:
                checkSavePermission();
                break;

            case R.id.bottom_img_del:
                // Removes the selected measurement and then hides the delete button.
                drawingView.deleteSelected();
                drawingView.hideDeleteButton();
                break;
            case R.id.resetPm:
                showResetDialog();
                break;

        }
    }

}
