/*
 * Mutable holder for one customer's contact details, money figures and overdue amounts split into
 * 31–60, 61–90 and over-90-day buckets. It also has a name-based comparator. Each getter returns
 * exactly what its setter stored.
 */
package droid.apps.invoice.invoicemaker.dataholder;

import java.util.Comparator;

/**
 * Holds one customer's figures. Outstanding, credit, paid, average, total and balance are stored
 * as set, and none is derived from another here. Unlike most of the other holders, this class is
 * not Serializable. The count is the invoice count.
 */
public class Customer {
	
	String name;
	String street;
	float outstanding;
	float credit;
	float paid;
	float average;
	float total;
	float balance;
	String title;
	String phone;
	/**
	 * Read and written both by getInvoiceCount/setInvoiceCount and by getCount/setCount, so a
	 * write through either pair changes the value both pairs return.
	 */
	int invoiceCount;
	String label;
	String notes;
	String paidDate;
	/**
	 * Three separate aging buckets stored as set; nothing here adds them up or checks them against
	 * outstanding or balance.
	 */
	float days31To60;
	float days61To90;
	float daysOver90;
	
	public float getTotal() {
		return total;
	}
	public void setTotal(float total) {
		this.total = total;
	}
	
	public void setInvoiceCount(int invoiceCount) {
		this.invoiceCount = invoiceCount;
	}
	public int getInvoiceCount() {
		return invoiceCount;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getOutstanding() {
		return outstanding;
	}
	public void setOutstanding(float outstanding) {
		this.outstanding = outstanding;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public float getAverage() {
		return average;
	}
	public void setAverage(float average) {
		this.average = average;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getName() {
		return name;
	}
	public void setPaid(float paid) {
		this.paid = paid;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPhone() {
		return phone;
	}
	public void setCredit(float credit) {
		this.credit = credit;
	}
	public String getStreet() {
		return street;
	}
	public void setBalance(float balance) {
		this.balance = balance;
	}
	public String getTitle() {
		return title;
	}
	public float getPaid() {
		return paid;
	}
	public float getCredit() {
		return credit;
	}
	public float getBalance() {
		return balance;
	}
	
	public int getCount() {
		return invoiceCount;
	}
	public void setCount(int count) {
		this.invoiceCount = count;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getPaidDate() {
		return paidDate;
	}
	public void setPaidDate(String paidDate) {
		this.paidDate = paidDate;
	}
	public float getDays31To60() {
		return days31To60;
	}
	public void setDays31To60(float days31To60) {
		this.days31To60 = days31To60;
	}
	public float getDays61To90() {
		return days61To90;
	}
	public void setDays61To90(float days61To90) {
		this.days61To90 = days61To90;
	}
	public float getDaysOver90() {
		return daysOver90;
	}
	public void setDaysOver90(float daysOver90) {
		this.daysOver90 = daysOver90;
	}
	
	/**
	 * Sorts by name, using case-sensitive String.compareTo. Every name must be non-null or sorting
	 * throws NullPointerException.
	 */
	public static Comparator<Customer> BY_TITLE = new Comparator<Customer>() {
		// Compares getName() values, not the title field. String.compareTo orders by UTF-16 code
		// units, so "Zed" sorts before "adam".
		public int compareByTitle(Customer one, Customer another) {
			String name1 = one.getName();
			String name2 = another.getName();
			return name1.compareTo(name2);
		}
		@Override
		public int compare(Customer one, Customer another) {
			return compareByTitle(one, another);
		}
	};
}
