// Stand-in for RevenueCat's PurchasesErrorCode: the codes the app tells apart, and one store fault.
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
	PurchaseCancelledError("Purchase was cancelled."),
	StoreProblemError("There was a problem with the store."),
	ProductAlreadyPurchasedError("This product is already active for the user."),
	OperationAlreadyInProgressError("The operation is already in progress."),
	PaymentPendingError("The payment is pending.");

	final String description;

	PurchasesErrorCode(String description) {
		this.description = description;
	}
}
