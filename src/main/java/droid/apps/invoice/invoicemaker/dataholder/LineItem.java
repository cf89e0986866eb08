package droid.apps.invoice.invoicemaker.dataholder;

import java.io.Serializable;

/**
 * Holds one invoice line. Price, quantity, discount, amount and total are stored independently and
 * nothing here computes total from the others, so callers must keep them consistent. Quantity is a
 * whole number.
 */
public class LineItem implements Serializable{

	float price;
	float total;
	int quantity;
	String unit;
	String name;
	float discount;
	int index;
	float amount;
	
	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getDiscount() {
		return discount;
	}
	public void setDiscount(float discount) {
		this.discount = discount;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setTotal(float total) {
		this.total = total;
	}
	public int getIndex() {
		return index;
	}
	public String getName() {
		return name;
	}
	public String getUnit() {
		return unit;
	}
	public float getTotal() {
		return total;
	}
}
