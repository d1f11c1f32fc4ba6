/*
 * Callback through which an implementer is handed a list of PersonModel entries to display.
 */
package mk.ichatme.interfaces;

import java.util.List;

import mk.ichatme.models.PersonModel;

public interface PeopleTaskResponse {
	public void displayPeoples(List<PersonModel> peoples);
}
