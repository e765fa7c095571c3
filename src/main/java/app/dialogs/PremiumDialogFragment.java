/*
 * Shows an alert with a title, a message and a single close button, choosing between two resource
 * pairs by the cancelable flag set through withCancelable.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.resources.StringIds;

public class PremiumDialogFragment extends DialogFragment
{

  public static String TAG = "ShowPremiumDialogFragment";
  /**
   * Must be set with withCancelable before the dialog is created, since onCreateDialog unboxes it.
   */
  Boolean cancelable;
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    String title = (String) getResources().getText(StringIds.premiumTitleCancelable);
    String message = (String) getResources().getText(StringIds.premiumMessageCancelable);

    // The Cancelable pair is the default; false swaps in the premiumTitle and premiumMessage
    // strings.
    if (!cancelable) {
      title = (String) getResources().getText(StringIds.premiumTitle);
      message = (String) getResources().getText(StringIds.premiumMessage);
    }

    return new AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setMessage(
                    message
            )
            .setPositiveButton(getString(StringIds.close), new DialogInterface.OnClickListener() {
              // Empty handler: the AlertDialog closes itself when its positive button is pressed.
              @Override
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
            }).create();

  }
  /**
   * @param cancelable chooses which title and message pair the dialog shows.
   */
  public PremiumDialogFragment withCancelable(boolean cancelable) {
    this.cancelable = cancelable;
   return  this;
  }

}
