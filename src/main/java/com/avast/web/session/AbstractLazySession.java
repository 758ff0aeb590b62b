/*
 * Session whose underlying resource is created only on first use, and which keeps one transaction
 * context. The first startTransaction creates the context and returns a flat transaction that
 * commits, rolls back and cleans up through the subclass hooks. Any later start while a context
 * exists returns a nested transaction: its commit does nothing and its rollback only marks the
 * context ROLLBACK_PENDING. The context is applied to the resource when the transaction starts if
 * the resource exists, or else right after the resource is lazily created.
 */
package com.avast.web.session;

import com.avast.web.core.Disposable;
import com.avast.web.core.EventSubscriber;
import com.avast.web.util.Functions;

import java.sql.Connection;
import java.util.EventObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLazySession<TResource> implements ApplicationSession {
	private static Logger logger = LoggerFactory.getLogger(AbstractLazySession.class);

	
	/**
	 * Runs on each getResource call while the resource is still null, so a factory that returns
	 * null is called again next time.
	 */
	private Functions.Func0<TResource> resourceFactory;
	
	protected Disposable.DisposableEventSubscriber subscriber = new Disposable.DisposableEventSubscriber();
	
	/**
	 * Null until the first startTransaction. While it is non-null, further starts return nested
	 * transactions.
	 */
	protected TransactionContext transactionContext;
	
	private TResource resource;
	
	protected TResource getResource() {
		if(resource == null) {
			logger.debug("Lazily initializing internal resource.");
			resource = resourceFactory.execute();
			// Applies a transaction context that was started before the resource existed.
			applyTransactionContext();
		}
		
		return resource;
	}
	
	/**
	 * Reads the resource without creating it, so callers can tell whether it exists yet.
	 */
	protected TResource getResourceInternal() {
		return resource;
	}
	
	protected AbstractLazySession(Functions.Func0<TResource> resourceFactory) {
		this.resourceFactory = resourceFactory;
	}
	
	@Override
	public EventSubscriber<EventObject> onDispose() {
		return subscriber;
	}
	
	@Override
	public Transaction startTransaction() {
		return startTransaction(Connection.TRANSACTION_READ_COMMITTED);
	}
	
	@Override
	public Transaction startTransaction(int isolationLevel) {
		// A nested start ignores its isolationLevel; the outer context keeps its own level.
		if(transactionContext == null) {
			transactionContext = new TransactionContext(isolationLevel);
			
			// Without a resource, getResource applies the context later.
			if(getResourceInternal() != null) {
				applyTransactionContext();
			}
			
			return new FlatTransaction(this);
		} else {
			return new NestedTransaction(this);
		}
	}
	
	/**
	 * Inner transaction: it only records a rollback request on the shared context, and the outer
	 * flat transaction does the actual commit or rollback.
	 */
	public static class NestedTransaction extends AbstractTransaction {
		private AbstractLazySession session;

		public NestedTransaction(AbstractLazySession session) {
			this.session = session;
		}
		
		@Override
		public void commitInternal() {
			// does nothing on commit
		}

		@Override
		public void rollbackInternal() {
			session.getTransactionContext().setStatus(TransactionContext.TransactionContextStatus.ROLLBACK_PENDING);
		}

		@Override
		public void disposeInternal() {
		}
	};

	/**
	 * Outermost transaction; its commit, rollback and dispose call the session's abstract hooks
	 * directly.
	 */
	static class FlatTransaction extends AbstractTransaction {
		private AbstractLazySession session;

		public FlatTransaction(AbstractLazySession session) {
			this.session = session;
		}

		@Override
		public void commitInternal() {
			session.commit();
		}

		@Override
		public void rollbackInternal() {
			session.rollback();
		}
		
		@Override
		public void disposeInternal() {
			session.cleanTransactionContext();
		}
	}
	
	/**
	 * Isolation level and status of the active transaction. Status starts OPEN, and only a nested
	 * rollback sets it to ROLLBACK_PENDING.
	 */
	public static class TransactionContext {
		
		private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		
		private TransactionContextStatus status = TransactionContextStatus.OPEN;
		
		public enum TransactionContextStatus {
			OPEN,
			ROLLBACK_PENDING
		};

		
		public TransactionContext(int isolationLevel) {
			this.isolationLevel = isolationLevel;
		}

		public int getIsolationLevel() {
			return isolationLevel;
		}

		public TransactionContextStatus getStatus() {
			return status;
		}

		public void setStatus(TransactionContextStatus status) {
			this.status = status;
		}
	}
	
	public TransactionContext getTransactionContext() {
		return transactionContext;
	}
	
	abstract protected void applyTransactionContext();
	public abstract void cleanTransactionContext();
	public abstract void commit();
	public abstract void rollback();
}
