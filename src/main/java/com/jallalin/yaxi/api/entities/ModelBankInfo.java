/*
 * Plain public-field holder of a bank name, account number, amount, payment id and store, all kept
 * as strings.
 */
package com.jallalin.yaxi.api.entities;

public class ModelBankInfo {
	
	public String bankName;
	public String accountNumber;
	public String amount;
	public String paymentId;
	public String store;

}
