/*
 * Lists the subscribers of the event passed in the "event" extra and can send them by email.
 * onCreate builds an empty list, then starts ListSubscribers with the event id as text and this
 * activity as listener. onSubscribersLoaded stores the result, fills the adapter and hides the
 * progress bar. The email action writes every loaded subscriber into one message body.
 */
package mk.ichatme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.List;

import mk.ichatme.adapters.SubscribersAdapter;
import mk.ichatme.interfaces.LoadSubscribersListener;
import mk.ichatme.models.Event;
import mk.ichatme.models.Subscriber;
import mk.ichatme.tasks.ListSubscribers;

public class ListSubscribersActivity extends ActionBarActivity implements LoadSubscribersListener {

	private TextView emptyView;
	private ListView list;
	private SubscribersAdapter adapter;
	private Event event;
	private List<Subscriber> subscribers;
	private SmoothProgressBar mPocketBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_subscribers);
		
		// Requires extras holding the "event" parcelable, as EventActivity puts it.
		event = getIntent().getExtras().getParcelable("event");
		mPocketBar = (SmoothProgressBar) findViewById(R.id.pocket);
		initList();
		
		// event.id + "" gives the id as decimal text, e.g. 7 becomes "7".
		ListSubscribers task = new ListSubscribers(this, event.id+"", this);
		task.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_subscribers, menu);
		return true;
	}
	
	public boolean email(MenuItem item)
	{
		// Before loading finishes, or when none were found, subscribers is null or empty and only
		// a toast is shown.
		if (subscribers == null || subscribers.size() == 0) Toast.makeText(this, R.string.no_subscribers, Toast.LENGTH_LONG).show();
		else
		{
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        emailIntent.setType("plain/text");
	        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[subscriptions] " + event.name);
	        StringBuilder sb = new StringBuilder();
	        for (Subscriber s : subscribers)
	        {
	        	// Each subscriber appends its own text to the shared builder, so the body is all
	        	// entries in list order.
	        	s.toString(sb);
	        }
	        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
	        startActivity(Intent.createChooser(emailIntent, "Send event subscribers..."));
		}
		
		return true;
	}
	
	public boolean cancel(MenuItem item)
	{
		finish();
		
		return true;
	}
	
	@Override
	public void onSubscribersLoaded(List<Subscriber> subscribers)
	{
		this.subscribers = subscribers;
		
		// A null or empty result leaves the adapter as it was; the progress bar is hidden in every
		// case.
		if (subscribers != null && subscribers.size() > 0)
		{
			adapter.changeData(subscribers);	
		}
        mPocketBar.setVisibility(View.INVISIBLE);
	}
	
	private void initList() {
		
		/***                ListView                **/
		emptyView = (TextView) findViewById(android.R.id.empty);
		list = (ListView) findViewById(R.id.lstSubscribers);
		// The empty view is shown while the adapter has no rows.
		list.setEmptyView(emptyView);
		adapter = new SubscribersAdapter(this);

		list.setAdapter(adapter);
	}

}
