/*
 * Serializable pair of a name and a float amount; the dashboard builds one for each query row and
 * draws each as a bar row.
 */
package droid.apps.invoice.invoicemaker.dataholder;

import java.io.Serializable;

public class NamedAmount implements Serializable {

	float amount;
	String name;

	public String getName() {
		return name;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getAmount() {
		return amount;
	}
}
