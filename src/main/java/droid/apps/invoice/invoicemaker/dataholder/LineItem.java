package droid.apps.invoice.invoicemaker.dataholder;

import java.io.Serializable;

/**
 * Holds one invoice line. Price, quantity, discount, amount and total are stored independently and
 * nothing here computes total from the others, so callers must keep them consistent. The
 * description is the name, the unit cost the total, the notes the unit, the taxable flag the index
 * and the tax rate the amount.
 */
public class LineItem implements Serializable{

	float price;
	float total;
	float quantity;
	int id;
	int productId;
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
	public void setQuantity(float quantity) {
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
	public float getQuantity() {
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
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getProductId() {
		return productId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public String getDescription() {
		return name;
	}
	public void setDescription(String description) {
		this.name = description;
	}
	public float getUnitCost() {
		return total;
	}
	public void setUnitCost(float unitCost) {
		this.total = unitCost;
	}
	public float getRate() {
		return total;
	}
	public int getTaxable() {
		return index;
	}
	public int getIsTaxable() {
		return index;
	}
	public void setTaxable(int taxable) {
		this.index = taxable;
	}
	public String getNotes() {
		return unit;
	}
	public String getNote() {
		return unit;
	}
	public void setNotes(String notes) {
		this.unit = notes;
	}
	public float getTax() {
		return amount;
	}
	public float getTaxRate() {
		return amount;
	}
	public void setTax(float tax) {
		this.amount = tax;
	}
}
