/*
 * Serializable holder for whether a flower button should be shown, along with the two URLs that go
 * with it.
 */
package com.jallalin.yaxi.api.entities;

import java.io.Serializable;

public class Flowers implements Serializable {

	/**
	 * Fixed so that stored or sent instances still deserialize after compatible changes to the
	 * class.
	 */
	private static final long	serialVersionUID	= 1451001746567508613L;

	/**
	 * Java serialization keys state by field name, so renaming this field breaks reading older
	 * serialized data even though its accessors use a different name.
	 */
	private boolean				ShowFloweButton;
	private String				flowerUrl;
	private String				flowerButtonUrl;

	public Flowers() {

	}

	public Flowers(boolean showFloweButton, String flowerUrl, String flowerButtonUrl) {
		this.ShowFloweButton = showFloweButton;
		this.flowerUrl = flowerUrl;
		this.flowerButtonUrl = flowerButtonUrl;
	}

	public boolean getShowFlowerButton() {
		return ShowFloweButton;
	}

	public void setShowFlowerButton(boolean showFloweButton) {
		this.ShowFloweButton = showFloweButton;
	}

	public String getFlowerUrl() {
		return flowerUrl;
	}

	public void setFlowerUrl(String flowerUrl) {
		this.flowerUrl = flowerUrl;
	}

	public String getFlowerButtonUrl() {
		return flowerButtonUrl;
	}

	public void setFlowerButtonUrl(String flowerButtonUrl) {
		this.flowerButtonUrl = flowerButtonUrl;
	}

}
