/*
 * Renders a list of media files and offers an action mode for one selected file. getView reuses or
 * inflates a row and shows an icon chosen by whether the file has episode info, a title with a
 * sample marker and a coloured subtitle status. MediaFileActionMode builds its buttons when the
 * mode is created, keeps them, and matches a click against them by identity to fetch subtitles,
 * delete, move or copy the file, closing the mode after any click.
 */
package dk.jalvador.medi.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.EpisodeFileInfo;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.entities.MediaInfo;
import dk.jalvador.medi.subtitles.SubtitleFetcher;

import java.util.List;

public class MediaFileAdapter extends ArrayAdapter<MediaFile> {

	/**
	 * The same list given to the superclass, read directly in getView.
	 */
	private List<MediaFile> items;

	public MediaFileAdapter(Context context, int textViewResourceId,
			List<MediaFile> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as is; for a non-null file the icon, title and subtitle label
		// are all overwritten below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.file_item, null);
		}
		MediaFile o = items.get(position);
		if (o != null) {
			MediaInfo mediaInfo = o.getMediaInfo();
			ImageView imgView = (ImageView) v.findViewById(R.id.mediafileicon);
			TextView textView = (TextView) v
					.findViewById(R.id.mediafilehassubtitles);
			if (mediaInfo instanceof EpisodeFileInfo) {
				imgView.setImageResource(R.drawable.recurring);
			} else {
				imgView.setImageResource(R.drawable.video);
			}

			// The media info's text wins over the file name; a sample file gets " (sample)"
			// appended, e.g. "clip.avi (sample)".
			String title;
			if (mediaInfo != null) {
				title = mediaInfo.toString();
			} else {
				title = o.getName();
			}
			if (o.isSample()) {
				title = title + " (sample)";
			}
			setText(v, R.id.mediafiletitle, title);
			// The subtitle label is optional in the layout; without it the row shows only icon and
			// title.
			if (textView != null) {
				if (o.hasSubtitles()) {
					textView.setTextColor(getContext().getResources().getColor(
							R.color.positive));
					textView.setText("Subtitles");
				} else {
					textView.setTextColor(getContext().getResources().getColor(
							R.color.negative));
					textView.setText("No subtitles");
				}
			}
		}
		return v;
	}

	private static void setText(View parent, int resId, String text) {
		TextView view = (TextView) parent.findViewById(resId);
		if (view != null) {
			view.setText(text);
		}
	}

	public static final class MediaFileActionMode implements ActionMode.Callback {
		private MenuItem btnDelete;
		private MenuItem btnSubs;
		private MenuItem btnCopy;
		private MenuItem btnMove;
		private MediaFile selectedFile;
		private SherlockFragmentActivity activity;
		/**
		 * Stays false with the two-argument constructor, which leaves Move and Copy out of the
		 * menu.
		 */
		private boolean allowSync;

		public MediaFileActionMode(MediaFile selectedFile,
				SherlockFragmentActivity activity) {
			this.selectedFile = selectedFile;
			this.activity = activity;
		}

		public MediaFileActionMode(MediaFile selectedFile,
				SherlockFragmentActivity activity, boolean allowSync) {
			this(selectedFile, activity);
			this.allowSync = allowSync;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			this.btnSubs = menu.add("Get subs");
			btnSubs.setIcon(R.drawable.chat_exclamation);
			btnSubs.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			this.btnDelete = menu.add("Delete");
			btnDelete.setIcon(R.drawable.delete);
			btnDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			if (allowSync) {
				this.btnMove = menu.add("Move");
				btnMove.setIcon(R.drawable.network);
				btnMove.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

				this.btnCopy = menu.add("Copy");
				btnCopy.setIcon(R.drawable.network);
				btnCopy.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}

			return true;
		}

		/**
		 * Returning false tells the action mode the menu was not changed.
		 */
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		/**
		 * When allowSync is false, btnMove and btnCopy stay null and no clicked item matches them.
		 * Move passes true and Copy passes false to synchronize.
		 */
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item == btnSubs) {
				if (selectedFile != null)
					new SubtitleFetcher(activity).getForAsync(selectedFile);
			} else if (item == btnDelete) {
				if (selectedFile != null)
					selectedFile.deleteAskUser(activity);
			} else if (item == btnMove) {
				if (selectedFile != null)
					selectedFile.synchronize(activity, true);
			} else if (item == btnCopy) {
				if (selectedFile != null)
					selectedFile.synchronize(activity, false);
			}

			// We're done! Clean up the action mode.
			mode.finish();
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
		}
	}
}
