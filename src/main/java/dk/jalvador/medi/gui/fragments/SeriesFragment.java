/*
 * Hosts the series list and, when the layout has a serie pane, a SerieFragment beside it. A click
 * on a series either updates that pane or, with no pane, opens SerieActivity for a result; when
 * that activity returns, the list position saved before leaving is restored. An "Add TV-show" menu
 * item opens SerieFinderDialog and adds the chosen series to the external configuration data, then
 * reports that the series changed.
 */
package dk.jalvador.medi.gui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.jalvador.medi.R;
import dk.jalvador.medi.SerieActivity;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieListItem;
import dk.jalvador.medi.gui.dialogs.SerieFinderDialog;
import dk.jalvador.medi.preferences.external.ConfigData;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;

public class SeriesFragment extends SherlockFragment implements SeriesListFragment.SerieItemClickedListener
{	
	public SeriesFragment()
	{
		super();
	}

	/**
	 * Request code for SerieActivity, matched again in onActivityResult.
	 */
	private static final int VIEW_SERIE = 0;
	private MenuItem btnNewSerie;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The item is kept in a field so that onOptionsItemSelected can recognise it by identity.
		this.btnNewSerie = menu.add("Add TV-show");
		this.btnNewSerie.setIcon(R.drawable.add);
		this.btnNewSerie.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item == btnNewSerie)
		{
			SerieFinderDialog dialog = new SerieFinderDialog(getActivity(), "", new SerieFinderDialog.SerieSelectedListener()
			{
				@Override
				public void onSerieSelected(String tvrageID, String serieName)
				{
					// An empty or null name adds nothing; the tvrage id is optional and set only
					// when present.
					if (serieName != null && serieName.length() > 0)
					{
						Serie serie = new Serie(serieName);
						if (tvrageID != null)
							serie.setTvRageId(tvrageID);
						
						ConfigData data = ExternalConfiguration.generalIO().get();
						data.add(serie);
						data.notifySeriesChanged();
					}
				}
			});
			dialog.show();
		}
		
		return false;
	}

	private SeriesListFragment seriesListFragment;
	private SerieFragment serieFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LayoutInflater vi = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.series, null);
		
		// On first creation the child fragments are added under fixed tags; on recreation the
		// fragment manager restores them, so the else branch looks them up by the same tags.
		if (savedInstanceState == null)
		{	
			FragmentManager mgr = this.getSherlockActivity().getSupportFragmentManager();
			FragmentTransaction ft = mgr.beginTransaction();
			
			if (seriesListFragment == null)
			{
				seriesListFragment = new SeriesListFragment();
				seriesListFragment.setClickedListener(this);
			}
			
			ft.replace(R.id.seriesListContainer, seriesListFragment, "serieslist");
			
			View serieContainer = v.findViewById(R.id.serieContainer);
			
			// The serie pane exists only in some layouts; when it is missing, no detail fragment
			// is added here and clicks fall through to SerieActivity.
			if (serieContainer != null)
			{
				if (serieFragment == null)
				{				
					serieFragment = new SerieFragment();					
				}
				
				ft.replace(R.id.serieContainer, serieFragment, "serie");	
			}
			
			// The panes are part of this screen, not a step that back undoes.
			ft.disallowAddToBackStack();
			ft.commit();	
		}
		else
		{
			// Pick up the restored fragments, so clicks and results reach this screen again.
			FragmentManager mgr = this.getSherlockActivity().getSupportFragmentManager();
			seriesListFragment = (SeriesListFragment) mgr.findFragmentByTag("serieslist");
			serieFragment = (SerieFragment) mgr.findFragmentByTag("serie");
			
			if (seriesListFragment != null)
				seriesListFragment.setClickedListener(this);
		}
		
		return v;		
	}

	@Override
	public void onSerieItemClicked(SerieListItem item)
	{
		// With a detail pane the series is shown in place; otherwise the list position is saved
		// and the series id is sent to SerieActivity.
		if (serieFragment != null)
		{
			// Update serie
			serieFragment.setSerie(item.getSerie());
		}
		else
		{	
			if (seriesListFragment != null)
				selectedSeriePosition = seriesListFragment.getSelectedItemPosition();
			
			Intent intent = new Intent(getSherlockActivity(), SerieActivity.class);
			intent.putExtra("id", item.getSerie().getId());
			
			startActivityForResult(intent, VIEW_SERIE);
		}				
	}
	
	private int selectedSeriePosition;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			case VIEW_SERIE:
				seriesListFragment.setSelection(selectedSeriePosition);
				break;
		}		
	}	
}
