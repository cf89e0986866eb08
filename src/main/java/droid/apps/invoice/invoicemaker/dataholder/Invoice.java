/*
 * Serializable holder that combines invoice fields (number, dates, amounts as strings, status,
 * currency, terms, notes) with client contact and shipping fields. Apart from plain getters and
 * setters, a few alias getters return existing fields under other names, and one alias always
 * returns null.
 */
package droid.apps.invoice.invoicemaker.dataholder;

import java.io.Serializable;

/**
 * Plain holder for invoice data. Amounts and dates are stored as strings exactly as set, and
 * nothing here parses or checks them. As a client record it holds the client's id, name, photo
 * path, address, shipping address, phone, mobile, fax, e-mail and web site.
 */
public class Invoice implements Serializable {
	/**
	 * A separate int from id; both default to 0 until they are set.
	 */
	int number;
	String title;
	String subtitle;
	String notes;
	String terms;
	String currency;
	String email;
	String dueDate;
	/**
	 * Held as text, so any sum or comparison has to parse it elsewhere.
	 */
	String total;
	String fax;
	String phone;
	String status;
	String date;
	String paidDate;
	String balance;
	int id;
	String name;
	String image;
	/**
	 * The billing address is held as three free-text lines, with the matching shipping lines
	 * below.
	 */
	String address1;
	String address2;
	String address3;
	String shippingName;
	String shipAddress1;
	String shipAddress2;
	String shipAddress3;
	String mobile;
	String web;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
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
		this.title = title;
	}

	public String getTitle() {
		return title;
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
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getAddress1() {
		return address1;
	}
	public void setAddress1(String address1) {
		this.address1 = address1;
	}
	public String getAddress2() {
		return address2;
	}
	public void setAddress2(String address2) {
		this.address2 = address2;
	}
	public String getAddress3() {
		return address3;
	}
	public void setAddress3(String address3) {
		this.address3 = address3;
	}
	public String getShippingName() {
		return shippingName;
	}
	public void setShippingName(String shippingName) {
		this.shippingName = shippingName;
	}
	public String getShipAddress1() {
		return shipAddress1;
	}
	public void setShipAddress1(String shipAddress1) {
		this.shipAddress1 = shipAddress1;
	}
	public String getShipAddress2() {
		return shipAddress2;
	}
	public void setShipAddress2(String shipAddress2) {
		this.shipAddress2 = shipAddress2;
	}
	public String getShipAddress3() {
		return shipAddress3;
	}
	public void setShipAddress3(String shipAddress3) {
		this.shipAddress3 = shipAddress3;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getWeb() {
		return web;
	}
	public void setWeb(String web) {
		this.web = web;
	}
	/**
	 * Returns the name field, so setName also changes what this returns.
	 */
	public String getCompany() {
		return name;
	}
	/**
	 * There is no field behind this getter: it always returns null, so callers must handle null.
	 */
	public String getContactName() {
		return null;
	}
	/**
	 * Returns the web field.
	 */
	public String getOther() {
		return web;
	}
	/**
	 * Returns the shippingName field.
	 */
	public String getShipCompany() {
		return shippingName;
	}
	/**
	 * Returns the third shipping address line, the same value as getShipAddress3.
	 */
	public String getShipOther() {
		return shipAddress3;
	}
}
