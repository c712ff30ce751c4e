package ibox.pro.sdk.external.entities;

/**
 * Outcome of a terminal settlement; not successful until a terminal answers.
 */
public class SettlementResult {

	private boolean success;
	private String errorMessage;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
