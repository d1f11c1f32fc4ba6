/*
 * Callback through which an implementer is handed a list of Subscriber records.
 */
package mk.ichatme.interfaces;

import java.util.List;

import mk.ichatme.models.Subscriber;

public interface LoadSubscribersListener {
	public void onSubscribersLoaded(List<Subscriber> result);
}
