/*
 * Disposable unit of work that ends in a commit or a rollback.
 */
package com.avast.web.session;

import com.avast.web.core.Disposable;

public interface Transaction extends Disposable {
	void rollback();
	void commit();
}
