/*
 * Holds sixteen fixed int constants in two families, REV_ and WS_, and each family has a pair
 * numbered 1 and 2 for each of the letters B, C, D and E. The class is final and holds nothing
 * else, so it serves only as a shared place for these package-visible values.
 */
package com.att.uverseconnected;

final class CSParve64Config {
	
	protected static final int REV_B1 = -1396992403;

	protected static final int REV_B2 = 1708849391;

	protected static final int REV_C1 = -1651782415;

	protected static final int REV_C2 = 413217561;

	protected static final int REV_D1 = 2032963901;

	protected static final int REV_D2 = 1824744093;

	protected static final int REV_E1 = -1328225133;

	protected static final int REV_E2 = 1082356119;

	protected static final int WS_B1 = 817042533;

	protected static final int WS_B2 = 1488610021;

	protected static final int WS_C1 = 957654963;

	protected static final int WS_C2 = 1525158095;

	protected static final int WS_D1 = 2008139383;

	protected static final int WS_D2 = 224458411;

	protected static final int WS_E1 = -1584789045;

	protected static final int WS_E2 = -530701063;

}
