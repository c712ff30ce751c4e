package ibox.pro.sdk.external.entities;

/**
 * Outcome of a terminal settlement; not successful until a terminal answers.
 */
public class SettlementResult {

	private boolean success;
	private String errorMessage;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
