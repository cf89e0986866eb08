package droid.apps.invoice.invoicemaker.dataholder;

import java.io.Serializable;

/**
 * Plain holder for invoice data. Amounts and dates are stored as strings exactly as set, and
 * nothing here parses or checks them.
 */
public class Invoice implements Serializable {
	int number2;
	String number;
	String subtitle;
	String notes;
	String terms;
	String currency;
	String email;
	String dueDate;
	String total;
	String fax;
	String phone;
	String status;
	String date;
	String paidDate;
	String balance;

	/**
	 * The invoice number is an int kept in number2. The String field named number holds the title,
	 * as setTitle and getTitle show.
	 */
	public int getNumber() {
		return number2;
	}

	public void setNumber(int number) {
		this.number2 = number;
	}

	public void setBalance(String balance){
		this.balance = balance;
	}
	public String getBalance(){
		return balance;
	}
	
	public void setDate(String date){
		this.date = date; 
	}
	public String getDate(){
		return date;
	}
	
	public void setPaidDate(String paidDate){
		this.paidDate = paidDate;
	}
	public String getPaidDate(){
		return paidDate;
	}
	
	public void setTitle(String title) {
		this.number = title;
	}

	public String getTitle() {
		return number;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotes() {
		return notes;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public String getTerms() {
		return terms;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getTotal() {
		return total;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}
	public String getFax() {
		return fax;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
