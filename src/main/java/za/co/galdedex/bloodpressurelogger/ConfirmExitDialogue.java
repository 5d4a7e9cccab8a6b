package za.co.galdedex.bloodpressurelogger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Yes/no dialog. The host activity must implement UserReplyListener, or onAttach throws a
 * ClassCastException.
 */
public class ConfirmExitDialogue extends DialogFragment{
    /**
     * setTexts must be called before the dialog is built, because the texts are read only in
     * onCreateDialog. They are saved with the dialog's state, so a recreated dialog shows them too.
     */
    String positiveButtonText = "";
    String negativeButtonText = "not set";
    String titleText = "not set";
    UserReplyListener mReplyListener;
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            setTexts(savedInstanceState.getString("positive"), savedInstanceState.getString("negative"), savedInstanceState.getString("title"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(titleText)
                // Add action buttons
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog passes itself to the host so the host can tell which dialog
                        // answered.
                        mReplyListener.onYesClickListener(ConfirmExitDialogue.this);
                    }
                })
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mReplyListener.onNoClickListener(ConfirmExitDialogue.this);
                    }
                });
        return builder.create();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the UserReplyListener so we can send events to the host
            mReplyListener = (UserReplyListener) context;
        } catch (Exception e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement the UserReplyListener");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("positive", positiveButtonText);
        outState.putString("negative", negativeButtonText);
        outState.putString("title", titleText);
    }

    public void setTexts(String positiveText, String negativeText, String title){
        positiveButtonText = positiveText;
        negativeButtonText = negativeText;
        titleText = title;
    }
    public interface UserReplyListener{
        public void onYesClickListener(DialogFragment dialogFragment);
        public void onNoClickListener(DialogFragment dialogFragment);
    }
}
