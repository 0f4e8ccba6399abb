package com.meltedor.distancemeter.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.meltedor.distancemeter.R;

/**
 * Info dialog with a single OK button that dismisses it and notifies the host through onInfoOk.
 */
@SuppressLint("ValidFragment")
public class HeightInfoDialog extends AppCompatDialogFragment implements View.OnClickListener {

    private DialogListener listener;

    // For the system, which re-creates a dialog that showed before the activity was re-created
    // (rotation, a restored process); that copy closes at once.
    public HeightInfoDialog() {
    }

    /**
     * The fragment must implement DialogListener, or the constructor throws ClassCastException.
     */
    public HeightInfoDialog(Fragment fragment) {
        try {
            listener = (DialogListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + "must implement DialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_heightinfo, null);

        builder.setView(view);
        setCancelable(false);

        AlertDialog dialog = builder.create();

        view.findViewById(R.id.okBtn).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Only okBtn is given this listener, so no other id arrives here.
        switch (v.getId()) {
            case R.id.okBtn:
                getDialog().dismiss();
                listener.onInfoOk();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A re-created copy: nothing answers it, and the screen behind has started afresh.
        if (listener == null) dismiss();
    }


}
