/*
 * Plain mutable holder for one salesperson's display and printing options: five flags and two
 * printer ids.
 */
package com.welviro.oetouch.model;

public class SalespersonSettings {
	/**
	 * All five flags are primitive booleans, so each reads false until set and can never be null.
	 */
	private boolean hidePricing;
	private boolean scanAsDescription;
	private boolean promptForFollowup;
	/**
	 * The printer location id and the printer id are kept as separate strings; nothing here checks
	 * that they agree with each other.
	 */
	private String printerLocationId;
	private String printerId;
	private boolean allCapsText;
	private boolean displayItemComments;

	public boolean isHidePricing() {
		return hidePricing;
	}

	public void setHidePricing(boolean hidePricing) {
		this.hidePricing = hidePricing;
	}

	public boolean isScanAsDescription() {
		return scanAsDescription;
	}

	public void setScanAsDescription(boolean scanAsDescription) {
		this.scanAsDescription = scanAsDescription;
	}

	public boolean isPromptForFollowup() {
		return promptForFollowup;
	}

	public void setPromptForFollowup(boolean promptForFollowup) {
		this.promptForFollowup = promptForFollowup;
	}

	public String getPrinterLocationId() {
		return printerLocationId;
	}

	public void setPrinterLocationId(String printerLocationId) {
		this.printerLocationId = printerLocationId;
	}

	public String getPrinterId() {
		return printerId;
	}

	public void setPrinterId(String printerId) {
		this.printerId = printerId;
	}

	public boolean isAllCapsText() {
		return allCapsText;
	}

	public void setAllCapsText(boolean allCapsText) {
		this.allCapsText = allCapsText;
	}

	public boolean isDisplayItemComments() {
		return displayItemComments;
	}

	public void setDisplayItemComments(boolean displayItemComments) {
		this.displayItemComments = displayItemComments;
	}
}
