/*
 * Builds an edit dialog for one media source. The constructor inflates the edit layout, fills it
 * from the source through refreshView and wires Ok to commit. Host, username and password rows are
 * shown and filled only for a NetworkMediaSource. For other sources, Ok only signals a change and
 * saves. Callers construct it and then call show.
 */
package dk.jalvador.medi.sources.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import dk.jalvador.medi.R;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.entities.NetworkMediaSource;

public class EditMediaSourceDialog {

    /**
     * The object being edited. Commit writes into this same object, so holders of it see the new
     * values.
     */
    private MediaSource source;
    private Dialog dialog;

    public EditMediaSourceDialog(Activity activity, MediaSource source) {
        this.source = source;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Edit media source");
        builder.setCancelable(true);
        // The same inflated view is later handed to commit when Ok is pressed, so commit reads the
        // fields the user edited.
        final View view = activity.getLayoutInflater().inflate(R.layout.edit_source_dialog, null);
        builder.setView(view);

        // Filled before the dialog is created, so the fields already hold the current values when
        // show is first called.
        refreshView(view);

        // A null listener means Cancel only dismisses the dialog, and nothing is written back to
        // the source.
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                commit(view);
            }
        });

        dialog = builder.create();
    }

    /**
     * Every lookup is null-checked, so a layout lacking one of these ids still works: that field
     * is neither shown here nor written by commit.
     */
    private void refreshView(View v) {
        final boolean isNetwork = source instanceof NetworkMediaSource;
        final LinearLayout containerHost = (LinearLayout)v.findViewById(R.id.container_host);
        if (containerHost != null)
            containerHost.setVisibility(isNetwork ? View.VISIBLE : View.GONE);
        final LinearLayout containerUsername = (LinearLayout)v.findViewById(R.id.container_username);
        if (containerUsername != null)
            containerUsername.setVisibility(isNetwork ? View.VISIBLE : View.GONE);
        final LinearLayout containerPassword = (LinearLayout)v.findViewById(R.id.container_password);
        if (containerPassword != null)
            containerPassword.setVisibility(isNetwork ? View.VISIBLE : View.GONE);

        if (isNetwork) {
            final NetworkMediaSource networkSource = (NetworkMediaSource)source;

            final EditText host = (EditText)v.findViewById(R.id.host);
            if (host != null)
                host.setText(networkSource.getHost());

            final EditText username = (EditText)v.findViewById(R.id.username);
            if (username != null)
                username.setText(networkSource.getUsername());

            final EditText password = (EditText)v.findViewById(R.id.password);
            if (password != null)
                password.setText(networkSource.getPassword());
        }
    }

    /**
     * The setters run before notifyChanged so listeners see the new values. The source list is
     * saved last.
     */
    private void commit(View v) {
        // Each field is copied as typed, so a cleared field sets an empty string rather than
        // leaving the old value.
        if (source instanceof NetworkMediaSource) {
            final NetworkMediaSource networkSource = (NetworkMediaSource)source;

            final EditText host = (EditText)v.findViewById(R.id.host);
            if (host != null)
                networkSource.setHost(host.getText().toString());
            final EditText username = (EditText)v.findViewById(R.id.username);
            if (username != null)
                networkSource.setUsername(username.getText().toString());
            final EditText password = (EditText)v.findViewById(R.id.password);
            if (password != null)
                networkSource.setPassword(password.getText().toString());
        }

        source.notifyChanged();
        ExternalConfiguration.sourceIO().save();
    }

    public void show() {
        dialog.show();
    }

}
