/*
 * Lets the user subscribe to the event passed in as the "event" extra. The form is filled from
 * shared preferences. save copies the fields into a Subscriber and starts SubscribeToEvent with
 * this activity. onSuccessSubscription stores the details and closes the screen, and
 * onFailedSubscription clears the busy state so the user can submit again.
 */
package mk.ichatme;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import mk.ichatme.models.Event;
import mk.ichatme.models.Subscriber;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.tasks.SubscribeToEvent;

public class SubscribeActivity extends ActionBarActivity{

	private Event event;
    /**
     * Preference keys. Loading and saving must use the same keys, or stored values are lost.
     */
    public static final String SUBSCRIBER_FULL_NAME = "subscriber_full_name";
    public static final String SUBSCRIBER_COMPANY = "subscriber_company";
    public static final String SUBSCRIBER_EMAIL = "subscriber_email";
    public static final String SUBSCRIBER_PHONE = "subscriber_phone";
	TextView fullName, company, email, phone;
    private Subscriber subscriber;
    /**
     * True from the moment a request starts until onFailedSubscription resets it; success closes
     * the activity instead.
     */
    private boolean subscribing;
    private SmoothProgressBar mPocketBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe);
		
		// Must run before loadSubscriberFromPrefs, which reads event.id. A missing extras bundle
		// makes this throw.
		event = getIntent().getExtras().getParcelable("event");

        loadViews();
        loadProgressBar();
        // Needs both the event and the views, so it comes last.
        loadSubscriberFromPrefs();
	}

    private void loadProgressBar() {
        mPocketBar = (SmoothProgressBar) findViewById(R.id.pocket);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.subscribe, menu);
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Hidden on each resume; save shows it while a request runs.
        mPocketBar.setVisibility(View.INVISIBLE);
    }

    public boolean save(MenuItem item) {
        // The flag blocks repeated submissions while one is under way; a failed one clears it.
        if(!subscribing){
            mPocketBar.setVisibility(View.VISIBLE);
            subscriber.fullName = fullName.getText().toString();
            subscriber.company = company.getText().toString();
            subscriber.email = email.getText().toString();
            subscriber.phone = phone.getText().toString();
            // The numeric id is turned into a String by concatenation, for example 7 becomes "7".
            subscriber.eventId = event.id + "";

            subscribing = true;
            SubscribeToEvent task = new SubscribeToEvent(this, subscriber);
            task.execute();
        }


		return true;
	}

	public boolean cancel(MenuItem item) {
		finish();
		return true;
	}

    public void onSuccessSubscription() {
        // Details are stored only on success, so values from a failed attempt are not remembered
        // next time.
        saveSubscriberToPrefs();
        finish();
    }

    public void onFailedSubscription() {
        subscribing = false;
        mPocketBar.setVisibility(View.INVISIBLE);
    }

    private void loadSubscriberFromPrefs(){
        subscriber = new Subscriber();
        subscriber.fullName = SharedPrefsUtil.getFromShared(this, SUBSCRIBER_FULL_NAME, "");
        subscriber.company = SharedPrefsUtil.getFromShared(this, SUBSCRIBER_COMPANY, "");
        subscriber.email = SharedPrefsUtil.getFromShared(this, SUBSCRIBER_EMAIL, "");
        subscriber.phone = SharedPrefsUtil.getFromShared(this, SUBSCRIBER_PHONE, "");
        // Set here as well, although save assigns it again before each request.
        subscriber.eventId = event.id + "";

        fullName.setText(subscriber.fullName);
        company.setText(subscriber.company);
        email.setText(subscriber.email);
        phone.setText(subscriber.phone);
    }

    private void saveSubscriberToPrefs(){
        SharedPrefsUtil.putInShared(this, SUBSCRIBER_FULL_NAME, subscriber.fullName);
        SharedPrefsUtil.putInShared(this, SUBSCRIBER_COMPANY, subscriber.company);
        SharedPrefsUtil.putInShared(this, SUBSCRIBER_EMAIL, subscriber.email);
        SharedPrefsUtil.putInShared(this, SUBSCRIBER_PHONE, subscriber.phone);
    }

    private void loadViews() {
		fullName = (TextView) findViewById(R.id.fullName);
		company = (TextView) findViewById(R.id.company);
		email = (TextView) findViewById(R.id.email);
		phone = (TextView) findViewById(R.id.phone);
	}
}
