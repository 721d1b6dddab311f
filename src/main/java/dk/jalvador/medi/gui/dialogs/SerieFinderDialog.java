/*
 * Shows a search field above a single-choice list of TV shows. Each text change clears the list,
 * disables Ok and runs the adapter's filter on the typed text. Tapping a row enables Ok. On Ok,
 * the checked row's name is looked up in the adapter, and the listener gets an id and a display
 * name. The positive button only exists once the dialog is up, so init() fetches it on demand and
 * keeps it in btnOk.
 */
package dk.jalvador.medi.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import dk.jalvador.medi.R;
import dk.jalvador.medi.gui.adapters.SiteSerieAdapter;
import dk.jalvador.medi.gui.views.SiteSerieListView;

import java.util.Map;

public class SerieFinderDialog implements AdapterView.OnItemClickListener
{
  private Dialog dialog;
  /**
   * Null until init() finds the dialog's positive button, which is why every use checks it for
   * null first.
   */
  private Button btnOk;
  
  public SerieFinderDialog(Activity activity, String initialName, final SerieSelectedListener listener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    
    builder.setTitle("Find a TV-show");
    builder.setCancelable(true);
    
    LayoutInflater inflater = activity.getLayoutInflater();
    View vDialog = inflater.inflate(R.layout.select_serie_dialog, null);
    builder.setView(vDialog);
    
    EditText tbTitle = (EditText) vDialog.findViewById(R.id.title);
    final SiteSerieListView listSeries = (SiteSerieListView) vDialog.findViewById(R.id.series);
    listSeries.setOnItemClickListener(this);

    final SiteSerieAdapter adapter = new SiteSerieAdapter(activity, android.R.layout.simple_list_item_single_choice);
    listSeries.setAdapter(adapter);
    
    
    // The watcher is added before the initial name is set, so a prefilled name also starts a
    // search.
    tbTitle.addTextChangedListener(new TextWatcher()
    {      
      public void afterTextChanged(Editable p_editable)
      {
      }
      
      public void beforeTextChanged(CharSequence p_s, int p_start, int p_count, int p_after)
      {
      }
      
      public void onTextChanged(CharSequence p_s, int p_start, int p_before, int p_count)
      {
        // If the button can't be found yet, btnOk stays null and a later init() call tries again.
        init();
        
        if (btnOk != null)
          btnOk.setEnabled(false);
        
        // Old results are cleared at once, and the filter then runs on the new text.
        adapter.clear();
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(p_s.toString());
      }
    });
    
    tbTitle.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        // Each time the title field gains focus, the soft keyboard is asked to stay visible for
        // the dialog's window.
        if (hasFocus && dialog != null)
        {
          Window window = dialog.getWindow();
          if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });
    
    if (initialName != null)
      tbTitle.setText(initialName);
    
    builder.setNegativeButton("Cancel", null);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        // With nothing checked the position is negative, getItemAtPosition gives null, and the
        // listener is not called.
        int position = listSeries.getCheckedItemPosition();
        Object o = listSeries.getItemAtPosition(position);
        if (o != null)
        {
          String name = (String)o; 
          Map.Entry<String, String> entry = adapter.getEntry(name);
          String tvRageId = null;
          // When the adapter has no entry for the name, the listener gets a null id and the name
          // as shown in the list.
          if (entry != null)
          {
            tvRageId = entry.getKey();
            name = entry.getValue();
          }
          
          if (listener != null)
            listener.onSerieSelected(tvRageId, name);
        }
      }
    });
    
    dialog = builder.create();
    
    // The show listener needs API level 8. On older versions the button is only looked up from the
    // text watcher or an item click.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && dialog != null)
    {
      dialog.setOnShowListener(new DialogInterface.OnShowListener()
      {
        @Override
        public void onShow(DialogInterface d)
        {
          init();
        }
      });
    }
  }
  
  
  public void show()
  {
    dialog.show();
  }


  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
  {
    init();
    
    // Ok is enabled only when a row view was actually clicked.
    if (btnOk != null)
      btnOk.setEnabled(view != null);
  }
  
  
  /**
   * Looks up the dialog's positive button once it exists and disables it.
   */
  private void init()
  {
    if (btnOk == null && dialog instanceof AlertDialog)
    {
      AlertDialog ad = (AlertDialog) dialog;
      btnOk = ad.getButton(DialogInterface.BUTTON_POSITIVE);
      if (btnOk != null)
        btnOk.setEnabled(false);
    }
  }
  
  
  public interface SerieSelectedListener
  {
    public void onSerieSelected(String tvRageId, String name);
  }
  
}
