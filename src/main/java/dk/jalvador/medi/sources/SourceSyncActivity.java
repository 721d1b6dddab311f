/*
 * Shows a dialog that cannot be cancelled and lists the current sync jobs from SourceSyncHelper. A
 * jobs-changed listener registered in onCreate keeps the list up to date. When the helper reports
 * an empty job collection, the dialog is dismissed and the activity finishes; the Hide button
 * finishes it directly. The dialog field is shared by onCreate, the listener, onPause and
 * onResume: onPause dismisses it and onResume shows the same instance again.
 */
package dk.jalvador.medi.sources;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.R;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.sources.entities.SourceSyncJob;
import dk.jalvador.medi.sources.gui.views.SourceSyncJobListView;
import dk.jalvador.medi.sources.utils.SourceSyncHelper;

import java.util.Collection;

public class SourceSyncActivity extends SherlockFragmentActivity {

	private AlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences.init runs before super.onCreate here and before super.onResume below, so
		// each entry point sets up preferences first.
		Preferences.init(this);
		super.onCreate(savedInstanceState);	
		
        AlertDialog.Builder builder = 
           	        new AlertDialog.Builder(
           	                new ContextThemeWrapper(
           	                        this, R.style.Theme_Sherlock_Light_Dialog)
           	                );
		
    	
		LayoutInflater li = getLayoutInflater();
		View detailsView = li.inflate(R.layout.source_synchronization_dialog, null);
		builder.setView(detailsView);
		
		// If the layout has no jobs view, the dialog still opens, but no listener is registered
		// and the list is never refreshed.
		final SourceSyncJobListView listView = (SourceSyncJobListView) detailsView.findViewById(R.id.jobs);
		
		if (listView != null) {
			listView.setItems(SourceSyncHelper.getJobs());
			
			SourceSyncHelper.addJobsChangedListener(new SourceSyncHelper.SyncJobsChangedListener() {
				
				@Override
				public void onSyncJobsChanged() {
					Collection<SourceSyncJob> jobs = SourceSyncHelper.getJobs();
					
						try {
							// A null collection is ignored and the list stays as it was; only an
							// empty collection closes the screen.
							if (jobs != null) {
								if (jobs.isEmpty()) {
									if (dialog != null)
										dialog.dismiss();
									
									finish();
								} else {
									listView.setItems(jobs);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					
					
				}
			});
		}
		
	    builder.setCancelable(false)
	    .setTitle("Synchronizing")
	    .setPositiveButton("Hide", 
	        	new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   finish();
	               }
	           });
	    dialog = builder.create();
	    dialog.show();
	}

	@Override
	protected void onPause() {
		if (dialog != null)
			dialog.dismiss();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Preferences.init(this);
		super.onResume();
		// Shown again after onPause dismissed it.
		if (dialog != null)
			dialog.show();
	}
}
