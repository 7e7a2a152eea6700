/*
 * Holds the formats available for the one program named by ProgramId.
 */
package com.talralin.android.api.model;

import java.util.List;

public class ProgramFormatsInfo
{
	public long ProgramId;
	public List<ProgramFormat> Formats;
}
