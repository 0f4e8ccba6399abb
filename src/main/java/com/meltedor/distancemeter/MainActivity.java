/*
 * Hosts one content area and switches it between the measure, area and photometer screens from a
 * navigation drawer, replacing the fragment in fragment_container and tracking it in
 * currentFragment. onCreate sets up the toolbar and drawer, starts ads through AdManager and
 * creates the AppOpenAdManager. onStart reads the unit preference into ImageUtils, checks the
 * camera permission and may show an app-open ad. Going to the area or photometer screen first goes
 * through AdManager.showInterstitialThen, and the screen swap happens in its callback, unless
 * another ad is loading or showing. Permission and activity results go to the current fragment by
 * its type, and the app-open manager's suppressed flag stops an app-open ad from following a seen
 * navigation interstitial.
 */
package com.meltedor.distancemeter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.meltedor.distancemeter.area.AreaFragment;
import com.meltedor.distancemeter.area.MeasureFragment;
import com.meltedor.distancemeter.area.PhotometerFragment;
import com.meltedor.distancemeter.dialogs.ExitDialog;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawerLayout;
    /**
     * Kept alongside the fragment manager so that menu handlers can ignore a choice of the screen
     * already shown.
     */
    Fragment currentFragment = null;
    /**
     * Read from preferences in every onStart; it is "meter" when the preference is unset.
     */
    String unit = "";
    AppOpenAdManager appOpenAdManager;
    /**
     * Set by requestStoragePermission; results for codes 101 to 103 reach a fragment only when it
     * equals "screen".
     */
    String pendingPermissionSource="";

    /**
     * Closes an open drawer first, so the drawer is shut when the user returns from settings.
     */
    private void openSettings() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The toggle links the toolbar's hamburger icon to the drawer; syncState makes the icon
        // match the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // The measure screen is installed only on a fresh start. After recreation, currentFragment
        // is the screen that the fragment manager restored.
        if (savedInstanceState == null) {
            this.currentFragment = MeasureFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, this.currentFragment);
            transaction.commit();
            navigationView.setCheckedItem(R.id.nav_dm);
        } else {
            this.currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        // The settings button sits in the drawer header, so it is found through the header view
        // and not the activity layout.
        MaterialButton btn = navigationView.getHeaderView(0).findViewById(R.id.settingsButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openSettings();

            }
        });
        // Ads start here: the SDK, the banner, the shared interstitial unless the splash flag is
        // still set, and the native ad that the exit dialog needs.
        AdManager.initializeAds(this);
        AdManager.loadBanner(MainActivity.this,findViewById(R.id.ad_view),findViewById(R.id.layoutBanner));
        if (!AdManager.adLoadingInProgress) {
            AdManager.loadInterstitial(this);
        }
        AdManager.loadNativeAd(this);
        // Created in onCreate so it exists by the first onStart, which may show an app-open ad.
        appOpenAdManager=new AppOpenAdManager(this);

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Any menu choice re-enables app-open ads; the photometer callback may suppress them
        // again.
        if (appOpenAdManager!=null){appOpenAdManager.suppressed=false;}

        Fragment showFragment = null;
        switch (item.getItemId()) {

            case R.id.nav_am:
                // Choosing the screen already shown does nothing.
                if (!(this.currentFragment instanceof AreaFragment)) {
                    // While the splash flag is set or another interstitial is up, the screen is
                    // switched at once without an ad through the shared swap at the end.
                    if (AdManager.adLoadingInProgress||AdManager.adShowing){
                        showFragment = AreaFragment.newInstance();
                        break;
                    }
                    AdManager.navAdPending=true;
                    // The swap runs in the callback, after the ad is dismissed or fails to show,
                    // or at once when no interstitial is loaded.
                    AdManager.showInterstitialThen(this, new AdCallback() {
                        @Override
                        public Void call() {
                            AdManager.navAdPending=false;
                            currentFragment = AreaFragment.newInstance();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_container, currentFragment);

                            transaction.commit();
                            return null;
                        }
                    });
                }
                break;
            case R.id.nav_dm:
                // The measure screen never goes through an interstitial.
                if (!(this.currentFragment instanceof MeasureFragment)) {
                    showFragment = MeasureFragment.newInstance();
                }
                break;

            case R.id.nav_pm:
                if (!(this.currentFragment instanceof PhotometerFragment)) {
                    if (AdManager.adLoadingInProgress||AdManager.adShowing){
                        showFragment=new PhotometerFragment();
                        break;
                    }
                    AdManager.navAdPending=true;
                    AdManager.showInterstitialThen(this, new AdCallback() {
                        @Override
                        public Void call() {
                            AdManager.navAdPending=false;
                            //if ad was shown don't show resume open ad
                            if (adShown&&appOpenAdManager!=null){appOpenAdManager.suppressed=true;}
                            PhotometerFragment phoFragment = PhotometerFragment.newInstance();
                            // Passes adShown to the fragment's ready field before the fragment is
                            // attached.
                            phoFragment.ready = adShown;
                            currentFragment = phoFragment;
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_container, currentFragment);

                            transaction.commit();
                            return null;
                        }
                    });
                }
                break;
            case R.id.nav_settings:
                openSettings();
                break;
            default:
                break;
        }
        // Shared swap for the branches that set showFragment; the ad branches leave it null and
        // swap in their callbacks.
        if (showFragment != null) {
            this.currentFragment = showFragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, this.currentFragment);
            transaction.commit();
        }
        // The drawer closes for every item, even when the swap is still waiting on an ad.
        this.drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Only the photometer screen receives activity results, and a result arriving there re-enables
     * app-open ads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment instanceof PhotometerFragment) {
            if (appOpenAdManager!=null){ appOpenAdManager.suppressed=false;}

            ((PhotometerFragment) this.currentFragment).handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close the drawer, let AppRater take it when it reports it
        // handled back, let a visible measure question take it, and then show the exit dialog or
        // leave.
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (AppRater.enabled){
            if (AppRater.getInstance().showIfNeeded(this, getSupportFragmentManager(), true))
                return;
        }
        if (currentFragment instanceof MeasureFragment) {
            if (((MeasureFragment) currentFragment).isQuestionVisible()) {
                return;
            }
        }
        // The exit dialog is used only when a native ad is loaded; without one, back leaves as
        // usual.
        if (AdManager.nativeAd != null) {
            new ExitDialog().show(getSupportFragmentManager(), "");
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        AdManager.destroyBanner();
        // Drops the app-open manager's activity reference along with this activity.
        if (appOpenAdManager!=null){appOpenAdManager.clearActivity(this);}
        super.onDestroy();
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true; from API 23 on it
     * checks the runtime grant.
     */
    public boolean hasStoragePermission() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("dmlog", "onRequestPermissionsResult");
        // Codes 101 to 103 come from requestStoragePermission, and 560 is the camera request from
        // requestCameraPermission.
        switch (requestCode) {
            case 101:
            case 102:
            case 103:
                // An empty result array, as happens when a request is cancelled, counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(pendingPermissionSource.equals("screen")){
                    if (currentFragment instanceof AreaFragment) {
                        ((AreaFragment) currentFragment).onPermissionResult(granted);
                    } else if (currentFragment instanceof MeasureFragment) {
                        ((MeasureFragment) currentFragment).onStoragePermission(granted);
                    } else if (currentFragment instanceof PhotometerFragment) {
                        ((PhotometerFragment) currentFragment).onPermissionResult(granted, requestCode);
                    }
                }
                break;
            case 560:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CameraController.enabled = true;
                } else {
                    // On denial the camera is disabled and a dialog that cannot be cancelled
                    // offers only asking again or quitting, so the app never continues without a
                    // camera answer.
                    CameraController.enabled = false;
                    AlertDialog.Builder permissionAlert = new AlertDialog.Builder(this);
                    permissionAlert.setTitle(getResources().getString(R.string.cam_permission));
                    permissionAlert.setMessage(getResources().getString(R.string.need_camera));
                    permissionAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestCameraPermission();
                        }
                    });
                    permissionAlert.setNegativeButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finishAndRemoveTask needs API 21; older versions finish the
                            // activities in the affinity instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                MainActivity.this.finishAndRemoveTask();
                            } else {
                                MainActivity.this.finishAffinity();
                            }
                        }
                    });
                    permissionAlert.setCancelable(false);
                    permissionAlert.create().show();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the app-open manager back at this activity, since onDestroy nulls the reference.
        if (appOpenAdManager!=null){appOpenAdManager.setActivity(this);}
        AdManager.resumeBanner(this);
    }

    @Override
    protected void onStart() {
        // Runs on every return to the foreground, so the unit setting and the camera permission
        // are checked again each time.
        super.onStart();
        this.unit = PreferenceManager.getDefaultSharedPreferences(this).getString("unit", "meter");
        ImageUtils.unit = this.unit;
        requestCameraPermission();
        //prevent opening ads if we have just returned from store app
        if (appOpenAdManager!=null&&!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("goneToStore",false)) {
            appOpenAdManager.showAdOnAppStart(this);
        }
    }

    @Override
    protected void onPause() {
        AdManager.pauseBanner(this);
        super.onPause();
    }

    /**
     * Asks for the camera when it is not granted and leaves CameraController disabled until
     * onRequestPermissionsResult handles code 560.
     */
    void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            CameraController.enabled = false;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 560);
            return;
        }
        CameraController.enabled = true;
    }
    /**
     * A code of 0 becomes 101. Only codes 101 to 103 are passed on to fragments in
     * onRequestPermissionsResult, and only when source is "screen".
     */
    public void requestStoragePermission(String source,int code){
        if (code==0) code=101;
        pendingPermissionSource=source;
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
    }
}
