package mk.ichatme.models;

import java.util.Date;

public class ChatModel {
	public Long id;
	public String sender_id;
	public String message;
	public Date time;
	public String sender_nickname;
	public String receiver_nickname;
	
	/**
	 * Compares only sender_nickname; throws NullPointerException when sender_nickname is null.
	 */
	public boolean isMine(String username) {
		return sender_nickname.equals(username);
	}
}
