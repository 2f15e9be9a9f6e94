package com.jallalin;

public final class R {
	public static final class drawable {
		public static final int		icon							= 0x7f0200c0;
	}

	public static final class layout {
		public static final int		main							= 0x7f040067;
	}

	public static final class string {
		public static final int		app_name						= 0x7f08014e;
		public static final int		hello							= 0x7f08015e;

	}
}
