/*
 * Serializable bundle of an SMS string, a passenger id and a verification receiver, set once in
 * the constructor and exposed only through getters.
 */
package com.jallalin.yaxi.api.entities;

import java.io.Serializable;

public class SMSValidatorData implements Serializable {

	/**
	 * A fixed version id keeps serialized instances readable as long as this value is unchanged.
	 */
	private static final long serialVersionUID = 4042921727984636205L;
	private String smsString;
	private String passengerId;
	private String verificationReceiver;
	

	public SMSValidatorData(String smsString, String passengerId, String verificationReceiver) {
		this.smsString = smsString;
		this.passengerId = passengerId;
		this.verificationReceiver = verificationReceiver;
	}

	public String getSmsString() {
		return smsString;
	}

	public String getPassengerId() {
		return passengerId;
	}

	public String getVerificationReceiver() {
		return verificationReceiver;
	}

}
