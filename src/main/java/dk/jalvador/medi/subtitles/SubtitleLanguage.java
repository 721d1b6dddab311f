/*
 * Subtitle languages, each with a display name, a short code used as its id, and for most an extra
 * numeric Podnapisi id. fromId resolves a code to a language. SubtitleFetcher passes the user's
 * preferred languages to every provider and to SubtitleResultComparer, where the order of that
 * list sets the sort priority.
 */
package dk.jalvador.medi.subtitles;

public enum SubtitleLanguage {
	/**
	 * None has an empty id, and fromId rejects empty input, so None only comes back from fromId as
	 * the fallback.
	 */
	None("None", ""),

	Albanian("Albanian", "alb", 29),

	Arabic("Arabic", "ara", 12),

	Armenian("Armenian", "arm"),

	Basque("Basque", "baq"),

	Belarusian("Belarusian", "bel", 50),

	Bengali("Bengali", "ben"),

	Bosnian("Bosnian", "bos", 10),

	Brazilian("Brazilian", "pob", 48),

	Breton("Breton", "bre"),

	Bulgarian("Bulgarian", "bul", 33),

	Catalan("Catalan", "cat", 53),

	Chinese("Chinese", "chi", 17),

	Croatian("Croatian", "hrv", 38),

	Czech("Czech", "cze",7),

	Danish("Danish", "dan", 24),

	Dutch("Dutch", "dut", 23),

	English("English", "eng", 2),

	Experanto("Esperanto", "epo"),

	Estonian("Estonian", "est", 20),

	Farsi("Farsi", "per", 52),

	Finnish("Finnish", "fin", 31),

	French("French", "fre", 8),

	Galician("Galician", "glg"),

	Georgian("Georgian", "geo"),

	German("German", "ger", 5),

	Greek("Greek", "ell", 16),

	Greenlandic("Greenlandic", "kal", 57),

	Hebrew("Hebrew", "heb", 22),

	Hindi("Hindi", "hin", 42),

	Hungarian("Hungarian", "hun", 15),

	Icelandic("Icelandic", "ice", 6),

	Indonesian("Indonesian", "ind", 54),

	Irish("Irish", "gle", 49),

	Italian("Italian", "ita", 9),

	Japanese("Japanese", "jpn", 11),

	Kazakh("Kazakh", "kaz", 58),

	Korean("Korean", "kor", 4),

	Latvian("Latvian", "lav", 21),

	Lithuanian("Lithuanian", "lit", 19),

	Luxembourgish("Luxembourgish", "ltz"),

	Macedonian("Macedonian", "mac", 35),

	Malay("Malay", "may", 55),

	Mandarin("Mandarin", "cmn", 40),

	Norwegian("Norwegian", "nor", 3),

	Occitan("Occitan", "oci"),

	Polish("Polish", "pol", 26),

	Portuguese("Portuguese", "por", 32),

	Romanian("Romanian", "rum", 13),

	Russian("Russian", "rus", 27),

	Serbian("Serbian", "scc", 36),

	Sinhala("Sinhala", "sin", 56),

	Slovak("Slovak", "slo", 37),

	Slovenian("Slovenian", "slv", 1),

	Spanish("Spanish", "spa", 28),

	Swedish("Swedish", "swe", 25),

	Syriac("Syriac", "syr"),

	Tagalog("Tagalog", "tgl"),

	Thai("Thai", "tha", 44),

	Turkish("Turkish", "tur", 30),

	Ukrainian("Ukrainian", "ukr", 46),

	Urdu("Urdu", "urd"),

	Vietnamese("Vietnamese", "vie", 51);

	private String name;
	/**
	 * Boxed so that languages built with the two-argument constructor, such as Armenian, keep null
	 * here rather than zero.
	 */
	private Integer podnapisiId;
	private String id;

	SubtitleLanguage(String name, String id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * Chains to the two-argument constructor first, then sets the numeric id.
	 */
	SubtitleLanguage(String name, String id, int podnapisiId) {
		this(name, id);
		this.podnapisiId = podnapisiId;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns null for languages without a numeric id, so callers must check before unboxing.
	 */
	public Integer getPodnapisiId() {
		return podnapisiId;
	}
	
	public String getId() {
		return id;
	}

	/**
	 * Compares case-insensitively against each code in declaration order, so "ENG" gives English;
	 * null, empty or unknown input yields None.
	 */
	public static SubtitleLanguage fromId(String id) {
		if (id != null && id.length() > 0) {
			for (SubtitleLanguage s : SubtitleLanguage.values()) {
				if (String.CASE_INSENSITIVE_ORDER.compare(id, s.getId()) == 0)
					return s;
			}
		}
		return SubtitleLanguage.None;
	}
}
