package com.valdatec.configureringtonefree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plays the tone of one database row, either a ringtone or a notification according to the caller
 * extra, and returns result code 2 when closed with stop.
 */
public class Preview extends Activity{

		private static final String TAG = "Preview";
		
		private static long rowId;
		private static String caller = null;
		
		
		private static Cursor tc = null;
		
		private RingToneDB previewDbHelper = null;
		
		private static String uri = null;
		
		private MediaPlayer md = null;
		
		// Result code returned when the preview is closed
		private static final int PREVIEW = 2;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Set view to the preview page
			setContentView(R.layout.preview);
			
			previewDbHelper = new RingToneDB(this);
			
			Bundle extras = getIntent().getExtras();
			if(extras!=null){
				// rowId defaults to 0 when missing; the static fields keep the last values if
				// extras are null.
				rowId = extras.getLong("rowId", 0);
				caller = extras.getString("caller");
				Log.v(TAG, "Row ID: " + rowId);
			}
			
			// Use a small header on low-resolution screens in portrait so the image
			// does not cover the buttons
			if(getWindowManager().getDefaultDisplay().getHeight() <= 320 ){
				if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
					Log.v(TAG, "Height < 320  and orientation is portrait");
					findViewById(R.id.PreviewHeader).setLayoutParams(new LinearLayout.LayoutParams(
				            LinearLayout.LayoutParams.MATCH_PARENT,
				            50));
				}
			}
			
			// Create callback for playbutton inside the preview activity
			findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Create a new mediaplayer object to play the preview, in place of the last one
					if(md != null){
						md.release();
					}
					md = new MediaPlayer();
					
					try{
						previewDbHelper.open();
						Log.v(TAG, "Opened Database");
						
						Log.v(TAG, "Trying to retrieve row from database ");
						// Any caller other than "RingtoneCall", or none, reads the notification
						// table.
						if("RingtoneCall".equals(caller)){
							tc = previewDbHelper.selectRingtonebyRowId(rowId);
						}else{
							tc = previewDbHelper.selectNotificationbyRowId(rowId);
						}
						
						previewDbHelper.close();
					}catch(NullPointerException E){
						if(previewDbHelper != null ){
							previewDbHelper.close();
						}
						Log.v(TAG, "Failed to retrieve row from database " + E);
					}
					uri = tc.getString(tc.getColumnIndex("uri"));
					
					tc.close();
					
					Log.v(TAG, "Preview ringtone uri: " + uri);
					
			    	// Try playing the uri using mediaplayer
					
					try{
						Log.v(TAG, "Playing ringtone");
					    md.setDataSource(Preview.this, Uri.parse(uri));
					    md.prepare();
					    md.start();
					}
					
					catch(Exception e){
						Log.v(TAG, "Exception: " + e);
						System.out.println("Exception: " + e);
					}
			    	
				}
			});
			
			findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					
					// STOP button
					if(md != null){
						md.stop();
					}
					
					// PREVIEW (2) lets the calling activity tell a closed preview apart from other
					// results.
					setResult(PREVIEW,(new Intent()));
	    			finish();
				}
			});
		}
		
		@Override
		public void onDestroy(){
			Log.v(TAG, "Inside OnDestroy ");
			super.onDestroy();
			
			if(previewDbHelper!= null){
				previewDbHelper.close();
			}
			
			// Stop the media 
			try{
				// md is null if play was never pressed; the NullPointerException is the expected
				// outcome then.
				md.stop();
				md.release();
			}catch (NullPointerException e){
				Log.v(TAG, "Media not playing");
			}
			// Close the cursor if it is set
			if(tc != null){
				tc.close();
			}
		}
}
