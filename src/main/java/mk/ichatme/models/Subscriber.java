/*
 * Plain contact record with two formatters that render its fields as label-tab-value lines.
 */
package mk.ichatme.models;

public class Subscriber {
	public String fullName;
	public String company;
	public String email;
	public String phone;
	public String eventId;
	
	/**
	 * Appends to a caller-supplied builder so several subscribers can share one buffer, and ends
	 * with a blank line to separate them; eventId is never printed.
	 */
	public void toString(StringBuilder sb) {
		sb.append("Full Name:\t");
		sb.append(fullName);
		sb.append("\nCompany:\t");
		sb.append(company);
		sb.append("\nemail:\t");
		sb.append(email);
		sb.append("\nPhone:\t");
		sb.append(phone);
		sb.append("\n\n");
	}
	
	/**
	 * Same layout without the full-name line and with a single trailing newline; null fields print
	 * as "null".
	 */
	public String printWithoutName() {
		StringBuilder sb = new StringBuilder();
		sb.append("Company:\t");
		sb.append(company);
		sb.append("\nemail:\t");
		sb.append(email);
		sb.append("\nPhone:\t");
		sb.append(phone);
		sb.append("\n");
		
		return sb.toString();
	}
}
