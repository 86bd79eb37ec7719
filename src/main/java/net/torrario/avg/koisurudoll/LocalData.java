/*
 * Holds one save slot's state: seven Image slots, a Script with a current status, an eight-entry
 * status stack, message, sound, face, frame and camera settings, and an int array of local flags.
 * save and load write and read Java-serialized objects in a fixed order (id, script, each image,
 * flag array), and getStrings reads just the first two of them to preview a slot. saveBeta and
 * loadBeta use a line-based text format of [section] headers followed by key:value or comma lines.
 * saveBeta takes layer order and layer parameters from the Avg object's tCanvasDelta, while
 * loadBeta stores them as raw text in this object's layerOrder and layerMap. clone copies the
 * images, layer collections, script and flags so the copy can be reset or reloaded apart from the
 * original.
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/* package */class LocalData extends TData implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	// セーブ時に保存される情報
	public Image[] image;
	/**
	 * Filled by loadBeta with each line found under an [Order] header, kept whole, e.g.
	 * "Keys:a,b,"; nothing in this class splits it further.
	 */
	public List<String> layerOrder = new ArrayList<String>();
	/**
	 * Filled by loadBeta from [layer] lines: the text before the first ':' is the key and
	 * everything after it, unparsed, is the value.
	 */
	public Map<String, String> layerMap = new HashMap<String, String>();
	/**
	 * Written first by save and read first by load and getStrings, so it must stay the first
	 * object in the stream.
	 */
	private String id;
	public Flags flags;
	public Script script;

	/**
	 * Only saveBeta reads it, to reach tCanvasDelta; clone shares the same reference with the
	 * copy.
	 */
	private Avg avg;


	/**
	 * コンストラクタ
	 */
	public LocalData(Context context, String imeienc, int localsize) {
		// The cast throws ClassCastException unless the context passed in is an Avg.
		avg = (Avg) context;
		id = imeienc;
		image = new Image[7];
		// Slot i starts with priority i, and initialize restores the same numbering.
		for (int i = 0; i < image.length; ++i) {
			image[i] = new Image(i);
		}
		script = new Script();
		// localsize fixes the flag array length; load can swap in an array of another length,
		// while loadBeta only writes up to the current length.
		flags = new Flags(localsize);
	}

	/**
	 * 初期化
	 */
	public void initialize() {
		// Resets the existing objects in place rather than replacing them, so holders of these
		// Image, Script or Flags references see the reset.
		for (int i = 0; i < image.length; ++i) {
			image[i].initialize(i);
		}
		script.initialize();
		flags.initialize();
	}

	/**
	 * クローン作成
	 */
	public LocalData clone() {
		try {
			// super.clone copies every field as a reference, so the following lines give the copy
			// its own mutable members; id and avg stay shared.
			LocalData clone = (LocalData) super.clone();
			clone.image = new Image[7];
			for (int i = 0; i < image.length; ++i) {
				// A field copy is enough for Image because it holds only primitives and a String.
				clone.image[i] = image[i].clone();
			}
			clone.layerOrder = new ArrayList<String>(layerOrder);
			clone.layerMap = new HashMap<String, String>(layerMap);
			// Script.clone gives fresh status and stack entries but keeps the same TwStatus
			// elements.
			clone.script = script.clone();
			clone.flags = flags.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * セーブ
	 */
	public void save(ObjectOutputStream stream) throws IOException {
		LogUtil.log("save script" + script.getStatus().getName() );
		LogUtil.log("save counter" + script.getStatus().getCounter() );

		// The write order id, script, each image, flag array is the layout load and getStrings
		// read back; layerOrder and layerMap are not written.
		stream.writeObject(id);
		stream.writeObject(script);
		for (int i = 0; i < image.length; ++i) {
			stream.writeObject(image[i]);
		}
		stream.writeObject(flags.local);
	}

	/**
	 * ロード
	 */
	public void load(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		// These log the state that is about to be replaced, not the loaded one.
		LogUtil.log("load script" + script.getStatus().getName() );
		LogUtil.log("load counter" + script.getStatus().getCounter() );

		id = (String) stream.readObject();
		// The script object itself is replaced, so references taken earlier from getStatus or
		// getStack still point to the old objects.
		script = (Script) stream.readObject();
		for (int i = 0; i < image.length; ++i) {
			// The loop count comes from this object's array, so the stream must hold that many
			// images (seven) in slot order.
			image[i] = (Image) stream.readObject();
		}
		// The array is swapped whole, so its length becomes whatever was saved rather than
		// localsize.
		flags.local = (int[]) stream.readObject();
	}

	/**
	 * セーブ
	 */
	public byte[] saveBeta() {
		// Values go through %s or %d, so a null String is written as the word "null", which
		// loadBeta turns back into null.
		String str = "";

		str += "[script]\n";
		str += String.format("%s:%s\n", "Status", script.status
				.getSaveString());
		// All eight stack entries are written, including those above stackPointer.
		for (int i = 0; i < script.stack.length; ++i) {
			str += String.format("%s:%s\n", "Stack", script.stack[i]
					.getSaveString());
		}
		str += String.format("%s:%d\n", "StackPointer", script.stackPointer);
		str += String.format("%s:%s\n", "SaveTitle", script.savetitle);
		// A newline in the message is written as the two characters backslash and n, keeping the
		// entry on one line; loadBeta turns every such pair back into a newline, including one
		// that was already in the text.
		str += String.format("%s:%s\n", "Message", script.message != null ? script.message
				.replaceAll("\n", "\\\\n") : null);
		str += String.format("%s:%d\n", "MessageMode", script.messageMode);
		str += String.format("%s:%s\n", "BGM", script.bgm);
		str += String.format("%s:%d\n", "BGMCount", script.bgmcount);
		str += String.format("%s:%s\n", "SE", script.se);
		str += String.format("%s:%d\n", "SECount", script.secount);
		str += String.format("%s:%s\n", "Voice", script.voice);
		str += String.format("%s:%s\n", "Voice2", script.voice2);
		// Booleans are stored as 1 or 0 and read back as true for any non-zero number.
		str += String.format("%s:%d\n", "AutoSave", (script.autoSave ? 1 : 0));
		str += String
				.format("%s:%d\n", "FontSize", script.fontSize);
		str += String
				.format("%s:%d\n", "FontSizeDefault", script.fontSizeDefault);
		str += String
				.format("%s:%s\n", "FaceFileName", script.faceFileName);
		str += String.format("%s:%d\n", "FaceX", script.faceX);
		str += String.format("%s:%d\n", "FaceY", script.faceY);
		str += String.format("%s:%d\n", "FrameImage", script.frameImage);
		str += String
				.format("%s:%d\n", "Negative", (script.negative ? 1 : 0));
		str += String.format("%s:%d\n", "CameraX", script.cameraX);
		str += String.format("%s:%d\n", "CameraY", script.cameraY);
		// Locale.US fixes the decimal point, so 1.5 is written as 1.500000, the form
		// Float.parseFloat in loadBeta reads; a locale with a decimal comma would give 1,500000.
		str += String.format(Locale.US, "%s:%f\n", "CameraScale", script.cameraScale);
		str += String
				.format("%s:%d\n", "CameraSV", script.cameraSV);
		str += String
				.format("%s:%d\n", "CameraSH", script.cameraSH);
		str += String.format("%s:%d\n", "CameraSVI",
				script.cameraSVI);
		str += String.format("%s:%d\n", "CameraSHI",
				script.cameraSHI);
		str += String.format("%s:%d\n", "CameraSTime",
				script.cameraSTime);
		str += String
				.format("%s:%d\n", "CameraQV", script.cameraQV);
		str += String
				.format("%s:%d\n", "CameraQH", script.cameraQH);
		str += String
				.format("%s:%d\n", "CameraQI", script.cameraQI);
		str += String.format("%s:%d\n", "CameraQTime",
				script.cameraQTime);
		str += String.format("%s:%d\n", "TsubuyakkiButton",
				(script.tsubuyakkiButton ? 1 : 0));

		// Each entry is written as name`text and ends with ';', for example "a`hi;b`yo;". loadBeta
		// splits on ';' and then on the first '`', so a name containing either character, or a
		// text containing ';', will not load back as written.
		String temp = "";
		for (TwStatus tws : script.twStatus) {
			temp += tws.name;
			temp += "`";
			temp += tws.text;
			temp += ";";
		}
		str += String.format("%s:%s\n", "TwStatus", temp);


		// Each list becomes its own [Order] section with one Keys line, every key followed by a
		// comma, e.g. [a, b] gives Keys:a,b,.
		for (List<String> list : avg.tCanvasDelta.layerOrder) {
			str += "[Order]\nKeys:";
			for (String key : list) {
				str += key;
				str += ",";
			}
			str += "\n";
		}
		// Each layer gets its own [layer] header and one key:param line, in the map's key-set
		// order.
		Set<String> keyset = avg.tCanvasDelta.layerMap.keySet();
		for (String key : keyset) {
			str += "[layer]\n";
			str += key + ":" + avg.tCanvasDelta.layerMap.get(key).getParam() + "\n";
		}

		// All flag values go on one line, each followed by a comma, e.g. {3,0,1} gives 3,0,1,.
		str += "[flag]\n";
		for (int i=0; i<flags.local.length; i++) {
			str += flags.local[i]+",";
		}
		str += "\n";


		// getBytes here and new String in loadBeta both use the platform default charset, so the
		// text reads back as written when both run with the same default.
		return str.getBytes();
	}

	/**
	 * ロード
	 */
	@SuppressWarnings("unused")
	public void loadBeta(byte[] buffer) {
		// These Integer constants are compared with == below; that works because autoboxing 0 to 5
		// goes through Integer.valueOf, which returns the same cached object for values from -128
		// to 127.
		final Integer ModeId = 0;
		final Integer ModeScript = 1;
		final Integer ModeImage = 2;
		final Integer ModeOrder = 3;
		final Integer ModeLayer = 4;
		final Integer ModeFlag = 5;
		Map<String, Integer> map = new HashMap<String, Integer>();
		// [id] and [image] are recognised though saveBeta writes neither; lines under [id] are
		// skipped.
		map.put("[id]", ModeId);
		map.put("[script]", ModeScript);
		map.put("[image]", ModeImage);
		map.put("[Order]", ModeOrder);
		map.put("[layer]", ModeLayer);
		map.put("[flag]", ModeFlag);

		String[] str = new String(buffer).split("\n");
		// After an unknown header map.get gives null, so no branch below matches and lines are
		// ignored until the next known header.
		Integer mode=-1;
		int stackcount = 0;
		// Both counters start at -1 so the first matching header brings them to index 0.
		int imagecount = -1;
		int ordercount = -1;
		// Only the layer collections are cleared; script fields, images and flags with no line in
		// the buffer keep their current values.
		layerOrder.clear();
		layerMap.clear();

		for (int i=0; i<str.length; i++) {
			// Every line must have at least one character, and a header must equal a map key
			// exactly, with nothing after the closing bracket.
			if (str[i].charAt(0) == '[') {



				mode = map.get(str[i]);

				if (mode == ModeImage) {
					imagecount++;
				}

				if (mode == ModeOrder) {
					ordercount++;
				}


				continue;
			}
			if( mode == ModeId){
				continue;
			}

			if( mode == ModeScript){
				// The limit of 2 keeps any ':' inside the value, such as a clock time in a title or
				// message. A value whose text is empty, such as "SaveTitle:", loads as null, the same
				// as the literal text "null".
				String[] param = str[i].split(":", 2);
				if (param.length == 1){
					String temp = param[0];
					param = new String[2];
					param[0] = temp;
				}
				else if (param[1].length() == 0 || param[1].equals("null")) {
					param[1] = null;
				}

				if ("Status".equals(param[0])) {
					script.status.setSaveString(param[1]);
				}
				else
				if ("Stack".equals(param[0])) {
					// Stack lines fill entries in order from 0; any past the stack length are
					// dropped.
					if (stackcount<script.stack.length) {
						script.stack[stackcount++].setSaveString(param[1]);
					}
				}
				else
				if ("StackPointer".equals(param[0])) {
					script.stackPointer = Integer.parseInt(param[1]);
				}
				else
				if ("SaveTitle".equals(param[0])) {
					script.savetitle = (param[1]);
				}
				else
				if ("Message".equals(param[0])) {
					// Reverses the escaping in saveBeta, turning each backslash-n pair into a
					// newline.
					script.message = (param[1] != null?param[1].replaceAll("\\\\n","\n"):null);
				}
				else
				if ("MessageMode".equals(param[0])) {
					script.messageMode = (Integer.parseInt(param[1]));
				}
				else
				if ("BGM".equals(param[0])) {
					script.bgm = (param[1]);
				}
				else
				if ("BGMCount".equals(param[0])) {
					script.bgmcount = (Integer.parseInt(param[1]));
				}
				else
				if ("SE".equals(param[0])) {
					script.se = (param[1]);
				}
				else
				if ("SECount".equals(param[0])) {
					script.secount = (Integer.parseInt(param[1]));
				}
				else
				if ("Voice".equals(param[0])) {
					script.voice = (param[1]);
				}
				else
				if ("Voice2".equals(param[0])) {
					script.voice2 = (param[1]);
				}
				else
				if ("AutoSave".equals(param[0])) {
					script.autoSave = (Integer.parseInt(param[1]) != 0);
				}
				else
				if ("FontSize".equals(param[0])) {
					script.fontSize = (Integer.parseInt(param[1]));
				}
				else
				if ("FontSizeDefault".equals(param[0])) {
					script.fontSizeDefault = (Integer.parseInt(param[1]));
				}
				else
				if ("FaceFileName".equals(param[0])) {
					script.faceFileName = (param[1]);
				}
				else
				if ("FaceX".equals(param[0])) {
					script.faceX = (Integer.parseInt(param[1]));
				}
				else
				if ("FaceY".equals(param[0])) {
					script.faceY = (Integer.parseInt(param[1]));
				}
				else
				if ("FrameImage".equals(param[0])) {
					script.frameImage = (Integer.parseInt(param[1]));
				}
				else
				if ("Negative".equals(param[0])) {
					script.negative = (Integer.parseInt(param[1]) != 0);
				}
				else
				if ("CameraX".equals(param[0])) {
					script.cameraX = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraY".equals(param[0])) {
					script.cameraY = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraScale".equals(param[0])) {
					script.cameraScale = (Float.parseFloat(param[1]));
				}
				else
				if ("CameraSV".equals(param[0])) {
					script.cameraSV = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraSH".equals(param[0])) {
					script.cameraSH = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraSVI".equals(param[0])) {
					script.cameraSVI = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraSHI".equals(param[0])) {
					script.cameraSHI = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraSTime".equals(param[0])) {
					script.cameraSTime = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraQV".equals(param[0])) {
					script.cameraQV = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraQH".equals(param[0])) {
					script.cameraQH = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraQI".equals(param[0])) {
					script.cameraQI = (Integer.parseInt(param[1]));
				}
				else
				if ("CameraQTime".equals(param[0])) {
					script.cameraQTime = (Integer.parseInt(param[1]));
				}
				else
				if ("TsubuyakkiButton".equals(param[0])) {
					script.tsubuyakkiButton = (Integer.parseInt(param[1]) != 0);
				}
				else
				if ("TwStatus".equals(param[0])) {
					// The list is cleared first; an empty list was saved as "TwStatus:", which
					// arrives here as null and leaves the list empty.
					script.twStatus.clear();
					if (param[1] != null) {
						String[] p = param[1].split(";");
						for (String s : p) {
							String[] p2 = s.split("`", 2);
							// Limit 2 keeps any further '`' inside the text part.
							script.twStatus.add(new TwStatus(p2[0],p2[1]));
						}
					}
				}
				continue;
			}

			// Lines under an eighth or later [image] header fail the bound, match no later branch
			// and are ignored.
			if( mode == ModeImage && imagecount<image.length){
				// Split without a limit, so a value containing ':' keeps only its part up to the
				// next ':'.
				String[] param = str[i].split(":");
				if (param[1].equals("null")) {
					param[1] = null;
				}

				if ("FileName".equals(param[0])) {
					this.image[imagecount].filename = (param[1]);
				}
				else
				if ("Color".equals(param[0])) {
					this.image[imagecount].color = (Integer.parseInt(param[1]));
				}
				else
				if ("Visible".equals(param[0])) {
					this.image[imagecount].visible = (Integer.parseInt(param[1]) != 0);
				}
				else
				if ("Center".equals(param[0])) {
					this.image[imagecount].center = (Integer.parseInt(param[1]) != 0);
				}
				else
				if ("X".equals(param[0])) {
					this.image[imagecount].x = (Integer.parseInt(param[1]));
				}
				else
				if ("Y".equals(param[0])) {
					this.image[imagecount].y = (Integer.parseInt(param[1]));
				}
				else
				if ("Priority".equals(param[0])) {
					this.image[imagecount].priority = (Integer.parseInt(param[1]));
				}
				else
				if ("Alpha".equals(param[0])) {
					// Assigned directly, so setAlpha's 0 to 255 clamp is not applied to loaded
					// values.
					this.image[imagecount].alpha = (Integer.parseInt(param[1]));
				}
				else
				if ("Scale".equals(param[0])) {
					this.image[imagecount].scale = (Float.parseFloat(param[1]));
				}
				else
				if ("XCenter".equals(param[0])) {
					this.image[imagecount].xcenter = (Integer.parseInt(param[1]));
				}
				else
				if ("YCenter".equals(param[0])) {
					this.image[imagecount].ycenter = (Integer.parseInt(param[1]));
				}
				continue;
			}

			if( mode == ModeOrder){
				// The whole line, Keys: prefix included, becomes one entry.
				layerOrder.add(str[i]);
				continue;
			}

			if( mode == ModeLayer){
				// Splitting at the first ':' keeps any ':' in the parameter text; a line with no
				// ':' is dropped.
				String[] param = str[i].split(":",2);

				if (param.length == 2 ){
				layerMap.put(param[0], param[1]);
				}
				continue;
			}
			if( mode == ModeFlag){
				// The trailing comma adds no element because split drops trailing empty strings.
				String[] param = str[i].split(",");

				// Uses the shorter count, e.g. "3,0,1," against an array of 5 sets indexes 0 to 2
				// and leaves 3 and 4 unchanged; surplus saved values are ignored.
				int max = param.length < flags.local.length ? param.length : flags.local.length;

				for (int j=0; j<max; j++) {
					flags.local[j] = Integer.parseInt(param[j]);
				}
				continue;
			}

		}
	}

	/**
	 * セーブ用の文字取り出し
	 */
	public String[] getStrings(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		// Reads only the first two objects of a stream laid out by save and returns id, save title
		// and message; the stream is left at the first image.
		String[] str = new String[3];
		str[0] = (String) stream.readObject();
		Script s = (Script) stream.readObject();
		str[1] = s.getSaveTitle();
		str[2] = s.getMessage();
		return str;
	}

	/**
	 * フラググループ
	 */
	public class Flags implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		/**
		 * Non-static inner class, so each Flags object, clones included, keeps a reference to the
		 * LocalData that created it.
		 */
		private int[] local;

		Flags(int localsize) {
			local = new int[localsize];
		}

		public void initialize() {
			for (int i = 0; i < local.length; ++i) {
				local[i] = 0;
			}
		}

		/**
		 * The copy gets its own int array, so flags set on either one leave the other as it was.
		 */
		public Flags clone() {
			try {
				Flags clone = (Flags) super.clone();
				clone.local = local.clone();
				return clone;
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}
		// ---- フラグ ----
		private boolean getFlag(byte[] data, int index) {
			// Eight flags per byte: index >> 3 picks the byte and index & 7 the bit, e.g. index 10
			// tests bit 2 (mask 4) of byte 1.
			return (data[index >> 3] & (byte) (1 << (index & 7))) != 0;
		}

		private void setFlag(byte[] data, int index, boolean flag) {
			// The byte is widened to int, changed, then cast back; the cast keeps the low eight
			// bits, so a sign-extended value still stores correctly.
			int dest = data[index >> 3];
			int src = 1 << (index & 7);
			if (flag) {
				dest |= src;
			} else {
				dest &= ~src;
			}
			data[index >> 3] = (byte) dest;
		}

		public int getLocalFlag(int index) {
			// index must lie from 0 to localsize minus 1, or ArrayIndexOutOfBoundsException is
			// thrown; setLocalFlag has the same bound.
			return local[index];
		}

		public void setLocalFlag(int index, int flag) {
			local[index] = flag;
		}
	}

	/**
	 * 画像グループ
	 */
	public static class Image implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		/**
		 * Besides the setters below, LocalData.loadBeta assigns these fields directly.
		 */
		private String filename; // イメージファイル名
		private int color; // 色
		private boolean visible; // 可視
		private boolean center; // 中央座標使用
		private int x; // X
		private int y; // Y
		private int priority; // プライオリティ
		private int alpha; // 不透明度
		private float scale; // 拡大率
		private int xcenter; // X中心座標
		private int ycenter; // Y中心座標

		public Image(int priority) {
			initialize(priority);
		}

		public void initialize(int priority) {
			// alpha, xcenter and ycenter are not reset here, so a new Image has them at Java's
			// default 0 while a reused one keeps its earlier values.
			filename = null;
			color = 0;
			visible = false;
			center = false;
			x = y = 0;
			this.priority = priority;
			scale = 1;
		}

		public Image clone() {
			try {
				return (Image) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		public void setFileName(String str) {
			filename = str;
		}

		public String getFileName() {
			return filename;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int getColor() {
			return color;
		}

		public void setVisible(boolean flag) {
			visible = flag;
		}

		public boolean getVisible() {
			return visible;
		}

		public void setCenter(boolean flag) {
			center = flag;
		}

		public boolean getCenter() {
			return center;
		}

		public void setXY(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		/**
		 * Adds offsets to the current position, e.g. x of 10 after addXY(-3, 0) is 7.
		 */
		public void addXY(int x, int y) {
			this.x += x;
			this.y += y;
		}

		public void addX(int x) {
			this.x += x;
		}

		public void addY(int y) {
			this.y += y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public int getPriority() {
			return priority;
		}

		public void setAlpha(int alpha) {
			// Clamps to 0 to 255, e.g. 300 is stored as 255 and -5 as 0.
			if (alpha < 0) {
				this.alpha = 0;
			} else if (alpha > 255) {
				this.alpha = 255;
			} else {
				this.alpha = alpha;
			}
		}

		public int getAlpha() {
			return alpha;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		public float getScale() {
			return scale;
		}

		public void setXcenter(int xcenter) {
			this.xcenter = xcenter;
		}

		public void setYcenter(int ycenter) {
			this.ycenter = ycenter;
		}

		public int getXcenter() {
			return xcenter;
		}

		public int getYcenter() {
			return ycenter;
		}
	}

	/**
	 * スクリプトグループ
	 */
	public static class Script implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		/**
		 * status and the stack entries are the ScriptStatus objects whose name and counter
		 * initialize, clone and the text format copy.
		 */
		private ScriptStatus status;
		private ScriptStatus[] stack;
		private int stackPointer;
		private String savetitle;
		private String message;
		private int messageMode;
		private String bgm; // BGM
		private int bgmcount; // BGMループ回数
		private String se; // SE
		private int secount; // SEループ回数
		private String voice; // Voice
		private String voice2; // Voice2
		private boolean autoSave;
		private int fontSize;
		private int fontSizeDefault;
		private String faceFileName;
		private int faceX;
		private int faceY;
		private int frameImage;
		private boolean negative; // ネガ
		private int cameraX; // カメラX
		private int cameraY; // カメラY
		private float cameraScale; // カメラ拡大率
		private int cameraSV; // カメラ振動V
		private int cameraSH; // カメラ振動H
		private int cameraSVI; // カメラ振動V加速度
		private int cameraSHI; // カメラ振動H加速度
		private int cameraSTime; // カメラ振動タイマ
		private int cameraQV; // カメラ逆振動V
		private int cameraQH; // カメラ逆振動H
		private int cameraQI; // カメラ逆振動I
		private int cameraQTime; // カメラ逆振動タイマ
		private boolean tsubuyakkiButton; // 呟きボタン
		private List<TwStatus> twStatus;

		public Script() {
			this.status = new ScriptStatus();
			// Allocated once; pushStack and popStack move stackPointer over these eight slots.
			this.stack = new ScriptStatus[8];
			for (int i = 0; i < stack.length; ++i) {
				this.stack[i] = new ScriptStatus();
			}
			this.twStatus = new ArrayList<TwStatus>();
			// fontSizeDefault is still 0 here, so fontSize starts at 0; calling setFontSizeDefault
			// and then initialize starts it at the configured size.
			initialize();
		}

		public void initialize() {
			LogUtil.log("---- Script#initialize ----");
			// Fields not named in this method, such as messageMode, the BGM, SE and voice names
			// and counts, and twStatus, keep their values.
			status.name = null;
			status.counter = 0;
			savetitle = null;
			message = null;
			autoSave = true;
			stackPointer = 0;
			fontSize = fontSizeDefault;
			faceFileName = "clear";
			faceX = 0;
			faceY = 0;
			frameImage = 0;
			for (int i = 0; i < stack.length; ++i) {
				stack[i].name = null;
				stack[i].counter = 0;
			}
			negative = false;
			cameraX = 0;
			cameraY = 0;
			cameraScale = 1;
			cameraSV = 0;
			cameraSH = 0;
			cameraSVI = 0;
			cameraSHI = 0;
			cameraSTime = -1;
			cameraQV = 0;
			cameraQH = 0;
			cameraQI = 0;
			cameraQTime = -1;
			tsubuyakkiButton = false;
		}

		/**
		 * クローン作成
		 */
		public Script clone() {
			try {
				Script clone = (Script) super.clone();
				// Only name and counter are copied into the new ScriptStatus objects.
				clone.status = new ScriptStatus();
				clone.status.name = status.name;
				clone.status.counter = status.counter;
				clone.stack = new ScriptStatus[stack.length];
				for (int i = 0; i < stack.length; ++i) {
					clone.stack[i] = new ScriptStatus();
					clone.stack[i].name = stack[i].name;
					clone.stack[i].counter = stack[i].counter;
				}
				// A new list over the same TwStatus objects: adding or removing entries is
				// independent, but changing an entry shows in both.
				clone.twStatus = new ArrayList<TwStatus>(twStatus);
				return clone;
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		public ScriptStatus getStatus() {
			return status;
		}

		public void pushStack(ScriptStatus data) {
			LogUtil.log("---- Script#pushStack ----");
			LogUtil.log("stackPointer:" + stackPointer);
			LogUtil.log("data:" + data.name);
			LogUtil.log("data:" + data.counter);
			// Stores the object passed in, not a copy, and needs stackPointer below the stack
			// length of 8 beforehand or the array store throws.
			stack[stackPointer++] = data;
		}

		public ScriptStatus popStack() {
			LogUtil.log("---- Script#popStack ----");
			LogUtil.log("stackPointer:" + (stackPointer - 1));
			// Needs stackPointer of at least 1; on an empty stack this log line already indexes -1
			// and throws.
			LogUtil.log("data:" + stack[stackPointer - 1].name);
			LogUtil.log("data:" + stack[stackPointer - 1].counter);
			return stack[--stackPointer];
		}

		public ScriptStatus[] getStack() {
			// Returns the live array, so a caller's changes alter this script's stack.
			return stack;
		}

		public int getStackPointer() {
			return stackPointer;
		}

		public void setSaveTitle(String savetitle) {
			this.savetitle = savetitle;
		}

		public String getSaveTitle() {
			return savetitle;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public void setMessageMode(int mode) {
			messageMode = mode;
		}

		public int getMessageMode() {
			return messageMode;
		}

		public void setBGM(String bgm, int count) {
			this.bgm = bgm;
			this.bgmcount = count;
		}

		public String getBGM() {
			return bgm;
		}

		public int getBGMCount() {
			return bgmcount;
		}

		public void setSE(String se, int count) {
			this.se = se;
			this.secount = count;
		}

		public String getSE() {
			return se;
		}

		public int getSECount() {
			return secount;
		}

		public void setVoice(String voice) {
			this.voice = voice;
		}

		public String getVoice() {
			return voice;
		}

		public void setVoice2(String voice) {
			this.voice2 = voice;
		}

		public String getVoice2() {
			return voice2;
		}

		public void setAutoSave(boolean flag) {
			this.autoSave = flag;
		}

		public boolean getAutoSave() {
			return this.autoSave;
		}

		public void setFontSize(int fontSize) {
			this.fontSize = fontSize;
		}

		public int getFontSize() {
			return fontSize;
		}

		public void setFontSizeDefault(int fontSizeDefault) {
			this.fontSizeDefault = fontSizeDefault;
		}

		public void setFaceFileName(String faceFileName) {
			this.faceFileName = faceFileName;
		}

		public String getFaceFileName() {
			return faceFileName;
		}

		public void setFaceX(int x) {
			this.faceX = x;
		}

		public int getFaceX() {
			return faceX;
		}

		public void setFaceY(int y) {
			this.faceY = y;
		}

		public int getFaceY() {
			return faceY;
		}

		public void setFrameImage(int frameImage) {
			this.frameImage = frameImage;
		}

		public int getFrameImageInt() {
			return frameImage;
		}

		public String[] getFrameImage() {
			// Frame 0 gives meswin and meswinname, frame 2 gives meswin2 and meswinname2.
			String[] frameImageName = new String[2];
			if(frameImage == 0){
				frameImageName[0] = "meswin";
				frameImageName[1] = "meswinname";
			}else{
				frameImageName[0] = "meswin" + frameImage;
				frameImageName[1] = "meswinname" + frameImage;
			}
			return frameImageName;
		}

		public int getFrameType(){
			return frameImage;
		}


		public void setNegative(boolean flag) {
			negative = flag;
		}

		public boolean getNegative() {
			return negative;
		}

		public void setCameraX(int x) {
			cameraX = x;
		}

		public void setCameraY(int y) {
			cameraY = y;
		}

		public void setCameraScale(float scale) {
			cameraScale = scale;
		}

		public void setCameraShake(int sv, int sh, int svi, int shi, int time) {
			// Sets all shake parameters and the timer together; setCameraSTime changes only the
			// timer.
			cameraSV = sv;
			cameraSH = sh;
			cameraSVI = svi;
			cameraSHI = shi;
			cameraSTime = time;
		}

		public void setCameraSTime(int time) {
			cameraSTime = time;
		}

		public int getCameraX() {
			return cameraX;
		}

		public int getCameraY() {
			return cameraY;
		}

		public float getCameraScale() {
			return cameraScale;
		}

		public int getCameraSV() {
			return cameraSV;
		}

		public int getCameraSH() {
			return cameraSH;
		}

		public int getCameraSVI() {
			return cameraSVI;
		}

		public int getCameraSHI() {
			return cameraSHI;
		}

		public int getCameraSTime() {
			return cameraSTime;
		}

		public void setCameraQuake(int qv, int qh, int qi, int qt) {
			// Sets all quake parameters and the timer together; setCameraQTime changes only the
			// timer.
			cameraQV = qv;
			cameraQH = qh;
			cameraQI = qi;
			cameraQTime = qt;
		}

		public void setCameraQTime(int qt) {
			cameraQTime = qt;
		}

		public int getCameraQV() {
			return cameraQV;
		}

		public int getCameraQH() {
			return cameraQH;
		}

		public int getCameraQI() {
			return cameraQI;
		}

		public int getCameraQTime() {
			return cameraQTime;
		}

		public void setTsubuyakkiButton(boolean flag) {
			tsubuyakkiButton = flag;
		}

		public boolean getTsubuyakkiButton() {
			return tsubuyakkiButton;
		}
		public List<TwStatus> getTwStatus(){
			// Returns the live list that clone and loadBeta also work on.
			return twStatus;
		}
	}

}
