/*
 * Builds a cancellable alert dialog with one text field, prefilled with the given name, and passes
 * the typed text to a listener when Ok is pressed. The constructor creates the dialog once and
 * show() only displays it, so the same instance can be shown again.
 */
package dk.jalvador.medi.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import dk.jalvador.medi.R;

public class EditNameDialog
{
  private Dialog dialog;
  
  public EditNameDialog(Activity activity, String initialName, NameChangedListener listener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    
    builder.setTitle("Choose a name");
    builder.setCancelable(true);
    
    LayoutInflater inflater = activity.getLayoutInflater();
    View vDialog = inflater.inflate(R.layout.name_dialog, null);
    builder.setView(vDialog);
    
    final EditText tbName = (EditText) vDialog.findViewById(R.id.name);
    if (initialName != null)
      tbName.setText(initialName);
    
    builder.setNegativeButton("Cancel", null);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        String name = tbName.getText().toString();
        // An empty field is ignored, so the listener only ever receives non-empty names; Cancel
        // has no handler and just closes the dialog.
        if (name.length() > 0)
        {
          if (listener != null)
            listener.onNameSelected(name);
        }
      }
    });
 
    
    dialog = builder.create();    
  }
  
  
  public void show()
  {
    dialog.show();
  }
  
  
  public interface NameChangedListener
  {
    public void onNameSelected(String name);
  }
  
}
