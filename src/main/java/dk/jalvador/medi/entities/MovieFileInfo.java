package dk.jalvador.medi.entities;

import dk.jalvador.medi.utils.PathHelper;

import java.io.File;

public class MovieFileInfo extends MediaInfo {

	public MovieFileInfo(String title, String format, String group) {
		super(title, format, group);
	}
	
	public static MovieFileInfo from(File file)
	{
		return fromFile(file.getName());
	}

	public static MovieFileInfo from(MediaFile file)
	{
		return fromFile(file.getName());
	}
	
	/**
	 * Needs at least two name parts, and the last is never read. Parts [movie, title, 1080p, grp,
	 * mkv] give title "movie title", format "1080p" and group "grp". Any name with two or more
	 * parts yields a result.
	 */
	public static MovieFileInfo fromFile(String name)
	{
		MovieFileInfo info = null;
		
		if (name != null) {

			String[] nameSplits = PathHelper.split(name);

			if (nameSplits != null && nameSplits.length >= 2) {

				StringBuilder titleSb = new StringBuilder();
				String format = null;
				String group = null;
				boolean finishedParsingTitle = false;

				for (int i=0; i<nameSplits.length-1; i++) {                                        

					String split = nameSplits[i];

					if (nameSplits.length > 2 && i == nameSplits.length-2) {

						// If length of nameSplits is larger than 2, there is more than a title.
						// In that case, we continue until we have found a potential group and then break.
						group = split;
						break;
					}
					
					if (!finishedParsingTitle) {

						if (MediaInfo.isFormatString(split)) {

							finishedParsingTitle = true;
							format = split.toLowerCase();

						} else {

							titleSb.append(split).append(" ");
						}
					}
				}

				info = new MovieFileInfo(titleSb.toString().trim(), format, group);
			}
		}
		
		return info;
	}
}
