/*
 * Runs scenario scripts: it loads a script file as a list of lines, and on each tick call it walks
 * those lines. '#' lines become commands, other text becomes message blocks, and blank and comment
 * lines are passed over. Commands drive the layer canvas, sound channels, message window, flags,
 * menus and saved position, all held by the Avg activity. Any command that must wait ends the
 * tick, and the next call resumes at scriptCounter. Layer, bgm and se commands issued while delay
 * is on are queued with a due time; tickDelay runs them later, or flashDelay runs them all at
 * once. Conditions for if and map set go through a small evaluator that splits the text into an
 * operator tree and folds it on two fixed-size stacks.
 */
package net.torrario.avg.koisurudoll;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the whole interpreter state in plain instance fields that every method reads and writes,
 * so a jump, a load or an evaluation changes what the next tick sees.
 */
public class TScript
{
    /**
     * The owning activity, cast from the constructor's Context; every effect of a command goes
     * through it.
     */
    private Avg avg;

    private boolean animationSet = false;

    /**
     * loadInitialScript passes this name to loadScript, which turns it into script/initial.src.
     */
    private static final String InitialScriptFileName = "initial";
    /**
     * Folder prefixes and extensions combine as prefix + name + extension; for example comBGM
     * turns the name title into bgm/title.snd.
     */
    public static final String BGMPath = "bgm/";
    public static final String VoicePath = "voice";
    private static final String SEPath = "se/";
    private static final String EVPath = "ev/";
    private static final String BGPath = "bg/";
    private static final String CGPath = "cg/";
    /**
     * These are instance fields rather than constants because the constructor switches both to
     * .img when settings.fileExtIsImg is set.
     */
    private String BGExt = ".jpg";
    private String CGExt = ".png";
    public static final String BGMExt = ".snd";
    public static final String VoiceExt = ".snd";
    private static final String SEExt = ".snd";
    /**
     * loadScript joins ScriptPath + name + ScriptExt, so the name opening becomes
     * script/opening.src; decidedSelectMenu rebuilds the same form for a select label.
     */
    private static final String ScriptExt = ".src";
    private static final String ScriptPath = "script/";
    /**
     * Lines of the current script file as returned by tstorage. Null until the first successful
     * loadScript, and replaced only by a later successful one.
     */
    private List<String> scriptSource;
    /**
     * Index of the next line analysis will read. analysis always moves it past what it consumed,
     * so after a command it already points at the following line; jumps overwrite it.
     */
    private int scriptCounter;
    /**
     * Copied at the start of every pass of the tick loop, before analysis moves the counter, so
     * commands that record a save position store the line of the command itself.
     */
    private int scriptCounterSave;
    private String scriptNameSave;
    /**
     * Lines of the message block gathered by the last analysis call; it is cleared at the start of
     * each block.
     */
    private List<String> scriptmessage = new ArrayList<String>();
    /**
     * Absolute deadline in System.currentTimeMillis terms, set by wait and wait2 as the current
     * time plus the script's number.
     */
    public long scriptWaitTimer;
    /**
     * Capacity of both evaluator stacks. Each node of an expression tree takes one stackTree slot,
     * so an expression may have at most this many nodes.
     */
    private static final int StackSize = 64;
    /**
     * Tree tokens pushed in pre-order by traverseTree and popped in reverse by the two evaluators.
     */
    private String[] stackTree = new String[StackSize];
    /**
     * Operand stack used while folding popped tokens: leaves push their value, and operators pop
     * one or two values and push the result.
     */
    private int[] stackPolish = new int[StackSize];
    /**
     * Set by layer hide all or allchar with sync, and by layer sync with no name. While it is set,
     * tick returns early until tCanvasDelta.isLayerAction() reports false.
     */
    private boolean syncWait;
    /**
     * Layer names, or the word camera, whose action must finish before the script goes on. tick
     * drops names from the front as they finish and stops at the first one still active.
     */
    private List<String> syncList = new ArrayList<String>();
    /**
     * Set by mes shake wait; tick returns early while the message window shake runs.
     */
    private boolean mesShakeWait;
    /**
     * Result codes of analysis. The four message codes combine two choices: Add appends to the
     * current message instead of replacing it, and NoWait skips the key wait after display.
     */
    private static final int ScNone = 0;
    private static final int ScComment = 1;
    private static final int SCommand = 2;
    private static final int ScMessage = 3;
    private static final int ScMessageNoWait = 4;
    private static final int ScMessageAdd = 5;
    private static final int ScMessageAddNoWait = 6;
    /**
     * Set only by a '*' end marker. '*+' gives Continue, which in message modes 1 and 3 suppresses
     * the newline after the block; a '+' marker leaves the previous value in place.
     */
    private int messageEndCode;
    private static final int MessageEndCodeNormal = 0;
    private static final int MessageEndCodeContinue = 1;
    /**
     * Tokens of the last '#' line, lowercased, with index 0 the command name. analysis replaces it
     * with a fresh array for every command line, so tick and setSelectMenu read it right after
     * analysis.
     */
    private String[] scriptCommand;
    /**
     * Next free slot in stackTree and in stackPolish; both evaluators reset these to 0 before use.
     */
    private int stackTreePointer;
    private int stackPolishPointer;
    private boolean scriptLoadingFlag;
    private String loadFileName;
    private int loadErrorCounter;
    /**
     * Public copy of the last command line, prefixed with its index and a newline, such as
     * "12\n#wait 500"; set only by analysis.
     */
    public String analysedScript;
    /**
     * Set by setselect. decidedSelectMenu passes it, together with the chosen option's original
     * index, to addSelectFlag.
     */
    public int selectNo;
    /**
     * While true, layer, se and bgm commands go to delayList instead of running. It is set by
     * delay N and cleared by delay off, by a successful loadScript and after each displayed
     * message.
     */
    private boolean delayFlag;
    /**
     * Offset added to tick's currentTime to give a queued command's due time. Each command uses
     * the value current when it is queued, not a running sum.
     */
    private int delayTime;
    /**
     * Operand kinds chosen by the first letter in analysisFlag: s global, t title menu, f local, w
     * local past settings.localFlagSize. Value covers literals and status letters, which getFlag
     * returns as stored and setFlag does not write.
     */
    private static final int FlagTypeGlobal = 0;
    private static final int FlagTypeTitleMenu = 1;
    private static final int FlagTypeLocal = 2;
    private static final int FlagTypeLocal2 = 3;
    private static final int FlagTypeValue = 4;
    /**
     * First kidoku flag index for this file, taken from a #kidoku line. It is -1 when the file has
     * none, and then every message stops skipping unless getSkipMode() is true.
     */
    private int kidokuOffset;
    /**
     * For the n-th line starting with '*', holds that line's index plus one. This equals
     * scriptCounter right after the message block that the line ends, and that block's kidoku flag
     * is kidokuOffset + n.
     */
    private int[] kidokuPointerList;
    /**
     * Duration passed to Vibrator.vibrate, which takes milliseconds, by the select, fselect, map
     * start, map0 and map1 commands.
     */
    private static final int VibrateTime = 500;
    private static final int SaveTitleLength = 18;

    /**
     * Pairs by index with ColorValueTable: the name at position i goes with the colour at position
     * i.
     */
    private static final String[] ColorNameTable = {
	    "black", "blue", "gray", "green", "red", "white", "yellow",
	    "purple", "aqua" };
    private static final int[] ColorValueTable = {
	    Color.BLACK, Color.BLUE, -8355712, Color.GREEN,
	    Color.RED, Color.WHITE, Color.YELLOW, Color.MAGENTA, Color.CYAN };

    /**
     * Pairs by index with WipeValueTable: the name at position i goes with the code at position i.
     */
    private static final String[] WipeNameTable = {
	    "flash",
	    "fade",
	    "htblind", "hbblind", "vlblind", "vrblind",
	    "ttob", "btot", "ltor", "rtol",
	    "hin", "hout", "vin", "vout",
	    "hshutter", "vshutter", "boxin", "boxout",
	    "rrotate", "lrotate", "scrollup", "scrolldown",
	    "scrollleft", "scrollright",
	    "shake", "shakev", "shakeh" };
    private static final int[] WipeValueTable = {
	    1, 2,
	    5, 6, 7, 8,
	    9, 10, 11, 12,
	    13, 14, 15, 16,
	    17, 18, 19, 20,
	    21, 22, 23, 24,
	    25, 26,
	    29, 30, 31 };

    private final static String[] RandomWipe = {
	    "rule_blind", "rule_y_blind",
	    "rule_center", "rule_y_center",
	    "rule_top", "rule_bottom",
	    "rule_right", "rule_right2", "rule_right3",
	    "rule_left", "rule_left2", "rule_left3",
	    "rule_circle", "rule_circle2", "rule_circle3",
	    "rule_clock", "rule_clock2",
	    "rule_fractal",
	    "rule_kousi", "rule_kousi2",
	    "rule_light", "rule_light2", "rule_rotate" };

    /**
     * Pair by index: entry i of the X table and entry i of the Y table form one offset.
     */
    private static final int[] ShowOffsetXTable = new int[] {
    0, -200, 200, 0, 0, -30, 30, 0, 0, 0 };
    private static final int[] ShowOffsetYTable = new int[] {
      0, 0, 0, -150, 150, 0, 0, -20, 20, -300 };

    //showのモード
    private final Map<String, TPoint> ShowLayerMap = new HashMap<String, TPoint>()
    {
	{
	    // Keys are show and hide modes. Each value is the offset a shown layer starts from before
	    // sliding to its target, and the negation of the offset a hidden layer moves by. An
	    // unknown mode falls back to fade; notime, fade and fall have a zero offset.
	    put("notime", new TPoint(0, 0));
	    put("fade", new TPoint(0, 0));
	    put("→", new TPoint(-200,0));
	    put("←", new TPoint(200,0));
	    put("↓", new TPoint(0, -150));
	    put("↑", new TPoint(0,150));
	    put("→→", new TPoint(-30, 0));
	    put("←←", new TPoint(30,0));
	    put("↓↓", new TPoint(0,-20));
	    put("↑↑", new TPoint(0,20));
	    put("fall", new TPoint(0, 0));
	}
    };

    /**
     * Commands queued while delayFlag is on, kept in the order they were issued; each entry
     * carries its own due time.
     */
    private List<DelayedCommand> delayList = new ArrayList<DelayedCommand>();

    /**
     * @param context 
     * コンストラクタ
     */
    public TScript(Context context)
    {
	// The Context must be the Avg activity; the cast throws a ClassCastException for any other
	// Context.
	avg = (Avg)context;

	// When the flag is set, background and CG images use the .img extension instead of .jpg and
	// .png.
	if(avg.settings.fileExtIsImg){
	    BGExt = ".img";
	    CGExt = ".img";
	}
    }

    /**
     * 初期化
     */
    private void initialize(){

    }

    /**
     * スクリプトを読み込みます。
     * @param filename スクリプトファイルパスを含まないファイル名
     */
    public boolean loadScript(String filename)
    {
	boolean result = false;
	String fullpath = ScriptPath + filename + ScriptExt;
	// The status name is set before loading, so on failure it already names the missing file.
	// nextScript, callScript and returnScript put the old name back in that case.
	avg.localdata.script.getStatus().setName(fullpath);

	List<String> temp = avg.tstorage.loadScript(fullpath);
	if (temp != null)
	{
	    // Per-file state is reset only on success: the counter goes to the top, the kidoku table
	    // is rebuilt for the new lines, and pending sync, shake and delay waits are dropped.
	    scriptSource = temp;
	    scriptCounter = 0;
	    scriptLoadingFlag = false;
	    initializeKidoku();
	    syncWait = false;
	    syncList.clear();
	    mesShakeWait = false;
	    delayFlag = false;
	    result = true;
	}
	else
	{
	    // On failure scriptSource and scriptCounter keep their old values and a short toast names
	    // the full path.
	    Toast.makeText(avg, "file not found:" + fullpath, Toast.LENGTH_SHORT).show();
	}

	return result;
    }

    /**
     * 初期スクリプトを読み込みます。
     */
    public void loadInitialScript(){
	loadScript(InitialScriptFileName);
    }

    /**
     * スクリプト読込中か
     * @return スクリプト読込中フラグ
     * 
     */
    public boolean isLoading()
    {
	return scriptLoadingFlag;
    }

    /**
     * スクリプトカウンタをセットします。
     * @param counter スクリプトカウンタ
     */
    public void setScriptCounter(int counter)
    {
	scriptCounter = counter;
    }

    /**
     * スクリプトカウンタを取得します。
     * @return スクリプトカウンタ
     */
    public int getScriptCounter()
    {
	return scriptCounter;
    }

    /**
     * スクリプトの要素数を返します。
     * @return 要素数
     */
    public int getScriptSourceSize()
    {
	// Returns 0 before any script has been loaded.
	return (scriptSource != null) ? scriptSource.size() : 0;
    }

    /**
     * スクリプトの内容を取得し、構文解析します。
     * @return 解析結果
     */
    private int analysis()
    {
	// Classifies the line at scriptCounter by its first character that is neither space nor tab.
	// No such character means a blank line, ';' or '.' a comment, '#' a command, and anything else
	// the first line of a message block. Every path moves scriptCounter past what it read, so tick
	// never advances the counter itself.
	char s = 0;
	int length = scriptSource.get(scriptCounter).length();

	int i;
	for (i = 0; i < length; i++)
	{
	    s = scriptSource.get(scriptCounter).charAt(i);
	    if (' ' != s && '\t' != s)
	    {
		break;
	    }
	}

	if (i == length)
	{
	    scriptCounter++;
	    return ScNone;
	}

	// A comment is exactly one line; the next line is read on the following call.
	if (';' == s || '.' == s)
	{
	    scriptCounter++;
	    return ScComment;
	}
	if ('#' == s)
	{
	    boolean flag = false;

	    this.scriptCommand = null;

	    String command = scriptSource.get(scriptCounter);
	    this.analysedScript = Integer.toString(scriptCounter) + "\n" + command;
	    // Text from the first ';' onward is dropped, so "#wait 500 ; pause" becomes "#wait 500 ".
	    // A ';' at index 0 never reaches here, because such a line was already taken as a comment.
	    int comment = command.indexOf(';');
	    if (comment > 0)
	    {
		command = command.substring(0, comment);
	    }

	    // First pass counts tokens: one for the text right after '#', plus one for each non-space
	    // character that follows a run of spaces. Only ' ' separates tokens; tabs stay inside
	    // them.
	    int count = 1;
	    int j = i + 1;
	    for (; j < command.length(); j++)
	    {
		if (flag)
		{
		    if (' ' != command.charAt(j))
		    {
			count++;
			flag = false;
		    }
		}
		else
		{
		    if (' ' == command.charAt(j))
		    {
			flag = true;
		    }
		}
	    }

	    this.scriptCommand = new String[count];

	    // Second pass cuts the same tokens and lowercases them, so labels, file names and
	    // arguments all arrive in lowercase. Tracing "#bgm  title 2 " gives bgm, title and 2: the
	    // double space counts as one separator, and the trailing space adds no empty token.
	    flag = false;
	    int startindex = i + 1;
	    count = 0;
	    j = i + 1;
	    for (; j < command.length(); j++)
	    {
		if (flag)
		{
		    if (' ' != command.charAt(j))
		    {
			startindex = j;
			flag = false;
		    }
		}
		else
		{
		    if (' ' == command.charAt(j))
		    {
			this.scriptCommand[count++] = command
				.substring(startindex, j).toLowerCase();
			flag = true;
		    }
		}
	    }
	    // A token that runs to the end of the line has no space after it, so it is cut here.
	    if (!flag)
	    {
		this.scriptCommand[count++] = command.substring(startindex,
			command.length()).toLowerCase();
	    }

	    scriptCounter++;

	    return SCommand;
	}

	scriptmessage.clear();

	int result = ScMessage;

	// Lines are gathered until a blank line or an end marker, which is a line whose first
	// character is '*' or '+'.
	int lineCountMax = avg.tMessage.meswin
		.getWindowLineCount();
	int lineCount = 0;
	while ((avg.tMessage.meswin.getMode() != 0)
		|| (avg.tMessage.meswin.getMode() != 2)
		|| (lineCount < lineCountMax))
	{
	    String str = scriptSource.get(scriptCounter);

	    length = str.length();
	    i = TF.skipSpace(str, 0);

	    // A blank line ends the block with no marker; the increment after the loop then skips the
	    // blank line itself.
	    if (i == length)
	    {
		break;
	    }

	    // A lone '*' ends a normal message, '*+' keeps the next message on the same line in the
	    // novel modes, and '**' appends to the shown text. The catch covers a '*' with nothing
	    // after it, which leaves the plain meaning.
	    if ('*' == scriptSource.get(scriptCounter).charAt(i))
	    {
		messageEndCode = MessageEndCodeNormal;

		// '*+'の時は改行せずに続ける
		try{
		    if ('+' == scriptSource.get(scriptCounter).charAt(i+1)){
			messageEndCode = MessageEndCodeContinue;
		    }
		    else
			// '**'の時は追加モード
			if ('*' == scriptSource.get(scriptCounter).charAt(i+1)){
			    result = ScMessageAdd;
			}
		} catch (StringIndexOutOfBoundsException e){
		    // 何もしない
		}
		break;
	    }

	    // '+' shows the block without waiting for a key, and '++' also appends to the shown text.
	    if ('+' == scriptSource.get(scriptCounter).charAt(i))
	    {
		result = ScMessageNoWait;

		// 最後の行に'+'が二つあるときは追加モード
		try{
		    if ('+' == scriptSource.get(scriptCounter).charAt(i+1)){
			result = ScMessageAddNoWait;
		    }
		} catch (StringIndexOutOfBoundsException e){
		    // 何もしない
		}

		break;
	    }

	    // A first line starting with '【' is added without counting toward lineCount; later lines
	    // are added and counted.
	    if(lineCount == 0 && '【' == scriptSource.get(scriptCounter).charAt(i))
	    {
		scriptmessage.add(scriptSource.get(scriptCounter++).substring(i, length));
	    }
	    else
	    {
		scriptmessage.add(scriptSource.get(scriptCounter++).substring(i, length));
		lineCount++;
	    }
	}

	// Steps past the marker or blank line that ended the block, so scriptCounter ends at the
	// following line; kidokuPointerList depends on this position.
	scriptCounter++;

	// A marker with no text lines before it yields ScNone, so tick treats it like a blank line and
	// reads on.
	if (scriptmessage.size() == 0)
	{
	    result = ScNone;
	}

	return result;
    }

    /**
     * 更新処理
     * @param currentTime 現在時刻
     */
    public void tick(long currentTime)
    {
	// Runs lines until one needs to wait, then returns; the next call resumes at scriptCounter.
	// Nothing runs once the counter is past the last line.
	if (scriptCounter >= scriptSource.size())
	{
	    return;
	}

	// Layers named by sync commands are checked in order. Finished ones are removed, and the first
	// one still acting ends this tick.
	for (Iterator<String> it = syncList.iterator(); it.hasNext(); )
	{
	    if (avg.tCanvasDelta.isLayerAction(it.next()))
	    {
		return;
	    }
	    it.remove();
	}

	// syncWait waits for any layer action to end, not for one named layer.
	if (syncWait)
	{
	    if (avg.tCanvasDelta.isLayerAction())
	    {
		return;
	    }
	    syncWait = false;
	}
	if (mesShakeWait)
	{
	    if (avg.tCanvasDelta.isMessageWindowShake())
	    {
		return;
	    }
	    mesShakeWait = false;
	}

	// bgm and se commands are buffered and played after the loop, keeping only the last of each in
	// this pass. For that reason se wait must first flush the se that is already buffered.
	String[] bgm = null;
	String[] se = null;

	do
	{
	    // Copied before analysis advances the counter, so commands that record a save position
	    // store the line of the command itself.
	    scriptNameSave = avg.localdata.script.getStatus().getName();
	    scriptCounterSave = scriptCounter;

	    int result = analysis();

	    if (result == SCommand)
	    {
		// While delay is on, layer, se and bgm commands are queued with due time currentTime +
		// delayTime instead of running; all other commands still run now.
		if (delayFlag
			&& ("layer".equals(scriptCommand[0])
				|| "se".equals(scriptCommand[0]) || "bgm".equals(scriptCommand[0])))
		{
		    delayList.add(new DelayedCommand(scriptCommand, delayTime
			    + currentTime));
		}
		else
		{
		    // レイヤ処理
		    if ("layer".equals(scriptCommand[0]))
		    {
			// comLayer returning true ends this tick; this is how wipes and sync waits take
			// effect.
			if (comLayer(scriptCommand, currentTime)) {
			    break;
			}
		    }
		    else
		    {
			// 表情設定
			if ("face".equals(scriptCommand[0]))
			{
			    // face clear passes the word clear. With four or more tokens the name is passed
			    // with two integers parsed from scriptCommand[2] and scriptCommand[3].
			    if ("clear".equals(scriptCommand[1]))
			    {
				avg.tMessage.meswin.setFaceWindow("clear");
			    }
			    else
			    {
				if (scriptCommand.length < 4)
				{
				    avg.tMessage.meswin.setFaceWindow(scriptCommand[1]);
				}
				else
				{
				    avg.tMessage.meswin.setFaceWindow(scriptCommand[1],
				    	    TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]));
				}
			    }
			}
			else
			{
			    // BGMコマンド
			    if ("bgm".equals(scriptCommand[0]))
			    {
				int size = scriptCommand.length;
				bgm = new String[size];
				// The tokens are copied because the next command line gives scriptCommand a new
				// array.
				System.arraycopy(scriptCommand, 0, bgm, 0, size);
			    }
			    else
			    {
				// SEコマンド
				if ("se".equals(scriptCommand[0]))
				{
				    // SEウェイト
				    if ("wait".equals(scriptCommand[1]))
				    {
					// バッファリング分を鳴らす
					if (se != null) {
					    // se wait plays the buffered se first so the wait covers it, then starts
					    // the SE wait through comSE and ends the tick.
					    comSE(se, 0L);
					    se = null;
					}
					comSE(scriptCommand, 0L);
					break;
				    }
				    else
				    {
					// SEバッファリング
					int size = scriptCommand.length;
					se = new String[size];
					System.arraycopy(scriptCommand, 0, se, 0, size);
				    }
				}
				else
				{
				    // SE2コマンド(マルチプル再生)
				    if ("se2".equals(scriptCommand[0]))
				    {
					// Picks one of the names after se2 at random and plays it at once. With "#se2
					// a b c" the length is 4, random * 3 truncates to 0..2, and adding 1 gives
					// index 1..3. The tick then ends.
					int choice = (int)(Math.random() * (scriptCommand.length-1)) + 1;
					String filename = scriptCommand[choice]  + ".resogg";
					avg.tmediaplayer.play(1, filename, false, 1);
					break;
				    }
				    else
				    {
					// ボイスコマンド
					if ("voice".equals(scriptCommand[0]))
					{
					    // Every voice form ends the tick. stop halts the voice channel, and wait
					    // clears the stored voice and starts the voice wait.
					    if ("stop".equals(scriptCommand[1]))
					    {
						avg.tmediaplayer.stop(TMediaPlayer.ChannelVoice, true);
						break;
					    }
					    else if ("wait".equals(scriptCommand[1]))
					    {
						avg.localdata.script.setVoice(null);
						avg.startVoiceWait();
						break;
					    }
					    else
					    {
						// The voice name is stored even when it is not played, so tlog receives it
						// with the next message.
						avg.localdata.script.setVoice(scriptCommand[1]);

						// ボイス有効かつスキップ中でなければ再生
						if ((avg.globaldata.environment.getVoiceVolume() > 0)
							&& (avg.globaldata.environment.getVoiceMode())
							&& !avg.isSkip())
						{
						    avg.tmediaplayer.playVoice(scriptCommand[1]);
						}
						break;
					    }
					}
					else
					{
					    // ifコマンド
					    if ("if".equals(scriptCommand[0]))
					    {
						// With a target in scriptCommand[2], if is a conditional jump: true jumps
						// and false falls through. Without a target it opens a block: true runs
						// the next lines, false continues after the matching #else or #endif. A
						// failed jump ends the tick.
						if (checkExpression(scriptCommand[1]))
						{
						    if (scriptCommand.length >= 3)
						    {
							if (!gotoLabelorFile(scriptCommand[2]))
							{
							    break;
							}
						    }
						}
						else
						{
						    if (scriptCommand.length < 3)
						    {
							scriptCounter = gotoElse(scriptCounter);
						    }
						}
					    }
					    else
					    {
						if ("else".equals(scriptCommand[0]))
						{
						    // Reaching #else means the if branch ran, so the else branch is
						    // skipped up to the line after its #endif.
						    scriptCounter = gotoEndif(scriptCounter);
						}
						else
						{
						    // #endif needs no action; the loop goes on to the next line.
						    if ("endif".equals(scriptCommand[0]))
						    {
							// 何もしねえ
						    }
						    else
						    {
							// ジャンプ命令
							if ("goto".equals(scriptCommand[0]))
							{
							    // goto file:label loads the file and goes to the label in it. A
							    // bare name is first looked up as a label in this file, then
							    // loaded as a file name.
							    String label = scriptCommand[1];
							    int index = label.indexOf(':');
							    if (index != -1)
							    {
								nextScript(label.substring(0, index), label.substring(index + 1));
							    }
							    else
							    {
								gotoLabelorFile(label);
							    }
							}
							else
							{
							    // 次のスクリプトへ
							    if ("next".equals(scriptCommand[0]))
							    {
								// next records the position of this command, calls
								// tSaveLoad.save(0) and then loads the file. A missing file ends
								// the script with phase 1.
								avg.localdata.script.getStatus()
									.setName2(scriptNameSave);
								avg.localdata.script.getStatus()
									.setCounter(scriptCounterSave);
								avg.tSaveLoad
									.save(0);

								if (!nextScript(scriptCommand[1]))
								{
								    // ファイルなし
								    avg.cleanScript();
								    avg.setPhase(1);
								    break;
								}
							    }
							    else
							    {
								if ("next2".equals(scriptCommand[0]))
								{
								    // next2 behaves like next but does not call tSaveLoad.save(0).
								    avg.localdata.script.getStatus()
									    .setName2(scriptNameSave);
								    avg.localdata.script.getStatus()
									    .setCounter(scriptCounterSave);

								    if (!nextScript(scriptCommand[1]))
								    {
									// ファイルなし
									avg.cleanScript();
									avg.setPhase(1);
									break;
								    }
								}
								else
								{
								    if ("call".equals(scriptCommand[0]))
								    {
									// call takes "file" or "file:label". The label is looked up
									// after the file loads, so "#call sub:start" runs from "#label
									// start" in sub.
									avg.localdata.script.getStatus()
										.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
										.setCounter(scriptCounterSave);
									avg.tSaveLoad
										.save(0);

									// 第一引数は"file:label"形式なので':'で分割
									String[] temp = scriptCommand[1]
										.split(":");
									if (!callScript(temp[0]))
									{
									    // ファイルなし
									    avg.cleanScript();
									    avg.setPhase(1);
									    break;
									}

									// ラベルが指定されていたらgotoLabelorFileに渡す
									if (temp.length >= 2)
									{
									    gotoLabelorFile(temp[1]);
									}
								    }
								    else
								    {
									if ("call2".equals(scriptCommand[0]))
									{
									    // call2 differs from call only in not calling
									    // tSaveLoad.save(0).
									    avg.localdata.script.getStatus()
										    .setName2(scriptNameSave);
									    avg.localdata.script.getStatus()
										    .setCounter(scriptCounterSave);

									    // 第一引数は"file:label"形式なので':'で分割
									    String[] temp = scriptCommand[1]
										    .split(":");
									    if (!callScript(temp[0]))
									    {
										// ファイルなし
										avg.cleanScript();
										avg.setPhase(1);
										break;
									    }
									    // ラベルが指定されていたらgotoLabelorFileに渡す
									    if (temp.length >= 2)
									    {
										gotoLabelorFile(temp[1]);
									    }
									}
									else
									{
									    if ("return"
										    .equals(scriptCommand[0]))
									    {
										// return resumes the caller at the line after its call
										// command; return2 does the same without the save call.
										avg.localdata.script
											.getStatus()
											.setName2(
												scriptNameSave);
										avg.localdata.script
											.getStatus()
											.setCounter(
												scriptCounterSave);
										avg.tSaveLoad
											.save(0);

										if (!returnScript())
										{
										    // ファイルなし
										    avg.cleanScript();
										    avg.setPhase(1);
										    break;
										}
									    }
									    else
									    {
										if ("return2"
											.equals(scriptCommand[0]))
										{
										    avg.localdata.script
											    .getStatus()
											    .setName2(
												    scriptNameSave);
										    avg.localdata.script
											    .getStatus()
											    .setCounter(
												    scriptCounterSave);

										    if (!returnScript())
										    {
											// ファイルなし
											avg.cleanScript();
											avg.setPhase(1);
											break;
										    }
										}
										else
										{
										    // 選択肢
										    if ("select"
											    .equals(scriptCommand[0]))
										    {
											// Outside debug mode a menu stops skip and auto. The
											// tokens after select are the option labels, and the
											// captions are the source lines that follow the
											// command.
											if (!avg.debugFlag)
											{
											    avg.setSkipFlag(false);
											    avg.setAutoFlag(false);
											    avg.tCanvasDelta.setIconMode(0);
											}
											vibrate(VibrateTime);
											avg.localdata.script
												.getStatus()
												.setName2(
													scriptNameSave);
											avg.localdata.script
												.getStatus()
												.setCounter(
													scriptCounterSave);
											avg.tSaveLoad
												.save(0);

											// When no option is visible, setSelectMenu has already
											// skipped the captions and the tick goes on. Otherwise
											// the menu opens with phase 30 and the tick ends.
											if (setSelectMenu(
												scriptCommand.length - 1,
												-1, -1, 1))
											{
											    avg.tSelect
												    .makeSelect(select);
											    avg.setPhase(30);
											    break;
											}
										    }
										    else
										    {
											// フラグ指定付き選択肢
											if ("fselect"
												.equals(scriptCommand[0]))
											{
											    // fselect puts a visibility operand and an enabled
											    // operand before the labels, both read as flags or
											    // literals. "#fselect f1 5 a b c" shows options by
											    // the bits of flag f1 and enables those that are
											    // also set in 5.
											    if (!avg.debugFlag)
											    {
												avg.setSkipFlag(false);
												avg.setAutoFlag(false);
												avg.tCanvasDelta.setIconMode(0);
											    }
											    vibrate(VibrateTime);
											    avg.localdata.script
												    .getStatus()
												    .setName2(
													    scriptNameSave);
											    avg.localdata.script
												    .getStatus()
												    .setCounter(
													    scriptCounterSave);
											    avg.tSaveLoad
												    .save(0);

											    if (setSelectMenu(
												    scriptCommand.length - 3,
												    getFlag(analysisFlag(scriptCommand[1])),
												    getFlag(analysisFlag(scriptCommand[2])),
												    3))
											    {
												avg.tSelect
													.makeSelect(select);
												avg.setPhase(30);
												break;
											    }
											}
											else
											{
											    // 選択肢選択フラグ
											    if ("setselect"
												    .equals(scriptCommand[0]))
											    {
												// 選択肢選択フラグをセット
												selectNo = TF.strToInt(scriptCommand[1]);
											    }
											    else
											    {
												// マップ
												if ("map"
													.equals(scriptCommand[0]))
												{
												    // map clean stops skip and auto, records the
												    // position, saves, reinitialises tGeneralMap and
												    // then asks for a garbage collection.
												    if ("clean"
													    .equals(scriptCommand[1]))
												    {
													avg.setSkipFlag(false);
													avg.setAutoFlag(false);
													avg.tCanvasDelta.setIconMode(0);
													avg.localdata.script
														.getStatus()
														.setName2(
															scriptNameSave);
													avg.localdata.script
														.getStatus()
														.setCounter(
															scriptCounterSave);
													avg.tSaveLoad
														.save(0);

													avg.tGeneralMap
														.initialize();
                                                                                                        System.gc();
												    }
												    else
												    {
													if ("hide"
														.equals(scriptCommand[1]))
													{
													    avg.tGeneralMap
														    .hide();
													}
													else
													{
													    if ("bg"
														    .equals(scriptCommand[1]))
													    {
														avg.tGeneralMap
															.setBG("img/"
																+ scriptCommand[2]
																+ ".img");
													    }
													    else
													    {
														if ("set"
															.equals(scriptCommand[1]))
														{
														    // map set adds an item only when the expression in
														    // scriptCommand[6] is true. Tokens 4 and 5 are
														    // scaled by canvasScale and truncated, so 100 at
														    // scale 1.5 becomes 150. An eighth token is passed
														    // through, otherwise null.
														    if (checkExpression(scriptCommand[6]))
														    {
															String filename = "img/"
																+ scriptCommand[3]
																+ ".img";
															avg.tGeneralMap
																.setItem(
																	TF.strToInt(scriptCommand[2]),
																	filename,
																	(int)(TF.strToInt(scriptCommand[4]) * avg.tScreenStatus.canvasScale),
																	(int)(TF.strToInt(scriptCommand[5]) * avg.tScreenStatus.canvasScale),
																	scriptCommand.length < 8 ? null
																		: scriptCommand[7]);
														    }
														}
														else
														{
														    if ("disabled"
															    .equals(scriptCommand[1]))
														    {
															avg.tGeneralMap
																.setDisabled(TF.strToInt(scriptCommand[2]));
														    }
														    else
														    {
															if ("enabled"
																.equals(scriptCommand[1]))
															{
															    avg.tGeneralMap
																    .setEnabled(TF.strToInt(scriptCommand[2]));
															}
															else
															{
															    if ("window"
																    .equals(scriptCommand[1]))
															    {
																avg.tGeneralMap
																	.setWindow(
																		TF.strToInt(scriptCommand[2]),
																		TF.strToInt(scriptCommand[3]),
																		TF.strToInt(scriptCommand[4]));
															    }
															    else
															    {
																if ("start"
																	.equals(scriptCommand[1]))
																{
																    // map start hides the message window and ends the
																    // tick; the other map forms let the script go on.
																    vibrate(VibrateTime);
																    avg.tMessage.meswin
																	    .setVisible(false);
																    avg.tGeneralMap
																	    .start();
																    break;
																}
															    }
															}
														    }
														}
													    }
													}
												    }
												}
												else
												{
												    if ("map0"
													    .equals(scriptCommand[0]))
												    {
													// map0 and map1 record the position, save, and start
													// tMap with 0 or 1, ending the tick.
													vibrate(VibrateTime);
													avg.tMessage.meswin
														.setVisible(false);
													avg.localdata.script
														.getStatus()
														.setName2(
															scriptNameSave);
													avg.localdata.script
														.getStatus()
														.setCounter(
															scriptCounterSave);
													avg.tSaveLoad
														.save(0);

													avg.tMap.start(0);
													break;
												    }
												    else
												    {
													if ("map1"
														.equals(scriptCommand[0]))
													{
													    vibrate(VibrateTime);
													    avg.tMessage.meswin
														    .setVisible(false);
													    avg.localdata.script
														    .getStatus()
														    .setName2(
															    scriptNameSave);
													    avg.localdata.script
														    .getStatus()
														    .setCounter(
															    scriptCounterSave);
													    avg.tSaveLoad
														    .save(0);

													    avg.tMap.start(1);
													    break;
													}
													else
													{
													    // フラグ操作
													    if ("set"
														    .equals(scriptCommand[0]))
													    {
														// Flag arithmetic reads the destination's current
														// value and the source operand, computes in int and
														// writes the result back. "#add f3 2" adds 2 to
														// local flag 3.
														FlagParam dest = analysisFlag(scriptCommand[1]);
														FlagParam src = analysisFlag(scriptCommand[2]);
														setFlag(dest, getFlag(src));
													    }
													    else
													    {
														// 加算
														if ("add"
															.equals(scriptCommand[0]))
														{
														    FlagParam dest = analysisFlag(scriptCommand[1]);
														    FlagParam src = analysisFlag(scriptCommand[2]);
														    setFlag(dest, getFlag(dest)
															    + getFlag(src));
														}
														else
														{
														    // 減算
														    if ("sub"
															    .equals(scriptCommand[0]))
														    {
															FlagParam dest = analysisFlag(scriptCommand[1]);
															FlagParam src = analysisFlag(scriptCommand[2]);
															setFlag(dest, getFlag(dest)
																- getFlag(src));
														    }
														    else
														    {
															// 乗算
															if ("mul"
																.equals(scriptCommand[0]))
															{
															    FlagParam dest = analysisFlag(scriptCommand[1]);
															    FlagParam src = analysisFlag(scriptCommand[2]);
															    setFlag(dest, getFlag(dest)
																    * getFlag(src));
															}
															else
															{
															    // 除算
															    if ("div"
																    .equals(scriptCommand[0]))
															    {
																FlagParam dest = analysisFlag(scriptCommand[1]);
																FlagParam src = analysisFlag(scriptCommand[2]);
																// A zero divisor throws inside the try, so the
																// destination becomes 0.
																int value = 0;
																try
																{
																    value = getFlag(dest)
																	    / getFlag(src);
																}
																catch (Exception e)
																{
																}
																setFlag(dest, value);
															    }
															    else
															    {
																// bit論理and
																if ("and"
																	.equals(scriptCommand[0]))
																{
																    FlagParam dest = analysisFlag(scriptCommand[1]);
																    FlagParam src = analysisFlag(scriptCommand[2]);
																    setFlag(dest, getFlag(dest)
																	    & getFlag(src));
																}
																else
																{
																    // bit論理or
																    if ("or"
																	    .equals(scriptCommand[0]))
																    {
																	FlagParam dest = analysisFlag(scriptCommand[1]);
																	FlagParam src = analysisFlag(scriptCommand[2]);
																	setFlag(dest, getFlag(dest)
																		| getFlag(src));
																    }
																    else
																    {
																	// bit論理xor
																	if ("xor"
																		.equals(scriptCommand[0]))
																	{
																	    FlagParam dest = analysisFlag(scriptCommand[1]);
																	    FlagParam src = analysisFlag(scriptCommand[2]);
																	    setFlag(dest, getFlag(dest)
																		    ^ getFlag(src));
																	}
																	else
																	{
																	    // 乱数
																	    if ("rnd"
																		    .equals(scriptCommand[0]))
																	    {
																		FlagParam dest = analysisFlag(scriptCommand[1]);
																		FlagParam src = analysisFlag(scriptCommand[2]);
																		// Math.random() stays below 1, so for a positive
																		// source the result runs from 0 to the source minus
																		// one: 6 gives 0 to 5.
																		setFlag(dest, (int)(Math.random() * getFlag(src)));
																	    }
																	    else
																	    {
																		// ダメージ計算
																		if ("dmg"
																			.equals(scriptCommand[0]))
																		{
																		    FlagParam dest = analysisFlag(scriptCommand[1]);
																		    FlagParam src = analysisFlag(scriptCommand[2]);
																		    // Stores the source value plus a random 0 to 99.
																		    setFlag(dest, (int)(Math.random() * 100.0) + getFlag(src));
																		}
																		else
																		{
																		    if ("setmemory"
																			    .equals(scriptCommand[0]))
																		    {
																			avg.globaldata.flags.setMemoryFlag(TF.strToInt(scriptCommand[1]),
																				true);
																		    }
																		    else
																		    {
																			if ("endmemory"
																				.equals(scriptCommand[0]))
																			{
																			    // endmemory ends the script with phase 5 only in
																			    // memory mode; otherwise it is passed over.
																			    if (avg.isMemorymodeFlag())
																			    {
																				avg.cleanScript();
																				avg.setPhase(5);
																				break;
																			    }
																			}
																			else
																			{
																			    // ウェイト
																			    if ("wait"
																				    .equals(scriptCommand[0]))
																			    {
																				// The deadline uses the system clock, not tick's
																				// currentTime. wait and wait2 differ only in the
																				// phase they set.
																				scriptWaitTimer = System
																					.currentTimeMillis()
																					+ TF.strToInt(scriptCommand[1]);
																				avg.setPhase(51);
																				break;
																			    }
																			    else
																			    {
																				if ("wait2"
																					.equals(scriptCommand[0]))
																				{
																				    scriptWaitTimer = System
																					    .currentTimeMillis()
																					    + TF.strToInt(scriptCommand[1]);
																				    avg.setPhase(52);
																				    break;
																				}
																				else
																				{
																				    // キーウェイト
																				    if ("keywait"
																					    .equals(scriptCommand[0]))
																				    {
																					// Key state is cleared before the wait starts;
																					// keywaitex also sets the window's extended key-wait
																					// mode.
																					avg.tKey.clear();
																					avg.tKey.clearKeyCode();
																					avg.startKeyWait();
																					break;
																				    }
																				    else
																				    {
																				      if ("keywaitex".equals(scriptCommand[0]))
																				      {
																					avg.tKey.clear();
																					avg.tKey.clearKeyCode();
																					avg.startKeyWait();
																					avg.tMessage.meswin.setKeyWaitEx(true);
																					break;
																				      }
																				      else
																				      {
																					// バイブレータ
																					if ("vibration"
																					  .equals(scriptCommand[0]))
																					{
																						// The length comes from the script and is used only
																						// when vibration mode is on.
																						if (avg.globaldata.environment.getVibrationMode())
																						{
																							vibrate(TF.strToInt(scriptCommand[1]));
																						}
																					} else {
																						
																						// スタッフロール
																						if ("staff"
																								.equals(scriptCommand[0]))
																						{
																							// Colour and time come from the first two arguments
																							// when they are given, otherwise from
																							// settings.staffRollColor and 180000.
																							avg.setSkipFlag(false);
																							avg.setAutoFlag(false);
																							avg.tCanvasDelta.setIconMode(0);
																							int color =  0;
																							if (scriptCommand.length >= 2) {
																								color =  TF.strToInt(scriptCommand[1]);
																							} else {
																								color =  avg.settings.staffRollColor;
																							}
   																							int time =  0;
																							if (scriptCommand.length >= 3) {
																								time =  TF.strToInt(scriptCommand[2]);
																							} else {
																								time =  180000;
																							}
																							
																							avg.tStaffRoll.start(color, time);
																							break;
																						}

																						else
																						{
																						    // ムービー
																						    if ("movie".equals(scriptCommand[0]))
																						    {
																							// Stops channel 0 with false, clears the stored BGM,
																							// plays the named movie and ends the tick.
																							avg.tmediaplayer
																								.stop(0, false);
																							avg.localdata.script.setBGM(null, 0);
																							avg.tmovie.play(scriptCommand[1]);

																							break;
																						    }
																						    else
																						    {
																							// タイトル
																							if ("title".equals(scriptCommand[0]))
																							{
																							    // title ends the script with phase 1, the same phase
																							    // that next sets when its file is missing.
																							    avg.cleanScript();
																							    avg.setPhase(1);

																							    break;
																							}
																							// ゲームメニュー
																							else if ("menu".equals(scriptCommand[0]))
																							{
																							    // enabled and on turn the menu on, disabled and off
																							    // turn it off, and any other word changes nothing;
																							    // autosave accepts the same words.
																							    if (("enabled".equals(scriptCommand[1])) || ("on".equals(scriptCommand[1])))
																							    {
																								avg.setGameMenuEnabled(true);
																							    }
																							    else
																							    {
																								if (("disabled"
																									.equals(scriptCommand[1]))
																									|| ("off"
																										.equals(scriptCommand[1])))
																								{
																								    avg.setGameMenuEnabled(false);
																								}
																							    }
																							}
																							// オートセーブ
																							else if ("autosave".equals(scriptCommand[0]))
																							{
																							    if (("enabled".equals(scriptCommand[1])) || ("on".equals(scriptCommand[1])))
																							    {
																								avg.localdata.script.setAutoSave(true);
																							    }
																							    else
																							    {
																								if (("disabled"
																									.equals(scriptCommand[1]))
																									|| ("off"
																										.equals(scriptCommand[1])))
																								{
																								    avg.localdata.script.setAutoSave(false);
																								}
																							    }
																							}
																							// メッセージウィンドウ
																							else if ("mes".equals(scriptCommand[0]))
																							{
																							    // on shows the message window whatever the mode or
																							    // skip state, and ends the tick.
																							    if ("on".equals(scriptCommand[1]))
																							    {
																								if ((avg.tMessage.meswin.getMode() == 1)
																									&& !avg.isSkip())
																								{
																								    avg.tMessage.meswin
																									    .setVisible(true);
																								}
																								else
																								{
																								    avg.tMessage.meswin
																									    .setVisible(true);
																								}
																								break;
																							    }
																							    else
																							    {
																								// off hides the window, clears its text and the
																								// stored message, and ends the tick.
																								if ("off"
																									.equals(scriptCommand[1]))
																								{
																								    if ((avg.tMessage.meswin.getMode() == 1)
																									    && !avg.isSkip())
																								    {
																									avg.tMessage.meswin
																										.setVisible(false);
																								    }
																								    else
																								    {
																									avg.tMessage.meswin
																										.setVisible(false);
																								    }
																								    avg.tMessage.meswin
																									    .clearString();
																								    avg.localdata.script.setMessage("");
																								    break;
																								}
																								else
																								{
																								    // 行替え
																								    if ("cr"
																									    .equals(scriptCommand[1]))
																								    {
																									// cr adds a line break both on screen and in the
																									// stored message.
																									avg.tMessage.meswin
																										.setCR();
																									avg.localdata.script.setMessage(avg.localdata.script.getMessage() + "\n");
																									break;
																								    }
																								    else
																								    {
																									// クリア
																									if ("clear".equals(scriptCommand[1]))
																									{
																									    avg.tMessage.meswin.clearString();
																									    avg.localdata.script.setMessage("");
																									}
																									else
																									{
																									    // 揺れ
																									    if ("shake".equals(scriptCommand[1]))
																									    {
																										// shake wait holds later lines until the window
																										// shake ends, and shake stop halts it. Numeric
																										// arguments start a shake when effect mode is on,
																										// either outside skip or whenever the time is 0.
																										if ("wait".equals(scriptCommand[2]))
																										{
																										    mesShakeWait = true;
																										}
																										else
																										{
																										    if ("stop".equals(scriptCommand[2]))
																										    {
																											avg.tCanvasDelta.stopMessageWindowShake();
																										    }
																										    else
																										    {
																											if (avg.globaldata.environment.getEffectMode())
																											{
																											    int vertical = TF.strToInt(scriptCommand[2]);
																											    int horizontal = TF.strToInt(scriptCommand[3]);
																											    int vinterval = TF.strToInt(scriptCommand[4]);
																											    int hinterval = TF.strToInt(scriptCommand[5]);
																											    int time = TF.strToInt(scriptCommand[6]);

																											    if (!avg.isSkip()
																												    || (time == 0))
																											    {
																												avg.tCanvasDelta.startMessageWindowShake(vertical,
																													horizontal,
																													vinterval,
																													hinterval,
																													time,
																													currentTime);
																											    }
																											}
																										    }
																										}
																									    }
																									    // Every mes argument other than clear ends the tick
																									    // here; clear falls through and the script goes on.
																									    break;
																									}
																								    }
																								}
																							    }
																							}
																							// メッセージウィンドウモード
																							else if ("mesmode".equals(scriptCommand[0]))
																							{
																							    // window and window2 set modes 0 and 2 with an
																							    // optional frame image index that defaults to 0.
																							    // novel, novel1, novel2 and novel3 set modes 1, 3, 4
																							    // and 5 and clear the stored message. Every mesmode
																							    // form ends the tick.
																							    if ("window".equals(scriptCommand[1]))
																							    {
																								if (scriptCommand.length > 2) {
																								    avg.localdata.script.setFrameImage(TF.strToInt(scriptCommand[2]));
																								}
																								else {
																								    avg.localdata.script.setFrameImage(0);
																								}
																								avg.tMessage.meswin
																									.setMode(0);
																							    }
																							    else
																							    {
																								if ("window2".equals(scriptCommand[1]))
																								{
																								    if (scriptCommand.length > 2) {
																									avg.localdata.script.setFrameImage(TF.strToInt(scriptCommand[2]));
																								    }
																								    else {
																									avg.localdata.script.setFrameImage(0);
																								    }
																								    avg.tMessage.meswin
																									    .setMode(2);
																								}
																								else
																								{
																								    if ("novel".equals(scriptCommand[1]))
																								    {
																									avg.tMessage.meswin
																										.setMode(1);
																									avg.localdata.script.setMessage("");
																								    }
																								    else
																								    {
																									if ("novel1".equals(scriptCommand[1]))
																									{
																									    avg.tMessage.meswin
																										    .setMode(3);
																									    avg.localdata.script.setMessage("");
																									}
																									else
																									{
																									    if ("novel2".equals(scriptCommand[1]))
																									    {
																										avg.tMessage.meswin
																											.setMode(4);
																										avg.localdata.script.setMessage("");
																									    }
																									    else
																									    {
																										if ("novel3".equals(scriptCommand[1]))
																										{
																										    avg.tMessage.meswin
																											    .setMode(5);
																										    avg.localdata.script.setMessage("");
																										}
																									    }
																									}
																								    }
																								}
																							    }
																							    break;
																							}
																							// フォントサイズ変更
																							else if ("fontsize".equals(scriptCommand[0]))
																							{
																							    // default passes 0 to setFontSize, and every
																							    // fontsize form ends the tick.
																							    if ("default".equals(scriptCommand[1]))
																							    {
																								avg.tMessage.meswin.setFontSize(0);
																							    }
																							    else
																							    {
																								avg.tMessage.meswin
																									.setFontSize(TF.strToInt(scriptCommand[1]));
																							    }
																							    break;
																							}
																							// セーブデータ表示名
																							else if ("savetitle".equals(scriptCommand[0]))
																							{
																							    avg.localdata.script
																								    .setSaveTitle(scriptCommand[1]);
																							}
																							// スキップ解除
																							else if ("offskip".equals(scriptCommand[0]))
																							{
																							    avg.setSkipFlag(false);
																							    avg.setAutoFlag(false);
																							    avg.tCanvasDelta.setIconMode(0);
																							}
																							// アルバム
																							else if ("album".equals(scriptCommand[0]))
																							{
																							    // Album names for which getAlbumGlobalIndex gives -1
																							    // are ignored.
																							    int index = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
																							    if (index != -1)
																							    {
																								avg.globaldata.flags.setAlbumFlag(index, true);
																							    }
																							}
																							// セーブポイント
																							else if ("savepoint".equals(scriptCommand[0]))
																							{
																							    // Records the position of this command and calls
																							    // tSaveLoad.save(0) without stopping the script.
																							    avg.localdata.script.getStatus().setName2(
																								    scriptNameSave);
																							    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
																							    avg.tSaveLoad.save(0);
																							}
																							// 課金フラグクリア
																							else if ("clearboughtflag".equals(scriptCommand[0]))
																							{
																							    // Clears the bought flag, the one the b operand
																							    // reads, and saves it.
																							    avg.authentication.bought = false;
																							    avg.authentication.save();
																							}
																							// 購入確認
																							else if ("buycheck".equals(scriptCommand[0]))
																							{
																							    // Only scriptCommand[2] is checked; the tick ends
																							    // whatever its value.
																							    if ("android".equals(scriptCommand[2]))
																							    {
																								avg.avgAuthentication();
																							    }

																							    break;
																							}
																							else if ("downloadfiles".equals(scriptCommand[0]))
																							{

																							    avg.tDownloadFiles2.start(true);
																							    break;
																							}
																							else if ("storedialog".equals(scriptCommand[0]))
																							{

																							    avg.ttitlemenu.showPurchaseDialog();

																							    break;
																							}
																							else if ("log".equals(scriptCommand[0]))
																							{
																							    // The regex matches a backslash followed by n, so
																							    // the two characters \n in the script become a real
																							    // line break in the log entry.
																							    String str = scriptCommand[1].replaceAll("\\\\n", "\n");
																							    avg.tlog.add(str, null);
																							}
																							// ちょっと時間差
																							else if ("delay".equals(scriptCommand[0]))
																							{
																							    // The first delay after delay off records the
																							    // position of this command; later ones only change
																							    // delayTime. delay off stops queuing but leaves
																							    // already queued commands for tickDelay.
																							    if ("off".equals(scriptCommand[1]))
																							    {
																								delayFlag = false;
																							    }
																							    else
																							    {
																								if (!delayFlag)
																								{
																								    avg.localdata.script.getStatus().setName2(
																									    scriptNameSave);
																								    avg.localdata.script.getStatus().setCounter(
																									    scriptCounterSave);
																								    delayFlag = true;
																								}
																								delayTime = TF.strToInt(scriptCommand[1]);
																							    }
																							}
																						    }
																						}
																					}
																				      }
																				    }
																				}
																			    }
																			}
																		    }
																		}
																	    }
																	}
																    }
																}
															    }
															}
														    }
														}
													    }
													}
												    }
												}
											    }
											}
										    }
										}
									    }
									}
								    }
								}
							    }
							}
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	    else if (result == ScMessage || result == ScMessageNoWait || result == ScMessageAdd || result == ScMessageAddNoWait)
	    {
		// Joins the block's lines with newline characters.
		String str = scriptmessage.get(0);
		for (int i = 1; i < scriptmessage.size(); i++)
		{
		    if (scriptmessage.get(i) == null)
		    {
			break;
		    }
		    str += '\n' + scriptmessage.get(i);
		}

		int count = 0;

		// Modes 1 and 3, set by mesmode novel and novel1, accumulate: each block is appended to
		// the stored message, and the position after the block is recorded. The other modes
		// replace the stored message, or extend it for the Add codes.
		int mesmode = avg.tMessage.meswin.getMode(); 
		if(mesmode == 1
			|| mesmode == 3)
		{
		    // While delay is on the position is not recorded.
		    if (!delayFlag)
		    {
			avg.localdata.script.getStatus().setName2(
				avg.localdata.script.getStatus().getName());
			avg.localdata.script.getStatus().setCounter(
				scriptCounter);
		    }

		    // A block made of a single ideographic space is shown but not logged.
		    if(!str.equals("　")){
			avg.tlog.add(str, avg.localdata.script.getVoice());
		    }
		    if (messageEndCode == MessageEndCodeNormal)
			str += "\n";
		    avg.localdata.script.setMessage(avg.localdata.script.getMessage() + str);
		}
		else
		{
		    if (!delayFlag)
		    {
			// scriptLoadType 0 records where this block began; any other value records the line
			// after the block.
			if (avg.settings.scriptLoadType == 0) {
			    avg.localdata.script.getStatus().setName2(scriptNameSave);
			    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
			}
			else {
			    avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
			    avg.localdata.script.getStatus().setCounter(scriptCounter);
			}
		    }

		    // The Add codes log the block with addplus and keep in count where the new text
		    // starts. They append the text to the stored message and extend voice2 with a '`'
		    // separator and the current voice.
		    if(result == ScMessageAdd || result == ScMessageAddNoWait){
			try{
			    avg.tlog.addplus(str, avg.localdata.script.getVoice());
			    count = avg.localdata.script.getMessage().length();
			    avg.localdata.script.setMessage(avg.localdata.script.getMessage() + str);
			    String v = avg.localdata.script.getVoice2();
			    if (v == null)
			    {
				v = "";
			    }
			    avg.localdata.script.setVoice2(v + "`"
				    + avg.localdata.script.getVoice());
			}
			catch(Exception e){
			    // Any exception in the append path falls back to the stored message as a whole. If
			    // the character after the first '】' is 'n', it becomes a newline. The result is
			    // logged with voice2, and the code drops to ScMessage or ScMessageNoWait so
			    // setString shows it.
			    String newStr = avg.localdata.script.getMessage();
			    int iof = newStr.indexOf('】');

			    if(iof>0 && newStr.charAt(iof+1) == 'n')
				newStr = newStr.substring(0, iof+1)
				    +"\n" + newStr.substring(iof+2);

			    avg.tlog.add(newStr, avg.localdata.script.getVoice2());
			    avg.localdata.script.setMessage(newStr);
			    str = newStr;

			    if(result == ScMessageAdd){
				result = ScMessage;
			    }
			    else{
				result = ScMessageNoWait;
			    }
			}
		    }
		    else{
			//通常
			avg.tlog.add(str, avg.localdata.script.getVoice());
			avg.localdata.script.setMessage(str);
			// Normal blocks replace the stored message, and voice2 restarts from the current
			// voice.
			avg.localdata.script.setVoice2(avg.localdata.script.getVoice());
		    }
		}

		// Any shown message ends delay mode, so layer, se and bgm commands after it run at once
		// again.
		delayFlag = false;

		// 通常
		if(result == ScMessage || result == ScMessageNoWait)
		    avg.tMessage.meswin.setString(str);

		// 文字追加
		else if(result == ScMessageAdd || result == ScMessageAddNoWait)
		{
		    // addString receives the full stored text and count, the index where the new part
		    // begins.
		    avg.tMessage.meswin.addString(avg.localdata.script.getMessage(), count);
		}

		// Only the NoWait codes skip the key wait; startMessage then receives true for ScMessage
		// and ScMessageAdd.
		if (result != ScMessageNoWait && result != ScMessageAddNoWait)
		{
		    avg.tMessage.meswin.setKeyWait(true);
		}

		avg.tMessage.startMessage(
			result == ScMessage || result == ScMessageAdd);
		avg.tKey.clearKeyCode();


		// With "#kidoku 100", a block ended by the third '*' line leaves scriptCounter equal to
		// kidokuPointerList[2], so global kidoku flag 102 is checked and then set. Skipping stops
		// first if that flag was still false and getSkipMode() is false. Blocks ended by '+' or a
		// blank line match no entry.
		if (kidokuOffset >= 0)
		{
		    for (int i = 0; i < kidokuPointerList.length; i++)
		    {
			if (kidokuPointerList[i] == scriptCounter)
			{
			    if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode())
			    {
				if (!avg.globaldata.flags.getKidokuFlag(kidokuOffset + i))
				{
				    avg.setSkipFlag(false);
				    avg.tCanvasDelta.setIconMode(0);
				}
			    }
			    avg.globaldata.flags.setKidokuFlag(kidokuOffset + i, true);
			    break;
			}
		    }
		}
		else
		{
		    // Without a #kidoku line, every message stops skipping unless getSkipMode() is true.
		    if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode())
		    {
			avg.setSkipFlag(false);
			avg.tCanvasDelta.setIconMode(0);
		    }
		}
		// A message always ends the tick.
		break;
	    }
	}
	while ((scriptSource != null) && (scriptCounter < scriptSource.size()));

	// Buffered sound commands play only now, after every line of this pass has run.
	if (bgm != null) {
	    comBGM(bgm, 0L);
	}
	if (se != null){
	    comSE(se, 0L);
	}
    }

    /**
     * タイマー更新処理
     * @param currentTime 現在時刻
     */
    public void tickDelay(long currentTime){
	// Runs queued commands whose due time has passed, in queue order; one not yet due is skipped
	// without blocking later ones. Each command that runs is removed, and the loop stops after the
	// first one that returns true. comBGM and comSE always return true, so at most one due sound
	// command runs per call.
	for(Iterator<DelayedCommand> dci = delayList.iterator();
	    dci.hasNext(); ){
	    DelayedCommand dc = dci.next();

	    if(currentTime < dc.time)
		continue;

	    boolean result = false;
	    String com = dc.com[0];

	    // レイヤ操作
	    if("layer".equals(com)){
		result = comLayer(dc.com, currentTime);
	    }
	    // その他
	    else if("bgm".equals(com)){
		result = comBGM(dc.com, currentTime);
	    }
	    else if("se".equals(com)){
		result = comSE(dc.com, currentTime);
	    }
	    // 存在しないコマンド
	    else{
		// A queued command other than layer, bgm or se shows a non-cancelable dialog with its name
		// and is then removed like the others.
		AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
		dialog.setMessage("delay error:" + dc.com[0]);

		dialog.setPositiveButton(
		    "OK",
		    new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		    });
		dialog.setOnCancelListener(
		    new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {}
		    });
		dialog.setCancelable(false);
		dialog.create().show();
	    }

	    // リストから削除
	    dci.remove();

	    // 処理が終了したら抜ける
	    if(result)
		break;
	}
    }

    /**
     * 特殊処理用遅延フラッシュ
     */
    public void flashDelay(){
	// Empties the queue at once, whatever the due times. Layer commands run immediately with
	// currentTime 0, so their timed forms jump to the end state. Only the last bgm and the last se
	// in the queue are played, after all layer commands.
	String[] bgm = null;
	String[] se = null;

	for(Iterator<DelayedCommand> dci = delayList.iterator();
	    dci.hasNext(); ){
	    DelayedCommand dc = dci.next();
	    String com = dc.com[0];

	    // レイヤ操作
	    if("layer".equals(com)){
		// 処理
		comLayer(dc.com, 0);
	    }
	    else if("bgm".equals(com)){
		// 処理保留
		bgm = dc.com;
	    }
	    else if("se".equals(com)){
		// 処理保留
		se = dc.com;
	    }
	    else{
		AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
		dialog.setMessage("delay error:" + dc.com[0]);

		dialog.setPositiveButton(
		    "OK",
		    new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		    });
		dialog.setOnCancelListener(
		    new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {}
		    });
		dialog.setCancelable(false);
		dialog.create().show();
	    }

	    // リストから削除
	    dci.remove();
	}

	// BGMは後処理
	if(bgm != null){
	    comBGM(bgm, 0);
	}

	// SEは後処理
	if(se != null){
	    comSE(se, 0);
	}
    }

    /**
     * delayリストをクリア
     */
    public void clearDelay(){
	delayList.clear();
    }

    //レイヤー設定コマンド
    private boolean comLayer(String[] scom, long currentTime)
    {
	// scom[1] names the subcommand and scom[2], when present, is the layer name; camera and quake
	// read their numbers from scom[2] and scom[3] onward instead. A true result means the script
	// must stop for now: tick ends its pass, and tickDelay leaves the rest of the queue. A
	// currentTime of 0 makes most animated forms finish at once.
	String com = scom[1];

	String com1 = null;
	if(scom.length > 2)
	    com1 = scom[2];

	// クリア
	if ("initialize".equals(com))
	{
	    avg.tCanvasDelta.clearLayers();
	}
	else
	{
	    // ワイプ
	    if ("wipe".equals(com))
	    {
		// scom[2] is the wipe name and scom[3] its duration; a wipe always ends the tick.
		int time = TF.strToInt(scom[3]);
		if (avg.tDebug != null)
		{
		    avg.tDebug.debugString = "";
		}

		avg.tCanvasDelta.setWipe(com1, time);

		return true;
	    }
	    // 設定
	    else if ("set".equals(com))
	    {
		boolean isCharacter = false;

		// Positional arguments: scom[3] is the file, then x, y, scale x, scale y, rotation,
		// opacity and order fill scom[4] to scom[10]. Words from scom[11] onward are options in
		// any order.
		int x = TF.strToInt(scom[4]);
		int y = TF.strToInt(scom[5]);
		float scalex = TF.strToFloat(scom[6]);
		float scaley = TF.strToFloat(scom[7]);
		int rotate = TF.strToInt(scom[8]);
		int opacity = TF.strToInt(scom[9]);
		int order = TF.strToInt(scom[10]);
		boolean sync = false;
		boolean front = false;
		boolean back = false;
		boolean nocamera = false;
		boolean noshift = false;
		String str = null;
		for (int i = 11; i < scom.length; i++)
		{
		    str = scom[i];
		    if ("sync".equals(str))
		    {
			sync = true;
		    }
		    else if ("front".equals(str))
		    {
			front = true;
		    }
		    else
		    {
			// 前面後面
			if ("back".equals(str))
			{
			    back = true;
			}
			// カメラ操作
			else if ("nocamera".equals(str))
			{
			    nocamera = true;
			    // カメラシフト影響なし
			}
			else if ("noshift".equals(str))
			{
			    noshift = true;
			    // キャラクター指定
			}
			else if ("chr".equals(str))
			{
			    isCharacter = true;
			}
			else if ("char".equals(str))
			{
			    isCharacter = true;
			}
		    }
		}

		// Character layers load from chr/ and others from img/, both with .img, so "#layer set
		// back room ..." loads img/room.img.
		String filename = (isCharacter ? "chr/" : "img/") + scom[3] + ".img";

		avg.tCanvasDelta.setLayer(com1, filename, x, y, scalex, scaley, rotate, opacity, order, isCharacter);

		if (front)
		{
		    avg.tCanvasDelta.frontLayerOrder(com1);
		}
		if (back)
		{
		    avg.tCanvasDelta.backLayerOrder(com1);
		}
		avg.tCanvasDelta.setLayerNocamera(com1, nocamera);
		avg.tCanvasDelta.setLayerNoshift(com1, noshift);
		// With sync the layer name joins syncList and the tick ends, so later ticks wait until
		// that layer stops acting.
		if (sync)
		{
		    syncList.add(com1);
		    return true;
		}
	    }
	    else
	    {
		if ("capture".equals(com))
		{
		    avg.tCanvasDelta.captureLayer(com1);
		}
		// 表示
		else
		{
		    if ("show".equals(com))
		    {
			// Unlike set, where chr/ comes from an option, show picks chr/ when the layer name is
			// in this fixed list.
			boolean isCharacter;
			// キャラクターグループ
			if (("ai".equals(com1))
				|| ("ena".equals(com1))
				|| ("garuda".equals(com1))
				|| ("garuda2".equals(com1))
				|| ("hyougo".equals(com1))
				|| ("kotetsu".equals(com1))
				|| ("kotora".equals(com1))
				|| ("mao".equals(com1))
				|| ("miki".equals(com1))
				|| ("mimi".equals(com1))
				|| ("natsume".equals(com1))
				|| ("reo".equals(com1))
				|| ("ryo".equals(com1))
				|| ("sumi".equals(com1))
				|| ("umi".equals(com1)))
			{
			    isCharacter = true;
			}
			else
			{
			    isCharacter = false;
			}
			String filename = (isCharacter ? "chr/" : "img/") + scom[3] + ".img";
			int x = TF.strToInt(scom[4]);
			int y = TF.strToInt(scom[5]);
			float scalex = TF.strToFloat(scom[6]);
			float scaley = TF.strToFloat(scom[7]);
			int rotate = TF.strToInt(scom[8]);
			int opacity = TF.strToInt(scom[9]);
			int order = TF.strToInt(scom[10]);
			// scom[11] names the entry mode, and scom[12] may be sync.
			String mode = scom[11];

			boolean sync = false;
			if ((scom.length > 12) && ("sync".equals(scom[12])))
			{
			    sync = true;
			}

			// The default duration is 300; notime makes it 0, and an unknown mode counts as fade.
			int time = 300;
			if (!ShowLayerMap.containsKey(mode))
			{
			    mode = "fade";
			}

			if ("notime".equals(mode))
			{
			    time = 0;
			}

			TPoint p = ShowLayerMap.get(mode);

			// fade places the layer at full opacity 255, whatever scom[9] says. With sync, outside
			// skip and with a real time, the change is covered by a fade wipe of length 100; no
			// fade animation is set on the layer itself.
			if ("fade".equals(mode))
			{
			    avg.tCanvasDelta.setLayer(com1, filename, x, y, scalex, scaley, rotate, 255, order, isCharacter);
			    if (!avg.isSkip()
				    && (currentTime != 0L)
				    && (sync))
			    {
				avg.tCanvasDelta.setWipe("fade", 100);
			    }
			}
			else
			{
			    // Other modes start the layer at the map offset with opacity 0, then animate
			    // position to (x, y) and opacity to scom[9]. With → and x 400 the layer starts at
			    // 200 and slides to 400. In skip or with currentTime 0, only the two animations
			    // are set, with time 0.
			    if (!avg.isSkip()
				    && (currentTime != 0L))
			    {
				avg.tCanvasDelta.setLayer(com1, filename, x + p.x, y + p.y, scalex, scaley, rotate, 0, order, isCharacter);
			    }
			    else
			    {
				time = 0;
			    }
			    avg.tCanvasDelta.setLayerAnimationMove(com1, x, y, time, 1, currentTime, true);
			    avg.tCanvasDelta.setLayerAnimationOpacity(com1, opacity, time, 1, currentTime, true);
			}

			// 表示時にアルバムフラグを立てる
			if("ev".equals(scom[3].substring(0,2))){
			    // A file whose name begins with ev also marks its album entry when the album knows
			    // that name.
			    int index = avg.albumdata.getAlbumGlobalIndex(scom[3]);
			    if (index != -1)
			    {
				avg.globaldata.flags.setAlbumFlag(index, true);
			    }
			}

			if (sync)
			{
			    syncList.add(com1);
			    return true;
			}
		    }
		    else
		    {
			// 全キャラ隠す
			if ("hide".equals(com))
			{
			    if ("allchar".equals(com1))
			    {
				boolean sync;
				if ((scom.length > 3) && ("sync".equals(scom[3])))
				{
				    sync = true;
				}
				else
				{
				    sync = false;
				}

				// The duration is 300 only when sync is given, skip is off and currentTime is
				// non-zero; otherwise the hide is immediate.
				avg.tCanvasDelta.hideLayerAllChar(((sync) && (!avg.isSkip()) && (currentTime != 0L)) ? 300 : 0,
					currentTime);

				if (sync)
				{
				    // sync here waits on any layer action through syncWait, not on one name.
				    syncWait = true;

				    return true;
				}

			    }
			    else
			    {
				// 全部隠す
				if ("all".equals(com1))
				{
				    boolean sync;
				    if ((scom.length > 3) && ("sync".equals(scom[3])))
				    {
					sync = true;
				    }
				    else
				    {
					sync = false;
				    }

				    avg.tCanvasDelta.hideLayerAll(((sync) && (!avg.isSkip()) && (currentTime != 0L)) ? 300 : 0,
					    currentTime);

				    if (sync)
				    {
					syncWait = true;

					return true;
				    }

				}
				else
				{
				    // Hiding one layer takes the mode in scom[3], the time in scom[4] and an
				    // optional sync in scom[5]. An animated hide moves by the negated map offset
				    // while fading to 0, the reverse of show: ↑ maps to (0, 150), so the layer
				    // moves by (0, -150).
				    String mode = scom[3];
				    int time = TF.strToInt(scom[4]);
				    boolean sync;
				    if ((scom.length > 5) && ("sync".equals(scom[5])))
				    {
					sync = true;
				    }
				    else
				    {
					sync = false;
				    }

				    if (!ShowLayerMap.containsKey(mode))
				    {
					mode = "fade";
				    }

				    if ((!"notime".equals(mode)
					    && !avg.isSkip())
					    && (currentTime != 0L))
				    {
					TPoint p = ShowLayerMap.get(mode);
					avg.tCanvasDelta.setLayerAnimationMoveOffset(com1, -p.x, -p.y, time, 1, currentTime, true);
					avg.tCanvasDelta.setLayerAnimationMoveLoop(com1, false);
					avg.tCanvasDelta.setLayerAnimationOpacity(com1, 0, time, 1, currentTime, true);
					avg.tCanvasDelta.hideLayer(com1);
				    }
				    else
				    {
					// notime, skip or currentTime 0 hide the layer at once, without animation.
					avg.tCanvasDelta.setLayerVisible(com1, false);
				    }

				    if (sync)
				    {
					syncList.add(com1);
					return true;
				    }
				}
			    }
			}
			else
			{
			    // 削除
			    if ("delete".equals(com))
			    {
				// delete, mask, blur and file let the script go on; blur has no effect.
				avg.tCanvasDelta.deleteLayer(com1);
			    }
			    else
			    {
				// マスク
				if ("mask".equals(com))
				{
				    avg.tCanvasDelta.setLayerMask(com1, "img/" + scom[3] + ".img");
				}
				else
				{
				    // ボカシ(何もしない)
				    if ("blur".equals(com))
				    {
				    }
				    else
				    {
					// ファイル名変更
					if ("file".equals(com))
					{
					    boolean isCharacter;
					    // file swaps the layer's image; a chr or char word in scom[4] selects the
					    // chr/ folder.
					    if ((scom.length > 4) && (("chr".equals(scom[4])) || ("char".equals(scom[4]))))
					    {
						isCharacter = true;
					    }
					    else
					    {
						isCharacter = false;
					    }

					    String filename = (isCharacter ? "chr/" : "img/") + scom[3] + ".img";
					    avg.tCanvasDelta.setFilename(com1, filename);
					}
					// 移動
					else
					{
					    if ("move".equals(com))
					    {
						// scom[3] to scom[5] are target x, y and time. scom[6], when present, is
						// read as accel and is also scanned with the later words for offset, sync
						// and nosync, where the last of sync or nosync wins.
						int x = TF.strToInt(scom[3]);
						int y = TF.strToInt(scom[4]);
						int time = TF.strToInt(scom[5]);
						int accel;
						if (scom.length > 6)
						{
						    accel = TF.strToInt(scom[6]);
						}
						else
						{
						    accel = 1;
						}
						boolean sync = false;
						boolean offset = false;
						String str = null;
						for (int i = 6; i < scom.length; i++)
						{
						    str = scom[i];
						    if ("offset".equals(str))
						    {
							offset = true;
						    }
						    else if ("sync".equals(str))
						    {
							sync = true;
						    }
						    else if ("nosync".equals(str))
						    {
							sync = false;
						    }
						}

						// Skip and currentTime 0 make the move instant.
						if (avg.isSkip() || (currentTime == 0L))
						{
						    time = 0;
						}
						avg.tCanvasDelta.setLayerAnimationMove(com1, x, y, time, accel, currentTime, true, offset);
						avg.tCanvasDelta.setLayerAnimationMoveLoop(com1, false);

						if (sync)
						{
						    syncList.add(com1);
						    return true;
						}
						else
						{
						    // move is the one subcommand that returns false explicitly; without
						    // sync the script goes straight on.
						    return false;
						}
					    }
					    else
					    {
						// アクション
						if ("moveaction".equals(com))
						{
						    // scom[3] holds segments joined by ':', each "x,y,time[,accel]". Words
						    // from scom[4] set offset, change or nochange (change is the default),
						    // sync or nosync, and loop.
						    String param = scom[3];
						    boolean offset = false;
						    boolean change = true;
						    boolean sync = false;
						    boolean loop = false;
						    String str = null;
						    for (int i = 4; i < scom.length; i++)
						    {
							str = scom[i];
							if ("offset".equals(str))
							{
							    offset = true;
							}
							else if ("change".equals(str))
							{
							    change = true;
							}
							else if ("nochange".equals(str))
							{
							    change = false;
							}
							else if ("sync".equals(str))
							{
							    sync = true;
							}
							else if ("nosync".equals(str))
							{
							    sync = false;
							}
							else if ("loop".equals(str))
							{
							    loop = true;
							}
						    }

						    // Any running move animation is stopped before the new segments are
						    // queued.
						    avg.tCanvasDelta.stopLayerAnimationMove(com1);

						    // vx and vy sum every segment's x and y, while x and y keep the last
						    // segment's values. For "10,0,200:0,20,300" the sums are 10 and 20,
						    // and the last point is 0,20.
						    String[] parts = param.split(":");
						    int x = 0;
						    int y = 0;
						    int vx = 0;
						    int vy = 0;
						    for (int i = 0; i < parts.length; i++)
						    {
							String[] pieces = parts[i].split(",");
							x = TF.strToInt(pieces[0]);
							vx += x;
							y = TF.strToInt(pieces[1]);
							vy += y;
							int time = TF.strToInt(pieces[2]);
							int accel;
							if (pieces.length > 3)
							{
							    accel = TF.strToInt(pieces[3]);
							}
							else
							{
							    accel = 1;
							}

							if (!avg.isSkip() && (currentTime != 0L))
							{
							    avg.tCanvasDelta.setLayerAnimationMove2(com1, x, y, time, accel, currentTime, change, offset);
							}
						    }

						    // When animating, loop is applied and sync ends the tick. A looping
						    // sync does not join syncList, so its wait lasts only for this tick.
						    if (!avg.isSkip()
							    && (currentTime != 0L))
						    {
							avg.tCanvasDelta.setLayerAnimationMoveLoop(com1, loop);

							if (sync)
							{
							    if (!loop)
							    {
								syncList.add(com1);
							    }

							    return true;
							}
							return false;
						    }
						    // Without animation and with change on, the layer jumps to the end
						    // state. In offset mode it moves by the summed offset, except when
						    // that sum is 0,0; otherwise it goes to the last segment's x and y.
						    if (offset)
						    {
							if ((change) && ((vx != 0) || (vy != 0)))
							{
							    avg.tCanvasDelta.setLayerXY(com1, vx, vy, offset);

							}
						    }
						    else if (change)
						    {
							avg.tCanvasDelta.setLayerXY(com1, x, y, offset);

						    }
						}
						else
						{
						    // 拡大縮小
						    if ("scale".equals(com))
						    {
							// scale takes scale x, scale y, time and an optional accel, with the
							// same skip and sync rules as move.
							float scalex = TF.strToFloat(scom[3]);
							float scaley = TF.strToFloat(scom[4]);
							int time = TF.strToInt(scom[5]);
							int accel;
							if (scom.length > 6)
							{
							    accel = TF.strToInt(scom[6]);
							}
							else
							{
							    accel = 1;
							}
							boolean sync;
							// sync is accepted in scom[6] or scom[7], that is, with or without an
							// accel value before it.
							if (((scom.length > 6) && ("sync".equals(scom[6])))
								|| ((scom.length > 7) && ("sync".equals(scom[7]))))
							{
							    sync = true;
							}
							else
							{
							    sync = false;
							}

							if (avg.isSkip() || (currentTime == 0L))
							{
							    time = 0;
							}
							avg.tCanvasDelta.setLayerAnimationScale(com1, scalex, scaley, time, accel, currentTime, true);
							avg.tCanvasDelta.setLayerAnimationScaleLoop(com1, false);

							if (sync)
							{
							    syncList.add(com1);
							    return true;
							}

						    }
						    else
						    {
							if ("scaleaction".equals(com))
							{
							    // Follows the moveaction pattern with "scalex,scaley,time[,accel]"
							    // segments and no offset option. Without animation and with change
							    // on, the layer takes the last segment's scale.
							    String param = scom[3];
							    boolean change = true;
							    boolean sync = false;
							    boolean loop = false;
							    String str = null;
							    for (int i = 4; i < scom.length; i++)
							    {
								str = scom[i];
								if ("change".equals(str))
								{
								    change = true;
								}
								else if ("nochange".equals(str))
								{
								    change = false;
								}
								else if ("sync".equals(str))
								{
								    sync = true;
								}
								else if ("nosync".equals(str))
								{
								    sync = false;
								}
								else if ("loop".equals(str))
								{
								    loop = true;
								}
							    }

							    avg.tCanvasDelta.stopLayerAnimationScale(com1);

							    String[] parts = param.split(":");
							    float scalex = 1.0F;
							    float scaley = 1.0F;
							    for (int i = 0; i < parts.length; i++)
							    {
								String[] pieces = parts[i].split(",");
								scalex = TF.strToFloat(pieces[0]);
								scaley = TF.strToFloat(pieces[1]);
								int time = TF.strToInt(pieces[2]);
								int accel;
								if (pieces.length > 3)
								{
								    accel = TF.strToInt(pieces[3]);
								}
								else
								{
								    accel = 1;
								}

								if (!avg.isSkip()
									&& (currentTime != 0L))
								{
								    avg.tCanvasDelta.setLayerAnimationScale2(com1, scalex, scaley, time, accel, currentTime, change);
								}
							    }

							    if (!avg.isSkip()
								    && (currentTime != 0L))
							    {
								avg.tCanvasDelta.setLayerAnimationScaleLoop(com1, loop);

								if (sync)
								{
								    if (!loop)
								    {
									syncList.add(com1);
								    }

								    return true;
								}
								return false;
							    }
							    if (change)
							    {
								avg.tCanvasDelta.setLayerScale(com1, scalex, scaley);

							    }
							}
							else
							{
							    // 回転
							    if ("rotate".equals(com))
							    {
								// rotate takes an angle, a time and an optional accel; sync may
								// sit in scom[5] or scom[6].
								int rotate = TF.strToInt(scom[3]);

								int time = TF.strToInt(scom[4]);
								int accel;
								if (scom.length > 5)
								{
								    accel = TF.strToInt(scom[5]);
								}
								else
								{
								    accel = 1;
								}
								boolean sync;
								if (((scom.length > 5) && ("sync".equals(scom[5])))
									|| ((scom.length > 6) && ("sync".equals(scom[6]))))
								{
								    sync = true;
								}
								else
								{
								    sync = false;
								}

								if (avg.isSkip() || (currentTime == 0L))
								{
								    time = 0;
								}
								avg.tCanvasDelta.setLayerAnimationRotate(com1, rotate, time, accel, currentTime, true);
								avg.tCanvasDelta.setLayerAnimationRotateLoop(com1, false);

								if (sync)
								{
								    syncList.add(com1);
								    return true;
								}

							    }
							    else
							    {
								if ("rotateaction".equals(com))
								{
								    // Segments are "angle,time[,accel]"; without animation and
								    // with change on, the layer takes the last angle.
								    String param = scom[3];
								    boolean change = true;
								    boolean sync = false;
								    boolean loop = false;
								    String str = null;
								    for (int i = 4; i < scom.length; i++)
								    {
									str = scom[i];
									if ("change".equals(str))
									{
									    change = true;
									}
									else if ("nochange".equals(str))
									{
									    change = false;
									}
									else if ("sync".equals(str))
									{
									    sync = true;
									}
									else if ("nosync".equals(str))
									{
									    sync = false;
									}

									else if ("loop".equals(str))
									{
									    loop = true;
									}
								    }

								    avg.tCanvasDelta.stopLayerAnimationRotate(com1);

								    String[] parts = param.split(":");
								    int rotate = 0;
								    for (int i = 0; i < parts.length; i++)
								    {
									String[] pieces = parts[i].split(",");
									rotate = TF.strToInt(pieces[0]);
									int time = TF.strToInt(pieces[1]);
									int accel;
									if (pieces.length > 2)
									{
									    accel = TF.strToInt(pieces[2]);
									}
									else
									{
									    accel = 1;
									}

									if (!avg.isSkip()
										&& (currentTime != 0L))
									{
									    avg.tCanvasDelta
										    .setLayerAnimationRotate2(com1, rotate, time, accel, currentTime, change);
									}
								    }

								    if (!avg.isSkip()
									    && (currentTime != 0L))
								    {
									avg.tCanvasDelta.setLayerAnimationRotateLoop(com1, loop);

									if (sync)
									{
									    if (!loop)
									    {
										syncList.add(com1);
									    }

									    return true;
									}
									return false;
								    }
								    if (change)
								    {
									avg.tCanvasDelta.setLayerRotate(com1, rotate);

								    }
								}
								else
								{
								    // 不透明度
								    if ("opacity".equals(com))
								    {
									// Target opacity, time and optional accel; sync may sit in
									// scom[5] or scom[6].
									int opacity = TF.strToInt(scom[3]);

									int time = TF.strToInt(scom[4]);
									int accel;
									if (scom.length > 5)
									{
									    accel = TF.strToInt(scom[5]);
									}
									else
									{
									    accel = 1;
									}
									boolean sync;
									if (((scom.length > 5) && ("sync".equals(scom[5])))
										|| ((scom.length > 6) && ("sync".equals(scom[6]))))
									{
									    sync = true;
									}
									else
									{
									    sync = false;
									}

									if (avg.isSkip() || (currentTime == 0L))
									{
									    time = 0;
									}
									avg.tCanvasDelta.setLayerAnimationOpacity(com1, opacity, time, accel, currentTime, true);
									avg.tCanvasDelta.setLayerAnimationOpacityLoop(com1, false);

									if (sync)
									{
									    syncList.add(com1);
									    return true;
									}
								    }
								    else
								    {
									// 不透明度(スキップ中も時間をかける)
									if ("opacity2".equals(com))
									{
									    // Same as opacity, except that skip keeps the duration;
									    // only currentTime 0 makes it instant.
									    int opacity = TF.strToInt(scom[3]);

									    int time = TF.strToInt(scom[4]);
									    int accel;
									    if (scom.length > 5)
									    {
										accel = TF.strToInt(scom[5]);
									    }
									    else
									    {
										accel = 1;
									    }
									    boolean sync;
									    if (((scom.length > 5) && ("sync".equals(scom[5])))
										    || ((scom.length > 6) && ("sync".equals(scom[6]))))
									    {
										sync = true;
									    }
									    else
									    {
										sync = false;
									    }

									    if (currentTime == 0L)
									    {
										time = 0;
									    }
									    avg.tCanvasDelta.setLayerAnimationOpacity(com1, opacity,
										    time, accel, currentTime, true);
									    avg.tCanvasDelta.setLayerAnimationOpacityLoop(com1, false);

									    if (sync)
									    {
										syncList.add(com1);
										return true;
									    }

									}
									else
									{
									    // アクション
									    if ("opacityaction".equals(com))
									    {
										// Segments are "opacity,time[,accel]"; without animation
										// and with change on, the layer takes the last opacity.
										String param = scom[3];
										boolean change = true;
										boolean sync = false;
										boolean loop = false;
										String str = null;
										for (int i = 4; i < scom.length; i++)
										{
										    str = scom[i];
										    if ("change".equals(str))
										    {
											change = true;
										    }
										    else if ("nochange".equals(str))
										    {
											change = false;
										    }
										    else if ("sync".equals(str))
										    {
											sync = true;
										    }
										    else if ("nosync".equals(str))
										    {
											sync = false;
										    }

										    else if ("loop".equals(str))
										    {
											loop = true;
										    }
										}

										avg.tCanvasDelta.stopLayerAnimationOpacity(com1);

										String[] parts = param.split(":");
										int opacity = 0;
										for (int i = 0; i < parts.length; i++)
										{
										    String[] pieces = parts[i].split(",");
										    opacity = TF.strToInt(pieces[0]);
										    int time = TF.strToInt(pieces[1]);
										    int accel;
										    if (pieces.length > 2)
										    {
											accel = TF.strToInt(pieces[2]);
										    }
										    else
										    {
											accel = 1;
										    }

										    if (!avg.isSkip()
											    && (currentTime != 0L))
										    {
											avg.tCanvasDelta
												.setLayerAnimationOpacity2(com1, opacity, time, accel, currentTime, change);
										    }
										}

										if (!avg.isSkip()
											&& (currentTime != 0L))
										{
										    avg.tCanvasDelta.setLayerAnimationOpacityLoop(com1, loop);

										    if (sync)
										    {
											if (!loop)
											{
											    syncList.add(com1);
											}

											return true;
										    }
										    return false;
										}
										if (change)
										{
										    avg.tCanvasDelta.setLayerOpacity(com1, opacity);

										}
									    }
									    else
									    {
										// 中心点
										if ("center".equals(com))
										{
										    // center and order set their value at once and let the
										    // script go on, as do front and back.
										    int x = TF.strToInt(scom[3]);
										    int y = TF.strToInt(scom[4]);
										    avg.tCanvasDelta.setLayerCenter(com1, x, y);
										}
										else
										{
										    // 表示順
										    if ("order".equals(com))
										    {
											int order = TF.strToInt(scom[3]);
											avg.tCanvasDelta.setLayerOrder(com1, order);
										    }
										    else
										    {
											if ("front".equals(com))
											{
											    avg.tCanvasDelta.frontLayerOrder(com1);
											}
											else
											{
											    if ("back".equals(com))
											    {
												avg.tCanvasDelta.backLayerOrder(com1);
											    }
											    else
											    {
												// With no layer name, sync waits for any layer
												// action; with a name, it waits for that layer.
												// Either way the tick ends.
												if ("sync".equals(com))
												{
												    if (com1 == null)
												    {
													syncWait = true;
												    }
												    else
												    {
													syncList.add(com1);
												    }

												    return true;
												}

												// アクション停止
												if ("stopaction".equals(com))
												{
												    // stopaction stops every animation on the layer;
												    // stopaction2 makes the same call with an extra
												    // true.
												    boolean sync;
												    if ((scom.length > 3) && ("sync".equals(scom[3])))
												    {
													sync = true;
												    }
												    else
												    {
													sync = false;
												    }

												    avg.tCanvasDelta.stopLayerAnimationAll(com1);

												    if (sync)
												    {
													syncList.add(com1);

													return true;
												    }

												}
												else
												{
												    if ("stopaction2".equals(com))
												    {
													boolean sync;
													if ((scom.length > 3) && ("sync".equals(scom[3])))
													{
													    sync = true;
													}
													else
													{
													    sync = false;
													}

													avg.tCanvasDelta.stopLayerAnimationAll(com1, true);

													if (sync)
													{
													    syncList.add(com1);

													    return true;
													}

												    }
												    else
												    {
													// 揺れ
													if ("shake".equals(com))
													{
													    // Does nothing when effect mode is off. Otherwise
													    // the shake starts outside skip with a real time,
													    // and also whenever the time is 0.
													    if (avg.globaldata.environment.getEffectMode())
													    {
														int vertical = TF.strToInt(scom[3]);
														int horizontal = TF.strToInt(scom[4]);
														int vinterval = TF.strToInt(scom[5]);
														int hinterval = TF.strToInt(scom[6]);
														int time = TF.strToInt(scom[7]);
														boolean sync;
														if ((scom.length > 8) && ("sync".equals(scom[8])))
														{
														    sync = true;
														}
														else
														{
														    sync = false;
														}

														if ((!avg.isSkip()
															&& (currentTime != 0L))
															|| (time == 0))
														{
														    avg.tCanvasDelta.setLayerShake(com1, vertical, horizontal, vinterval, hinterval, time,
																    currentTime);
														}

														if (sync)
														{
														    syncList.add(com1);

														    return true;
														}

													    }
													}
													else
													{
													    // 地震
													    if ("quake".equals(com))
													    {
														// quake uses no layer name: scom[3] to scom[6] are
														// the vertical, horizontal, interval and time
														// values, under the same effect-mode and skip rules
														// as shake.
														if (avg.globaldata.environment.getEffectMode())
														{
														    int vertical = TF.strToInt(scom[3]);
														    int horizontal = TF.strToInt(scom[4]);
														    int interval = TF.strToInt(scom[5]);
														    int time = TF.strToInt(scom[6]);
														    if ((!avg.isSkip()
															    && (currentTime != 0L))
															    || (time == 0))
														    {
															avg.tCanvasDelta.setLayerQuake(vertical, horizontal, interval, time);
														    }
														}

													    }
													    else
													    {
														// ネガポジ切り替え
														if ("negative".equals(com))
														{
														    boolean sync;
														    if ((scom.length > 3) && ("sync".equals(scom[3])))
														    {
															sync = true;
														    }
														    else
														    {
															sync = false;
														    }

														    // Only the exact word true turns the negative effect
														    // on. sync ends the tick without adding any wait.
														    avg.tCanvasDelta.setNegative("true".equals(com1));

														    avg.tCanvasDelta.invalidate();

														    if (sync)
														    {
															return true;
														    }

														}
														else
														{
														    // カメラ
														    if ("camera".equals(com))
														    {
															// Arguments start at scom[2] because there is no
															// layer name; sync waits on the name camera in
															// syncList.
															int x = TF.strToInt(scom[2]);
															int y = TF.strToInt(scom[3]);
															float scale = TF.strToFloat(scom[4]);
															int time = TF.strToInt(scom[5]);
															boolean sync;
															if ((scom.length > 6) && ("sync".equals(scom[6])))
															{
															    sync = true;
															}
															else
															{
															    sync = false;
															}

															if (avg.isSkip() || (currentTime == 0L))
															{
															    time = 0;
															}
															avg.tCanvasDelta.setCamera(x, y, scale, time, currentTime);

															if (sync)
															{
															    syncList.add("camera");

															    return true;
															}

														    }
														}
													    }
													}
												    }
												}
											    }
											}
										    }
										}
									    }
									}
								    }
								}
							    }
							}
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	}

	// Every other subcommand, including unknown ones, lets the script continue.
	return false;
    }

    //BGM設定コマンド
    private boolean comBGM(String[] scom, long currentTime){
	// stop with a number passes it as an int through Integer.valueOf; without one it passes true.
	// Either way the stored BGM is cleared.
	if ("stop".equals(scom[1]))
	    {
		if(scom.length >= 3)
		    avg.tmediaplayer.stop(
			TMediaPlayer.ChannelBGM, Integer.valueOf(scom[2]).intValue());
		else
		    avg.tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
		avg.localdata.script.setBGM(null, 0);
	    }
	    else
	    {
		// The loop count defaults to 0 here, unlike comSE's 1. "#bgm title 2" plays bgm/title.snd
		// with 2 and stores the file and count in the script state.
		int loopCount = 0;
		if(scom.length >= 3)
		    loopCount = TF.strToInt(scom[2]);
		String filename = BGMPath + scom[1] + BGMExt ;
		avg.tmediaplayer.play(
		    TMediaPlayer.ChannelBGM, filename, false, loopCount);
		avg.localdata.script.setBGM(filename, loopCount);
	    }
	return true;
    }

    //SE設定コマンド
    private boolean comSE(String[] scom, long currentTime){
	// stop halts channel 1, the channel se2 also plays on, and clears the stored SE.
	if ("stop".equals(scom[1]))
	    {
		avg.tmediaplayer.stop(1, true);
		avg.localdata.script.setSE(null, 0);
	    }
	    else
	    {
		if ("wait".equals(scom[1])){
		    avg.startSEWait();
		}
		else{
		    // The loop count defaults to 1, and only a count of 0 is stored in the script state.
		    int loopCount = 1;
		    if(scom.length >= 3)
			loopCount = TF.strToInt(scom[2]);
		    String filename = SEPath +  scom[1] + SEExt;
		    avg.tmediaplayer.play(
			1, filename, false, loopCount);
		    if (loopCount == 0)
		    {
			avg.localdata.script.setSE(filename, 0);
		    }
		}
	    }
	return true;
    }
    //バイブ
    private void vibrate(long time){
    	// バイブONの時のみ処理
    	if (avg.globaldata.environment.getVibrationMode())
    	{
    	    ((Vibrator)avg.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
    	}
    }


    /**
     * ラベルもしくはファイル名に飛びます。
     * @param label ジャンプ先のファイル名もしくはラベル名
     * @return 成否
     */
    public boolean gotoLabelorFile(String label)
    {
	// Looks for a #label in the current file first; only when none matches is the name loaded as a
	// script file. true means the counter moved or a file loaded.
	boolean result = true;
	int index = gotoLabel(label);

	if (index != -1)
	{
	    scriptCounter = index;
	}
	else
	{
	    result = nextScript(label);
	}

	return result;
    }

    /**
     * ラベル名に飛びます。
     * @param label ジャンプ先のラベル名
     * @return ラベルの位置
     */
    private int gotoLabel(String label)
    {
	// Scans from the top for a line whose first non-blank character is '#', directly followed by
	// label in any case, then the label word. Returns that line's index, so execution resumes on
	// the #label line itself, which tick treats as an unhandled command and passes over.
	for (int counter = 0; counter < scriptSource.size(); counter++)
	{
	    int length = scriptSource.get(counter).length();
	    int index = TF.skipSpace(scriptSource.get(counter), 0);
	    if (index < length)
	    {

		if (('#' == scriptSource.get(counter).charAt(index++))
			&& (length >= (index + 5))
			&& ("label".equals(scriptSource.get(counter).substring(index,
				index + 5).toLowerCase())))
		{
		    int start = TF.skipSpace(scriptSource.get(counter), index + 5);
		    int end = TF.skipWord(scriptSource.get(counter), start);
		    // The word is lowercased before comparing, and labels from analysis are already
		    // lowercase, so "#label Start" matches "#goto Start".
		    if (label.equals(scriptSource.get(counter).substring(start, end)
			    .toLowerCase()))
		    {
			return counter;
		    }
		}
	    }
	}
	return -1;
    }

    /**
     * #endifにとび、その次の行を返します。
     * @param counter
     * @return
     */
    private int gotoEndif(int counter)
    {
	// Returns the index just after the #endif that closes the current block, starting at counter;
	// a nested #if on the way is skipped whole by recursing to its own #endif. Keywords are
	// matched as prefixes right after '#', in any case. Returns -1 when the file ends first.
	while (counter < scriptSource.size())
	{
	    int length = scriptSource.get(counter).length();
	    int index = TF.skipSpace(scriptSource.get(counter), 0);
	    if (index < length)
	    {

		if ('#' == scriptSource.get(counter).charAt(index++))
		{
		    if ((length >= (index + 5))
			    && ("endif".equals(scriptSource.get(counter).substring(index, index + 5)
				    .toLowerCase())))
		    {
			return counter + 1;
		    }
		    else
		    {
			// Given "#if f2", "#endif", "#endif" after an #else, the inner pair is passed by
			// recursion, and the result is the index after the outer #endif.
			if ((length >= (index + 2))
				&& ("if".equals(scriptSource.get(counter).substring(index, index + 2)
					.toLowerCase())))
			{
			    counter = gotoEndif(counter + 1);
			    continue;
			}
		    }
		}
	    }
	    counter++;
	}
	return -1;
    }

    /**
     * #elseあるいは#endifにとび、その次の行を返します。
     * @param counter
     * @return
     */
    private int gotoElse(int counter)
    {
	// Used when an if without a target is false. Finds the next #else or #endif at this nesting
	// level and returns the index after it, so the else branch runs or the block is left. Nested
	// #if blocks are passed over with gotoEndif; -1 means neither was found.
	while (counter < scriptSource.size())
	{
	    int length = scriptSource.get(counter).length();
	    int index = TF.skipSpace(scriptSource.get(counter), 0);
	    if (index < length)
	    {
		if ('#' == scriptSource.get(counter).charAt(index++))
		{
		    if ((length >= (index + 4))
			    && ("else".equals(scriptSource.get(counter)
				    .substring(index, index + 4).toLowerCase())))
		    {
			return counter + 1;
		    }
		    else
		    {
			if ((length >= (index + 5))
				&& ("endif".equals(scriptSource.get(counter).substring(index,
					index + 5).toLowerCase())))
			{
			    return counter + 1;
			}
			else
			{
			    if ((length >= (index + 2))
				    && ("if".equals(scriptSource.get(counter).substring(index, index + 2)
				    .toLowerCase())))
			    {
				counter = gotoEndif(counter + 1);
				continue;
			    }
			}
		    }
		}
	    }
	    counter++;
	}
	return -1;
    }

    /**
     * 次のシナリオファイルに飛びます。
     * @param filename シナリオファイル名
     * @return 成否
     */
    public boolean nextScript(String filename)
    {
	// Loads another file from its top. On success the status gets the bare file name through
	// setName2 and counter 0.
	boolean result = false;

	String temp = avg.localdata.script.getStatus().getName();
	if (!loadScript(filename))
	{
	    avg.localdata.script.getStatus().setName(temp);
	    // On failure the old name is put back, since loadScript had already replaced it, and the
	    // counter steps back one. Called from tick right after analysis, this leaves the counter
	    // on the command that asked for the jump.
	    scriptCounter--;
	}
	else
	{
	    avg.localdata.script.getStatus().setName2(filename);
	    avg.localdata.script.getStatus().setCounter(0);
	    result = true;
	}

	return result;
    }

    /**
     * 次のシナリオファイルに飛びます。
     * @param filename シナリオファイル名
     * @return 成否
     */
    public boolean nextScript(String filename, int line)
    {
	// Same as the one-argument form, but starts at the given line index, which is also recorded as
	// the status counter.
	boolean result;

	String temp = avg.localdata.script.getStatus().getName();
	if (!loadScript(filename))
	{
	    avg.localdata.script.getStatus().setName(temp);
	    scriptCounter--;
	    result = false;
	}
	else
	{
	    scriptCounter = line;
	    avg.localdata.script.getStatus().setName2(filename);
	    avg.localdata.script.getStatus().setCounter(line);
	    result = true;
	}

	return result;
    }

    /**
     * 次のシナリオファイルに飛びます。
     * @param filename シナリオファイル名
     * @param label ラベル名
     * @return 成否
     */
    public boolean nextScript(String filename, String label)
    {
	// Returns true only when the file loads and the label is found in it; the counter and status
	// then point at the label line.
	boolean result = false;

	String temp = avg.localdata.script.getStatus().getName();
	if (!loadScript(filename))
	{
	    avg.localdata.script.getStatus().setName(temp);
	    scriptCounter--;
	}
	else
	{
	    int index = gotoLabel(label);
	    if (index != -1)
	    {
		scriptCounter = index;
		avg.localdata.script.getStatus().setName2(filename);
		avg.localdata.script.getStatus().setCounter(index);
		result = true;
	    }
	}

	return result;
    }

    /**
     * シナリオファイルを呼び出します。
     * @param filename シナリオファイル名
     */
    private boolean callScript(String filename)
    {
	boolean result;
	ScriptStatus data = new ScriptStatus();

	// Saves the caller's name and scriptCounter, which after analysis already points at the line
	// after the call command, so a later return resumes there.
	data.name = avg.localdata.script.getStatus().getName();
	data.counter = scriptCounter;
	if (!loadScript(filename))
	{
	    avg.localdata.script.getStatus().setName(data.name);
	    scriptCounter = data.counter;
	    // Failure restores both name and counter, then steps back one as nextScript does.
	    scriptCounter--;
	    result = false;
	}
	else
	{
	    // The frame is pushed only after the load succeeds, so a failed call leaves the stack
	    // unchanged.
	    avg.localdata.script.pushStack(data);
	    result = true;
	}

	return result;
    }

    /**
     * 呼び出し元に戻ります。
     * @return
     */
    private boolean returnScript()
    {
	boolean result;
	// Pops the frame pushed by callScript and reloads its file; on success, execution resumes at
	// the stored counter.
	ScriptStatus data = avg.localdata.script.popStack();

	String temp = avg.localdata.script.getStatus().getName();
	if (!loadScript(data.name))
	{
	    // On failure the frame is pushed back and the counter steps back one, so the stack is as
	    // it was.
	    avg.localdata.script.pushStack(data);
	    avg.localdata.script.getStatus().setName(temp);
	    scriptCounter--;
	    result = false;
	}
	else
	{
	    scriptCounter = data.counter;
	    result = true;
	}

	return result;
    }

    /**
     * One shown option: label is the jump target from the command, caption the source line for it,
     * index the option's position among all options including hidden ones, and enabled whether it
     * can be chosen.
     */
    class Select
    {
	public String label;
	public String caption;
	public byte index;
	public boolean enabled;
    };
    /**
     * Options of the last select or fselect that showed anything; decidedSelectMenu indexes into
     * it by shown position.
     */
    private Select[] select;

    /**
     * 選択肢を表示します。
     * @param selectnum 選択肢の数
     * @param visibleFlags 表示する選択肢のビットフラグ
     * @param enabledFlags 選択可能にする選択肢のビットフラグ
     * @param commandoffset
     * @return 成否
     */
    private boolean setSelectMenu(int selectnum, int visibleFlags, int enabledFlags, int commandoffset)
    {
	// Builds select from the selectnum options of the current command. Labels come from
	// scriptCommand starting at commandoffset, and captions from the selectnum source lines right
	// after the command, one per option. select passes -1 for both flag sets, so every bit is set
	// and all options are shown enabled.
	int count = 0;
	//ロックされている選択サのみ表示処理
	boolean[] useflag = new boolean[selectnum];
	for (int i = 0; i < selectnum; i++)
	{
	    // Bit i of visibleFlags shows option i. Bit i of visibleFlags & enabledFlags makes it
	    // selectable. Option 0 is the lowest bit.
	    if ((1 << i & visibleFlags) != 0)
	    {
		useflag[i] = true;
		count++;
	    }
	    else
	    {
		useflag[i] = false;
	    }
	}

	if (count != 0)
	{
	    // With three options, visible 5 and enabled 4, options 0 and 2 are shown and only option 2
	    // can be chosen. They land in select[0] and select[1] with index 0 and 2.
	    select = new Select[count];

	    count = 0;
	    for (int i = 0; i < selectnum; i++)
	    {
		if (useflag[i]) {
		    select[count] = new Select();
		    select[count].label = scriptCommand[i + commandoffset];
		    // Each caption is its source line from the index TF.skipSpace returns up to the end.
		    select[count].caption = scriptSource
			.get(scriptCounter).substring(
			    TF.skipSpace(scriptSource
				.get(scriptCounter), 0),
			    scriptSource.get(
				scriptCounter).length());
		    select[count].index = (byte)i;
		    select[count].enabled = (((visibleFlags & enabledFlags) & (1 << i)) != 0);
		    count++;
		}
		// The counter moves past every caption line, hidden ones included, so the script resumes
		// after the caption block.
		scriptCounter++;
	    }

	    return true;
	}
	else
	{
	    // When nothing is visible the captions are skipped, and false tells tick to go on with the
	    // next line instead of opening a menu.
	    scriptCounter = scriptCounter + selectnum;
	}

	return false;
    }

    /**
     *
     * 選択肢が選択された時
     * @param index
     */
    public void decidedSelectMenu(int index)
    {
    	// index counts shown options only, because it is a position in select.
    	LogUtil.log("--decidedSelectMenu");

	// A label that is missing from the current file is tried as a file name. If that load also
	// fails, the status name becomes the script path for the label, and phases 43 and then 47 are
	// set, with setPhaseStack called between them.
	if (!gotoLabelorFile(select[index].label))
	{
		LogUtil.log("--decidedSelectMenu:http");
		avg.localdata.script.getStatus().setName(
		    ScriptPath + select[index].label + ScriptExt);

	    avg.setPhase(43);
	    avg.setPhaseStack();
	    avg.setPhase(47);
	}
	else
	{
	    avg.setPhase(46);
	}

	// The select flag receives the option's original index, while local flag 0 receives its shown
	// position, so the two differ when earlier options are hidden.
	if(avg.isSelectFlag()){
	    avg.globaldata.flags.addSelectFlag(selectNo, select[index].index);
	}
	avg.localdata.flags.setLocalFlag(0, index);
    }

    /**
     * フラグを解析します。
     * @param str フラグを表す文字列
     * @return フラグ解析結果
     */
    private FlagParam analysisFlag(String str)
    {
	// Reads an operand by its first letter, in any case. s, t, f and w name a flag whose number
	// follows, as in f12. b, d, p, m and a return a status value as a Value operand, whatever
	// follows. Anything else is handed whole to TF.strToInt as a literal.
	FlagParam flag = new FlagParam();
	int index = 1;

	char c = str.charAt(0);

	if ((c == 's') || (c == 'S'))
	{
	    flag.type = FlagTypeGlobal;
	}
	else if ((c == 't') || (c == 'T'))
	{
	    flag.type = FlagTypeTitleMenu;
	}
	else if ((c == 'f') || (c == 'F'))
	{
	    flag.type = FlagTypeLocal;
	}
	else if ((c == 'w') || (c == 'W'))
	{
	    flag.type = FlagTypeLocal2;
	}
	else
	{
	    if ((c == 'b') || (c == 'B'))
	    {
		flag.type = FlagTypeValue;
		flag.index = (avg.authentication.bought ? 1 : 0);

		return flag;
	    }
	    if ((c == 'd') || (c == 'D'))
	    {
		flag.type = FlagTypeValue;
		flag.index = (avg.globaldata.environment.getDownloadedFiles());

		return flag;
	    }
	    if ((c == 'p') || (c == 'P'))
	    {
		flag.type = FlagTypeValue;
		flag.index = (avg.isSkip() ? 1 : 0);

		return flag;
	    }
	    if ((c == 'm') || (c == 'M'))
	    {
		flag.type = FlagTypeValue;
		flag.index = (avg.isMemorymodeFlag() ? 1 : 0);

		return flag;
	    }
	    if ((c == 'a') || (c == 'A'))
	    {
		flag.type = FlagTypeValue;
		flag.index = (avg.settings.adultMode ? 1 : 0);

		return flag;
	    }
	    // Literal operands keep index 0, so the number is read from the first character.
	    flag.type = FlagTypeValue;

	    // 先頭から数値として読む
	    index--;
	}

	flag.index = TF.strToInt(str.substring(index, str.length()));

	return flag;
    }

    /**
     * フラグを取得します。
     * @param flag フラグ解析結果
     * @return フラグ値
     */
    private int getFlag(FlagParam flag)
    {
	int value = 1;

	if (flag.type == FlagTypeGlobal)
	{
	    value = avg.globaldata.flags.getGlobalFlag(flag.index);
	}
	else if (flag.type == FlagTypeTitleMenu)
	{
	    value = (avg.globaldata.flags.getTitleMenuFlag(flag.index) ? 1 : 0);
	}
	else if (flag.type == FlagTypeLocal)
	{
	    value = avg.localdata.flags.getLocalFlag(flag.index);
	}
	else if (flag.type == FlagTypeLocal2)
	{
	    // Local2 reads past settings.localFlagSize: with a size of 100, w3 reads local flag 103.
	    // Title menu flags come back as 1 or 0, and Value operands return their stored number.
	    value = avg.localdata.flags.getLocalFlag(avg.settings.localFlagSize + flag.index);
	}
	else
	{
	    value = flag.index;
	}

	return value;
    }

    /**
     * フラグを設定します。
     * @param flag フラグ解析結果
     * @param value フラグ値
     */
    private void setFlag(FlagParam flag, int value)
    {
	// Title menu flags store value != 0. A Value destination, such as a literal or a status
	// letter, matches no branch and is not written anywhere.
	if (flag.type == FlagTypeGlobal)
	{
	    avg.globaldata.flags.setGlobalFlag(flag.index, value);
	}
	else if (flag.type == FlagTypeTitleMenu)
	{
	    avg.globaldata.flags.setTitleMenuFlag(flag.index, value != 0);
	}
	else if (flag.type == FlagTypeLocal)
	{
	    avg.localdata.flags.setLocalFlag(flag.index, value);
	}
	else if (flag.type == FlagTypeLocal2)
	{
	    avg.localdata.flags.setLocalFlag(avg.settings.localFlagSize + flag.index, value);
	}
    }

    /**
     * 完読フラグの取得
     */
    private void initializeKidoku(){
	// Scans the new file in two passes. The first counts lines whose first non-blank character is
	// '*' and reads the number from a #kidoku line. The second, run only when such a line was
	// found, stores index + 1 for each '*' line.
	kidokuOffset = -1;
	int labelCount = 0;

	for(int i = 0; i < scriptSource.size(); i++){
	    String str = scriptSource.get(i);
	    int start = TF.skipSpace(str, 0);
	    int end = start + 7;

	    // 後のループと同じ条件で数える
	    if ((start < str.length()) && ('*' == str.charAt(start))){
		labelCount++;
	    }
	    // "#kidoku" must start at the line's first non-blank character, in any case, and the
	    // digits begin one character after it, so "#kidoku 250" gives 250. If several lines match,
	    // the last one wins.
	    if(end <= str.length()){
		if("#kidoku".equals(str.substring(start, end).toLowerCase())){
		    start = end + 1;
		    end = start;
		    for(; end < str.length(); end++){
			char c = str.charAt(end);
			if(c < '0' || '9' < c)
			    break;
		    }
		    // With no digits the offset is left as it was.
		    if(start < end)
			kidokuOffset = TF.strToInt(str.substring(start, end));
		}
	    }
	}

	// Without a #kidoku line the previous kidokuPointerList stays in place but is not read,
	// because tick checks kidokuOffset first.
	if(kidokuOffset != -1){
	    kidokuPointerList = new int[labelCount];
	    labelCount = 0;

	    for(int i = 0; i < scriptSource.size(); i++){
		String str = scriptSource.get(i);
		int start = TF.skipSpace(str, 0);

		if ((start < str.length()) && ('*' == str.charAt(start))){
		    kidokuPointerList[labelCount++] = i + 1;
		}
	    }
	}
    }

    /**
     * 比較演算
     * @param expression フラグを表す文字列
     * @return 計算結果
     */
    public boolean checkExpression(String expression)
    {
	// Builds the operator tree, flattens it onto stackTree, then pops the tokens. Operands push
	// their value, operators pop theirs and push the result, and the last value is the answer.
	// Popping reverses the pre-order push, which gives postfix order: for "f1==3&&f2<5" the pops
	// are f1, 3, ==, f2, 5, <, &&.
	Node root = new Node();
	root.expression = expression;
	divideExpression(root);

	stackTreePointer = 0;
	stackPolishPointer = 0;
	traverseTree(root);

	while (0 < stackTreePointer)
	{
	    String exp = popStackTree();
	    if ("||".equals(exp))
	    {
		// For two-operand operators the first pop is the right operand and the second the left,
		// hence v2 op v1 for -, /, %, <, >, <= and >=.
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(((v2 != 0)
			|| (v1 != 0)) ? 1 : 0);
	    }
	    else if ("&&".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(((v2 != 0)
			&& (v1 != 0)) ? 1 : 0);
	    }
	    else if ("|".equals(exp))
	    {
		pushStackPolish(popStackPolish() | popStackPolish());
	    }
	    else if ("^".equals(exp))
	    {
		pushStackPolish(popStackPolish() ^ popStackPolish());
	    }
	    else if ("&".equals(exp))
	    {
		pushStackPolish(popStackPolish() & popStackPolish());
	    }
	    else if ("==".equals(exp))
	    {
		pushStackPolish(
			((popStackPolish() == popStackPolish())) ? 1 : 0);
	    }
	    else if ("!=".equals(exp))
	    {
		pushStackPolish(
			((popStackPolish() != popStackPolish())) ? 1 : 0);
	    }
	    else if ("<".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish((v2 < v1) ? 1 : 0);
	    }
	    else if (">".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish((v2 > v1) ? 1 : 0);
	    }
	    else if ("<=".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish((v2 <= v1) ? 1 : 0);
	    }
	    else if (">=".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish((v2 >= v1) ? 1 : 0);
	    }
	    else if ("+".equals(exp))
	    {
		pushStackPolish(popStackPolish() + popStackPolish());
	    }
	    else if ("-".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(v2 - v1);
	    }
	    else if ("*".equals(exp))
	    {
		pushStackPolish(popStackPolish() * popStackPolish());
	    }
	    else if ("/".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(v2 / v1);
	    }
	    else if ("%".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(v2 % v1);
	    }
	    else if ("neg".equals(exp))
	    {
		pushStackPolish(-popStackPolish());
	    }
	    else if ("!".equals(exp))
	    {
		pushStackPolish(popStackPolish() == 0 ? 1 : 0);
	    }
	    else if ("~".equals(exp))
	    {
		pushStackPolish(~popStackPolish());
	    }
	    else
	    {
		// Any other token is an operand and goes through expressionToInt, so flags and literals
		// can be mixed freely.
		pushStackPolish(expressionToInt(exp));
	    }
	}

	// Any non-zero result counts as true.
	return popStackPolish() != 0;
    }

    /**
     * 算術演算
     * @param expression フラグを表す文字列
     * @return 計算結果
     */
    public int getExpression(String expression)
    {
	// Same folding as checkExpression, but returns the integer left on the stack rather than a
	// truth value, so "f1+2" gives flag f1 plus 2.
	Node root = new Node();
	root.expression = expression;
	divideExpression(root);

	stackTreePointer = 0;
	stackPolishPointer = 0;
	traverseTree(root);

	while (0 < stackTreePointer)
	{
	    String exp = popStackTree();
	    if ("||".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(((v2 != 0)
			|| (v1 != 0)) ? 1 : 0);
	    }
	    else if ("&&".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(((v2 != 0)
			&& (v1 != 0)) ? 1 : 0);
	    }
	    else if ("|".equals(exp))
	    {
		pushStackPolish(popStackPolish() | popStackPolish());
	    }
	    else if ("^".equals(exp))
	    {
		pushStackPolish(popStackPolish() ^ popStackPolish());
	    }
	    else if ("&".equals(exp))
	    {
		pushStackPolish(popStackPolish() & popStackPolish());
	    }
	    else if ("==".equals(exp))
	    {
		pushStackPolish(
			((popStackPolish() == popStackPolish())) ? 1 : 0);
	    }
	    else if ("!=".equals(exp))
	    {
		pushStackPolish(
			((popStackPolish() != popStackPolish())) ? 1 : 0);
	    }
	    else if ("<".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish((v2 < v1) ? 1 : 0);
	    }
	    else if (">".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish((v2 > v1) ? 1 : 0);
	    }
	    else if ("<=".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish((v2 <= v1) ? 1 : 0);
	    }
	    else if (">=".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish((v2 >= v1) ? 1 : 0);
	    }
	    else if ("+".equals(exp))
	    {
		pushStackPolish(popStackPolish() + popStackPolish());
	    }
	    else if ("-".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(v2 - v1);
	    }
	    else if ("*".equals(exp))
	    {
		pushStackPolish(popStackPolish() * popStackPolish());
	    }
	    else if ("/".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(v2 / v1);
	    }
	    else if ("%".equals(exp))
	    {
		int v1 = popStackPolish();
		int v2 = popStackPolish();
		pushStackPolish(v2 % v1);
	    }
	    else if ("neg".equals(exp))
	    {
		pushStackPolish(-popStackPolish());
	    }
	    else if ("!".equals(exp))
	    {
		pushStackPolish(popStackPolish() == 0 ? 1 : 0);
	    }
	    else if ("~".equals(exp))
	    {
		pushStackPolish(~popStackPolish());
	    }
	    else
	    {
		pushStackPolish(expressionToInt(exp));
	    }
	}

	return popStackPolish();
    }

    /**
     * Kinds of operator reported by getLowestPriorityOperatorPos. A binary operator gets a left
     * and a right subtree; the three unary kinds get only a right one.
     */
    private static final int OperatorOperator = 0;
    private static final int OperatorNeg = 1;
    private static final int OperatorNOT = 2;
    private static final int OperatorInversion = 3;

    /**
     * 数式を木構造にします。
     * @param pRoot 木構造
     */
    private void divideExpression(Node pRoot)
    {
	// 木構造が何かしらあるとき
	if (pRoot != null)
	{
	    // 優先順位が最も低い演算子を見つける
	    Operator operator = getLowestPriorityOperatorPos(pRoot.expression);

	    // 演算子が存在するとき
	    if (operator.pos != -1)
	    {
		// Splits at the lowest-priority operator. The text before it becomes the left child
		// (binary operators only) and the text after it the right child, each with enclosing
		// brackets removed; the node keeps only the operator token. Children longer than one
		// character are split again, and one-character text is always a leaf.
		Node pLeftExp = null;
		Node pRightExp = new Node();
		// 二項演算子のとき
		if (operator.operator == OperatorOperator)
		{
		    pLeftExp = new Node();

		    // 演算子の左側を左の要素にする
		    pLeftExp.left = null;
		    pLeftExp.right = null;
		    pLeftExp.expression = pRoot.expression.substring(0,
			    operator.pos);
		    // 左の要素で括弧の削除
		    pLeftExp.expression = removeExpressionBracket(pLeftExp.expression);
		    if (1 < pLeftExp.expression.length())
		    {
			divideExpression(pLeftExp);
		    }
		}

		pRightExp.left = null;
		pRightExp.right = null;
		pRightExp.expression = pRoot.expression.substring(operator.pos
			+ operator.size, pRoot.expression.length());
		pRightExp.expression = removeExpressionBracket(pRightExp.expression);
		if (1 < pRightExp.expression.length())
		{
		    divideExpression(pRightExp);
		}

		if (1 < pRoot.expression.length())
		{
		    if (operator.operator == OperatorNeg)
		    {
			// Unary minus is stored as neg so the evaluator can tell it apart from subtraction.
			pRoot.expression = "neg";
		    }
		    else if (operator.operator == OperatorNOT)
		    {
			pRoot.expression = "!";
		    }
		    else if (operator.operator == OperatorInversion)
		    {
			pRoot.expression = "~";
		    }
		    else
		    {
			pRoot.expression = (pRoot.expression.substring(
				operator.pos, operator.pos + operator.size));
		    }
		}

		pRoot.left = pLeftExp;

		pRoot.right = pRightExp;
	    }
	}
    }

    /**
     * Scans the whole text and returns the lowest-priority operator with its position and length.
     * Priorities rise from = (1), || (2), && (3), | and ^ (4), & (6), == and != (7), comparisons
     * (8), + and - (9) and * / % (10) to the unary operators (12). Each enclosing bracket adds 12,
     * and pos stays -1 when nothing is found.
     */
    private Operator getLowestPriorityOperatorPos(String exp)
    {
	/*
	 * 役割
	 * 優先順位が最も低い演算子を見つける
	 */
	Operator operator = new Operator();
	operator.pos = -1;

	if (null != exp)
	{
	    int iPosCurr = 0;
	    // The starting value lies just below the operand priority 65536, so plain characters are
	    // never chosen.
	    int iPriorityTemp = 65535;
	    int iBracketDepth = 0;

	    while (iPosCurr < exp.length())
	    {
		int size = 1;
		int ope = OperatorOperator;

		int iPriorityCurr;

		switch (exp.charAt(iPosCurr))
		{
		// Brackets only change the depth and are never chosen as operators.
		case '(':
		    iBracketDepth++;
		    ++iPosCurr;
		    continue;
		case ')':
		    iBracketDepth--;
		    ++iPosCurr;
		    continue;

			// '!' followed by '=' is the binary !=; on its own it is the unary not.
			case '!': // ！,! =とか
				if (exp.charAt(iPosCurr + 1) == '=') {
					iPriorityCurr = 7;
					size++;
			    } else {
			    	iPriorityCurr = 12;
			    	ope = OperatorNOT;
			    	break;
			    }
			    break;

		case '|':// |, ||とか
		    if (exp.charAt(iPosCurr + 1) == '|')
		    {
			iPriorityCurr = 2;
			size++;
		    }
		    else
		    {
			iPriorityCurr = 4;
		    }
		    break;
		case '^':
		    iPriorityCurr = 4;
		    break;

		case '&':// &, &&とか
		    if (exp.charAt(iPosCurr + 1) == '&')
		    {
			iPriorityCurr = 3;
			size++;
		    }
		    else
		    {
			iPriorityCurr = 6;
		    }
		    break;

		case '=':// =, ==とか
		    if (exp.charAt(iPosCurr + 1) == '=')
		    {
			iPriorityCurr = 7;
			size++;
		    }
		    else
		    {
			// A lone '=' gets the lowest priority of all, below ||.
			iPriorityCurr = 1;
		    }
		    break;

		case '<':// <, <=とか
		    if (exp.charAt(iPosCurr + 1) == '=')
		    {
			size++;
		    }
		    iPriorityCurr = 8;
		    break;
		case '>':// >, >=とか
		    if (exp.charAt(iPosCurr + 1) == '=')
		    {
			size++;
		    }
		    iPriorityCurr = 8;
		    break;

		case '+':
		    iPriorityCurr = 9;
		    break;

		// A '-' at the start, or right after another operator or '(', is unary, so f1*-2 splits at
		// '*' and then reads -2 as neg 2.
		case '-':
		    if (iPosCurr == 0)
		    {
			ope = OperatorNeg;
			iPriorityCurr = 12;
			break;
		    }

		    char c = exp.charAt(iPosCurr - 1);
		    if ((c == '=') ||
			    (c == '|') ||
			    (c == '&') ||
			    (c == '^') ||
			    (c == '!') ||
			    (c == '<') ||
			    (c == '>') ||
			    (c == '+') ||
			    (c == '-') ||
			    (c == '*') ||
			    (c == '/') ||
			    (c == '%') ||
			    (c == '(')
			)
		    {
			ope = OperatorNeg;
			iPriorityCurr = 12;
		    }
		    else
		    {
			iPriorityCurr = 9;
		    }
		    break;

		case '*':
		case '/':
		case '%':
		    iPriorityCurr = 10;
		    break;

		case '~':
		    iPriorityCurr = 12;
		    ope = OperatorInversion;
		    break;

		default:
		    iPriorityCurr = 65536;
		    break;
		}

		iPriorityCurr += iBracketDepth * 12;
		// <= lets a later operator of equal priority replace an earlier one, so the split falls at
		// the rightmost. "10-3-2" splits at the second '-', giving (10-3)-2.
		if (iPriorityCurr <= iPriorityTemp)
		{
		    operator.pos = iPosCurr;
		    operator.size = size;

		    operator.operator = ope;
		    iPriorityTemp = iPriorityCurr;
		}
		// Two-character operators advance by 2, so their second character is not read again.
		iPosCurr += size;
	    }
	}

	return operator;
    }

    /**
     * 格納先の文字列から括弧をはずします。
     * @param exp 格納先
     * @return はずした後の格納先
     */
    private String removeExpressionBracket(String exp)
    {
	/*
	 * 役割
	 * カッコを除く
	 */
	if (null != exp)
	{
	    int lenExp = exp.length();

	    // Strips brackets only when the first '(' matches the last ')'. "((f1+2))" becomes "f1+2",
	    // while "(f1)+(f2)" is returned unchanged because the depth reaches 0 before the end.
	    if ((exp.charAt(0) == '(')
		    && (exp.charAt(lenExp - 1) == ')'))
	    {
		int iBracketDepth = 1;
		for (int pos = 1; pos < (lenExp - 1); pos++)
		{
		    if (exp.charAt(pos) == '(')
		    {
			iBracketDepth++;
		    }

		    if (exp.charAt(pos) == ')')
		    {
			iBracketDepth--;
		    }

		    if (iBracketDepth == 0)
		    {
			return exp;
		    }
		}

		// Repeats on the inner text, so several matching outer pairs are all removed.
		exp = removeExpressionBracket(
			exp.substring(1, exp.length() - 1));
	    }
	}

	return exp;
    }

    /**
     * 木構造を走査します。
     * @param pRoot 木構造
     */
    private void traverseTree(Node pRoot)
    {
	if (pRoot != null)
	{
	    // Pre-order with the right subtree pushed before the left, so popping stackTree yields the
	    // left subtree's tokens, then the right's, then the operator.
	    pushStackTree(pRoot.expression);
	    if (pRoot.right != null)
	    {
		traverseTree(pRoot.right);
	    }

	    if (pRoot.left != null)
	    {
		traverseTree(pRoot.left);
	    }
	}
    }

    /**
     * 文字列を数字に解析します。
     * @param str 文字列
     * @return 数字
     */
    private int expressionToInt(String str)
    {
	boolean minus = false;

	// A leading '-' is removed and the value negated, so "-f1" gives minus the value of flag f1.
	if (str.charAt(0) == '-')
	{
	    str = str.substring(1, str.length());
	    minus = true;
	}

	int value = getFlag(analysisFlag(str));

	if (minus)
	{
	    value = -value;
	}

	return value;
    }

    /**
     * 木構造のbufferに格納する
     * @param str
     */
    private void pushStackTree(String str)
    {
	// Each tree node takes one slot; the evaluators reset the pointer, this method does not.
	stackTree[stackTreePointer++] = str;
    }

    /**
     * 木構造のbufferから取り出す
     * @return
     */
    private String popStackTree()
    {
	return stackTree[--stackTreePointer];
    }

    /**
     * stackPolishバッファーに格納する
     * @param value
     */
    private void pushStackPolish(int value)
    {
	stackPolish[stackPolishPointer++] = value;
    }

    /**
     * stackPolishバッファーから取り出す
     * @return
     */
    private int popStackPolish()
    {
	return stackPolish[--stackPolishPointer];
    }

    /**
     * A queued command: its own copy of the token array and the absolute due time, which tickDelay
     * compares with its currentTime.
     */
    private class DelayedCommand{
	private String[] com;
	private long time;

	DelayedCommand(String[] _com, long _time){
	    // Copying the array keeps the queued tokens independent of any later change to the
	    // caller's array.
	    com = new String[_com.length];
	    System.arraycopy(_com, 0, com, 0, _com.length);
	    time = _time;
	}
    }
}
