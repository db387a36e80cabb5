package com.cynera.directcontrol;

public final class  R
{
	/** Style resources */
	public static final class style 
	{
		public static final int UnityThemeSelector = 0x7f040000;
	};

	/** String resources */
	public static final class string
	{
		public static final int app_name = 0x7f030000;
	};

	/** App's drawable resources */
	public static final class drawable
	{
		public static final int app_banner = 0x7f020000;
		public static final int app_icon = 0x7f020001;
	};

	/** Attribute resources */
	public static final class attr {};
}
