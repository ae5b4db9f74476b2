package com.fenvivex.android.address;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks before an address is deleted. The answer goes to the host activity, with the address id
 * from the "id" argument when the user agrees.
 */
public class DeleteAddressDialog extends DialogFragment {

    public interface DeleteDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, int id);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private DeleteDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (DeleteDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int id = getArguments().getInt("id");
        return new AlertDialog.Builder(getActivity())
                .setMessage("Delete this address?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDialogPositiveClick(DeleteAddressDialog.this, id);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDialogNegativeClick(DeleteAddressDialog.this);
                    }
                })
                .create();
    }
}
