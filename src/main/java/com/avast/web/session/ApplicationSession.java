/*
 * Disposable session that starts transactions, optionally at an isolation level.
 */
package com.avast.web.session;

import com.avast.web.core.Disposable;

public interface ApplicationSession extends Disposable {
	Transaction startTransaction(int isolationLevel);
	Transaction startTransaction();
}
