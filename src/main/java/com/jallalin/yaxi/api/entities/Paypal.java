/*
 * Serializable pair of a redirect URL and a token, fixed at construction and exposed only through
 * getters.
 */
package com.jallalin.yaxi.api.entities;

import java.io.Serializable;

public class Paypal implements Serializable {

	/**
	 * A fixed version id lets Java serialization accept instances written with the same value.
	 */
	private static final long serialVersionUID = 1011350159697092559L;

	private String redirect_url = "";
	private String token = "";

	public Paypal(String redirect_url, String token) {
		this.redirect_url = redirect_url;
		this.token = token;
	}

	public String getRedirect_url() {
		return this.redirect_url;
	}

	public String getToken() {
		return this.token;
	}
}
