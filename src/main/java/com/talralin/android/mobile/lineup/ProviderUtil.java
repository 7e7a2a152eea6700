/*
 * Static holder that ProviderZipCodeActivity fills with the lineup lookup result and
 * ProviderSelectionActivity reads, plus the result code that every provider screen returns to
 * close the whole chain.
 */
package com.talralin.android.mobile.lineup;

import com.talralin.android.api.model.ProviderLineupInfo;

public class ProviderUtil {

	public static ProviderLineupInfo  providerLineupInfo;
	public static boolean flag;
	/**
	 * Any provider screen that receives this result code sets it as its own result and finishes.
	 */
	public static final int RESULT_CLOSE_ALL = 101010101;
	
	
	public static ProviderLineupInfo getProviderLineupInfo() {
		return providerLineupInfo;
	}

	public static void setProviderLineupInfo(ProviderLineupInfo providerLineupInfo) {
		ProviderUtil.providerLineupInfo = providerLineupInfo;
	}
	
	public static boolean isFlag() {
		return flag;
	}

	public static void setFlag(boolean flag) {
		ProviderUtil.flag = flag;
	}

}
