/*
 * Lets the user measure on a photo. onCreate shows only the chooser, and the camera and library
 * buttons launch activity-result requests. setupDrawing swaps in the drawing layout with a bitmap.
 * The horizontal wheel sets ratio, which updateDistance passes to drawingView.setDistance. The
 * delete button removes one selected item in Edit mode, and reset asks for confirmation first.
 * Results and dialog events return through ActivityCallback instances with indexes 0, 1 and 2.
 */
package com.meltedor.distancemeter.measure.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.i_2;
import androidx.core.content.FileProvider;

import com.bumptech.glide.d_2;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.measure.photometer.DrawingView;
import com.meltedor.distancemeter.measure.photometer.MagnifyView;
import com.meltedor.distancemeter.measure.photometer.RoundedView;

import d.c_2;
import d.e_2;
import d.h_2;

import alerts.ResetDialogListener;

import shapes.DrawMode;

import dialogs.LoadingDialog;

import java.io.File;
import java.util.Objects;

import state.AdState;

import base.ToolbarActivity;
import base.ActivityCallback;
import base.FabClickListener;
import base.ImageLayoutListener;
import base.WheelListener;

public class PmActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Points at the file the camera should write; it is set just before cameraLauncher.launch.
     */
    public Uri imageUri;
    public HorizontalWheelView horizontalWheel;
    /**
     * Registered in a field initializer, which runs during construction and so before the activity
     * starts, as registerForActivityResult requires. Results go to ActivityCallback index 0.
     */
    public final ActivityResultLauncher<Uri> cameraLauncher = registerForActivityResult(
            new h_2(0),
            new ActivityCallback(this, 0)
    );

    @Override
    public final void showLoading() {
        // dialogListener is a field initialised during construction, so it is non-null here; the
        // follow-up task runs on the main thread after 400 ms.
        AdState.adCount++;
        loadingDialog = new LoadingDialog(this.dialogListener);
        loadingDialog.show(this.getSupportFragmentManager(), "");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new androidx.activity.k_2(this, 17), 400);
    }

    /**
     * Also registered at construction; library results go to ActivityCallback index 1.
     */
    public final ActivityResultLauncher<i_2> libraryLauncher = registerForActivityResult(
            new e_2(),
            new ActivityCallback(this, 1)
    );
    public DrawingView drawingView;
    public FloatingActionMenu fabMenu;
    public FloatingActionButton lineFab;
    public FloatingActionButton polygonFab;
    public TextView distanceText = null;
    /**
     * 1.0 until updateDistance runs with a drawing in place.
     */
    public double ratio = 1.0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        layoutRes = R.layout.fragment_pm;
        super.onCreate(savedInstanceState);
        findViewById(R.id.downloadImageBtn).setOnClickListener(new com.google.android.material.datepicker.d_2(this, 1));
        findViewById(R.id.takeCamera).setOnClickListener(this);
        findViewById(R.id.takeLibrary).setOnClickListener(this);
        // Only the chooser is visible until setupDrawing swaps the layouts.
        findViewById(R.id.chooserLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.mainLayout).setVisibility(View.GONE);
        findViewById(R.id.bottom_img_del).setOnClickListener(this);
        findViewById(R.id.resetPm).setOnClickListener(this);
        horizontalWheel = (HorizontalWheelView) findViewById(R.id.horizontalWheelView);
        horizontalWheel.setListener(new WheelListener(this, 2));
        ((NavigationView) NavigationHolder.navigationView).getMenu().getItem(6).setChecked(true);
    }

    /**
     * One listener is shared by the line and polygon buttons.
     */
    public final FabClickListener fabClickListener = new FabClickListener(this, 1);
    public final ActivityCallback dialogListener = new ActivityCallback(this, 2);

    /**
     * Wires drawingView to this activity, the magnifier and the rounded view. distanceText is
     * assigned after drawingView, so a non-null distanceText in updateDistance implies drawingView
     * is set too.
     */
    public final void setupDrawing(Bitmap queriedImageBitmap) {
        findViewById(R.id.chooserLayout).setVisibility(View.GONE);
        findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
        drawingView = (DrawingView) findViewById(R.id.signature_canvas);
        drawingView.setActivity(this);
        MagnifyView magnifyView = (MagnifyView) findViewById(R.id.magnify_canvas);
        drawingView.magnifyView = magnifyView;
        RoundedView roundedView = (RoundedView) findViewById(R.id.rounded);
        drawingView.roundedView = roundedView;
        // The bitmap goes through a global layout listener, so it is handled once the drawing view
        // has been laid out.
        drawingView.getViewTreeObserver().addOnGlobalLayoutListener(new ImageLayoutListener(this, queriedImageBitmap));
        fabMenu = (FloatingActionMenu) findViewById(R.id.menu_red2);
        lineFab = (FloatingActionButton) findViewById(R.id.fab1);
        polygonFab = (FloatingActionButton) findViewById(R.id.fab3);
        fabMenu.setClosedOnTouchOutside(true);
        lineFab.setOnClickListener(fabClickListener);
        polygonFab.setOnClickListener(fabClickListener);
        fabMenu.setOnMenuButtonClickListener(new FabClickListener(this, 0));
        distanceText = (TextView) findViewById(R.id.textView6);
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateDistance();
    }

    public final void updateDistance() {

        // Before an image is chosen, distanceText and drawingView are both null, so this returns
        // without touching them.
        if (distanceText == null) return;
        // The arrow hints are hidden on every update once a drawing is shown.
        findViewById(R.id.arrowline).setVisibility(View.GONE);
        findViewById(R.id.arrowText).setVisibility(View.GONE);

        double degrees = horizontalWheel.getDegreesAngle();

        if (degrees < 0) {

            // The int cast drops the fraction before dividing by 100, so ratios from negative
            // angles step by 0.01.
            double value = (int) d_2.i(degrees, -360.0, 0.0, 0.0, 100.0);
            ratio = value / 100.0;
            distanceText.setText(d_2.p(value / 100.0));
        } else {

            double value = d_2.i(degrees, 0.0, 360.0, 1.0, 10.0);
            ratio = value;
            distanceText.setText(d_2.p(value));
        }

        drawingView.setDistance(ratio);

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.takeCamera) {

            // Photos go under the app's private files directory in camera_images, which is created
            // on first use.
            String path = "camera_images";

            File imageDir = new File(getApplicationContext().getFilesDir(), path);

            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }

            File newFile = new File(imageDir, d_2.e() + ".png");
            Context context = getApplicationContext();
            Objects.requireNonNull(context);
            // The authority is the package name plus .provider, so it has to match a FileProvider
            // declared with that authority.
            imageUri = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider", newFile);
            cameraLauncher.launch(imageUri);

        } else if(view.getId()==R.id.takeLibrary){
            // The request carries c_2.a in its field a, and the result returns through
            // ActivityCallback index 1.
            c_2 mediaType = c_2.a;
            i_2 request = new i_2();
            request.a = mediaType;
            libraryLauncher.launch(request);

        } else if (view.getId() == R.id.bottom_img_del) {

            DrawingView activeDrawing = drawingView;

            // Removal happens only in Edit mode. The first non-null of selected text, line, angle
            // and polygon is removed, in that order, so one tap deletes at most one item.
            if (activeDrawing.mode == DrawMode.Edit) {

                // Dizge siliniyor.
                if (activeDrawing.selectedText != null) {

                    activeDrawing.texts.remove(activeDrawing.selectedText);
                    activeDrawing.selectedText = null;

                    // Dogru siliniyor.
                } else if (activeDrawing.selectedLine != null) {

                    activeDrawing.lines.remove(activeDrawing.selectedLine);
                    activeDrawing.selectedLine = null;

                    // Aci siliniyor.
                } else if (activeDrawing.selectedAngle != null) {

                    activeDrawing.angles.remove(activeDrawing.selectedAngle);
                    activeDrawing.selectedAngle = null;

                    // Cokgen siliniyor.
                } else if (activeDrawing.selectedPolygon != null) {

                    activeDrawing.polygons.remove(activeDrawing.selectedPolygon);
                    activeDrawing.selectedPolygon = null;

                }

                // Edit mode ends and the view redraws whether or not anything was selected.
                activeDrawing.mode = DrawMode.None;
                activeDrawing.invalidate();

            }

            // The delete button is hidden in every mode.
            activeDrawing.hideDeleteButton();

        } else if (view.getId() == R.id.resetPm) {

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.DefaultDialogTheme);
            builder.setTitle(getResources().getString(R.string.reset));
            builder.setMessage(getResources().getString(R.string.resetpm));
            // Only the positive button acts; the null negative listener just dismisses the dialog.
            builder.setPositiveButton(getResources().getString(R.string.yes), new ResetDialogListener(this, 1));
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.create().show();

        }

    }
}
