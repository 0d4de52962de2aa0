package com.solletia.nscreen.adapter.music;

public final class R {
	public static final class attr {
	}

    public static final class color {
		public static final int song_name_color = 0x7f040000;
		public static final int text_color_black = 0x7f040004;
		public static final int text_color_blue = 0x7f040008;
		public static final int text_color_grey = 0x7f040005;
		public static final int text_color_red = 0x7f040007;
		public static final int text_color_white = 0x7f040003;
		public static final int text_color_yellow = 0x7f040006;
		public static final int transparent = 0x7f040002;
		public static final int transparents = 0x7f040001;
	}

    public static final class dimen {
		public static final int progress_bar_margin = 0x7f050000;
		public static final int text_size_large = 0x7f050001;
		public static final int text_size_medium = 0x7f050002;
	}

    public static final class drawable {
		public static final int albumart_bg = 0x7f020000;
		public static final int albumart_bg1 = 0x7f020001;
		public static final int albumart_bg2 = 0x7f020002;
		public static final int albumart_classic = 0x7f020003;
		public static final int albumart_default = 0x7f020004;
		public static final int albumart_jazz = 0x7f020005;
		public static final int albumart_pop = 0x7f020006;
		public static final int albumart_rock = 0x7f020007;
		public static final int bg1 = 0x7f020008;
		public static final int buffer_bg = 0x7f020009;
		public static final int buffering_progress = 0x7f02000a;
		public static final int buffering_rotate = 0x7f02000b;
		public static final int buffering_rotate_fream = 0x7f02000c;
		public static final int ic_volume = 0x7f02000d;
		public static final int icon = 0x7f02000e;
		public static final int music_mute = 0x7f02000f;
		public static final int progress_bg = 0x7f020010;
		public static final int seek_thumb_drawable = 0x7f020011;
		public static final int seek_thumb_normal = 0x7f020012;
		public static final int seek_thumb_pressed = 0x7f020013;
		public static final int seekbar_style = 0x7f020014;
		public static final int volume_bg = 0x7f020015;
	}

    public static final class id {
		public static final int buffering_layout = 0x7f080006;
		public static final int currPostion = 0x7f080009;
		public static final int music_mute = 0x7f080000;
		public static final int progress_bar = 0x7f08000a;
		public static final int progress_buffering = 0x7f080007;
		public static final int songAblum = 0x7f080003;
		public static final int songArt = 0x7f080002;
		public static final int songLyric = 0x7f080004;
		public static final int songName = 0x7f080001;
		public static final int songThumb = 0x7f080005;
		public static final int text_buffering = 0x7f080008;
		public static final int totalPostion = 0x7f08000b;
		public static final int volume = 0x7f08000f;
		public static final int volume_icon = 0x7f08000d;
		public static final int volume_layout = 0x7f08000c;
		public static final int volume_seekbar = 0x7f08000e;
	}

    public static final class layout {
		public static final int main = 0x7f030000;
	}

    public static final class string {
		public static final int app_name = 0x7f060001;
		public static final int application_shut_down = 0x7f060010;
		public static final int buffering_update = 0x7f06000e;
		public static final int download_lyric_fail = 0x7f060005;
		public static final int durationformatlong = 0x7f060003;
		public static final int durationformatshort = 0x7f060002;
		public static final int error_text_invalid_progressive_playback = 0x7f06000c;
		public static final int error_text_unknown = 0x7f06000d;
		public static final int hello = 0x7f060000;
		public static final int initializing = 0x7f060011;
		public static final int loading = 0x7f06000b;
		public static final int msg_error = 0x7f06000f;
		public static final int msg_music_album = 0x7f060007;
		public static final int msg_music_artist = 0x7f060008;
		public static final int msg_music_title = 0x7f060006;
		public static final int msg_play_end = 0x7f06000a;
		public static final int msg_remote_server_disconnect = 0x7f060009;
		public static final int no_lyric = 0x7f060004;
	}

    public static final class style {
		public static final int TextStyle = 0x7f070000;
		public static final int TextStyle_ShadowStyleForWhite = 0x7f070001;
	}
}
