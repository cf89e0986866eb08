package droid.apps.invoice.invoicemaker.dataholder;

/**
 * Holds an invoice's shipping record. It is a ClientProfile: the ship date (yyyyMMdd, or null) is
 * the name, the amount the rate, the carrier ("via") the e-mail, the tracking number the phone,
 * the FOB the address and the record id the days.
 */
public class ShippingInfo extends ClientProfile {
	public int getId() {
		return getDays();
	}
	public void setId(int id) {
		setDays(id);
	}
	public String getDate() {
		return getName();
	}
	public void setDate(String date) {
		setName(date);
	}
	public float getAmount() {
		return getRate();
	}
	public void setAmount(float amount) {
		setRate(amount);
	}
	public String getVia() {
		return getEmail();
	}
	public void setVia(String via) {
		setEmail(via);
	}
	public String getTracking() {
		return getPhone();
	}
	public void setTracking(String tracking) {
		setPhone(tracking);
	}
	public String getFob() {
		return getAddress();
	}
	public void setFob(String fob) {
		setAddress(fob);
	}
}
