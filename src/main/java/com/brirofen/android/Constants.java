package com.brirofen.android;

/**
 * Keys and fixed data of the SDK.
 */
class Constants {
	/**
	 * Key of the product catalog's API.
	 */
	static final String pid = "YOUR_CATALOG_PID";

	/**
	 * The three products the tutorial shows as favorites, as a catalog products array. Their images
	 * are bundled as drawables of the same names, and the first, at 14800 points with the default
	 * rate, is just covered by the 14810 points the tutorial shows.
	 */
	static final String favoritesString = "["
			+ "{\"id\":1,\"name\":\"Red prize\",\"price\":148,\"clickUrl\":\"http://prized.example/tutorial/1\","
			+ "\"brand\":{\"id\":\"1\",\"name\":\"Red Label\",\"url\":\"http://prized.example/brand/1\"},"
			+ "\"image\":{\"sizes\":{\"Small\":{\"sizeName\":\"Small\",\"width\":30,\"height\":40,\"url\":\"http://images.prized.example/tutorial/bf576995eb7644a741af5c9afd1e28b0_best.jpg\"},\"Medium\":{\"sizeName\":\"Medium\",\"width\":120,\"height\":160,\"url\":\"http://images.prized.example/tutorial/bf576995eb7644a741af5c9afd1e28b0_best.jpg\"},\"Large\":{\"sizeName\":\"Large\",\"width\":240,\"height\":320,\"url\":\"http://images.prized.example/tutorial/bf576995eb7644a741af5c9afd1e28b0_best.jpg\"},\"IPhoneSmall\":{\"sizeName\":\"IPhoneSmall\",\"width\":90,\"height\":120,\"url\":\"http://images.prized.example/tutorial/bf576995eb7644a741af5c9afd1e28b0_best.jpg\"},\"IPhone\":{\"sizeName\":\"IPhone\",\"width\":300,\"height\":400,\"url\":\"http://images.prized.example/tutorial/bf576995eb7644a741af5c9afd1e28b0_best.jpg\"},\"Original\":{\"sizeName\":\"Original\",\"url\":\"http://images.prized.example/tutorial/bf576995eb7644a741af5c9afd1e28b0_best.jpg\"}}}}"
			+ ",{\"id\":2,\"name\":\"Green prize\",\"price\":120,\"clickUrl\":\"http://prized.example/tutorial/2\","
			+ "\"brand\":{\"id\":\"2\",\"name\":\"Green Label\",\"url\":\"http://prized.example/brand/2\"},"
			+ "\"image\":{\"sizes\":{\"Small\":{\"sizeName\":\"Small\",\"width\":30,\"height\":40,\"url\":\"http://images.prized.example/tutorial/b_6635886eefc69e0b4947f3d2ebef75e2_best.jpg\"},\"Medium\":{\"sizeName\":\"Medium\",\"width\":120,\"height\":160,\"url\":\"http://images.prized.example/tutorial/b_6635886eefc69e0b4947f3d2ebef75e2_best.jpg\"},\"Large\":{\"sizeName\":\"Large\",\"width\":240,\"height\":320,\"url\":\"http://images.prized.example/tutorial/b_6635886eefc69e0b4947f3d2ebef75e2_best.jpg\"},\"IPhoneSmall\":{\"sizeName\":\"IPhoneSmall\",\"width\":90,\"height\":120,\"url\":\"http://images.prized.example/tutorial/b_6635886eefc69e0b4947f3d2ebef75e2_best.jpg\"},\"IPhone\":{\"sizeName\":\"IPhone\",\"width\":300,\"height\":400,\"url\":\"http://images.prized.example/tutorial/b_6635886eefc69e0b4947f3d2ebef75e2_best.jpg\"},\"Original\":{\"sizeName\":\"Original\",\"url\":\"http://images.prized.example/tutorial/b_6635886eefc69e0b4947f3d2ebef75e2_best.jpg\"}}}}"
			+ ",{\"id\":3,\"name\":\"Violet prize\",\"price\":99,\"clickUrl\":\"http://prized.example/tutorial/3\","
			+ "\"brand\":{\"id\":\"3\",\"name\":\"Violet Label\",\"url\":\"http://prized.example/brand/3\"},"
			+ "\"image\":{\"sizes\":{\"Small\":{\"sizeName\":\"Small\",\"width\":30,\"height\":40,\"url\":\"http://images.prized.example/tutorial/c_00320ff7a0998e2058b03da9802de686_best.jpg\"},\"Medium\":{\"sizeName\":\"Medium\",\"width\":120,\"height\":160,\"url\":\"http://images.prized.example/tutorial/c_00320ff7a0998e2058b03da9802de686_best.jpg\"},\"Large\":{\"sizeName\":\"Large\",\"width\":240,\"height\":320,\"url\":\"http://images.prized.example/tutorial/c_00320ff7a0998e2058b03da9802de686_best.jpg\"},\"IPhoneSmall\":{\"sizeName\":\"IPhoneSmall\",\"width\":90,\"height\":120,\"url\":\"http://images.prized.example/tutorial/c_00320ff7a0998e2058b03da9802de686_best.jpg\"},\"IPhone\":{\"sizeName\":\"IPhone\",\"width\":300,\"height\":400,\"url\":\"http://images.prized.example/tutorial/c_00320ff7a0998e2058b03da9802de686_best.jpg\"},\"Original\":{\"sizeName\":\"Original\",\"url\":\"http://images.prized.example/tutorial/c_00320ff7a0998e2058b03da9802de686_best.jpg\"}}}}"
			+ "]";
}
