/*
 * Transaction life cycle states; commit and rollback are allowed only in OPEN.
 */
package com.avast.web.session;

enum TransactionStatus {
	OPEN,
	COMMITTED,
	ROLLED_BACK,
	DISPOSED
}
