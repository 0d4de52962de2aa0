package com.solletia.nscreen.adapter.music.api.id3.util;

/**
 * 流派编码转换：ID3v1流派号或ID3v2.3 TCON文本转为流派名称
 */
public class GenreUtil
{
	/** ID3v1 genre table with the Winamp extensions, indexed by genre number. */
	private static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz",
		"Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
		"Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno",
		"Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental",
		"Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul",
		"Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
		"Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk",
		"Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical",
		"Rock & Roll", "Hard Rock", "Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion",
		"Bebob", "Latin", "Revival", "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock",
		"Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band",
		"Chorus", "Easy Listening", "Acoustic", "Humour", "Speech", "Chanson", "Opera",
		"Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove", "Satire",
		"Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad",
		"Rhythmic Soul", "Freestyle", "Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House",
		"Dance Hall", "Goa", "Drum & Bass", "Club-House", "Hardcore", "Terror", "Indie", "BritPop",
		"Negerpunk", "Polsk Punk", "Beat", "Christian Gangsta Rap", "Heavy Metal", "Black Metal",
		"Crossover", "Contemporary Christian", "Christian Rock", "Merengue", "Salsa",
		"Thrash Metal", "Anime", "JPop", "Synthpop"
	};

	/**
	 * @param genre "17" (ID3v1 byte as text, negative above 127), "(17)", "(17)Rock", "Rock",
	 *            "(RX)" or "(CR)"
	 * @return the genre name; null for none or an unknown number, other text unchanged
	 */
	public static String getGenre( String genre )
	{
		if (genre == null)
		{
			return null;
		}
		String text = genre.trim();
		if (text.startsWith("(") && !text.startsWith("(("))
		{
			int end = text.indexOf(')');
			if (end > 0)
			{
				String ref = text.substring(1, end);
				String refinement = text.substring(end + 1).trim();
				if (refinement.length() > 0)
				{
					return refinement;
				}
				if ("RX".equals(ref))
				{
					return "Remix";
				}
				if ("CR".equals(ref))
				{
					return "Cover";
				}
				text = ref;
			}
		}
		try
		{
			// a signed ID3v1 byte: -1 is 255, "no genre"
			int code = Integer.parseInt(text) & 0xFF;
			return code < GENRES.length ? GENRES[code] : null;
		}
		catch (NumberFormatException e)
		{
			return text.startsWith("((") ? text.substring(1) : text;
		}
	}
}
