/*
 * Lets the user draw a signature and type a signer name, then writes the drawing as a JPEG to the
 * URI in the launching intent's data and returns that URI with RESULT_OK. onCreate fills the
 * ticket header from intent extras and restores a path kept across configuration changes. It also
 * wires the signer field and the SignatureView so that text edits and the first stroke call
 * updateGuiState, which switches the buttons between cancel and discard/apply. onStart starts two
 * cursor loaders whose rows feed a sorted set of signer suggestions for the autocomplete field.
 * While strokes exist, back asks for confirmation and discard clears the drawing instead of
 * leaving.
 */
package com.inet.helpdesk.android.signature;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.general.HDCompatibilityActivity;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.shared.rpc.RPCUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.TreeSet;

public class HDSignature extends HDCompatibilityActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Intent extra keys read in onCreate; DATA_STATEFILENAME names an image handed to
	 * ImageManager.setCachedImage.
	 */
	public static final String DATA_TICKETTEXT = "DATA_TICKETTEXT";
	public static final String DATA_ACTION = "DATA_ACTION";
	public static final String DATA_WHO = "DATA_WHO";
	public static final String DATA_STATEFILENAME = "DATA_STATEFILENAME";
	public static final String DATA_TICKETID = "DATA_TICKETID";

	private static final int DIALOG_DISCARDCHANGES = 1;
	/**
	 * onCreateLoader and onLoadFinished branch on these IDs, and only rows of LOADER_REASTEPS_ID
	 * are JSON-decoded.
	 */
	private static final int LOADER_REASTEPS_ID = 51;
	private static final int LOADER_TICKET_ID = 52;

	private transient ImageManager imageManager;
	private SignatureView signatureView;
	private transient AutoCompleteTextView signer;
	/**
	 * Sorted, duplicate-free union of names from both loaders; it is never cleared, so later loads
	 * only add names.
	 */
	private transient TreeSet<String> signers=new TreeSet<>();
	private ArrayAdapter<String> adapter;

	/**
	 * Where onApplyClick writes the image; also returned as the result intent's data.
	 */
	private Uri targetURI;
	private transient View actionPane;
	/**
	 * Stays -1 when the extra is absent, and the ticket loader then queries ticketid=-1.
	 */
	private int ticketID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageManager = new ImageManager(this, getPreferencesManager());
		setTitle(R.string.signature);
		setContentView(R.layout.view_signature);
		Intent intent = getIntent();
		if (intent != null) {
			targetURI = intent.getData();
			((TextView)findViewById(R.id.signature_ordertext)).setText(intent.getStringExtra(DATA_TICKETTEXT), TextView.BufferType.SPANNABLE);
			((TextView)findViewById(R.id.ticket_subject)).setText(intent.getStringExtra(DATA_ACTION));
			((TextView)findViewById(R.id.who)).setText(intent.getStringExtra(DATA_WHO));

			ticketID = intent.getIntExtra(DATA_TICKETID, -1);

			ImageView prioStateView = (ImageView) findViewById(R.id.ticket_prio_state);
			imageManager.setCachedImage(prioStateView, intent.getStringExtra(DATA_STATEFILENAME));
		}

		signer = (AutoCompleteTextView) findViewById(R.id.signature_signer);
		// Starts empty and is refilled from signers each time a loader finishes.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		signer.setAdapter(adapter);
		signer.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// if focus on the view is gained, open the dropdown
					adapter.getFilter().filter(signer.getText().toString());
				}
			}
		});
		// With threshold 1, suggestions appear after a single typed character.
		signer.setThreshold(1);
		// The three callbacks only refresh the UI; besides the button states, the refresh clears
		// the error set by onApplyClick once a name is present.
		signer.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateGuiState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				updateGuiState();
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateGuiState();
			}
		});

		signatureView = (SignatureView) findViewById(R.id.signature);
		// SignatureView fires this once per non-empty path, which is enough to switch from cancel
		// to discard/apply.
		signatureView.setListener(new SignatureView.Listener() {

			@Override
			public void pathAdded() {
				updateGuiState();
			}
		});
		// The Path handed over by onRetainCustomNonConfigurationInstance before a rotation;
		// setPath redraws it and notifies the listener, since it is already set.
		Object lastState = getLastCustomNonConfigurationInstance();
		if(lastState instanceof Path)
			signatureView.setPath((Path) lastState);

		// Created before the final updateGuiState so the panel's accept state and cancel label
		// match a restored path.
		actionPane = createDiscardApplyPanel();

		updateGuiState();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// initLoader reuses an existing loader with the same ID, so a restart redelivers loaded
		// data instead of creating new loaders.
		getSupportLoaderManager().initLoader(LOADER_REASTEPS_ID, null, this);
		getSupportLoaderManager().initLoader(LOADER_TICKET_ID, null, this);
	}

	@Override
	protected void onDestroy() {
		// make sure to clean up everything to free memory
		imageManager.cleanUp();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Passes the live Path object to the next instance so the drawing survives rotation.
		return signatureView.getPath();
	}

	@Override
	public void onBackPressed() {
		Path path = signatureView.getPath();
		// With nothing drawn there is nothing to lose, so back leaves without a dialog.
		if (path.isEmpty())
			super.onBackPressed();
		else
			showDialog(DIALOG_DISCARDCHANGES);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (DIALOG_DISCARDCHANGES == id) {
			// "Yes" finishes with RESULT_CANCELED; "No" only dismisses the dialog and keeps the
			// drawing.
			return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.discard_signature_title).setMessage(R.string.discard_signature_message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
							finish();
						}
					}).setNegativeButton(R.string.no, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onDiscardClick(View v) {
		// Discard matches the label set by updateGuiState: with no strokes it cancels the
		// activity, otherwise it clears the drawing and stays.
		Path path = signatureView.getPath();
		if (path.isEmpty()) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// setPath also clears the notified flag, so the next stroke reports pathAdded again.
			signatureView.setPath(new Path());
			updateGuiState();
		}
	}

	private void updateGuiState() {
		final Path path = signatureView.getPath();
		// A null path is treated like an empty one.
		final boolean canceled = path == null || path.isEmpty();
		if (canceled) {
			((TextView) findViewById(R.id.signature_hint)).setTextColor(getResources().getColor(R.color.HDLabelGray));
			((Button) findViewById(R.id.signature_discard)).setText(R.string.cancel);
			((Button) findViewById(R.id.signature_apply)).setEnabled(false);
			if (actionPane != null) {
				actionPane.findViewById(R.id.text_sig_accept).setEnabled(false);
				((TextView) actionPane.findViewById(R.id.text_sig_cancel_label)).setText(R.string.cancel);
			}
		} else {
			((TextView) findViewById(R.id.signature_hint)).setTextColor(Color.LTGRAY);
			((Button) findViewById(R.id.signature_discard)).setText(R.string.discard);
			((Button) findViewById(R.id.signature_apply)).setEnabled(true);
			if (actionPane != null) {
				actionPane.findViewById(R.id.text_sig_accept).setEnabled(true);
				((TextView) actionPane.findViewById(R.id.text_sig_cancel_label)).setText(R.string.discard);
			}
		}

		// Only ever clears the error; setting it happens in onApplyClick.
		boolean noNameEntered = signer.getText().toString().trim().length() == 0;
		if (!noNameEntered)
			signer.setError(null);
	}

	@Override
	public void onApplyClick(View v) {

		final String name = signer.getText().toString().trim();
		boolean noNameEntered = name.length() == 0;
		// A name is required: the error is shown, focus moves to the field and nothing is written.
		if (noNameEntered) {
			signer.setError(getString(R.string.signer_error));
			signer.requestFocusFromTouch();
			return;
		}

		OutputStream out = null;
		try {
			out = getContentResolver().openOutputStream(targetURI);
			// Caption below the drawing: the name, a comma, then the current time as a medium date
			// with short time in the default locale.
			String signature = name + ", " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());
			// getSignature scales and moves the view's own path in place, so the on-screen drawing
			// changes after this call.
			android.graphics.Bitmap bitmap = signatureView.getSignature(signature);
			// JPEG at quality 85 of 100; JPEG has no alpha, which is why getSignature paints a
			// white background first.
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
			// Closed here so the data is flushed before success is reported; the close in finally
			// then runs again and any IOException there is ignored.
			out.close();
			Intent returnIntent = new Intent();
			returnIntent.setData(targetURI);
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Throwable e) {
			// Any failure is logged and shown as a toast, and the activity stays open so the user
			// can try again.
			HDLog.i(e.getMessage(), e);
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected String getHelpTopic() {
		return "ticketedit";
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == LOADER_REASTEPS_ID) {
			// Users of tickets; the value column holds JSON-encoded strings.
			Uri uri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.USERSINTICKET.name());
			String projection[] = new String[] { "value" };

			return new CursorLoader(this, uri, projection, null, null, null);
		}
		if (id == LOADER_TICKET_ID) {
			Uri uri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETS.name());
			String projection[] = new String[] { "owner" };
			// Owner of the ticket whose ID came in the intent.
			return new CursorLoader(this, uri, projection, "ticketid=?", new String[]{String.valueOf(ticketID)}, null);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			if (cursor.moveToFirst()) {
				do {
					String value = cursor.getString(0);
					// Only the users-in-ticket values are JSON; owner values are added as they
					// are.
					if (loader.getId() == LOADER_REASTEPS_ID) {
						value = RPCUtils.fromJson(value, String.class);
					}
					if (value != null) {
						signers.add(value);
					}
				} while (cursor.moveToNext());
			}
			// Rebuilt from the whole set, so names from the other loader stay and the order is
			// alphabetical.
			adapter.clear();
			for (String se : signers) adapter.add(se);
		}
	}


	/**
	 * Nothing to release, since the adapter holds strings read from the cursor, not the cursor
	 * itself.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
