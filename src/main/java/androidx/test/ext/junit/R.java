package androidx.test.ext.junit;

public final class R {
	private R() {
	}

	public final static class style {
		public static final int WhiteBackgroundDialogTheme = 0x7f0f017f;
		public static final int WhiteBackgroundTheme = 0x7f0f0180;

		private style() {
		}
	}
}
