package com.evsavio.android.rewards;

/**
 * Stand-in for the rewards service's client, which is not to be had here. The user has not
 * accepted the service's statements until a test says so; then a shop opens for any source id.
 */
public class EvsaVioClient {
	public static final String BASE_URL = "https://rewards.evsavio.example/";

	private static final EvsaVioClient INSTANCE = new EvsaVioClient();

	private boolean statementsAccepted = false;

	public static EvsaVioClient getInstance() {
		return INSTANCE;
	}

	public void setStatementsAccepted(boolean accepted) {
		statementsAccepted = accepted;
	}

	public void initializeShop(String sourceId, ShopInitializationListener listener) {
		if (sourceId == null || sourceId.isEmpty()) {
			listener.onError(new IllegalArgumentException("No source id"));
		} else if (!statementsAccepted) {
			listener.onStatementsUnaccepted();
		} else {
			listener.onSuccess(BASE_URL + "shop/" + sourceId);
		}
	}
}
