/*
 * Builds the mode-selection screen and starts the activity for whichever measurement mode the user
 * picks. onCreateView inflates fragment_modes and checks for each required child view in a fixed
 * order, throwing with the first missing ID. It then wraps the found views in a
 * FragmentModesBinding and gives each of the seven cards a ModeCardClickListener carrying an
 * index. For cards 1 to 3, the index and body text depend on the static flags
 * AppConfig.arNavigation and AppConfig.arMeasure. launchMode writes the chosen mode into static
 * AppConfig and AdState fields before starting that mode's activity. onResume may hide the video
 * icon through the binding, and onDestroyView drops the binding.
 */
package com.meltedor.distancemeter.home.ui.modes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;
import com.meltedor.distancemeter.R;

import compat.CompatActivity;

import views.ViewFinder;

import analytics.EventLogger;

import ads.AdState;

import databinding.FragmentModesBinding;

import mode.MeasureMode;

import callback.IndexedCallback;

import config.AppConfig;

import listeners.ModeCardClickListener;

public class ModesFragment extends Fragment {

    public static final int defaultMode = 0;
    /**
     * Set only after every required view is found in onCreateView, and nulled in onDestroyView, so
     * it is non-null only while the fragment's view exists.
     */
    public FragmentModesBinding binding;
    public final IndexedCallback clickListener = new IndexedCallback(this,18);

    /**
     * Requires a non-null mode, since mode.name() is called first, and a fragment attached to a
     * host, because Fragment.startActivity throws otherwise.
     */
    public final void launchMode(MeasureMode mode){
        EventLogger.log(mode.name());
        // Static counter shared across the app, raised once per launch before the activity starts.
        AdState.launchCount++;
        AppConfig.selectedMode = mode;
        // The activity class is read back from AppConfig.selectedMode, which was just set, so it
        // always belongs to the mode passed in.
        startActivity(new Intent(getActivity(), AppConfig.selectedMode.activityClass));
    }



    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_modes, container, false);

        // Look up each required view; the first one missing is reported below
        int id = R.id.card1;
        // id is updated before each lookup, so a failed lookup leaves it naming the missing view;
        // for example, if card1 and card1Body exist but card1Title does not, id is R.id.card1Title
        // at the throw.
        MaterialCardView card1 = (MaterialCardView) ViewFinder.findChildViewById(R.id.card1, view);
        if (card1 != null) {
            id = R.id.card1Body;
            TextView card1Body = (TextView) ViewFinder.findChildViewById(R.id.card1Body, view);
            if (card1Body != null) {
                id = R.id.card1Title;
                // Title views are only checked for presence; the binding has no fields for them.
                if ((TextView) ViewFinder.findChildViewById(R.id.card1Title, view) != null) {
                    id = R.id.card2;
                    MaterialCardView card2 = (MaterialCardView) ViewFinder.findChildViewById(R.id.card2, view);
                    if (card2 != null) {
                        id = R.id.card2Body;
                        TextView card2Body = (TextView) ViewFinder.findChildViewById(R.id.card2Body, view);
                        if (card2Body != null) {
                            id = R.id.card2Title;
                            if ((TextView) ViewFinder.findChildViewById(R.id.card2Title, view) != null) {
                                id = R.id.card3;
                                MaterialCardView card3 = (MaterialCardView) ViewFinder.findChildViewById(R.id.card3, view);
                                if (card3 != null) {
                                    id = R.id.card3Body;
                                    TextView card3Body = (TextView) ViewFinder.findChildViewById(R.id.card3Body, view);
                                    if (card3Body != null) {
                                        id = R.id.card3Title;
                                        if ((TextView) ViewFinder.findChildViewById(R.id.card3Title, view) != null) {
                                            id = R.id.card4;
                                            MaterialCardView card4 = (MaterialCardView) ViewFinder.findChildViewById(R.id.card4, view);
                                            // Cards 4 to 7 have no body or title views to check.
                                            if (card4 != null) {
                                                id = R.id.card5;
                                                MaterialCardView card5 = (MaterialCardView) ViewFinder.findChildViewById(R.id.card5, view);
                                                if (card5 != null) {
                                                    id = R.id.card6;
                                                    MaterialCardView card6 = (MaterialCardView) ViewFinder.findChildViewById(R.id.card6, view);
                                                    if (card6 != null) {
                                                        id = R.id.card7;
                                                        MaterialCardView card7 = (MaterialCardView) ViewFinder.findChildViewById(R.id.card7, view);
                                                        if (card7 != null) {
                                                            id = R.id.videoIcon;
                                                            ImageView videoIcon = (ImageView) ViewFinder.findChildViewById(R.id.videoIcon, view);
                                                            if (videoIcon != null) {
                                                                // The cast assumes the root element of
                                                                // fragment_modes is a ScrollView; any other root
                                                                // throws ClassCastException.
                                                                ScrollView root = (ScrollView) view;
                                                                // The argument order must match the
                                                                // FragmentModesBinding constructor, because several
                                                                // arguments share the same type and a swap would
                                                                // still compile.
                                                                binding = new FragmentModesBinding(root, card1, card1Body,
                                                                        card2, card2Body, card3, card3Body, card4, card5,
                                                                        card6, card7, videoIcon);

                                                                // Card 1 gets index 0 with the AR text when AR
                                                                // navigation is on, and index 1 with the plain text
                                                                // otherwise.
                                                                if(AppConfig.arNavigation){
                                                                    card1.setOnClickListener(new ModeCardClickListener(this, 0));
                                                                    binding.card1Body.setText(getResources().getText(R.string.dm_nav_ar));
                                                                }else{
                                                                    card1.setOnClickListener(new ModeCardClickListener(this, 1));
                                                                    binding.card1Body.setText(getResources().getText(R.string.dm_nav));
                                                                }
                                                                // One flag switches cards 2 and 3 together, giving
                                                                // them indices 2 and 3 with AR texts, or 4 and 5
                                                                // with plain texts.
                                                                if(AppConfig.arMeasure){
                                                                    binding.card2.setOnClickListener(new ModeCardClickListener(this, 2));
                                                                    binding.card3.setOnClickListener(new ModeCardClickListener(this, 3));

                                                                    binding.card2Body.setText(getResources().getText(R.string.hm_nav_ar));
                                                                    binding.card3Body.setText(getResources().getText(R.string.wm_nav_ar));
                                                                }else{
                                                                    binding.card2.setOnClickListener(new ModeCardClickListener(this, 4));
                                                                    binding.card3.setOnClickListener(new ModeCardClickListener(this, 5));

                                                                    binding.card2Body.setText(getResources().getText(R.string.hm_nav));
                                                                    binding.card3Body.setText(getResources().getText(R.string.wm_nav));
                                                                }
                                                                // Cards 4 to 7 always get indices 6 to 9, so every
                                                                // index from 0 to 9 is reachable, and each setting
                                                                // of the flags uses 8 of them.
                                                                binding.card4.setOnClickListener(new ModeCardClickListener(this, 6));
                                                                binding.card5.setOnClickListener(new ModeCardClickListener(this, 7));
                                                                binding.card6.setOnClickListener(new ModeCardClickListener(this, 8));
                                                                binding.card7.setOnClickListener(new ModeCardClickListener(this, 9));
                                                                // root is the same object as the inflated view, now
                                                                // held by the binding.
                                                                return root;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the numeric ID into its
        // package:type/name form for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }


    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Releases the views so the fragment holds no references to a destroyed view hierarchy.
        binding = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The cast throws ClassCastException if the host is not a CompatActivity; the null check
        // covers a fragment that has no host.
        Context activity = (CompatActivity) getActivity();
        if(activity == null)return;
        Context context = activity.getApplicationContext();
        if(AppConfig.isVideoIconHidden(context)){
            // INVISIBLE keeps the icon's layout space; nothing here makes it visible again.
            binding.videoIcon.setVisibility(View.INVISIBLE);
        }
    }
}
