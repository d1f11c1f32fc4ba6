/*
 * Callback through which an implementer is handed a list of ChatModel entries to display.
 */
package mk.ichatme.interfaces;

import java.util.List;

import mk.ichatme.models.ChatModel;

public interface ChatLoaderTaskResponse {
	public void displayHistory(List<ChatModel> history);
}
