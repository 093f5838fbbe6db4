/*
 * Help screen. The back button and the home button both just finish the activity, and a third
 * button opens a web page in the browser. When VersionAndroid.isAndroid30() is true, the action
 * bar gets an up arrow, which also finishes the screen, and a subtitle.
 */
package com.evtero.listas;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class Ayuda extends Activity {
	private Button botHome;
	private Button botBack;
	private Button botNatWeb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ayuda);
				
		// Defino el botón atrás
		botBack = (Button)findViewById(R.id.botBack);
		botBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});		

		//Vol a la Home
		botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//Vol a la páxina web del desarrollador
		botNatWeb = (Button) findViewById(R.id.evteRo);
		botNatWeb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_VIEW with an http URI lets the system choose an app that can show the
				// page.
				Uri natWeb = Uri.parse("http://www.desarrollador.example/");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, natWeb);

				startActivity(launchBrowser);
			}
		});

		// getActionBar exists only from Android 3.0 on, so the action bar is set up only behind
		// this check.
		if(VersionAndroid.isAndroid30()){
			// Habilito el botón de ir atrás
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			// Indico el subtítulo
			actionBar.setSubtitle(getString(R.string.menu_ayuda));
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			// Matches the up arrow turned on by setDisplayHomeAsUpEnabled.
			case android.R.id.home:
				// app icon in action bar clicked; go home
				finish();
				return true;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}

}
