/*
 * Wraps an AppAuthorizationCallable in a FutureTask and keeps a reference to it, so code holding
 * the future can reach the same provider the task runs.
 */
package com.beltetor.sdk.comm.auth;

import com.beltetor.sdk.comm.CommContext;

import java.util.concurrent.FutureTask;

final class AppAuthorizationFuture extends FutureTask<String> {
	private final AppAuthorizationCallable _callable;

	protected AppAuthorizationFuture(CommContext commContext) {
		this(new AppAuthorizationCallable(commContext));
	}

	private AppAuthorizationFuture(AppAuthorizationCallable callable) {
		super(callable);
		if (callable == null) {
			throw new IllegalArgumentException("'callable' cannot be NULL");
		}
		this._callable = callable;
	}

	/**
	 * After get() completes, the provider's TTL and flags read here reflect that run.
	 */
	public final AppAuthorizationProviderInterface getAppAuthorizer() {
		return this._callable.getAppAuthorizer();
	}
}
