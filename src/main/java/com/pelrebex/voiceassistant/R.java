package com.pelrebex.voiceassistant;

public final class R {
	private R() {}

	public static final class color {
		public static int black = 0x7f050021;
		public static int blue = 0x7f050022;
		public static int gray = 0x7f050039;
		public static int gray_bg = 0x7f05003a;
		public static int gray_dark = 0x7f05003b;
		public static int gray_light = 0x7f05003c;
		public static int primary = 0x7f05004d;
		public static int primary_dark = 0x7f05004e;
		public static int red = 0x7f050057;
		public static int white = 0x7f050066;

		private color() {}
	}
	public static final class drawable {
		public static int ic_notification = 0x7f07005d;

		private drawable() {}
	}
	public static final class id {
		public static int btnAsrSettings = 0x7f080041;
		public static int btnBatteryOpt = 0x7f080042;
		public static int btnConference = 0x7f080043;
		public static int btnGuide = 0x7f080044;
		public static int btnLogin = 0x7f080045;
		public static int btnLogout = 0x7f080046;
		public static int btnSendCode = 0x7f080047;
		public static int btnStart = 0x7f080048;
		public static int btnStop = 0x7f080049;
		public static int btnTabPhone = 0x7f08004a;
		public static int btnTabWeChat = 0x7f08004b;
		public static int etBindCode = 0x7f08005d;
		public static int etCode = 0x7f08005e;
		public static int etPhone = 0x7f08005f;
		public static int layoutLogin = 0x7f08006e;
		public static int layoutMain = 0x7f08006f;
		public static int panelPhone = 0x7f08007f;
		public static int panelWechat = 0x7f080080;
		public static int switchConference = 0x7f0800a2;
		public static int tvAsrCorrectionHint = 0x7f0800bb;
		public static int tvPartialText = 0x7f0800bc;
		public static int tvResult = 0x7f0800bd;
		public static int tvStatus = 0x7f0800be;
		public static int tvUserId = 0x7f0800bf;
		public static int tvUserName = 0x7f0800c0;

		private id() {}
	}
	public static final class layout {
		public static int activity_main = 0x7f0b001c;

		private layout() {}
	}
	public static final class string {
		public static int app_name = 0x7f0c001c;

		private string() {}
	}
	public static final class style {
		public static int Theme_VoiceAssistant = 0x7f0d010e;

		private style() {}
	}
	public static final class xml {
		public static int backup_rules = 0x7f0f0000;

		private xml() {}
	}
}
