package net.torrario.avg.koisurudoll;

import java.io.Serializable;

/**
 * A script position: the bare script name (no "script/" folder, no ".src") and its line.
 */
public class ScriptStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String Path = "script/";
	private static final String Ext = ".src";

	public String name;
	public int counter;

	public String getName() {
		return name;
	}

	/**
	 * Takes a full script path, as loadScript builds it, and keeps the bare name.
	 */
	public void setName(String path) {
		if (path != null && path.startsWith(Path)) {
			// "script/a01.src" becomes "a01"; a path without the folder or the extension keeps the
			// rest as it is.
			path = path.substring(Path.length());
		}
		if (path != null && path.endsWith(Ext)) {
			path = path.substring(0, path.length() - Ext.length());
		}
		name = path;
	}

	/**
	 * Takes a bare name as it is.
	 */
	public void setName2(String name) {
		this.name = name;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	/**
	 * "name,counter"; it holds no ':' so that it fits one "key:value" line of a save.
	 */
	public String getSaveString() {
		return name + "," + counter;
	}

	public void setSaveString(String str) {
		name = null;
		counter = 0;
		if (str != null) {
			// The last comma splits, so a comma in the name stays in the name. A string without a
			// comma throws, and a non-numeric line number throws.
			int i = str.lastIndexOf(',');
			// A null name is written as "null" and read back as null.
			name = "null".equals(str.substring(0, i)) ? null : str.substring(0, i);
			counter = Integer.parseInt(str.substring(i + 1));
		}
	}
}
