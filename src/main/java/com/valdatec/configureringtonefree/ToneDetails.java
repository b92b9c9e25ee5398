/*
 * Shows a two-column list of labelled details for the audio item whose content URI arrives in the
 * "uri" extra. onCreate fills nine labels from string resources, queries that one item, and
 * formats its fields into a values array in which slot i pairs with label i. ToneDetailsAdapter
 * then draws each label and value side by side.
 */
package com.valdatec.configureringtonefree;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class ToneDetails extends ListActivity {

	/**
	 * Parallel label and value arrays; the adapter's row count comes from the nine labels.
	 */
	private static String[] properties = null;
	private static String[] values = null;
	private static Cursor detailCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tone_detail);

		AddLoader addLoader = new AddLoader();
		addLoader.LoadAdd(this);
		properties = new String[9];
		properties[0] = getString(R.string.tone_title);
		properties[1] = getString(R.string.tone_album);
		properties[2] = getString(R.string.tone_artist);
		properties[3] = getString(R.string.tone_composer);
		properties[4] = getString(R.string.tone_date_added);
		properties[5] = getString(R.string.tone_date_modified);
		properties[6] = getString(R.string.tone_duration);
		properties[7] = getString(R.string.tone_size);
		properties[8] = getString(R.string.tone_year);

		try {
			Bundle extras = getIntent().getExtras();
			String uri = extras.getString("uri");
			String[] projection = new String[] { MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.COMPOSER,
					MediaStore.Audio.Media.DATE_ADDED,
					MediaStore.Audio.Media.DATE_MODIFIED,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.YEAR };
			// managedQuery ties the cursor to the activity's lifecycle. The cursor is also stored
			// so onDestroy can close it.
			detailCursor = managedQuery(Uri.parse(uri), projection, null, null,
					null);

			detailCursor.moveToFirst();

			// Indexes 5 and 6 are DATE_ADDED and DATE_MODIFIED, counting _ID as column 0 of the
			// projection.
			long date_added = detailCursor.getLong(5);
			long date_modified = detailCursor.getLong(6);

			// MediaStore stores these dates in seconds, so they are multiplied by 1000 to get the
			// milliseconds Date expects. They are then formatted as month/day/year in the default
			// time zone.
			String date_add = new SimpleDateFormat("MM/dd/yyyy")
					.format(new Date(date_added * 1000));
			String date_mod = new SimpleDateFormat("MM/dd/yyyy")
					.format(new Date(date_modified * 1000));

			// Sized to the ten projected columns. Only slots 0 to 8 are filled and shown, since
			// _ID has no label.
			values = new String[detailCursor.getColumnCount()];
			values[0] = detailCursor
					.getString(detailCursor
							.getColumnIndex(MediaStore.Audio.Media.TITLE));
			values[1] = detailCursor
					.getString(detailCursor
							.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			values[2] = detailCursor
					.getString(detailCursor
							.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			values[3] = detailCursor
					.getString(detailCursor
							.getColumnIndex(MediaStore.Audio.Media.COMPOSER));
			values[4] = date_add;
			values[5] = date_mod;
			String duration = detailCursor.getString(detailCursor
					.getColumnIndex(MediaStore.Audio.Media.DURATION));
			// Duration and size are shown as raw numbers with their units, for example 3000 ms or
			// 51200 bytes.
			values[6] = duration + " ms";
			String size = detailCursor.getString(detailCursor
					.getColumnIndex(MediaStore.Audio.Media.SIZE));
			values[7] = size + " bytes";
			values[8] = detailCursor.getString(detailCursor
					.getColumnIndex(MediaStore.Audio.Media.YEAR));

			// Any exception, such as a missing extra, skips this line, so the list is left without
			// an adapter.
			setListAdapter(new ToneDetailsAdapter());
		} catch (Exception e) {

		}
	}

	class ToneDetailsAdapter extends ArrayAdapter<String> {
		ToneDetailsAdapter() {
			super(ToneDetails.this, R.layout.tone_detail_row, R.id.property,
					properties);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base view puts properties[position] into R.id.property; the matching value is
			// set beside it.
			View row = super.getView(position, convertView, parent);

			TextView value = (TextView) row.findViewById(R.id.value);
			value.setText(values[position]);

			return (row);
		}
	}

	public void onDestroy() {
		// Closes the stored cursor when the activity ends.
		if (detailCursor != null) {
			detailCursor.close();
		}
		super.onDestroy();
	}
}
