/*
 * Base transaction that enforces a status life cycle around subclass hooks. commit and rollback
 * run only while the status is OPEN; each calls its hook, then records COMMITTED or ROLLED_BACK.
 * dispose rolls back a transaction that is still open, runs the dispose hook, marks it DISPOSED
 * and notifies the onDispose subscribers.
 */
package com.avast.web.session;

import com.avast.web.core.Disposable;
import com.avast.web.core.EventSubscriber;

import java.util.EventObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractTransaction implements Transaction {
	private static Logger logger = LoggerFactory.getLogger(AbstractTransaction.class);
	
	protected TransactionStatus status = TransactionStatus.OPEN;
	
	protected Disposable.DisposableEventSubscriber subscriber = new Disposable.DisposableEventSubscriber();

	@Override
	public void commit() {
		logger.debug("Committing the transaction.");
		checkOpenStatus();
		
		commitInternal();
		// The status is set only after the hook returns. If commitInternal throws, the status
		// stays OPEN and a later dispose rolls back.
		status = TransactionStatus.COMMITTED;
	}
	
	@Override
	public void rollback() {
		logger.debug("Rolling the transaction back.");
		checkOpenStatus();
		
		rollbackInternal();
		status = TransactionStatus.ROLLED_BACK;
	}

	@Override
	public void dispose() {
		logger.debug("Disposing the transaction");
		try {
			// A second dispose skips the rollback, but it runs disposeInternal and fires the event
			// again.
			if(status == TransactionStatus.OPEN) {
				rollback();
			}
		} finally {
			// Disposed even if the rollback throws, so the context is cleared.
			disposeInternal();
			status = TransactionStatus.DISPOSED;
			
			subscriber.invoke(new EventObject(this));
		}
	}
	
	public abstract void commitInternal();
	public abstract void rollbackInternal();
	public abstract void disposeInternal();

	@Override
	public EventSubscriber<EventObject> onDispose() {
		return subscriber;
	}
	
	private void checkOpenStatus() {
		if(status != TransactionStatus.OPEN) {
			// For example, a commit after a rollback fails with "Invalid transaction status!
			// (ROLLED_BACK)."
			throw new IllegalStateException(String.format("Invalid transaction status! (%s).", status));
		}
	}
}
