/*
 * Builds the game's settings from the lines of "settings.txt". Each kept line is cut at its first
 * ':' into a name and a value, both trimmed, and the name picks one field. Names that match no
 * field are ignored. A name given twice keeps its later value. A setting that is never named stays
 * false, 0 or null.
 */
package net.torrario.avg.koisurudoll;

/**
 * The game's settings, read from "settings.txt" in the assets: "name:value" lines, blank and
 * ';' lines skipped.
 */
public class Settings {
	public boolean downloadDisabled;
	public int globalFlagSize;
	public int selectFlagSize;
	public int albumFlagSize;
	public int memoryFlagSize;
	public int kidokuFlagSize;
	public int localFlagSize;
	public String startupScript01;
	public String startupScript02;
	public String startupScript03;
	public int tryalLogoX;
	public int tryalLogoY;
	public boolean fileExtIsImg;
	public int scriptLoadType;
	public int staffRollColor;
	public boolean adultMode;
	/** Where the game's files are served from (the download and missing scripts). */
	public String serverURL;

	public Settings(TStorage storage) {
		for (String line : storage.loadText("settings.txt")) {
			line = line.trim();
			// Only the first ':' splits the line, so a value such as serverURL keeps any colons of
			// its own.
			int ci = line.indexOf(':');
			// A line that starts with ':' gives an empty name, which matches no setting.
			if (line.length() == 0 || line.charAt(0) == ';' || ci < 0) {
				continue;
			}
			String name = line.substring(0, ci).trim();
			String value = line.substring(ci + 1).trim();
			// Only the exact lowercase "true" gives true; "TRUE" or "1" read as false.
			boolean flag = "true".equals(value);
			// Worked out for every line, but the text settings take the value string and leave
			// this unused.
			int number = TF.strToInt(value);
			if ("downloadDisabled".equals(name)) downloadDisabled = flag;
			else if ("globalFlagSize".equals(name)) globalFlagSize = number;
			else if ("selectFlagSize".equals(name)) selectFlagSize = number;
			else if ("albumFlagSize".equals(name)) albumFlagSize = number;
			else if ("memoryFlagSize".equals(name)) memoryFlagSize = number;
			else if ("kidokuFlagSize".equals(name)) kidokuFlagSize = number;
			else if ("localFlagSize".equals(name)) localFlagSize = number;
			else if ("startupScript01".equals(name)) startupScript01 = value;
			else if ("startupScript02".equals(name)) startupScript02 = value;
			else if ("startupScript03".equals(name)) startupScript03 = value;
			else if ("tryalLogoX".equals(name)) tryalLogoX = number;
			else if ("tryalLogoY".equals(name)) tryalLogoY = number;
			else if ("fileExtIsImg".equals(name)) fileExtIsImg = flag;
			else if ("scriptLoadType".equals(name)) scriptLoadType = number;
			else if ("staffRollColor".equals(name)) staffRollColor = number;
			else if ("adultMode".equals(name)) adultMode = flag;
			else if ("serverURL".equals(name)) serverURL = value;
		}
	}
}
