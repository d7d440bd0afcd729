/*
 * Four fixed labels that a Resolution carries in its notes field.
 */
package com.melmelin.mapp.model.youtube;

public enum ResolutionNote
{
	HD, MHD, LHD, XLHD
}
