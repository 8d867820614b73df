package de.eldabex.picloud;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int	back			= 0x7f020000;
		public static final int	dir				= 0x7f020001;
		public static final int	doc				= 0x7f020002;
		public static final int	ic_action_search	= 0x7f020003;
		public static final int	ic_launcher		= 0x7f020004;
		public static final int	item_background	= 0x7f020005;
	}

	public static final class id {
		public static final int	List		= 0x7f070010;
		public static final int	Title		= 0x7f07000f;
		public static final int	about		= 0x7f070000;
		public static final int	btn_Cancel	= 0x7f07000d;
		public static final int	btn_Choose	= 0x7f07000e;
		public static final int	btn_Ok		= 0x7f07000c;
		public static final int	button1		= 0x7f070003;
		public static final int	checkBox1	= 0x7f07000b;
		public static final int	imageView1	= 0x7f070001;
		public static final int	inp_Passwort	= 0x7f07000a;
		public static final int	inp_User	= 0x7f070008;
		public static final int	itemlist	= 0x7f070004;
		public static final int	menu_settings	= 0x7f070013;
		public static final int	server_picture	= 0x7f070005;
		public static final int	server_text	= 0x7f070006;
		public static final int	text		= 0x7f070012;
		public static final int	textView1	= 0x7f070002;
		public static final int	toast_layout_root	= 0x7f070011;
		public static final int	txt_Passwort	= 0x7f070009;
		public static final int	txt_Username	= 0x7f070007;
	}

	public static final class layout {
		public static final int	about				= 0x7f030000;
		public static final int	activity_main		= 0x7f030001;
		public static final int	activity_masterpass	= 0x7f030002;
		public static final int	item				= 0x7f030003;
		public static final int	login				= 0x7f030004;
		public static final int	login2				= 0x7f030005;
		public static final int	server				= 0x7f030006;
		public static final int	toast				= 0x7f030007;
	}

	public static final class menu {
		public static final int	activity_main		= 0x7f060000;
		public static final int	activity_masterpass	= 0x7f060001;
	}

	public static final class string {
		public static final int	menu_settings		= 0x7f040019;
		public static final int	title_activity_masterpass	= 0x7f04001a;
		public static final int	txt_Abbrechen		= 0x7f040009;
		public static final int	txt_Adresse			= 0x7f04000e;
		public static final int	txt_Anlegen			= 0x7f04000c;
		public static final int	txt_AppName			= 0x7f040000;
		public static final int	txt_Beenden			= 0x7f040005;
		public static final int	txt_BeendenFrage	= 0x7f040007;
		public static final int	txt_Down			= 0x7f040012;
		public static final int	txt_Empty			= 0x7f040001;
		public static final int	txt_First			= 0x7f040018;
		public static final int	txt_Info			= 0x7f04000d;
		public static final int	txt_Ja				= 0x7f04000a;
		public static final int	txt_Master			= 0x7f040006;
		public static final int	txt_Nein			= 0x7f04000b;
		public static final int	txt_OK				= 0x7f040008;
		public static final int	txt_Open			= 0x7f040011;
		public static final int	txt_Passwort		= 0x7f040010;
		public static final int	txt_Paste			= 0x7f040013;
		public static final int	txt_Settings		= 0x7f040003;
		public static final int	txt_Speichern		= 0x7f040017;
		public static final int	txt_Title			= 0x7f040004;
		public static final int	txt_Username		= 0x7f04000f;
		public static final int	txt_Waehlen			= 0x7f040014;
		public static final int	txt_Webdavanmeldung	= 0x7f040015;
		public static final int	txt_Welcome			= 0x7f040002;
		public static final int	txt_loeschennachricht	= 0x7f040016;
	}

	public static final class style {
		public static final int	AppTheme			= 0x7f050000;
	}
}
