package com.velsavio.inapppurchases;

public final class R {
	public static final class layout {
		public static final int progress_view = 2131296311;
		public static final int activity_test_in_app_purchase = 2131296284;
		private layout() {}
	}

	public static final class string {
		public static final int title_activity_test_in_app_purchase = 2131427431;
		public static final int hello_world = 2131427423;
		public static final int app_name = 2131427368;
		private string() {}
	}

	public static final class drawable {
		public static final int close_webpage_small = 2131099735;
		public static final int close_webpage_big = 2131099734;
		private drawable() {}
	}

	public static final class id {
		public static final int mainTextView = 2131165289;
		public static final int webview_with_webpage = 2131165393;
		public static final int close_webpage_clickable = 2131165239;
		public static final int progressBar1 = 2131165336;
		private id() {}
	}

	private R() {}
}
