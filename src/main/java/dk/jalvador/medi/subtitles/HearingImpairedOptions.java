/*
 * Four hearing-impaired subtitle policies, each with a numeric id and a display text; fromId turns
 * a stored id back into a policy.
 */
package dk.jalvador.medi.subtitles;

public enum HearingImpairedOptions
{
	Allow(0, "Prefer non-hearing impaired subtitles"),
	Disallow(1, "Don't download subtitles for hearing impaired"),
	Prefer(2,"Prefer hearing impaired subtitles"),
	Require(3,"Only download hearing impaired subtitles");
	
	private String name;
	private int id;
	
	HearingImpairedOptions(int id, String name) {
		this.name = name;
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Scans the values in declaration order; an id with no match, such as 7, falls back to Allow.
	 */
	public static HearingImpairedOptions fromId(int id) {
		for(HearingImpairedOptions o : values()) {
			if (id == o.getId())
				return o;
		}
		
		// Shouldn't happen, but just in case..
		return HearingImpairedOptions.Allow;
	}
}
