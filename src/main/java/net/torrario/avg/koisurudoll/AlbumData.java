package net.torrario.avg.koisurudoll;

import java.util.ArrayList;
import java.util.List;

/**
 * The album: one CG name per line of "album.txt"; an entry's line number is its album flag.
 */
public class AlbumData {
	public final List<String> names = new ArrayList<String>();

	public AlbumData(TStorage storage) {
		for (String line : storage.loadText("album.txt")) {
			line = line.trim();
			if (line.length() != 0 && line.charAt(0) != ';') {
				names.add(line.toLowerCase());
			}
		}
	}

	public int getAlbumGlobalIndex(String name) {
		// Lower-cased to match the stored names, so the lookup ignores case; -1 when the name is
		// not listed.
		return names.indexOf(name.toLowerCase());
	}
}
