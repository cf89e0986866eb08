/*
 * Serializable holder for a client's name, e-mail, address, phone, a float rate and an int day
 * count. Every value is stored exactly as set, with no checks and no defaults beyond Java's zero
 * and null.
 */
package droid.apps.invoice.invoicemaker.dataholder;

import java.io.Serializable;

public class ClientProfile implements Serializable{
	String name;
	String email;
	String address;
	String phone;
	float rate;
	int days;
	
	public int getDays() {
		return days;
	}
	public void setRate(float rate) {
		this.rate = rate;
	}
	public void setDays(int days) {
		this.days = days;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getRate() {
		return rate;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getName() {
		return name;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPhone() {
		return phone;
	}
	public String getAddress() {
		return address;
	}
}
