/*
 * Edits one event's name and description, keeping the last saved values in shared preferences.
 * onCreate fills the fields from preferences, and save copies them into the Event and starts
 * SaveEvent. onEventSaved writes the returned event back and finishes, while onSaveCancelled only
 * clears the saving flag. That flag blocks a second save while one is running.
 */
package mk.ichatme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import mk.ichatme.models.Event;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.tasks.SaveEvent;

public class EventActivity extends ActionBarActivity {
	private EditText name, description;
	private SharedPreferences prefs;
	private Event event;
	private boolean saving;
	
	public static final String EVENT_ID = "event_id";
	public static final String EVENT_NAME = "event_name";
	public static final String EVENT_DESCRIPTION = "event_description";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);
		
		name = (EditText) findViewById(R.id.name);
		description = (EditText) findViewById(R.id.description);
		
		loadFromPrefs();
	}
	
	private void loadFromPrefs() {
		prefs = SharedPrefsUtil.getPrefs(this);
		// -1 marks that no id is stored, so event.id stays null and show refuses to open the
		// subscriber list.
		long id = prefs.getLong(EVENT_ID, -1);
		event = new Event();
		
		if (id != -1)
		{
			event.id = id;
		}

		event.name = prefs.getString(EVENT_NAME, "");
		name.setText(event.name);
		
		event.description = prefs.getString(EVENT_DESCRIPTION, "");
		description.setText(event.description);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.event, menu);
		return true;
	}
	
	public boolean show(MenuItem item)
	{
		// Subscribers can be listed only for an event that has received an id.
		if (event.id != null )
		{
			Intent i = new Intent(this, ListSubscribersActivity.class);
			i.putExtra("event", (Parcelable) event);
			startActivity(i);
		}
		else
		{
			Toast.makeText(this, "No subscribers for unsaved event", Toast.LENGTH_LONG).show();
		}
		
		return true;
	}
	
	public boolean save(MenuItem item) {
		
		// A tap during a running save is ignored but still returns true, so the menu item counts
		// as handled.
		if (!saving)
		{
			event.name = name.getText().toString();
			event.description = description.getText().toString();
			
			saving = true;
			SaveEvent task = new SaveEvent(this, event);
			task.execute();
		}
		
		return true;
	}
	
	public boolean cancel(MenuItem item)
	{
		finish();
		
		return true;
	}
	
	public void onEventSaved(Event e)
	{
		SharedPreferences.Editor editor = prefs.edit();
		
		// A null id leaves any earlier stored id in place.
		if (e.id != null)
		{
			editor.putLong(EVENT_ID, e.id);
		}
		
		editor.putString(EVENT_NAME, e.name);
		editor.putString(EVENT_DESCRIPTION, e.description);
		editor.commit();
		
		saving = false;
		finish();
	}

	public void onSaveCancelled()
	{
		saving = false;
	}

}
