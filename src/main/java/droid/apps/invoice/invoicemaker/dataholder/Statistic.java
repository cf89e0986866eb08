package droid.apps.invoice.invoicemaker.dataholder;

/**
 * Holds one summary figure. Total and count are ints, and average is a float stored as given,
 * never computed from them here. A payment keeps its id in count, its date in label, its fully-paid
 * flag in total, its notes in unit and its amount in average.
 */
public class Statistic {

	String unit;
	String label;
	int count;
	int total;
	float average;
	
	public int getTotal() {
		return total;
	}
	public void setAverage(float average) {
		this.average = average;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getLabel() {
		return label;
	}
	public String getUnit() {
		return unit;
	}
	public float getAverage() {
		return average;
	} 
	public int getPaidId() {
		return count;
	}
	public void setPaidId(int paidId) {
		this.count = paidId;
	}
	public int getId() {
		return count;
	}
	public void setId(int id) {
		this.count = id;
	}
	public String getPaidDate() {
		return label;
	}
	public void setPaidDate(String paidDate) {
		this.label = paidDate;
	}
	public String getDate() {
		return label;
	}
	public void setDate(String date) {
		this.label = date;
	}
	public int getFullyPaid() {
		return total;
	}
	public void setFullyPaid(int fullyPaid) {
		this.total = fullyPaid;
	}
	public String getNotes() {
		return unit;
	}
	public void setNotes(String notes) {
		this.unit = notes;
	}
	public String getNote() {
		return unit;
	}
	public void setNote(String note) {
		this.unit = note;
	}
	public float getPartialAmount() {
		return average;
	}
	public void setPartialAmount(float partialAmount) {
		this.average = partialAmount;
	}
	public float getAmount() {
		return average;
	}
	public void setAmount(float amount) {
		this.average = amount;
	}
}
