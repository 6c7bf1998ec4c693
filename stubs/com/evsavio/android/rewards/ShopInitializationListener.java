package com.evsavio.android.rewards;

/**
 * Stand-in for the rewards SDK's callback of EvsaVioClient.initializeShop.
 */
public interface ShopInitializationListener {
	void onSuccess(String shopUrl);

	void onStatementsUnaccepted();

	void onError(Throwable t);
}
