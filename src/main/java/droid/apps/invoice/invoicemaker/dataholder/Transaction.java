/*
 * Serializable holder for one transaction record. It holds a customer name and text fields, money
 * floats (total, discount, tax, paid), several int counters and ordering fields, and a date split
 * into year, month and day ints. Every value is stored as set, with no checks and nothing computed
 * from another field. Three comparators order records by customer name, code or description.
 */
package droid.apps.invoice.invoicemaker.dataholder;

import java.io.Serializable;
import java.util.Comparator;

public class Transaction implements Serializable{
	
	int status;
	String customerName;
	String label;
	/**
	 * Total, discount, tax and paid are independent: nothing here derives total from the others or
	 * checks paid against total.
	 */
	float total;
	float discount;
	String memo;
	float tax;
	int quantity;
	String description;
	String reference;
	float paid;
	/**
	 * The date is split into separate ints with no range checks, so a month of 13 or a day of 0 is
	 * stored as given.
	 */
	int day;
	String title;
	int lineItems;
	int level;
	int year;
	int type;
	int index;
	int sequence;
	String code;
	int month;
	int count;
	
	public int getType() {
		return type;
	}
	public void setDiscount(float discount) {
		this.discount = discount;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	public void setPaid(float paid) {
		this.paid = paid;
	}	
	public void setLevel(int level) {
		this.level = level;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public String getReference() {
		return reference;
	}
	public void setTax(float tax) {
		this.tax = tax;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getLevel() {
		return level;
	}
	public void setTotal(float total) {
		this.total = total;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public int getIndex() {
		return index;
	}
	public void setLineItems(int lineItems) {
		this.lineItems = lineItems;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}

	public float getDiscount() {
		return discount;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public float getPaid() {
		return paid;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getSequence() {
		return sequence;
	}

	public void setYear(int year) {
		this.year = year;
	}
	
	public int getLineItems() {
		return lineItems;
	}
	
	public void setMonth(int month) {
		this.month = month;
	}
	
	public float getTax() {
		return tax;
	}
	
	public void setDay(int day) {
		this.day = day;
	}
	
	public int getCount() {
		return count;
	}
	
	public int getStatus() {
		return status;
	}

	public int getYear() {
		return year;
	}
	
	public int getMonth() {
		return month;
	}
	
	public int getDay() {
		return day;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getCustomerName() {
		return customerName;
	}
	
	public String getMemo() {
		return memo;
	}
	
	public String getLabel() {
		return label;
	}

	public float getTotal() {
		return total;
	}

	/**
	 * Case-sensitive: uppercase names sort before lowercase ones. A null customer name on either
	 * side throws NullPointerException.
	 */
	public static Comparator<Transaction> BY_CUSTOMER_NAME = new Comparator<Transaction>() {
		public int compareByCustomerName(Transaction one, Transaction another) {
			String name1 = one.getCustomerName();
			String name2 = another.getCustomerName();
			return name1.compareTo(name2);
		}
		@Override
		public int compare(Transaction one, Transaction another) {
			return compareByCustomerName(one, another);
		}
	};
	
	/**
	 * Codes are compared as text, not as numbers, so "10" sorts before "9". A null code throws
	 * NullPointerException.
	 */
	public static Comparator<Transaction> BY_CODE = new Comparator<Transaction>() {
		public int compareByCode(Transaction one, Transaction another) {
			String name1 = one.getCode();
			String name2 = another.getCode();
			return name1.compareTo(name2);
		}
		@Override
		public int compare(Transaction one, Transaction another) {
			return compareByCode(one, another);
		}
	};
	
	/**
	 * Uses the same case-sensitive String.compareTo ordering. A null description throws
	 * NullPointerException.
	 */
	public static Comparator<Transaction> BY_DESCRIPTION = new Comparator<Transaction>() {
		public int compareByDescription(Transaction one, Transaction another) {
			String name1 = one.getDescription();
			String name2 = another.getDescription();
			return name1.compareTo(name2);
		}
		@Override
		public int compare(Transaction one, Transaction another) {
			return compareByDescription(one, another);
		}
	};
	
}
