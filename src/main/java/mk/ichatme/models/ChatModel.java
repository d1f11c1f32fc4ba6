package mk.ichatme.models;

import java.util.Date;

public class ChatModel {
	public Long id;
	public String sender_id;
	public String message;
	public Date time;
	public String u1_nickname;
	public String u2_nickname;
	
	/**
	 * Compares only u1_nickname; throws NullPointerException when u1_nickname is null.
	 */
	public boolean isMine(String username) {
		return u1_nickname.equals(username);
	}
}
