/*
 * Runs a small full-screen game as a state machine keyed by the integer screen: paint draws
 * whatever that state shows, and the loop in run advances it on its own thread. Key events only
 * record the key (lastKey, keyHeld, keyPending); the loop passes them to handleKey once per frame,
 * and handleKey moves between states. Play itself is delegated to BattleScreen, while this class
 * keeps the clock, the round and win/loss counters, the score and the menus. Names and high-score
 * tables persist in the record store "QCS": record 1 holds the last entered name and record 2
 * holds three 130-byte high-score boards. Screen starts at 0, so the first paint shows the splash
 * and sets 100, which makes run call initGame before the menu appears.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Both the UI event thread (keyPressed, keyReleased, paint) and gameThread read and write the
 * fields below, and only lastKey is volatile.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Set to 1 by loadImage and to 2 by handleKey, then shown in the error text and on the
	 * finalState screen as a marker of the last phase entered.
	 */
	int debugCode;
	/**
	 * Current state: 0 splash, 40 results, 50 next round, 60 menu, 70 lost, 75 won, 80 bomb lost,
	 * 85 shop, 90/91 high scores, 95 name entry, 99 about, 100 loading, 119 round start, 150
	 * settings, 200 new game, 300 playing, 999 error.
	 */
	public int screen;

	String errorText;
	/**
	 * Declared final with a constant value, so it can serve as a case label in paint.
	 */
	final int finalState = 999;
	QcsMIDlet midlet;
	BattleScreen battle;
	private Image titleImage;
	private Image copyrightImage;
	/**
	 * progress drives the bar on screen 200, where 100 fills 40 pixels, and counter is not read in
	 * this class.
	 */
	public int progress, counter = 0;
	Sound sound;
	private Thread gameThread;
	Font font; // 字体
	RecordStore recordStore; // 数据库存储，记录
	/**
	 * 0 shows the option carousel and 2 shows the help pages; both are drawn under screen 60.
	 */
	private int subScreen; // 主菜单的子画面
	private Image titleImage2; // title's image2

	private boolean stopped = false, soundOn = true; // 状态 声音
	/**
	 * Set when entering screen 95 so the first paint clears and draws the whole character grid;
	 * later paints redraw only the name box and the cursor.
	 */
	private boolean nameEntry; // 名字输入画面需要整屏重画
	/**
	 * keyDelay counts down once per loop frame, so a value of 3 ignores repeats of a held key for
	 * about three frames of at least 80 ms each.
	 */
	private int keyDelay = 0, menuIndex; // 按键
	/**
	 * Cursor position before the last move, which paint uses to erase the old underline on the
	 * name-entry grid.
	 */
	public int selectedIndex; // 上一次的光标位置
	/**
	 * When 1, SOFTKEY2 or NUM3 during play arms pendingSelect instead of opening the shop.
	 */
	int quickBuy;

	/**
	 * timer counts frames for the death and victory delays and for the result banners; cursor is
	 * shared by the help pages, shop, settings and name entry.
	 */
	public int timer, cursor;

	public boolean keyHeld; // 按键状态
	boolean pendingSelect; // 等待数字键选择

	/**
	 * Written on the event thread and polled by gameThread, including the spin wait in run's error
	 * path, so it must stay volatile.
	 */
	public volatile int lastKey; // 按键码
	/**
	 * Lets a press that is released before the next frame still reach handleKey once, since
	 * keyHeld alone would already be false.
	 */
	private boolean keyPending = false; // 有新按键
	long startTime; // 开始运行时间

	/**
	 * hitCount is shown under 杀敌 and weighted by difficulty in the score, killCount rises when the
	 * player dies and is shown under 死亡, and boardAfterGame is 1 only when the board follows a
	 * finished game.
	 */
	int winCount, lossCount, killCount, hitCount, finalScore, boardAfterGame, blink;
	/**
	 * Total milliseconds of play, compared against timeLimit.
	 */
	long elapsed; // 已度过的时间
	/**
	 * Milliseconds since the current round started; a bomb appears after 90000 and the round is
	 * lost after 115000.
	 */
	long sliceTime; // 每个切分片段时间

	/**
	 * timeLimit is durationMinutes * 60000 ms, so 10 minutes gives 600000; settings keep
	 * durationMinutes within 5–20 and difficulty within 0–2.
	 */
	int timeLimit, durationMinutes = 10, difficulty; // 限制时间
	/**
	 * nameBuf holds up to 8 indexes into charTable, and highScores holds the 10 scores of one
	 * difficulty while the board is shown.
	 */
	int[] nameBuf, highScores; // 名称缓存区
	int nameLength; // 名称长度
	/**
	 * Ten rows in the stored layout: [0] is the name length and [1..8] are charTable indexes.
	 */
	int[][] records;
	int[] tempName;
	int highlight; // 显示高亮

	/**
	 * 47 entries, indexes 0–46. On the name-entry grid they sit 10 per row, and cursor 47
	 * (charTable.length) stands for the OK button.
	 */
	String[] charTable = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j",
			"k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w",
			"x", "y", "z", "$", "*", "-", "+", "!", ":", "(", ")", ".", ">",
			"<", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" }; // 字符表

	// 秘籍名字（字符表索引）
	byte[][] wordTable = { { 8, 26 }, { 22, 22, 22, 8, 12, 24, 2, 13 },
			{ 31, 33, 33, 31 } };

	public GameCanvas(QcsMIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * nameBuf must be allocated before loadRecord(1, 0), which writes the stored name into it;
	 * BattleScreen is created after that.
	 */
	private final void initGame() // 初始化游戏资源
	{
		initSound("/new");
		nameBuf = new int[8]; // 名字最多8个字符，存字符表中的索引
		loadRecord(1, 0);
		battle = new BattleScreen(this);
		battle.init();
		// Face 0, style 0 and size 8 are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and
		// SIZE_SMALL.
		font = Font.getFont(0, 0, 8);
	}

	public final void startThread()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Setting stopped ends run's loop after the current frame, and clearing gameThread makes run
	 * skip midlet.quit on its way out.
	 */
	public final void stopGame()
	{
		stopped = true;
		gameThread = null;
		sound.stop();
		sound.release();
	}

	/**
	 * Besides drawing, some cases change state: 0 moves to 100, 70 and 75 count timer down to
	 * their next state, and 90 rebuilds the board and falls through into 91 in the same call.
	 */
	protected final void paint(Graphics graphics)
	{
		try
		{
			switch (this.screen)
			{
			// Drawn once, because it sets screen to 100, and the images are held only in locals
			// for this paint.
			case 0: // 启动画面

				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 128, 128);

				Image cwaImage = loadImage("/cwa.png");
				Image ca_wImage = loadImage("/c_w_a.png");
				Image hywxImage = loadImage("/hywx.png");
				Image copyrightImage = loadImage("/copyright.png");
				Image imyImage = loadImage("/imy.png");
				Image loadingImage = loadImage("/loading.png");

				graphics.drawImage(cwaImage, 64, 27, Graphics.HCENTER | Graphics.TOP);
				graphics.drawImage(ca_wImage, 64, 44, Graphics.HCENTER | Graphics.TOP);
				graphics.drawImage(hywxImage, 64, 105, Graphics.HCENTER | Graphics.TOP);
				graphics.drawImage(copyrightImage, 64, 118, Graphics.HCENTER | Graphics.TOP);
				graphics.drawImage(imyImage, 77, 2, Graphics.LEFT | Graphics.TOP);
				graphics.drawImage(loadingImage, 29, 92, Graphics.LEFT | Graphics.TOP);

				// The next run frame sees 100 and loads the game resources.
				screen = 100;
				progress++;
				break;
			case 40: // 结算画面
				graphics.setColor(0x141b22);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setFont(font);
				battle.drawSlot(graphics, 0, false);
				graphics.setColor(0xffffff);
				graphics.drawString("确定", 2, 126, Graphics.LEFT | Graphics.BOTTOM);
				graphics.setColor(0xb96f0b);
				if (nameLength > 0)
					graphics.drawString(indexesToText(nameLength, nameBuf), 64, 27,
							Graphics.HCENTER | Graphics.TOP);
				if (difficulty == 0)
					graphics.drawString("简单", 15, 12, Graphics.LEFT | Graphics.TOP);
				else if (difficulty == 1)
					graphics.drawString("普通", 15, 12, Graphics.LEFT | Graphics.TOP);
				else
					graphics.drawString("困难", 15, 12, Graphics.LEFT | Graphics.TOP);
				graphics.drawString("分钟", 113, 12, Graphics.TOP | Graphics.RIGHT);
				graphics.drawLine(2, 44, 126, 44);
				graphics.drawString("赢", 16, 47, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("输", 48, 47, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("杀敌", 80, 47, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("死亡", 112, 47, Graphics.HCENTER | Graphics.TOP);
				// Right-aligned at x 86 so that one- and two-digit durations end just left of the
				// 分钟 label.
				graphics.drawString(durationMinutes + "", 86, 13, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString(winCount + "", 16, 62, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(lossCount + "", 48, 62, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(hitCount + "", 80, 62, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(killCount + "", 112, 62, Graphics.TOP | Graphics.HCENTER);
				graphics.drawLine(2, 79, 126, 79);
				graphics.drawString("最终得分", 5, 90, Graphics.LEFT | Graphics.TOP);
				graphics.drawString(finalScore + "", 123, 92, Graphics.RIGHT | Graphics.TOP);
				break;
			case 60: // 主菜单
				switch (subScreen)
				{
				case 0:
					graphics.setFont(font);
					// The title images are loaded on demand and set to null whenever the menu is
					// left, so they are reloaded here after each return.
					if (titleImage == null)
					{
						titleImage = loadImage("/qcs.png");
						titleImage2 = loadImage("/qcs1.png");
					}
					graphics.setColor(0x141b22);
					graphics.fillRect(0, 0, 128, 128);
					battle.drawSlot(graphics, 0, false);
					battle.drawSlot(graphics, 1, false);
					battle.drawSlot(graphics, 2, false);
					graphics.drawImage(titleImage, 64, 14, Graphics.HCENTER | Graphics.TOP);
					graphics.drawImage(titleImage2, 64, 45, Graphics.HCENTER | Graphics.TOP);
					graphics.setColor(0xffffff); // 字体
					// Only the label at menuIndex (0–5) is drawn, between two arrows.
					if (menuIndex == 0)
					{
						graphics.drawString("开始", 64, 102,
								Graphics.HCENTER | Graphics.TOP);
					}
					if (menuIndex == 1)
					{
						graphics.drawString("设置", 64, 102,
								Graphics.HCENTER | Graphics.TOP);
					}
					if (menuIndex == 2)
					{
						graphics.drawString("最高分", 64, 102,
								Graphics.HCENTER | Graphics.TOP);
					}
					if (menuIndex == 3)
					{
						graphics.drawString("帮助", 64, 102,
								Graphics.HCENTER | Graphics.TOP);
					}
					if (menuIndex == 4)
					{
						graphics.drawString("关于", 64, 102,
								Graphics.HCENTER | Graphics.TOP);
					}
					if (menuIndex == 5)
					{
						graphics.drawString("退出", 64, 102,
								Graphics.HCENTER | Graphics.TOP);
					}
					// With size 5, the left arrow spans x 39–44 with its tip at 39, and the right
					// arrow spans 84–89 with its tip at 89.
					this.drawArrow(graphics, 39, 107, 5, 1);
					this.drawArrow(graphics, 89, 107, 5, -1);
					break;
				case 2: // 帮助
					graphics.setFont(font);
					graphics.setColor(0x141b22); // 背景
					graphics.fillRect(0, 0, 128, 128);
					battle.drawSlot(graphics, 0, false);
					graphics.setColor(0xb96f0b); // 字体颜色
					if (cursor == 0) // 游戏介绍
					{
						graphics.drawString(
								"恐怖分子来袭！作为", 16, 14,
								Graphics.LEFT | Graphics.TOP);
						graphics.drawString(
								"特警，需要购买武器武",
								4, 34, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"装自己，在特定时间内", 4,
								54, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"消灭敌人或拆除炸弹，",
								4, 74, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString("去争取高分评价！", 4,
								94, Graphics.LEFT
										| Graphics.TOP);
					}

					else if (cursor == 1) // 操作说明
					{
						graphics.drawString("操作说明", 64, 14,
								Graphics.HCENTER | Graphics.TOP);
						graphics.drawString(
								"方向键控制移动，其中", 4,
								34, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"数字键盘1-上，4-左，", 4,
								54, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"5-右，7-下，9-开火，",
								4, 74, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"2-换武器，3-买武器。",
								4, 94, Graphics.LEFT
										| Graphics.TOP);
					}

					else if (cursor == 2) // 买枪帮助
					{
						graphics.drawString("买枪说明", 64, 14,
								Graphics.HCENTER | Graphics.TOP);
						graphics.drawString(
								"买完枪后，察看所购的", 4,
								34, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"武器，按左软键可购买", 4,
								54, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"子弹，星号键和井号键", 4,
								74, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"为快捷键。", 4, 94,
								Graphics.LEFT
										| Graphics.TOP);
					}

					else if (cursor == 3) // 拆弹帮助
					{
						graphics.drawString("拆弹说明", 64, 14,
								Graphics.HCENTER | Graphics.TOP);
						graphics.drawString(
								"游戏中一段时间后，匪", 4,
								34, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"徒会埋下炸弹，请即时", 4,
								54, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"找到，将光标对准炸弹",
								4, 74, Graphics.LEFT
										| Graphics.TOP);
						graphics.drawString(
								"，按住五秒钟后拆除!",
								4, 94, Graphics.LEFT
										| Graphics.TOP);
					}
					graphics.setColor(0xffffff);
					// Lines at y 110–114 widen downward into an up-pointing mark, shown when there
					// is an earlier page.
					if (cursor > 0)
						for (int i = 0; i < 5; i++)
							graphics.drawLine(115 - i, 110 + i,
									115 + i, 110 + i);

					// Lines at y 122–118 widen upward into a down-pointing mark, shown while pages
					// 0–2 have a next page.
					if (cursor < 3)
						for (int i = 0; i < 5; i++)
							graphics.drawLine(115 - i, 122 - i,
									115 + i, 122 - i);
				default:
					break;
				}
				break;
			// run sets timer to 30 and repaints every frame; when this countdown reaches 0, screen
			// 119 starts a new round with the counters kept.
			case 70: // 失败
				graphics.setColor(0xff0000);
				graphics.setFont(font);
				graphics.drawString("失败!", 64, 70, Graphics.HCENTER
						| Graphics.TOP);
				timer--;
				if (timer <= 0)
					screen = 119;
				break;
			// Same countdown as the defeat banner, but it leads to 50, which continues the stage.
			case 75: // 胜利
				graphics.setColor(0xffff00);
				graphics.setFont(font);
				graphics.drawString("胜利!", 64, 70, Graphics.HCENTER
						| Graphics.TOP);
				timer--;
				if (timer <= 0)
					screen = 50;
				break;
			case 80: // 炸弹未拆除
				graphics.setColor(0xff0000);
				graphics.setFont(font);
				battle.drawLoseScreen(graphics);
				break;
			case 85: // 购买画面
				graphics.setFont(font);
				battle.drawShopScreen(graphics, cursor);
				break;

			// The board arrays live only while screens 90/91 are shown; leaving 91 sets them back
			// to null.
			case 90: // 更新最高分
				highScores = new int[10];
				records = new int[10][9];
				tempName = new int[8];
				highlight = 8; // 8: no row is highlighted
				// From the menu, slot 2 is always loaded; after a game, the slot is the difficulty
				// just played.
				if (boardAfterGame == 0)
					loadRecord(2, 2); // 从菜单进入
				else
					loadRecord(2, difficulty); // 游戏结束后进入
				if (boardAfterGame == 1) // 游戏结束后进入
				{
					// Only ranks 0–6 are scanned. The first rank with a lower score takes the new
					// entry, and rows from there to 7 shift down one.
					for (int i = 0; i < 7; ++i)
					{
						if (finalScore > highScores[i])
						{
							// Example: scores 1000, 900, … and finalScore 950 give i = 1, so n
							// runs 8 down to 2, copying rows 1–7 into 2–8 before row 1 is
							// overwritten.
							for (int n = 8; n > i; --n) // 后面的记录下移
							{
								for (int j = 0; j < 9; ++j)
									records[n][j] = records[n - 1][j];

								highScores[n] = highScores[n - 1];
							}
							records[i][0] = nameLength;
							for (int j = 1; j <= nameLength; ++j)
								records[i][j] = nameBuf[j - 1];

							// The save runs only with all three cheat flags clear; its offset is
							// difficulty * 130 + 13 * i, so hard (2) at rank 2 writes at 260 + 26
							// = 286.
							highScores[i] = finalScore; // 赋值新分数
							// 以下是判别是否使用过秘籍，
							if (battle.cheatFlags[0] == 0
									&& battle.cheatFlags[1] == 0
									&& battle.cheatFlags[2] == 0)
								saveRecord(2, difficulty * 130 + 13 * i);

							highlight = i;
							// Setting i past 6 ends the scan so the score is inserted only once.
							i = 11;
						}
					}
					// Not placed above and beats rank 7: it replaces rank 7. A lower score stays off.
					if (highlight > 7 && finalScore > highScores[7])
					{
						// Rank 7 is overwritten without shifting, because only ranks 0–7 are
						// drawn.
						records[7][0] = nameLength;
						highlight = 7;
						for (int j = 1; j <= nameLength; ++j)
							records[7][j] = nameBuf[j - 1];
						highScores[7] = finalScore;
						if (battle.cheatFlags[0] == 0
								&& battle.cheatFlags[1] == 0
								&& battle.cheatFlags[2] == 0)
							saveRecord(2, difficulty * 130 + 13 * 7);
					}
				}
				// No break follows, so the board is drawn in this same paint and later frames go
				// straight to 91.
				blink = 0;
				screen = 91;
			case 91: // 高分榜
				graphics.setColor(0x141b22); // 填充背景
				graphics.fillRect(0, 0, 128, 128);
				battle.drawSlot(graphics, 0, false);
				graphics.setColor(0xb96f0b);
				graphics.setFont(font);
				graphics.drawString("高 分 榜",
						64, 10, Graphics.HCENTER | Graphics.TOP);
				graphics.drawLine(5, 23, 123, 23);
				int space = 0;

				// After a game, blink flips on every paint, so the highlighted row alternates
				// between the two colours.
				if (boardAfterGame == 1)
					blink ^= 1; // 决定是否闪烁显示
				// Only ranks 0–7 are drawn, 12 pixels apart from y 25; rows 8 and 9 are kept only
				// as loaded.
				for (int i = 0; i < 8; ++i)
				{
					// tempName is reused for each row; only its first len entries are valid for
					// indexesToText.
					int len = records[i][0]; // 名字长度
					for (int j = 1; j <= len; ++j)
						tempName[j - 1] = records[i][j];

					// 列印出名字
					if (i == highlight && blink == 1)
						graphics.setColor(0xf5f305);
					else
						graphics.setColor(0xb96f0b);
					if (len > 0)
						graphics.drawString(indexesToText(len,
								tempName), 10, 25 + space + 12 * i,
								Graphics.LEFT | Graphics.TOP);
					// 显示分数
					graphics.drawString(highScores[i] + "",
							118, 25 + space + 12 * i,
							Graphics.TOP | Graphics.RIGHT);
				}
				break;
			case 95: // 名字输入
				// Index i sits at column i % 10 and row i / 10, with x = 4 + col * 12 + 6 and
				// baseline y = 35 + row * 14; index 23 is at x 46, y 63.
				int offsetY = 35, offsetX = 4;
				graphics.setFont(font);
				if (nameEntry) // 需要整屏重画
				{
					nameEntry = false;
					graphics.setColor(0x141b22);
					graphics.fillRect(0, 0, 128, 128);
					battle.drawSlot(graphics, 0, false);
					graphics.setFont(font);
					graphics.setColor(0xffffff);
					graphics.drawString("确定", 2, 126, Graphics.LEFT
							| Graphics.BOTTOM);

					graphics.drawString("清除", 126, 126, Graphics.RIGHT
							| Graphics.BOTTOM);

					graphics.setColor(0xffc926);
					graphics.drawString("名 字 输 入", 64, 10,
							Graphics.TOP | Graphics.HCENTER);
					graphics.drawLine(12, 25, 116, 25);

					for (int i = 0; i < charTable.length; ++i)
						graphics.drawString(charTable[i], offsetX
								+ (i % 10) * 12 + 6, offsetY + (i / 10) * 14,
								Graphics.BASELINE | Graphics.HCENTER);

					// Drawn twice one pixel apart to thicken the text.
					graphics.drawString("OK", 100, 111, Graphics.BOTTOM
							| Graphics.LEFT);
					graphics.drawString("OK", 101, 111, Graphics.BOTTOM
							| Graphics.LEFT);
					graphics.drawRect(15, 98, 83, 12);
				}
				// 清除以前输入的名称
				graphics.setColor(0x141b22);
				// The name box interior is cleared on every paint so that a deleted character
				// disappears.
				graphics.fillRect(16, 99, 81, 11);

				if (nameLength > 0)
				{
					graphics.setColor(0xffffff);
					graphics.drawString(
							indexesToText(nameLength, nameBuf), 17, 109,
							Graphics.LEFT | Graphics.BOTTOM);
				}

				graphics.setColor(0x141b22);
				// 擦掉上一次的光标
				if (selectedIndex < charTable.length)
					graphics.drawLine(offsetX + (selectedIndex % 10)
							* 12 + 2, offsetY + (selectedIndex / 10)
							* 14 + 4, offsetX
							+ (selectedIndex % 10) * 12 + 10,
							offsetY + (selectedIndex / 10) * 14
									+ 4);
				else
					graphics.drawLine(100, 111, 114, 111);

				// The underline colour flips on every paint, so the cursor blinks.
				if (blink == 0)
				{
					graphics.setColor(0xffc926);
					blink = 1;
				} else
				{
					graphics.setColor(0x141b22);
					blink = 0;
				}

				// 画光标
				if (cursor < charTable.length)
				{
					// The underline sits 4 pixels below the baseline and spans x + 2 to x + 10 of
					// the cell; cursor 47 underlines the OK label instead.
					graphics.drawLine(offsetX + (cursor % 10) * 12
							+ 2, offsetY + (cursor / 10) * 14 + 4,
							offsetX + (cursor % 10) * 12 + 10, offsetY
									+ (cursor / 10) * 14 + 4);
				} else
				{
					graphics.drawLine(100, 111, 114, 111);
				}

				break;
			// Static text; handleKey returns to the menu on any key.
			case 99: // 关于
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 128, 128); // 黑屏
				graphics.setFont(font);
				graphics.setColor(0xffffff);

				graphics.drawString("示例游戏发行", 4, 18,
						Graphics.LEFT | Graphics.TOP);
				graphics.drawString("http://www.publisher.example", 4, 54,
						Graphics.LEFT | Graphics.TOP);
				graphics.drawString("000-00000000-000", 4, 90,
						Graphics.LEFT | Graphics.TOP);
				break;
			case 150: // 设置菜单
				graphics.setColor(0x141b22);
				graphics.fillRect(0, 0, 128, 128); // 填充
				graphics.setColor(0xffffff);
				graphics.drawString("设  定", 64, 10,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawLine(10, 30, 118, 30); // 画线

				graphics.setFont(font);
				graphics.drawString("时间", 20, 40,
						Graphics.LEFT | Graphics.TOP);
				graphics.drawString("难度", 20, 60,
						Graphics.LEFT | Graphics.TOP);
				graphics.drawString("声音", 20, 80,
						Graphics.LEFT | Graphics.TOP);

				// The arrows mark the row (0 time, 1 difficulty, 2 sound) that left and right will
				// change.
				if (cursor == 0)
				{
					// 箭头
					this.drawArrow(graphics, 44, 47, 4, 1);
					this.drawArrow(graphics, 111, 47, 4, -1);

				} else if (cursor == 1)
				{
					// 箭头
					this.drawArrow(graphics, 44, 67, 4, 1);
					this.drawArrow(graphics, 111, 67, 4, -1);

				} else if (cursor == 2)
				{
					// 箭头
					this.drawArrow(graphics, 44, 87, 4, 1);
					this.drawArrow(graphics, 111, 87, 4, -1);

				}
				int centerX = 77;

				if (difficulty == 0) // 是否有难度为简单
					graphics.drawString("简单", centerX, 60,
							Graphics.TOP | Graphics.HCENTER);
				else if (difficulty == 1)
					graphics.drawString("普通", centerX, 60,
							Graphics.TOP | Graphics.HCENTER);
				else
					graphics.drawString("困难", centerX, 60,
							Graphics.TOP | Graphics.HCENTER);

				if (soundOn) // 是否有声音
					graphics.drawString("开", centerX, 80,
							Graphics.TOP | Graphics.HCENTER);
				else
					graphics.drawString("关", centerX, 80,
							Graphics.TOP | Graphics.HCENTER);

				graphics.drawString(durationMinutes + "", centerX, 40,
						Graphics.TOP | Graphics.HCENTER);

				break;
			case 200: // 初始化关卡
				graphics.setColor(0xffffff);
				graphics.drawRoundRect(42, 118, 44, 5, 1, 1);
				// The bar grows 40 pixels over progress 0–100, so 50 draws 20 pixels.
				graphics.drawLine(44, 120, 44 + (progress * 40 / 100), 120);
				break;
			case 300:
				graphics.setFont(font);
				battle.render(graphics);
				break;
			// Reached from run's error path, which then waits for the 0 key.
			case finalState:
				graphics.drawString(debugCode + "", 20, 40,
						Graphics.LEFT | Graphics.TOP);
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			// The exception is drawn in black at the top left together with debugCode and the
			// current screen.
			e.printStackTrace();
			// 显示错误信息
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0x0);
			graphics.drawString(e.toString() + debugCode + "game" + screen, 20, 20, Graphics.LEFT | Graphics.TOP);

			// Keeps the caller busy for ten seconds so the message stays on screen, then stopped
			// ends run's loop.
			long dTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - dTime < 10000)
			{// 需要暂停
			}// 暂停

			stopped = true;
		}
	}

	/**
	 * Each frame does the state's work first, then passes any key to handleKey, counts keyDelay
	 * down, and sleeps so that a frame lasts at least 80 ms.
	 */
	public final void run()
	{
		long frameStartTime = 0;
		long dt = 0;
		try
		{
			while (!stopped)
			{
				frameStartTime = System.currentTimeMillis();
				switch (screen)
				{
				case 40: // 结算画面
					repaint();
					serviceRepaints();
					break;
				// Reached after a victory banner: the round clock restarts and the stage continues
				// with all counters kept.
				case 50: // 胜利后继续下一局
					pendingSelect = false;
					sliceTime = 0;
					startTime = System.currentTimeMillis(); // 游戏开始时间
					battle.continueStage();
					screen = 300;
					break;
				case 60: // 菜单
					repaint();
					serviceRepaints();
					break;

				case 70: // 失败
					repaint();
					serviceRepaints();
					break;

				case 75: // 胜利
					repaint();
					serviceRepaints();
					break;

				case 80: // 炸弹未拆除
					repaint();
					serviceRepaints();
					break;

				case 85: // 购买画面
					repaint();
					serviceRepaints();
					break;

				case 90: // 更新最高分
					repaint();
					serviceRepaints();
					break;

				case 91: // 高分榜
					repaint();
					serviceRepaints();
					break;

				case 95: // 名字输入
					repaint();
					serviceRepaints();
					break;

				case 99: // 关于
					repaint();
					serviceRepaints();
					break;

				// The repaint happens before initGame, so any pending paint is done before loading
				// starts on this thread.
				case 100: // 载入资源
					repaint();
					serviceRepaints();

					initGame();
					screen = 60;
					subScreen = 0;
					break;

				case 150: // 设置菜单
					repaint();
					serviceRepaints();
					break;
				// A new game resets the time limit and every counter, then falls through to 119 in
				// the same frame to start the first round.
				case 200: // 初始化关卡
					battle.initLevel(difficulty);
					timeLimit = durationMinutes * 60000;

					elapsed = 0;
					hitCount = 0;
					winCount = 0;
					lossCount = 0;
					killCount = 0;
					finalScore = 0;
					screen = 119;
				// Also reached from the defeat banner; only the round clock resets here, so
				// elapsed keeps running across rounds.
				case 119: // 开始关卡
					pendingSelect = false;
					sliceTime = 0;
					startTime = System.currentTimeMillis(); // 游戏开始时间
					battle.startStage();
					screen = 300;
					break;
				case 300: // 游戏中
					// Only wall time since the last frame is added. Leaving the shop and starting
					// a round reset startTime, so time spent in the shop is not counted.
					elapsed += frameStartTime - startTime;
					sliceTime += frameStartTime - startTime;
					startTime = frameStartTime;
					// Example: 12 hits on normal (1) with 3 wins and 1 loss gives (12 * 2 + 2 * 2)
					// * 100 = 2800; 0 hits with 0 wins and 3 losses gives -600, which is clamped
					// to 0.
					if (elapsed > timeLimit) // 达到最大挑战时间
					{
						// 关卡结束记分
						finalScore = (hitCount * (difficulty + 1)
								+ (winCount - lossCount) * 2) * 100;
						if (finalScore < 0)
							finalScore = 0;

						battle.releaseResources(); // 释放资源
						screen = 40; // 结算
						repaint();
						serviceRepaints();
					} else
					{
						// 游戏中的更新
						battle.update();
						if (battle.playerStats[7] == 0) // 玩家死亡
						{
							// First frame sets timer to 5, which is then decremented to 1 over
							// four frames; at 1 the loss is counted, so the defeat banner appears
							// about five frames after death.
							if (timer <= 0)
							{
								timer = 5;
							} else if (timer == 1)
							{
								++killCount;
								++lossCount;
								screen = 70; // 失败
								timer = 30;
								repaint();
								serviceRepaints();
							} else
								timer--;

							repaint();
							serviceRepaints();
						} else if (battle.remainingTargets == 0
								&& battle.bombTimer == 0) // 敌人全部消灭
						{
							// Victory uses the same five-frame delay as death before showing the
							// banner.
							if (timer <= 0)
								timer = 5;
							else if (timer == 1)
							{
								screen = 75; // 胜利
								timer = 30;
								winCount++;
								repaint();
								serviceRepaints();
							} else
								timer--;

							repaint();
							serviceRepaints();
						} else
						{
							// The bomb is placed 90 seconds into a round, and only if none is
							// active.
							if (sliceTime > 90000 && battle.bombTimer == 0) // 90秒后出现炸弹
							{
								battle.bombTimer = 1;
								battle.bombX = BattleScreen.randomInt(880);
							}
							// An active bomb loses the round once 115 seconds have passed, which
							// is 25 seconds after it appears.
							if (battle.bombTimer > 0 && sliceTime > 115000) // 炸弹未及时拆除
							{
								screen = 80;
								++lossCount;

								timer = 30;
								repaint();
								serviceRepaints();
							} else
							{
								// 拆弹完成则胜利
								if (battle.defuseProgress >= 50)
								{
									// Reaching 50 wins the round at once; the check below clears
									// progress on any frame without a held key, so it must build
									// up during one continuous press.
									++winCount;
									timer = 30;
									screen = 75;
								}

								if (!keyHeld)
									battle.defuseProgress = 0;

								repaint();
								serviceRepaints();
							}
						}
					}
					break;

				default:
					repaint();
					serviceRepaints();
					break;
				}

				// keyHeld repeats a held key once per frame, and most screens throttle that with
				// keyDelay; keyPending covers taps released between frames.
				if (keyHeld || keyPending) // 如果按键
				{
					handleKey(); // 进入按键处理，对应screen
				}
				keyPending = false;

				if (keyDelay > 0) // 按键延迟
					--keyDelay;

				System.gc();

				// Example: 30 ms of work gives a 50 ms sleep, and frames longer than 80 ms do not
				// sleep.
				dt = System.currentTimeMillis() - frameStartTime;
				if (dt < 80) // 每帧至少80毫秒
					Thread.sleep(80 - dt);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// errorText is assembled, but the finalState screen draws only debugCode.
			errorText = e.toString() + ";game_state=" + screen + ";Error=" + debugCode;

			screen = finalState;
			repaint();
			serviceRepaints();
			// Spins until the event thread stores KEY_NUM0 in the volatile lastKey; afterwards
			// gameThread is still set, so midlet.quit follows.
			while (lastKey != Canvas.KEY_NUM0)
			{
			}// 等待按0键退出

		}
		// After stopGame the MIDlet is already being destroyed.
		if (gameThread != null)
			midlet.quit();
	}

	/**
	 * Runs on the event thread and only records the key; all handling waits for the next frame of
	 * run.
	 */
	protected final void keyPressed(int keyCode)
	{
		keyHeld = true;
		keyPending = true;
		lastKey = keyCode;
	}

	/**
	 * keyPending is left as it is, so a quick tap is still handled once.
	 */
	protected final void keyReleased(int keyCode)
	{
		keyHeld = false;
	}

	/**
	 * Many branches clear keyHeld so that an action fires once per press; branches that leave it
	 * set, such as movement and fire, repeat every frame while the key is held.
	 */
	private final void handleKey()
	{
		debugCode = 2;
		switch (screen)
		{
		// Either soft key opens the board with boardAfterGame 1, which makes screen 90 try to
		// insert finalScore.
		case 40:
			if (keyDelay == 0)
			{
				keyDelay = 3;
				if (lastKey == FullCanvas.KEY_SOFTKEY1 || lastKey == FullCanvas.KEY_SOFTKEY2)
				{
					screen = 90;
					boardAfterGame = 1;
					keyHeld = false;
					repaint();
					serviceRepaints();
				}
			}
			break;
		case 60:
			if (keyDelay == 0)
			{
				keyDelay = 4;
				switch (subScreen)
				{
				case 0:
					// The carousel wraps around at both ends, so left from 0 gives 5 and right
					// from 5 gives 0.
					if (lastKey == FullCanvas.KEY_LEFT_ARROW)
					{
						if (menuIndex == 0)
						{
							menuIndex = 5;
						} else
						{
							menuIndex--;
						}
					} else if (lastKey == FullCanvas.KEY_RIGHT_ARROW)
					{
						if (menuIndex == 5)
						{
							menuIndex = 0;
						} else
						{
							menuIndex++;
						}
					} else if (lastKey == FullCanvas.KEY_SOFTKEY1)
					{
						// Index 0 opens settings (150), whose left soft key starts the game; 1
						// opens name entry, 2 the board from the menu, 3 help, 4 about, and 5
						// stops the loop.
						if (menuIndex == 0)
						{
							screen = 150;
							// Drops the title images so they can be collected; paint reloads them
							// when they are null.
							titleImage = null;
							titleImage2 = null;
							keyHeld = false;
							keyDelay = 0;
							cursor = 0;
							repaint();
							serviceRepaints();
						} else if (menuIndex == 1)
						{
							screen = 95;
							titleImage = null;
							titleImage2 = null;
							nameEntry = true;
							cursor = 0;
							keyHeld = false;
							repaint();
							serviceRepaints();
						} else if (menuIndex == 2)
						{
							screen = 90;
							titleImage = null;
							titleImage2 = null;
							cursor = 0;
							keyHeld = false;
							boardAfterGame = 0;
							repaint();
							serviceRepaints();
						} else if (menuIndex == 3)
						{
							titleImage = null;
							titleImage2 = null;
							keyHeld = false;
							subScreen = 2;
							cursor = 0;
							repaint();
							serviceRepaints();
						} else if (menuIndex == 4)
						{
							titleImage = null;
							titleImage2 = null;
							keyHeld = false;
							screen = 99;
							cursor = 0;
							repaint();
							serviceRepaints();
						} else if (menuIndex == 5)
						{
							// gameThread is still set, so run calls midlet.quit after the loop
							// ends.
							stopped = true;
						}
					}
					break;

				case 2:
					// 查看帮助
					{
						// Either soft key leaves help; the arrows page through cursor 0–3.
						if (lastKey == FullCanvas.KEY_SOFTKEY1
								|| lastKey == FullCanvas.KEY_SOFTKEY2)
						{
							keyHeld = false;
							cursor = 0;
							subScreen = 0;
							repaint();
							serviceRepaints();
						} else if (lastKey == FullCanvas.KEY_DOWN_ARROW)
						{
							// 下一页
							if (cursor < 3)
								cursor++;
						} else if (lastKey == FullCanvas.KEY_UP_ARROW)
						{
							// 上一页
							if (cursor > 0)
								cursor--;
						}
					}
				default:
					break;
				}
			}
			break;

		case 85: // 购买画面
			if (keyDelay == 0)
			{
				keyDelay = 3;
				switch (lastKey)
				{
				// Returning from the shop resets startTime, so the frame after the return does not
				// add the time spent shopping.
				case FullCanvas.KEY_SOFTKEY2:
					// 返回游戏
					startTime = System.currentTimeMillis();
					screen = 300;
					keyHeld = false;
					break;
				case FullCanvas.KEY_SOFTKEY1:
				case FullCanvas.KEY_SOFTKEY3:
				case Canvas.KEY_NUM9:
					// Cursor 0–4 buys the item with the same number, and cursor 5 buys nothing.
					switch (cursor)
					{
					case 0:
					case 1:
					case 2:
						battle.buyItem(cursor);
						break;
					case 3:
						battle.buyItem(3);
						break;
					case 4:
						battle.buyItem(4);
						break;
					default:
						break;
					}
					keyHeld = false;
					break;
				case FullCanvas.KEY_RIGHT_ARROW:
				case Canvas.KEY_NUM5:
					// Cursors 3–5 form one row. Moving right from 3 skips 4 unless playerStats[1]
					// > 0 and reaches 5 only if playerStats[3] > 0.
					if (cursor == 3)
						if (battle.playerStats[1] > 0)
							cursor = 4;
						else if (battle.playerStats[3] > 0)
							cursor = 5;
						else
							;
					else if (cursor == 4 && battle.playerStats[3] > 0)
						cursor = 5;
					break;
				case FullCanvas.KEY_LEFT_ARROW:
				case Canvas.KEY_NUM4:
					// Moving left from 5 lands on 4 only if playerStats[1] > 0, otherwise on 3.
					if (cursor == 5)
						if (battle.playerStats[1] > 0)
							cursor = 4;
						else
							cursor = 3;
					else if (cursor == 4)
						cursor = 3;
					break;
				case FullCanvas.KEY_DOWN_ARROW:
				case Canvas.KEY_NUM7:
					if (cursor < 3)
						cursor++;
					break;
				case FullCanvas.KEY_UP_ARROW:
				case Canvas.KEY_NUM1:
					// Up from 1 or 2 steps back; from 0 or anywhere in the 3–5 row it jumps to 2.
					if (cursor > 0 && cursor < 3)
						cursor--;
					else
					{
						cursor = 2;
					}
					break;
				case Canvas.KEY_POUND:
					battle.buyItem(4);
					keyHeld = false;
					break;
				case Canvas.KEY_STAR:
					battle.buyItem(3);
					keyHeld = false;
					break;
				default:
					break;
				}
			}
			break;

		// Leaving the board frees its arrays and clears the cheat flags before the menu returns.
		case 91: // 高分榜
			if (lastKey == FullCanvas.KEY_SOFTKEY1 || lastKey == FullCanvas.KEY_SOFTKEY2)
			{
				highScores = null;
				records = null;
				tempName = null;
				keyHeld = false;
				battle.cheatFlags[0] = 0;
				battle.cheatFlags[1] = 0;
				battle.cheatFlags[2] = 0;
				screen = 60;
				subScreen = 0;
				repaint();
				serviceRepaints();
			}
			break;
		case 95: // 名字输入
			if (keyDelay == 0)
			{
				keyDelay = 3;
				selectedIndex = cursor;
				if (lastKey == FullCanvas.KEY_LEFT_ARROW)
				{
					// Left from the first character wraps to the OK button (47).
					if (cursor > 0)
						cursor--;
					else
					{
						cursor = charTable.length;
						keyHeld = false;
					}
				} else if (lastKey == FullCanvas.KEY_RIGHT_ARROW)
				{
					if (cursor < charTable.length)
						cursor++;
				} else if (lastKey == FullCanvas.KEY_UP_ARROW)
				{
					// Up from OK goes to the last character (46); otherwise it moves up a row, or
					// one step left within the first row.
					if (cursor == charTable.length)
						cursor--;
					else if (cursor >= 10)
						cursor -= 10;
					else if (cursor > 0)
						cursor--;
				} else if (lastKey == FullCanvas.KEY_DOWN_ARROW)
				{
					// Down moves a row if that index exists, otherwise one step toward OK; 40
					// becomes 41 because 50 is past 46.
					if (cursor + 10 < charTable.length)
						cursor += 10;
					else if (cursor < charTable.length)
						cursor++;
				}
				else if (lastKey == FullCanvas.KEY_SOFTKEY1)
				{
					// 输入选中的字符
					if (cursor < charTable.length)
						if (nameLength < 8)
						{
							// Stores the charTable index of the selected character, not the text
							// itself.
							nameBuf[nameLength] = cursor;
							nameLength++;
						} else
						{
							// Once 8 characters are entered, another select moves the cursor to OK
							// instead of adding a character.
							cursor = charTable.length;
							keyHeld = false;
						}
					else // 判断是否是秘笈
					{
						// An empty name is not saved, so record 1 keeps the previous name.
						if (nameLength > 0)
							saveRecord(1, 0);
						// A flag is set only when the lengths match and every index is equal; rows
						// of another length leave their flag unchanged.
						for (int i = 0; i < wordTable.length; ++i)
							if (nameLength == wordTable[i].length)
							{
								battle.cheatFlags[i] = 1;
								for (int j = 0; j < nameLength; ++j)
									if (nameBuf[j] != wordTable[i][j])
										battle.cheatFlags[i] = 0;
							}
						screen = 60;
						subScreen = 0;
						keyHeld = false;
						repaint();
						serviceRepaints();
					}
				}
				else if (lastKey == FullCanvas.KEY_SOFTKEY2)
				{
					// Deletes the last character; the buffer entry is left as it was and ignored
					// past nameLength.
					if (nameLength > 0)
						nameLength--;
					keyHeld = false;
				}
			}
			break;

		// Any key returns to the menu carousel.
		case 99: // 关于菜单
			screen = 60;
			subScreen = 0;
			keyHeld = false;
			break;

		case 150: // 设置菜单
			if (keyDelay == 0)
			{
				keyDelay = 3;
				if (lastKey == FullCanvas.KEY_DOWN_ARROW && cursor < 2)
				{
					cursor++;
				} else if (lastKey == FullCanvas.KEY_UP_ARROW && cursor > 0)
				{
					cursor--;
				} else if (lastKey == FullCanvas.KEY_LEFT_ARROW)
				{
					// Left and right clamp the duration to 5–20 and the difficulty to 0–2; on the
					// sound row, left turns sound on and right turns it off.
					if (cursor == 0 && durationMinutes > 5)
						durationMinutes--;
					if (cursor == 1 && difficulty > 0)
						difficulty--;
					if (cursor == 2)
						soundOn = true;
				} else if (lastKey == FullCanvas.KEY_RIGHT_ARROW)
				{
					if (cursor == 0 && durationMinutes < 20)
						durationMinutes++;
					if (cursor == 1 && difficulty < 2)
						difficulty++;
					if (cursor == 2)
						soundOn = false;
				} else if (lastKey == FullCanvas.KEY_SOFTKEY1)
				{
					// 开始游戏
					keyHeld = false;
					// Screen 200 starts a new game on the next frame; keyDelay 4 keeps the held
					// soft key from acting in play.
					screen = 200;
					progress = 0;
					keyDelay = 4;
				} else if (lastKey == FullCanvas.KEY_SOFTKEY2)
				{
					keyHeld = false;
					screen = 60;
					subScreen = 0;
					repaint();
					serviceRepaints();
				}
			}
			break;

		case 300: // 游戏中
			// With quickBuy 1, SOFTKEY2 or 3 arms this, and the next key 1 to 3 buys item 0 to
			// 2. Any other key cancels and is then handled normally below.
			if (pendingSelect)
			{
				// 用数字键1-3选择
				if (lastKey == Canvas.KEY_NUM1 || lastKey == Canvas.KEY_NUM2
						|| lastKey == Canvas.KEY_NUM3)
				{
					// KEY_NUM1 to KEY_NUM3 are consecutive key codes, so this yields 0–2. The
					// break leaves the outer switch, so the digit is not also handled as movement.
					battle.buyItem(lastKey - Canvas.KEY_NUM1);
					pendingSelect = false;
					keyHeld = false;
					break;
				} else
				{
					pendingSelect = false;
				}
			}
			switch (lastKey)
			{
			case FullCanvas.KEY_SOFTKEY2:
			case Canvas.KEY_NUM3:
				// With quickBuy 1, the next key picks the item; otherwise the shop opens at cursor
				// 0.
				if (quickBuy == 1)
				{
					pendingSelect = true;
					keyHeld = false;
				} else
				{
					keyHeld = false;
					screen = 85;
					cursor = 0;
				}
				break;
			case FullCanvas.KEY_SOFTKEY1:
				// 菜单
				if (keyDelay == 0)
				{
					// Quits to the menu with no results or high-score step, after releasing battle
					// resources and clearing cheat flags.
					battle.releaseResources();
					battle.cheatFlags[0] = 0;
					battle.cheatFlags[1] = 0;
					battle.cheatFlags[2] = 0;
					screen = 60;
					subScreen = 0;
					keyHeld = false;
					repaint();
					serviceRepaints();
				}
				break;
			case FullCanvas.KEY_SOFTKEY3:
			case Canvas.KEY_NUM9: // 开火
				// keyHeld stays set, so a held key calls updateFire every frame.
				battle.updateFire();
				break;
			// Movement keys also keep keyHeld set and repeat every frame while held.
			case FullCanvas.KEY_RIGHT_ARROW:
			case Canvas.KEY_NUM5: // 右
				battle.scrollRight();
				break;
			case FullCanvas.KEY_LEFT_ARROW:
			case Canvas.KEY_NUM4: // 左
				battle.scrollLeft();
				break;
			case FullCanvas.KEY_DOWN_ARROW:
			case Canvas.KEY_NUM7: // 下
				battle.scrollDown();
				break;
			case FullCanvas.KEY_UP_ARROW:
			case Canvas.KEY_NUM1: // 上
				battle.scrollUp();
				break;
			case Canvas.KEY_POUND:
				battle.buyItem(4);
				keyHeld = false;
				break;
			case Canvas.KEY_STAR:
				battle.buyItem(3);
				keyHeld = false;
				break;
			case Canvas.KEY_NUM2: // 换武器
				keyHeld = false;
				// Switching weapon is throttled to once per 5 frames.
				if (keyDelay == 0)
				{
					keyDelay = 5;
					battle.switchWeapon();
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws a filled triangle from vertical lines one pixel taller each step. direction 1 points
	 * left and -1 points right.
	 */
	private void drawArrow(Graphics graphics, int x, int y, int size, int direction)
	{
		// Example: size 5, direction 1, x 39, y 107 ends with a line at x 44 from y 102 to 112;
		// direction -1 draws the same shape mirrored toward smaller x.
		for (int i = 0; i <= size; i++)
			graphics.drawLine(x + i * direction, y - i * direction, x + i * direction, y + i * direction);
	}

	// 把字符表索引转换成文字
	String indexesToText(int length, int[] indexes)
	{
		// Each of the first length indexes selects a charTable entry, so indexes {7, 8} with
		// length 2 gives "hi"; length must not exceed indexes.length.
		StringBuffer buffer = new StringBuffer("");
		for (int i = 0; i < length; ++i)
			buffer.append(charTable[indexes[i]]);
		return buffer.toString();
	}

	public void requestRepaint()
	{
		// serviceRepaints blocks until the pending paint has run.
		repaint();
		serviceRepaints();
	}

	private Image loadImage(String path)
	{
		// Returns null if the image cannot be created; a later drawImage of that null throws
		// inside paint and reaches its catch.
		debugCode = 1;
		try
		{
			return Image.createImage(path);
		} catch (Exception e)
		{
			return null;
		}
	}

	private void loadRecord(int id, int slot)
	{
		try
		{
			// The store is opened and filled with defaults on first use. Record 1 holds a length
			// byte and that many name bytes; record 2 holds three 130-byte boards.
			recordStore = RecordStore.openRecordStore("QCS", true);
			if (recordStore.getNumRecords() == 0)
				createDefaultRecord();

			byte[] content = recordStore.getRecord(id);
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);

			if (id == 1)
			{
				nameLength = 0;
				nameLength = dis.readByte();
				for (int i = 0; i < nameLength; ++i)
					nameBuf[i] = dis.readByte();
			} else
			{
				// Each board is 10 rows of 13 bytes (9 name bytes and a 4-byte int), so slot 1
				// skips 130 bytes and slot 2 skips 260.
				dis.skip(130 * slot);
				for (int i = 0; i < 10; ++i)
				{
					for (int j = 0; j < 9; ++j)
						records[i][j] = dis.readByte();

					highScores[i] = dis.readInt();
				}
				dis.close();
			}

			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e)
		{
			// On any failure the fields keep whatever was read so far, and the store reference is
			// dropped.
			recordStore = null;
		}
	}

	private void createDefaultRecord()
	{
		// 默认名字，也用作默认高分榜的名字
		byte[] content = new byte[] { 6, 15, 11, 0, 24, 4, 17, 0, 0 };

		try
		{
			// Added first, so in a new store it gets id 1 and the board record gets id 2, the ids
			// that loadRecord and saveRecord use.
			recordStore.addRecord(content, 0, content.length);
			// 三个难度各10条默认高分
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// 3 boards * 10 rows * 13 bytes = 390 bytes, and every row uses the same 9-byte name
			// block.
			for (int j = 0; j < 3; ++j)
				for (int i = 10; i > 0; --i)
				{
					dos.write(content);
					// Scores fall from i * 100 * (j + 1): easy runs 1000 to 100, normal 2000 to
					// 200 and hard 3000 to 300.
					dos.writeInt(i * 100 * (j + 1));
				}

			byte[] content2 = baos.toByteArray();
			dos.close();

			recordStore.addRecord(content2, 0, content2.length);
		} catch (Exception exception)
		{
			exception.printStackTrace();
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				} catch (Exception exception2)
				{
				}
				recordStore = null;
			}
		}

	}

	private void saveRecord(int id, int slot)
	{
		try
		{
			if (recordStore == null)
				recordStore = RecordStore.openRecordStore("QCS", true);

			// Record 1 is rewritten in the same layout that loadRecord reads: a length byte, then
			// the indexes.
			if (id == 1)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeByte(nameLength);
				for (int i = 0; i < nameLength; ++i)
					dos.writeByte(nameBuf[i]);
				byte[] content = baos.toByteArray();
				dos.close();
				recordStore.setRecord(1, content, 0, content.length);
			} else
			{
				byte[] content = recordStore.getRecord(2);
				// slot is a byte offset, not a rank. Callers pass difficulty * 130 + 13 * rank, so
				// normal difficulty at rank 3 starts at byte 130 + 39 = 169. Rows from that rank to
				// rank 7 move down one, as the board does.
				System.arraycopy(content, slot, content, slot + 13, 104 - slot % 130);
				// Row layout: byte 0 is the length, bytes 1–8 the name, and bytes 9–12 the score.
				content[slot] = (byte) nameLength;
				for (int i = 0; i < nameLength; ++i)
					content[slot + 1 + i] = (byte) nameBuf[i];

				// Big-endian, so DataInputStream.readInt in loadRecord reads it back; 2800 is
				// stored as 0, 0, 0x0A, 0xF0.
				content[slot + 9] = (byte) ((finalScore >> 24) & 0xFF);
				content[slot + 10] = (byte) ((finalScore >> 16) & 0xFF);
				content[slot + 11] = (byte) ((finalScore >> 8) & 0xFF);
				content[slot + 12] = (byte) ((finalScore) & 0xFF);

				recordStore.setRecord(2, content, 0, content.length);
			}

			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e)
		{
		}
	}

	// 音乐播放
	private void initSound(String dataPath)
	{
		final byte[] data = { 2, 74, 58, 64, 4, 0, 7, 52, -110, -43, 0 };
		try
		{
			// If creating the sound fails, sound stays null.
			sound = new Sound(data, Sound.FORMAT_TONE);
			sound.setGain(255);

		} catch (Exception e)
		{
		}
	}

	// 播放的音乐
	public void playSoundEffect(int loop)
	{
		if (soundOn)
		{
			// Stopping first restarts the sound from the beginning; loop is passed to play as its
			// repeat count.
			sound.stop();
			sound.play(loop);
		}
	}
}
