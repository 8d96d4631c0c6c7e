// Stand-in for RevenueCat's PurchasesError: an error code with the store's own message.
package com.revenuecat.purchases;

public class PurchasesError {
	private final PurchasesErrorCode code;
	private final String underlyingErrorMessage;

	PurchasesError(PurchasesErrorCode code, String underlyingErrorMessage) {
		this.code = code;
		this.underlyingErrorMessage = underlyingErrorMessage;
	}

	public PurchasesErrorCode getCode() {
		return code;
	}

	public String getMessage() {
		return code.description;
	}

	public String getUnderlyingErrorMessage() {
		return underlyingErrorMessage;
	}

	@Override
	public String toString() {
		return "PurchasesError(code=" + code + ", message=" + getMessage() + ", underlyingErrorMessage=" + underlyingErrorMessage + ")";
	}
}
