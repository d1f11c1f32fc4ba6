/*
 * Callback interface whose single no-argument method lets a caller trigger a chat-message append.
 */
package mk.ichatme.interfaces;

public interface AppendChatMessageResponse {
	public void appendChatMessage();
}
