package droid.apps.invoice.invoicemaker.dataholder;

/**
 * Holds one summary figure. Total and count are ints, and average is a float stored as given,
 * never computed from them here.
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
}
