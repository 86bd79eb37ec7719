/*
 * Keeps game-wide settings (Environment) and progress flags (Flags) tied to an id given at
 * construction, and persists them in two formats. save writes the id, the environment and six flag
 * arrays to an object stream in a fixed order. load reads them back in that order only when the
 * stored id matches or the Avg context's debugFlag is set, then resizes the arrays to the current
 * settings. saveBeta and loadBeta use a line-based text format with bracketed section headers,
 * which has no kidoku section. Title menu, album, memory and kidoku flags are bits packed eight
 * per byte.
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class GlobalData extends TData implements Serializable {

	/**
	 * このクラスのシリアルバージョンID
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Compared with the id found in saved data by load and loadBeta; data with a different id is
     * ignored unless debugFlag is set.
     */
    private String id;

    public Environment environment;
    public Flags flags;
    /**
     * Counts as passed to the constructor. saveBeta and loadBeta use the title, album and memory
     * counts as bit counts, while global and select use the arrays' lengths; resize in load does
     * not update these fields.
     */
    private int sizeGlobal;
	private int sizeSelect;
	private int sizeTitlemenu;
	private int sizeAlbum;
	private int sizeMemory;
	private int sizeKidoku;

	/**
	 * コンストラクタ
	 */
    public GlobalData(String imeienc, int globalsize, int selectsize, int albumsize, int memorysize, int kidokusize, int titlemenusize) {
        this.id = imeienc;
        // Defaults used until load or loadBeta replace them; downloadedFiles is not set here and
        // stays 0.
        this.environment = new Environment();
        this.environment.setMessageSpeed(1);
        this.environment.setAutoSpeed(1);
        this.environment.setSkipMode(false);
        this.environment.setEffectMode(true);
        this.environment.setVibrationMode(false);
        this.environment.setBGMVolume(50);
        this.environment.setSEVolume(50);
        this.environment.setVoiceVolume(50);
        this.environment.setVersion(2);
        this.environment.setVoiceMode(true);
        this.environment.setVoiceCut(false);
        this.environment.setStoreMode(0);

		// フラグ管理を作成する
		this.flags = new Flags(globalsize, selectsize, albumsize, memorysize, kidokusize, titlemenusize);

        // フラグのサイズを退避させる
		this.sizeGlobal = globalsize;
		this.sizeSelect = selectsize;
		this.sizeTitlemenu = titlemenusize;
		this.sizeAlbum = albumsize;
		this.sizeMemory = memorysize;
		this.sizeKidoku = kidokusize;
    }

	/**
	 * このクラスを保存する
	 */
    public void save(ObjectOutputStream stream) throws IOException {
        // This write order is the contract with load (id, environment, global, select, titlemenu,
        // album, memory, kidoku), so both methods must change together.
        stream.writeObject(this.id);
        stream.writeObject(this.environment);
        stream.writeObject(this.flags.global);
        stream.writeObject(this.flags.select);
        stream.writeObject(this.flags.titlemenu);
        stream.writeObject(this.flags.album);
        stream.writeObject(this.flags.memory);
        stream.writeObject(this.flags.kidoku);

	}

	/**
	 * このクラスを読み込む
	 */
    public void load(Context context, ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// ID
		String temp = (String)stream.readObject();
		// IDが正しいか
        boolean loadflag = temp.equals(this.id);
		// デバック用のオペレーションのフラグ
        if (((Avg)context).debugFlag) {
            // With debugFlag on, data whose stored id differs is still loaded.
            loadflag = true;
        }
        // IDが有効か
        if (loadflag) {
            // On a mismatch nothing more is read, so every current value stays and the stream is
            // left just past the id.
            this.environment = (Environment)stream.readObject();
            this.flags.global = (int[])stream.readObject();
            this.flags.select = (int[])stream.readObject();
            this.flags.titlemenu = (byte[])stream.readObject();
            this.flags.album = (byte[])stream.readObject();
            this.flags.memory = (byte[])stream.readObject();
            this.flags.kidoku = (byte[])stream.readObject();

            // Stored arrays may come from other sizes; resize pads with zeros or truncates to the
            // current settings, keeping leading entries. Example: a stored global of 100 ints with
            // globalFlagSize 120 becomes 120 ints, the last 20 being 0. The title menu size comes
            // from the Avg.TitleMenuFlagSize constant rather than settings.
            this.flags.resize(((Avg)context).settings.globalFlagSize, ((Avg)context).settings.selectFlagSize, ((Avg)context).settings.albumFlagSize , ((Avg)context).settings.memoryFlagSize, ((Avg)context).settings.kidokuFlagSize, Avg.TitleMenuFlagSize);
        }
    }

    /**
     * セーブする
     */
    public byte[] saveBeta() {
    	// Each flag section becomes one line of comma-terminated values, e.g. a global array {3,
    	// 0, 7} gives the line "3,0,7,"; booleans are written as 1 or 0.
    	String text = "";
    	
    	text += "[environment]\n";
    	text += "id:" + id + "\n";
    	text += String.format("%s:%d\n", "MessageSpeed", environment.getMessageSpeed());
    	text += String.format("%s:%d\n", "AutoSpeed", environment.getAutoSpeed());
    	text += String.format("%s:%d\n", "SkipMode", environment.getSkipMode() ? 1:0);
    	text += String.format("%s:%d\n", "EffectMode", environment.getEffectMode() ? 1:0);
    	text += String.format("%s:%d\n", "VibrationMode", environment.getVibrationMode() ? 1:0);
    	text += String.format("%s:%d\n", "BGMVolume", environment.getBGMVolume());
    	text += String.format("%s:%d\n", "SEVolume", environment.getSEVolume());
    	text += String.format("%s:%d\n", "VoiceVolume", environment.getVoiceVolume());
    	text += String.format("%s:%d\n", "Version", environment.getVersion());
    	text += String.format("%s:%d\n", "VoiceMode", environment.getVoiceMode() ? 1:0);
    	text += String.format("%s:%d\n", "VoiceCut", environment.getVoiceCut() ? 1:0);
    	text += String.format("%s:%d\n", "StoreMode", environment.getStoreMode());
    	text += String.format("%s:%d\n", "DownloadedFiles", environment.getDownloadedFiles());

        // Every global int is written, using the array's current length rather than sizeGlobal.
        text += "[global]\n";
    	for (int i = 0; i < flags.global.length; i++) {
            text += flags.global[i] + ",";
    	}
         text += "\n";

    	text += "[title]\n";
    	// One entry per bit up to sizeTitlemenu, so the padding bytes of the buffer are not
    	// written.
    	for (int i = 0; i < sizeTitlemenu; i++) {
    		text += (flags.getTitleMenuFlag(i) ? 1:0) + ",";
    	}
    	text += "\n";

    	text += "[album]\n";
    	for (int i = 0; i < sizeAlbum; i++) {
    		text += (flags.getAlbumFlag(i) ? 1:0) + ",";
    	}
    	text += "\n";

    	text += "[memory]\n";
    	for (int i = 0; i < sizeMemory; i++) {
    		text += (flags.getMemoryFlag(i) ? 1:0) + ",";
    	}
    	text += "\n";

    	text += "[select]\n";
        for (int i = 0; i < flags.select.length; i++) {
            text += flags.select[i] + ",";
    	}
    	text += "\n";
    	
    	// String.getBytes uses the platform default charset, matching the new String(buffer)
    	// decode in loadBeta.
    	return text.getBytes();
    }

    /**
     * ロードする
     */
	public void loadBeta(Context context, byte[] buffer) {
		// The section codes are boxed Integers compared with == below; this works because
		// autoboxing small values returns cached shared objects, and map.get hands back those same
		// objects.
		Integer ModeEnvironment = 0;
		Integer ModeGlobal = 1;
		Integer ModeTitle = 2;
		Integer ModeAlbum = 3;
		Integer ModeMemory = 4;
		Integer ModeSelect = 5;

		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("[environment]", ModeEnvironment);
		map.put("[global]", ModeGlobal);
		map.put("[title]", ModeTitle);
		map.put("[album]", ModeAlbum);
		map.put("[memory]", ModeMemory);
		map.put("[select]", ModeSelect);

    	String[] lines = (new String(buffer)).split("\n");

		// Lines before the first header match no section, since -1 equals none of the codes; a
		// null mode from an unknown header also matches none and causes no exception.
		Integer mode = -1;
        for (int i = 0; i < lines.length; i++) {
            // A line starting with '[' switches the section; an unknown header maps to null, so
            // the following lines match no section and are skipped. An empty line, from a section
            // with no entries, holds no values.
            if (lines[i].startsWith("[")) {
				mode = map.get(lines[i]);
            } else if (mode == ModeEnvironment) {
                // Keys are matched exactly and unknown keys are ignored, so settings absent from
                // the text keep their current values.
                String[] param = lines[i].split(":");

                if ("id".equals(param[0])) {
					// saveBeta writes id first, so a mismatched text returns before any setting is
					// applied.
					if (!((Avg) context).debugFlag
                            && !param[1].equals(this.id)) {
						// デバック状態でなくIDがマッチしない場合はロードしない
						return;
					}
				} else if ("MessageSpeed".equals(param[0])) {
                    // Integer.parseInt throws NumberFormatException on non-numeric text, leaving
                    // the earlier lines already applied.
                    this.environment.setMessageSpeed(Integer.parseInt(param[1]));
                } else if ("AutoSpeed".equals(param[0])) {
                    this.environment.setAutoSpeed(Integer.parseInt(param[1]));
                } else if ("SkipMode".equals(param[0])) {
                    this.environment.setSkipMode(param[1].equals("1"));
                } else if ("EffectMode".equals(param[0])) {
                    this.environment.setEffectMode(param[1].equals("1"));
                } else if ("VibrationMode".equals(param[0])) {
                    this.environment.setVibrationMode(param[1].equals("1"));
                } else if ("BGMVolume".equals(param[0])) {
                    this.environment.setBGMVolume(Integer.parseInt(param[1]));
                } else if ("SEVolume".equals(param[0])) {
                    this.environment.setSEVolume(Integer.parseInt(param[1]));
                } else if ("VoiceVolume".equals(param[0])) {
                    this.environment.setVoiceVolume(Integer.parseInt(param[1]));
                } else if ("Version".equals(param[0])) {
                    this.environment.setVersion(Integer.parseInt(param[1]));
                } else if ("VoiceMode".equals(param[0])) {
                    this.environment.setVoiceMode(param[1].equals("1"));
                } else if ("VoiceCut".equals(param[0])) {
                    this.environment.setVoiceCut(param[1].equals("1"));
                } else if ("StoreMode".equals(param[0])) {
                    this.environment.setStoreMode(Integer.parseInt(param[1]));
                } else if ("DownloadedFiles".equals(param[0])) {
                    this.environment.setDownloadedFiles(Integer.parseInt(param[1]));
                }
            } else if (mode == ModeGlobal) {
                String[] param = lines[i].split(",");

                // Copies the smaller of the value count and the array length. split drops trailing
                // empty strings, so "3,0,7," yields three values; extra values are dropped and
                // missing ones keep their current contents.
                int max = param.length < flags.global.length ? param.length : flags.global.length;
                for (int j = 0; j < max; j++) {
                	flags.global[j] = Integer.parseInt(param[j]);
                }
            } else if (mode == ModeTitle) {
                String[] param = lines[i].split(",");

                // Capped by sizeTitlemenu, the bit count, not by the byte length of the buffer.
                int max = param.length < this.sizeTitlemenu ? param.length : this.sizeTitlemenu;
				for (int j = 0; j < max; j++) {
					flags.setTitleMenuFlag(j, param[j].equals("1"));
				}
            } else if (mode == ModeAlbum) {
                String[] param = lines[i].split(",");

                int max = param.length < this.sizeAlbum ? param.length : this.sizeAlbum;
                for (int j = 0; j < max; j++) {
                	flags.setAlbumFlag(j, param[j].equals("1"));
                }
            } else if (mode == ModeMemory) {
                String[] param = lines[i].split(",");

                int max = param.length < this.sizeMemory ? param.length : this.sizeMemory;
                for (int j = 0; j < max; j++) {
                    flags.setMemoryFlag(j, param[j].equals("1"));
                }
            } else if (mode == ModeSelect) {
                String[] param = lines[i].split(",");

                int max = param.length < flags.select.length ? param.length : flags.select.length;
                for (int j = 0; j < max; j++) {
                	flags.select[j] = Integer.parseInt(param[j]);
                }
            }
		}
	}
    /**
     * 既読バッファを取得する
     */
    public byte[] getKidokuBuffer() {
        // Returns the field itself, so the caller's writes change the kidoku flags directly.
        return flags.kidoku;
    }

    /**
     * 既読バッファをクリアする
     */
    public void clearKidokuBuffer() {
        // Zeroing in place keeps the same array, so a buffer already returned by getKidokuBuffer
        // also sees the cleared bits.
        if (flags.kidoku != null) {
            for (int i = 0; i < flags.kidoku.length; i++) {
                flags.kidoku[i] = 0;
            }
        }
    }
	
    /**
     * 環境変数
     */
    public class Environment implements Serializable {

		/**
		 * 環境変数のシリアルバージョンID
		 */
		private static final long serialVersionUID = 1L;
		
		// メッセージ速度の段階数
	    private static final int MessageSpeedCount = 3;
	    // メッセージ速度
	    private int messageSpeed;
	    // オートメッセージ速度の段階数
	    private static final int AutoSpeedCount = 3;
	    // オートメッセージ速度
	    private int autoSpeed;
	    // スキップモード有効・無効
	    private boolean skipMode;
	    // エフェクト有効・無効
	    private boolean effectMode;
	    // バイブレーション 有効・無効
	    private boolean vibrationMode;
	    // ＢＧＭ音量
	    private int bgmVolume;
	    // ＳＥ音量
	    private int seVolume;
	    // ボイス音量
	    private int voiceVolume;
	    // バージョン
	    private int version;
	    // ボイスの有効・無効
	    private boolean voiceMode;
		// ボイスカット
		private boolean voiceCut;

	    // 保存方式
		private int storeMode;
		// ダウンロードされた数
		private int downloadedFiles;

		/**
		 * Setters store values as given without range checks.
		 */
		public void setMessageSpeed(int val) {
	        this.messageSpeed = val;
	    }
	    /**
	     * Cycles 0, 1, 2, 0: from 2 the increment reaches MessageSpeedCount (3) and wraps to 0. A
	     * value set outside the range, e.g. 5, becomes 6 and then wraps to 0.
	     */
	    public void incMessageSpeed() {
	        this.messageSpeed++;
	        if (this.messageSpeed >= MessageSpeedCount) this.messageSpeed = 0;
	    }
	    public int getMessageSpeed() {
	        return this.messageSpeed;
	    }

	    public void setAutoSpeed(int val) {
	        this.autoSpeed = val;
	    }
	    /**
	     * Same wrap as incMessageSpeed, with AutoSpeedCount (3) steps.
	     */
	    public void incAutoSpeed() {
	        this.autoSpeed++;
	        if (this.autoSpeed >= AutoSpeedCount) this.autoSpeed = 0;
	    }
	    public int getAutoSpeed() {
	        return this.autoSpeed;
	    }

	    public void setSkipMode(boolean flag) {
	        this.skipMode = flag;
	    }
	    public boolean getSkipMode() {
	        return this.skipMode;
	    }

	    public void setEffectMode(boolean flag) {
	        this.effectMode = flag;
	    }
	    public boolean getEffectMode() {
	        return this.effectMode;
	    }

	    public void setVibrationMode(boolean flag) {
	        this.vibrationMode = flag;
	    }
	    public boolean getVibrationMode() {
	        return this.vibrationMode;
	    }
	    
	    public void setBGMVolume(int val) {
	        this.bgmVolume = val;
	    }
	    public int getBGMVolume() {
	        return this.bgmVolume;
	    }

	    public void setSEVolume(int val) {
	        this.seVolume = val;
	    }
	    public int getSEVolume() {
	        return this.seVolume;
	    }
	
	    public void setVoiceVolume(int val) {
	        this.voiceVolume = val;
	    }
	    public int getVoiceVolume() {
	        return this.voiceVolume;
	    }
	
	    public void setVersion(int val) {
	        this.version = val;
	    }
	    public int getVersion() {
	        return this.version;
	    }

		public void setVoiceMode(boolean flag) {
			this.voiceMode = flag;
		}
		public boolean getVoiceMode() {
			return this.voiceMode;
		}

		public void setStoreMode(int val) {
			this.storeMode = val;
		}
		public int getStoreMode() {
			return this.storeMode;
		}

		public void setDownloadedFiles(int val) {
			this.downloadedFiles = val;
		}
		public int getDownloadedFiles() {
			return this.downloadedFiles;
		}

		public boolean getVoiceCut() {
			return this.voiceCut;
		}
		public void setVoiceCut(boolean flag) {
			this.voiceCut = flag;
		}
    }
    
    
    /**
     * フラグ類
     */
    public class Flags implements Serializable {

		/**
		 * フラグ類のシリアルバージョンID
		 */
		private static final long serialVersionUID = 1L;
        // セレクトで選んだ時のフラグ
        private int select[];
        // システムが使うフラグ
        private int global[];
        // 既読の管理用フラグ bitでもつ
        private byte kidoku[];
        // タイトルメニュー
		private byte titlemenu[];
        // アルバムメニュー
        private byte album[];
        // メモリーメニュー
        private byte memory[];

		/**
		 * コンストラクタ
		 *
		 * @param globalsize
		 * @param selectsize
		 * @param albumsize
		 * @param memorysize
		 * @param kidokusize
		 * @param titlemenusize
		 */
        Flags(int globalsize, int selectsize, int albumsize, int memorysize, int kidokusize, int titlemenusize) {
			// Bit buffers get one byte per 8 flags plus 16 extra bytes; e.g. 100 album flags give
			// 100 / 8 = 12 + 16 = 28 bytes, room for 224 bits, which covers the remainder that
			// integer division drops.
			this.global = new int[globalsize];
            this.select = new int[selectsize];
            this.titlemenu = new byte[(titlemenusize / 8) + 16];
            this.album = new byte[(albumsize / 8) + 16];
            this.memory = new byte[(memorysize / 8) + 16];
            this.kidoku = new byte[(kidokusize / 8) + 16];
        }

		/**
		 * フラグのバッファをターゲットのサイズにリサイズする
		 *
		 * @param globalsize
		 * @param selectsize
		 * @param albumsize
		 * @param memorysize
		 * @param kidokusize
		 * @param titlemenusize
		 */
		public void resize(int globalsize, int selectsize, int albumsize, int memorysize, int kidokusize, int titlemenusize) {
			// Uses the constructor's size formulas so a resized Flags matches a freshly built one.
			this.global = resizeInteger(this.global, globalsize);
			this.select = resizeInteger(this.select, selectsize);
			this.titlemenu = resizeByte(this.titlemenu, (titlemenusize / 8) + 16);
			this.album = resizeByte(this.album, (albumsize / 8) + 16);
			this.memory = resizeByte(this.memory, (memorysize / 8) + 16);
			this.kidoku = resizeByte(this.kidoku, (kidokusize / 8) + 16);
		}

		/**
		 * フラグのバッファをリサイズする
		 *
		 * @param array
		 * @param newsize
		 */
		private int[] resizeInteger(int[] array, int newsize) {
			// An equal length returns the same array; otherwise the shorter length is copied into
			// a zeroed new array. E.g. length 5 to 3 keeps elements 0 to 2, and 3 to 5 appends two
			// zeros.
			if (array.length != newsize) {
				int[] temp = new int[newsize];
				int size = (newsize > array.length) ? array.length : newsize;
				for (int i = 0; i < size; i++) {
					temp[i] = array[i];
				}
				array = temp;
			}

			return array;
		}

		/**
		 * フラグのバッファをリサイズする
		 *
		 * @param array
		 * @param newsize
		 */
		private byte[] resizeByte(byte[] array, int newsize) {
			// Same rule as resizeInteger, applied to the packed bit buffers.
			if (array.length != newsize) {
				byte[] temp = new byte[newsize];
				int size = (newsize > array.length) ? array.length : newsize;
				for (int i = 0; i < size; i++) {
					temp[i] = array[i];
				}
				array = temp;
			}

			return array;
		}

		/**
		 * フラグを読み出す（1bit）
		 *
		 * @param data
		 * @param index
		 * @return
		 */
		private boolean getFlag(byte[] data, int index) {
			// index >> 3 picks the byte and index & 7 the bit, low bit first; e.g. index 10 tests
			// byte 1 with mask 0x04. An index past the buffer throws
			// ArrayIndexOutOfBoundsException.
			return (data[index >> 3] & (1 << (index & 7))) != 0;
		}

		/**
		 * フラグを設定する（1bit）
		 *
		 * @param data
		 * @param index
		 * @param flag
		 */
		private void setFlag(byte[] data, int index, boolean flag) {
			// Reads, changes and writes back one byte, leaving its other seven bits as they were;
			// compound |= and &= narrow the int result back to byte, so bit 7 (mask 0x80) works
			// too.
			byte flags = data[index >> 3];
			int mask = (1 << (index & 7));
			if (flag) {
				flags |= mask;
			} else {
				flags &= ~mask;
			}
			data[index >> 3] = flags;
		}

        // グローバルフラグ
        public int getGlobalFlag(int index) {
        	return this.global[index];
        }
        public void setGlobalFlag(int index, int flag) {
        	this.global[index] = flag;
        }

        // セレクトフラグ
        public int getSelectFlag(int index) {
        	return this.select[index];
        }
        public void setSelectFlag(int index, int flag) {
        	this.select[index] = flag;
        }
		public void addSelectFlag(int index, int bit) {
			// ORs in one bit and keeps the others; Java masks an int shift to bit & 31, so bit 33
			// sets bit 1.
			this.select[index] |= (1 << bit);
		}

		// アルバムフラグ
        public boolean getAlbumFlag(int index) {
			// Album, memory, kidoku and title menu flags all go through getFlag and setFlag; valid
			// indexes run to 8 × byte length − 1, e.g. 0 to 223 for 28 bytes.
			return getFlag(this.album, index);
        }
        public void setAlbumFlag(int index, boolean flag) {
			setFlag(this.album, index, flag);
        }

        // メモリーフラグ
        public boolean getMemoryFlag(int index) {
			return getFlag(this.memory, index);
        }
        public void setMemoryFlag(int index, boolean flag) {
			setFlag(this.memory, index, flag);
		}

        // 既読フラグ
        public boolean getKidokuFlag(int index) {
			return getFlag(this.kidoku, index);
        }
        public void setKidokuFlag(int index, boolean flag) {
			setFlag(this.kidoku, index, flag);
        }
		
		// タイトルメニューフラグ
        public boolean getTitleMenuFlag(int index) {
			return getFlag(this.titlemenu, index);
        }
        public void setTitleMenuFlag(int index, boolean flag) {
			setFlag(this.titlemenu, index, flag);
        }
    }
}
