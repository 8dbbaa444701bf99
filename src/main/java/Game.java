/*
 * Runs a full-screen game on its own thread. run dispatches on the static mode flags (game,
 * mainMenu, conMenu, loader, reader) to game_proc, menuMain, menuContext, menuLoader or
 * menuReader, and each of those keeps control until it changes the flags. paint picks what to draw
 * from the same flags. screen repaints synchronously and then sleeps, which paces every loop. In
 * play, girl sprites appear in window rectangles from cw; the player turns and fires a nozzle, and
 * a splash point landing on a waiting girl scores, while a girl leaving unsplashed costs a life.
 * Sprite geometry comes from the cc and ca tables, and progress and high scores go through
 * Univer's Rms calls.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends FullCanvas implements Runnable {
	/**
	 * Negative values are the canvas codes for the soft and navigation keys. keyPressed stores raw
	 * key codes, so these are compared side by side with character codes such as '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_KEY1 = -6, SOFT_KEY2 = -7;
	/**
	 * Anchor bits use the MIDP Graphics values (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
	 * BOTTOM 32). The combined constants are sums of these, e.g. 20 is LEFT|TOP and 33 is
	 * HCENTER|BOTTOM.
	 */
	private final int gHCENTER = 1, gVCENTER = 2, gTOP = 16, gBOTTOM = 32, gRIGHT = 8, gLEFT = 4,
		gLEFT_TOP = 20, gRIGHT_TOP = 24, gLEFT_BOTTOM = 36, gRIGHT_BOTTOM = 40,
		gHCENTER_BOTTOM = 33, gHCENTER_TOP = 17, gHCENTER_VCENTER = 3;
	/**
	 * The screen size is fixed at construction. create_cw and getMenuSize look up their
	 * per-resolution records by these exact values.
	 */
	final int Width, Height;
	final int centerX, centerY;
	Thread thread;

	public Game() {
		super();
		Width = getWidth();
		Height = getHeight();
		centerX = Width / 2;
		centerY = Height / 2;
		rand = new Random();
		// The thread is only created here; game_start starts it.
		thread = new Thread(this);
	}
	
	Image girl, nl;
	private Image lc;
	/**
	 * cc[param][sprite], with five params per sprite, as drawSprite reads them: 0 and 1 are the
	 * cell's offset in its sheet, 2 and 3 are its width and height, and 4 is the index into img.
	 */
	int[][] cc;
	int imgCount = 58, imgParamCount = 5;
	/**
	 * ca[layer*3+k][frame] for 5 layers and 27 nozzle frames. k=0 is a signed x offset from
	 * centerX, k=1 a y offset from the bottom edge, and k=2 the sprite number.
	 */
	byte[][] ca;
	int animCount = 27, animLayers = 5;
	int imgFilesCount = 5;
	Image[] img;
	Image[] halo;
	Image[] girlIm;
	/**
	 * cw[0..3][i] holds x, y, width and height. Indices below we are the windows girls use, and
	 * indices from we up are the fire areas drawGame fills.
	 */
	int[][] cw;
	
	/**
	 * Static mode flags shared by run, paint and the key handlers; their tests run in a fixed
	 * priority order, so more than one flag may be set at once.
	 */
	static boolean game = false, loader = false, 
		running = true, reader = false, credits = false, help = false, 
		sound = false, vibro = true, continu = false, 
		god1 = false, god2 = false, god3 = false, god4 = false,
		quast = false, bag = false;
	static boolean conMenu = false, mainMenu = false;
	byte busy;
	int ldrGo;
	String loaderStr0, loaderStr1;
	static int menuTune = 5;
	int key, wf, we, x, y, x1, y1, x2, y2, x3, y3, x4, y4, scoreStart;
	byte wfi, wfo;
	byte level;
	/**
	 * Starts at 127 until gameLoad sets 4 for a new game; each visible girl who leaves unsplashed
	 * takes one.
	 */
	byte life = 127;
	byte windCountPlay = 1;
	boolean loadEnd, nozzleLong, girlFast, input = false, loadAll = true;
	int nozzleLife = 100;
	int nozzleFireTime;
	/**
	 * nozzleCur ranges 0..16; positions above 8 mirror those below. nozzleUpCur is how many stream
	 * segments are built, and it must stay at most nozzleUpMax, the size of nozzleUpX and
	 * nozzleUpY.
	 */
	int nozzleCur,
	nozzleMax = 17,
	nozzleUpCur,
	nozzleUpMax = 7;
	boolean nozzleFire ;
	byte nozzleAnim ;
	boolean nozzleLROffset ;
	int nozzleLR ;
	byte nozzleInWind ;
	int[] nozzleUpX, nozzleUpY ;
	byte sndSplash, nozzleSplashAnim ;
	String scoreS, girlLeftS;
	int score, girlLeft;
	Image ceiling, house, lifes;
	long real_time;
	/**
	 * Drops every per-level array and image so they can be collected. create_cc and create_ca skip
	 * work when their table is non-null, so after this call they reload; gameLoad must run again
	 * before drawGame or game_proc touch these fields.
	 */
	private final void gameDispose() {
		cw = null;
		cc = null;
		ca = null;
		girlIm = null;
		img = null;
		ceiling = null;
		house = null;
		halo = null;
		
		fireAnim = null;
		girlDraw = null;
		girlGo = null;
		girlWind = null;
		girlX = null;
		girlY = null;
		girlStopTime = null;
		girlDir = null;
		girlImNum = null;
		nozzleUpX = null;
		nozzleUpY = null;
		
		soundStop();
	}
	/**
	 * Must be called only once, because Thread.start throws if the thread has already been
	 * started.
	 */
	public final void game_start() {
		Display.getDisplay(tr.instance).setCurrent(this);
		thread.start();
	}

		int[] girlWind, girlDir, girlY, girlX;
		int girlSpeed = 20;
		boolean[] girlDraw, girlGo;
		int[] girlStopTime;
		int[] girlImNum;
	
	byte[] fireAnim, fireAnimTime ;
	
	static final int abs(int i) 
	{
		if(i < 0) return -i; return i; 
	}
	/**
	 * Reads a byte as 0..255, e.g. -1 becomes 255 and 127 stays 127.
	 */
	static final int unsigned(byte b) {
		int c = b;
		if(b < 0) 
			c = 256 + b;
		return c;}
	/**
	 * Strict rectangle overlap: edges that only touch do not count. For example x=10, dx=1 against
	 * x2=11 fails 11<11.
	 */
	private final boolean collision(int x, int y, int dx, int dy, int x2, int y2, int dx2, int dy2) {
		if((x2<x+dx && x<x2+dx2 && y2<y+dy && y<y2+dy2) == true) return true;
		return false;
	}
	/**
	 * The packed data is frame-major. For each frame j, the 15 layer values (5 layers × 3) are
	 * consecutive, 3*5*27 = 405 bytes in all. Values stay signed, so offsets can be negative.
	 */
	final void create_ca() {
		if(ca != null) return;
		{int i = 3*animLayers*animCount;
			byte[] mas_load = Univer.load_pack("/ca.png", 0, i);
		ca = new byte[animLayers*3][animCount];
		for(int j=i=0; i<3*animCount*animLayers; j++) 
		{
			for(int ac=0; ac<animLayers*3; ac++) {
				ca[ac][j] = mas_load[i];
				i++;
			}
		}}
	}
	final void create_cc() {
		if(cc != null) 
			return;
		
		// 5 bytes per sprite for 58 sprites (290 bytes), each widened with unsigned, so cc values
		// range 0..255.
		byte[] mas_load = Univer.load_pack("/cc.png", 0, imgParamCount * imgCount);
		cc = new int[imgParamCount][imgCount];
		for(int nl = 0, ny = 0; ny<imgCount; ny++) 
		{
			for(int nx = 0; nx<imgParamCount; nx++) 
			{
				cc[nx][ny] = unsigned(mas_load[nl]) ;
				nl++;
			}}
	}
	/**
	 * Each 72-byte record holds an 8-byte header (width and height as 16-bit big-endian) followed
	 * by eight 8-byte rectangles. If no record matches the screen, cwOffset stays 0 and the
	 * rectangles are read from the start of the data.
	 */
	private final void create_cw() {
		byte[] cwTMP = Univer.load_pack("/cw.png", 0, 0);
		int cwOffset = 0;
		// 72-byte records: screen width and height, then the window rectangles for that size
		for(int i = 0; i<cwTMP.length; i += 72) {
			if(((unsigned(cwTMP[i]) << 8) + unsigned(cwTMP[i+1]))==Width && ((unsigned(cwTMP[i+2]) << 8) + unsigned(cwTMP[i+3]))==Height) {
				cwOffset = i + 8;
				break;
			}
		}
		// Four girl windows plus four fire areas make eight rectangles, i.e. the 64 bytes after
		// each record's header.
		wf = 4;
		we = wf;
		
		cw = new int[4][we+wf];
		
		for(int i = 0; i<we+wf; i++) {
			// Each coordinate is 16-bit big-endian, e.g. bytes 0x01,0x2C give 300.
			cw[0][i] = unsigned(cwTMP[cwOffset + i * 8]) * 256 + unsigned(cwTMP[cwOffset + i * 8 + 1]);
			cw[1][i] = unsigned(cwTMP[cwOffset + i * 8 + 2]) * 256 + unsigned(cwTMP[cwOffset + i * 8 + 3]);
			cw[2][i] = unsigned(cwTMP[cwOffset + i * 8 + 4]) * 256 + unsigned(cwTMP[cwOffset + i * 8 + 5]);
			cw[3][i] = unsigned(cwTMP[cwOffset + i * 8 + 6]) * 256 + unsigned(cwTMP[cwOffset + i * 8 + 7]);
		}
	}
	/**
	 * Loads each sheet that cc refers to once, from "/l<n>.png" where n is cc[4][i]. The array
	 * holds 10 slots, so sheet numbers must be below 10. A failed load leaves its slot null.
	 */
	private final void create_img() {
		img = new Image[imgFilesCount * 2];
		for(int i=0; i<imgCount; i++) 
		{
			if(img[cc[imgParamCount-1][i]] == null) 
			{
				try {
					img[cc[imgParamCount-1][i]] = Univer.createImage("/l" + cc[imgParamCount-1][i] + ".png");
				}
				catch(Exception e) {} 
			}
		}
	}
	/**
	 * Back-to-front order: black clear, ceiling, flames, girls clipped to their windows, the house
	 * drawn over them, then the water gauge, nozzle and stream, life icons and counters.
	 */
	private final void drawGame(Graphics g) {
		g.setClip(0,0,Width,Height); 
		g.setColor(0); 
		g.fillRect(0,0,Width,Height);
		g.drawImage(ceiling, cw[0][0], cw[1][0], gLEFT_TOP);
		for(int i=we; i<wf+we; i++) {
			g.setClip(cw[0][i],cw[1][i],cw[2][i],cw[3][i]);
			// Flame sprites are 19..21, picked by fireAnim. The two copies are jittered
			// horizontally by random(21)-10 (−10..10) and random(41)-20 (−20..20) so they flicker.
			drawSprite(g, 0, 19 + fireAnim[i - we], cw[0][i] + (cw[2][i] >> 1) + random(21) - 10, cw[1][i] + 15, gHCENTER_TOP, 0);
			drawSprite(g, 0, 19 + fireAnim[i - we], cw[0][i] + (cw[2][i] >> 1) + random(41) - 20, cw[1][i], gHCENTER_TOP, 0);
		}
		g.setClip(0,0,Width,Height);
		for(int i=0; i<we; i++) {	
			if(girlDraw[i] == false) continue;
			// Clipping to the window rectangle hides the part of the girl still outside it while
			// she slides in or out.
			g.setClip(cw[0][girlWind[i]], cw[1][girlWind[i]], cw[2][girlWind[i]], cw[3][girlWind[i]]);
			// A stop time of -3 marks a splashed girl, who is drawn with her halo image behind
			// her.
			if(girlStopTime[i] == -3) {
				g.drawImage(halo[girlImNum[i]], girlX[i], girlY[i], gHCENTER_BOTTOM);
			}
			g.drawImage(girlIm[girlImNum[i]], girlX[i], girlY[i], gHCENTER_BOTTOM);
			g.setClip(0,0,Width,Height);
		}
		g.drawImage(house, centerX, centerY, gHCENTER_VCENTER);	
		for(int i=we+wfi; i<we+wfi+wfo; i++) {
			if(i==we+wfi+wfo-1 && wfo==2) i++;
			drawSprite(g, 0, 19 + fireAnim[i - we], cw[0][i] + ((cw[0][i+1]+cw[2][i+1] - cw[0][i])>>1), 0, gHCENTER_TOP, 0);
		}
		drawSprite(g, 0, 1, 2, Height - 2 - cc[3][1], gLEFT_TOP, 0);
		{
			// tmp1 is the empty part of the gauge. With cc[3][2]=40 and nozzleLife=75, tmp1=10, so
			// the clip shows only the bottom 30 px.
			int tmp1 = cc[3][2] * (100 - nozzleLife) / 100;
			g.setClip(2, Height - 2 - cc[3][2] + tmp1, cc[2][2], cc[3][2] - tmp1);
			drawSprite(g, 0, 2, 2, Height - 2 - cc[3][2], gLEFT_TOP, 0);
		}
		g.setClip(0,0,Width,Height);
		
		// Frame choice: nozzleCur 0..8 gives frames 26..18. Values 9..16 reuse 16-nozzleCur
		// mirrored, e.g. 10 gives frame 20 flipped. When firing, 17-2*n-nozzleAnim alternates two
		// frames per direction: n=8 gives 1 or 0, and n=0 gives 17 or 16.
		int anNum = 26 - nozzleCur;
		int anFlip = 0;
		int flipcc = 1;
		int flipOut = gLEFT_BOTTOM;
		if(nozzleCur > 8) {
			anNum = 26 - (16 - nozzleCur);
			anFlip = 1;
			flipcc = -1;
			flipOut = gRIGHT_BOTTOM;
		}
		if(nozzleFire == true) 
		{
			anNum = 17 - 2 * nozzleCur - nozzleAnim;
			if(nozzleCur > 8) {
				anNum = 17 - 2 * (16 - nozzleCur) - nozzleAnim;
			}
		}
		
		try {
			if(nozzleFire == true) {
				for(int i=0; i<nozzleUpCur; i++) {
					drawSprite(g, 0, ca[2][anNum], nozzleUpX[i], nozzleUpY[i], flipOut, anFlip);
				}
				// x3,y3 extend the stream one step past its last segment to give the splash point.
				// game_proc's window hit test reads this value on its next tick, because paint
				// runs after that test.
				if(nozzleUpCur >= 2) {
					x3 = nozzleUpX[nozzleUpCur-1] + (nozzleUpX[nozzleUpCur-1] - nozzleUpX[nozzleUpCur-2]);
					y3 = nozzleUpY[nozzleUpCur-1] + (nozzleUpY[nozzleUpCur-1] - nozzleUpY[nozzleUpCur-2]);
				}
				else if(nozzleUpCur == 1) {
					x3 = nozzleUpX[nozzleUpCur-1] + (nozzleUpX[nozzleUpCur-1] - x2);
					y3 = nozzleUpY[nozzleUpCur-1] + (nozzleUpY[nozzleUpCur-1] - y2);
				}
				else if(nozzleUpCur == 0) {
					x3 = x2 + (x2 - x1);
					y3 = y2 + (y2 - y1);
				}
				
				// Shifts the splash by half the width of layer 1's sprite in this frame, toward
				// the side the nozzle faces.
				x3 += flipcc * (cc[2][ca[5][anNum]]>>1);
				
				drawSprite(g, 0, 48 + nozzleSplashAnim, x3, y3, gHCENTER_VCENTER, 0);
			}
			for(int i=0; i<animLayers; i++) 
			{	
				// Layers are placed from centerX with the x offset mirrored by flipcc, and from
				// the bottom edge using the signed y offset.
				drawSprite(g, 0, ca[i*3+2][anNum], centerX + flipcc * ca[i*3][anNum], Height + ca[i*3+1][anNum], flipOut, anFlip);
			}
		} catch(Exception e) {}
		
		// Life icons stack upward from the bottom-right corner, each cc[3][54]+2 px above the
		// last.
		for(int i=1; i<=life; i++) 
		{
			drawSprite(g, 0, 54, Width - 4, Height - i*(cc[3][54] + 2), gRIGHT_TOP, 0);
		}
		Univer.fType = 1;
			drawSprite(g, 0, 53, Width - 8 - cc[2][54], Height - (11 + 4), gRIGHT_TOP, 0);
		drawSprite(g, 0, 52, 6 + cc[2][1], Height - (11 + 4), gLEFT_TOP, 0);
		{
			Univer.drawString(g, girlLeftS, 9 + cc[2][52] + cc[2][1], Height - 8, gLEFT | gVCENTER);
			Univer.drawString(g, scoreS, Width - 12 - cc[2][53] - cc[2][54], Height - 8, gRIGHT | gVCENTER);
		}
		
		
	}
	/**
	 * Only obj 0 is handled; any other value returns false. The anchor is converted to a top-left
	 * point. The clip is narrowed to the sprite cell intersected with the current clip, and the
	 * whole sheet is drawn offset so only that cell shows. The caller's clip is then restored, and
	 * true is returned even when nothing was visible.
	 */
	private final boolean drawSprite(Graphics g, int obj, int num, int x, int y, int anc, int flip) {
		if( !(obj == 0))
			return false;
		
		int x_sm = cc[0][num];
		int y_sm = cc[1][num];
		int dx = cc[2][num];
		int dy = cc[3][num];
		int imNum = cc[imgParamCount - 1][num];
		
		if((anc & gRIGHT) != 0) x -= dx;
		if((anc & gHCENTER) != 0) x -= dx >> 1;
		if((anc & gBOTTOM) != 0) y -= dy;
		if((anc & gVCENTER) != 0) y -= dy >> 1;
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Intersection of cell and clip. With clip 0..100 and a cell at x=90, dx=20: cx=90 and
		// cw=100-90=10.
		int cx = x <= clipX ? clipX : x;
		int cy = y <= clipY ? clipY : y;
		int cw = x + dx >= clipX + clipW ? clipX + clipW - cx : x + dx - cx;
		int ch = y + dy >= clipY + clipH ? clipY + clipH - cy : y + dy - cy;
		if(cw <= 0 || ch <= 0) return true;
		g.setClip(cx,cy,cw,ch);
		if(flip == 0) {
			g.drawImage(img[imNum], x - x_sm, y - y_sm, gLEFT_TOP);	
		}
		else {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			// Mirroring moves the cell inside the sheet. For a 100 px sheet with x_sm=20 and
			// dx=30, the mirrored cell starts at 50, so the sheet is drawn at x-50.
			dg.drawImage(img[imNum], x - (img[imNum].getWidth() - x_sm - dx), y - y_sm, gLEFT_TOP, DirectGraphics.FLIP_HORIZONTAL);
		}
		g.setClip(clipX, clipY, clipW, clipH);

		return true;
		
	}
	/**
	 * Reads the six fields in the reverse of the order gSave adds them; the int or byte overload
	 * picks the value width.
	 */
	private final void gLoad() 
	{
		Univer.createRms(10);
		Univer.loadRms("blonde", 10);
		nozzleCur = Univer.getFromRms(0);
		nozzleLife = Univer.getFromRms(0);
		nozzleUpCur = Univer.getFromRms(0);
		score = Univer.getFromRms(0);
		life = Univer.getFromRms((byte)0);
		level = Univer.getFromRms((byte)0);
		
		Univer.disposeRms();
	}
	private final void gSave() 
	{
		Univer.createRms(10);
		Univer.addToRms(Univer.getByteArr(level));
		Univer.addToRms(Univer.getByteArr(life));
		Univer.addToRms(Univer.getByteArr( score));
		Univer.addToRms(Univer.getByteArr( nozzleUpCur));
		Univer.addToRms(Univer.getByteArr( nozzleLife));
		Univer.addToRms(Univer.getByteArr( nozzleCur));
		Univer.saveRms("blonde");
		Univer.disposeRms();
	}

	/**
	 * Needs level set beforehand. create_cw must run before the per-window arrays because it sets
	 * we. Each screen(0) repaints so the loader's progress dots advance between loading steps.
	 */
	private final boolean gameLoad() {
		key = 0;
		create_cc();
		screen(0);
		create_ca();
		screen(0);
		create_img();
		create_cw();
		screen(0);
		
		wfo = 0; wfi = 0; 
		windCountPlay = 1;
		girlFast = false;
		// A continued game keeps its restored counters; the continu flag is consumed here.
		if(continu == false) 
		{
			nozzleUpCur = 3;
			nozzleLife = 100;
			nozzleCur = 8;
			score = scoreStart;
			// scoreStart carries the score over from the last finished level, except on level 0.
			if(level == 0) score = 0;
			life = 4;
		}
		else
		{
			continu = false;
		}	
		fireAnim = new byte[wf];
		fireAnimTime = new byte[wf];
		for(int i=0;i<wf;i++) {
			fireAnim[i] = (byte)random(3);
			fireAnimTime[i] = (byte)random(4); 
		}
		// Pixels a girl moves per tick: 8 at level 0, 15 at level 7.
		girlSpeed = 8 + level;
		nozzleFire = false;						
		girlDraw = new boolean[we];						
		girlGo = new boolean[we];						
		girlWind = new int[we];						
		girlX = new int[we];						
		girlY = new int[we];						
		girlStopTime = new int[we];						
		girlDir = new int[we];						
		girlImNum = new int[we];		
		nozzleUpX = new int[nozzleUpMax];nozzleUpY = new int[nozzleUpMax];
		girlIm = new Image[4];
		halo = new Image[4];
		screen(0);
		try {
			lifes = Univer.createImage("/l6.png");
			house = Univer.createImage("/h0.png");
			screen(0);
			ceiling = Univer.createImage("/h1.png");
			screen(0);
			// Image sets change every two levels: levels 0 and 1 use gs0..gs3 and f0..f3, levels 2
			// and 3 use gs4..gs7, and so on.
			girlIm[0] = Univer.createImage("/gs"+((level>>1)*4)+".png");
			screen(0);
			girlIm[1] = Univer.createImage("/gs"+((level>>1)*4+1)+".png");
			screen(0);
			girlIm[2] = Univer.createImage("/gs"+((level>>1)*4+2)+".png");
			screen(0);
			girlIm[3] = Univer.createImage("/gs"+((level>>1)*4+3)+".png");
			screen(0);
			halo[0] = Univer.createImage("/f"+((level>>1)*4)+".png");
			screen(0);
			halo[1] = Univer.createImage("/f"+((level>>1)*4+1)+".png");
			screen(0);
			halo[2] = Univer.createImage("/f"+((level>>1)*4+2)+".png");
			screen(0);
			halo[3] = Univer.createImage("/f"+((level>>1)*4+3)+".png");
			screen(0);
		}
		catch (java.lang.Exception e) {}
		return true;
	}
	/**
	 * One play tick, in this order: water use, spawn attempt, girl movement, flame frames,
	 * game-over check, input, stream geometry, splash hit test, counters, a paced repaint, and the
	 * level-complete check.
	 */
	private final void game_proc() {
		long mil1 = System.currentTimeMillis();
		
		if(random(150) == 0) girlFast = !girlFast; 
		// Firing costs 2 water per tick unless god3 is set. When not firing, water refills by 1 on
		// about one tick in three, capped at 100.
		if(nozzleFire == true && nozzleLife > 1) {
			if(god3 == false) nozzleLife -= 2;
			nozzleAnim = (nozzleAnim==0)?(byte)1:(byte)0;
			nozzleSplashAnim++;if(nozzleSplashAnim>=3) nozzleSplashAnim = 0;
		}
		else if(nozzleFire == true) {
			nozzleFire = false;
		}
		else if(nozzleLife < 100) {
			if(random(3) == 0) nozzleLife++;
			if(nozzleLife > 100) nozzleLife = 100;
		}
		int k = random(we);
		int wcp;
		if(k>=0 && girlDraw[k] == false) {
			// Without girlFast this picks window 0..3. With it, random(79)-75 gives -75..3, and a
			// negative value leaves the slot unused this tick.
			girlWind[k] = random(we+((girlFast)?75:0))-((girlFast)?75:0);
			wcp = 0;
			// The spawn is cancelled once the number of visible girls reaches windCountPlay, or if
			// her window is already taken. With windCountPlay at 1, any visible girl blocks a new
			// one.
			for(int i=0;i<we;i++) {
				if(girlDraw[i] == true) {
					wcp++;
					if(wcp >= windCountPlay
							|| (girlWind[i] == girlWind[k] && k != i)) 
					girlWind[k] = -1;
				}
			}
			if(girlWind[k] >= 0) {
				girlDraw[k] = true; girlGo[k] = true;
				girlImNum[k] = random(4);
				// random(4)-2 gives -2..1, and 0 is remapped to -2, so -2 is twice as likely. ±1
				// slides in horizontally and -2 rises from below the window; 2 only arises later,
				// by reversal.
				girlDir[k] = random(4)-2;
				if(girlDir[k] == 0) girlDir[k] = -2; 
				if(girlDir[k] == 1)
					girlX[k] = cw[0][girlWind[k]] - (girlIm[girlImNum[k]].getWidth()>>1);
				else if(girlDir[k] == -1) girlX[k] = cw[0][girlWind[k]] + cw[2][girlWind[k]] + (girlIm[girlImNum[k]].getWidth()>>1);
				else if(abs(girlDir[k]) == 2) girlX[k] = cw[0][girlWind[k]] + (cw[2][girlWind[k]]>>1);
				
				if(girlDir[k] == 2) girlY[k] = cw[1][girlWind[k]];
				else if(girlDir[k] == -2) girlY[k] = cw[1][girlWind[k]] + cw[3][girlWind[k]] + girlIm[girlImNum[k]].getHeight();
				else if(abs(girlDir[k]) == 1) girlY[k] = cw[1][girlWind[k]] + cw[3][girlWind[k]];
			
				// Stop-time states: -1 entering or just arrived, >0 waiting countdown, -2 leaving,
				// -3 leaving after a splash.
				girlStopTime[k] = -1;
			}
		}
		
		for(int i=0;i<we;i++) {
			if(girlDraw[i] == false) continue;
			if(girlGo[i] == true) {
				if(abs(girlDir[i]) == 1) 
					girlX[i] += girlDir[i]*girlSpeed;
				else if(abs(girlDir[i]) == 2) 
					girlY[i] += (girlDir[i]/2)*girlSpeed;
				// She arrives on passing the window's centre (horizontal) or its bottom edge
				// (vertical) while still entering; she then snaps to the bottom centre and stops.
				if(((girlX[i] > cw[0][girlWind[i]] + (cw[2][girlWind[i]]>>1) && girlDir[i] == 1)
					|| (girlX[i] < cw[0][girlWind[i]] + (cw[2][girlWind[i]]>>1) && girlDir[i] == -1)
					|| (girlY[i] > cw[1][girlWind[i]] + cw[3][girlWind[i]] && girlDir[i] == 2)
					|| (girlY[i] < cw[1][girlWind[i]] + cw[3][girlWind[i]] && girlDir[i] == -2))
					&& girlStopTime[i] >= -1) 
				{
					girlGo[i] = false; girlStopTime[i] = -1;
					girlX[i] = cw[0][girlWind[i]] + (cw[2][girlWind[i]]>>1);
					girlY[i] = cw[1][girlWind[i]] + cw[3][girlWind[i]];
				}
				else if(((girlX[i] > cw[0][girlWind[i]] + cw[2][girlWind[i]] + (girlIm[0].getWidth()>>1) && girlDir[i] == 1)
						|| (girlX[i] < cw[0][girlWind[i]] - (girlIm[0].getWidth()>>1) && girlDir[i] == -1)
							|| (girlY[i] < cw[1][girlWind[i]] && girlDir[i] == -2)
							|| (girlY[i] > cw[1][girlWind[i]] + cw[3][girlWind[i]] + girlIm[0].getHeight() && girlDir[i] == 2))
							 && girlStopTime[i] <= -2) 
				{
					if(girlStopTime[i] != -3 && god1 == false) {
						life--;
						vibro(10, 200);
					}
					girlGo[i] = false; girlStopTime[i] = -1;
					girlDraw[i] = false; girlWind[i] = -1;
				}
			}
			else {
				if(girlStopTime[i] == -1) {
					// The wait shrinks with level: level 0 gives 7..56 ticks and level 7 gives
					// random(22)+7, i.e. 7..28.
					girlStopTime[i] = random(50-(level*4)) + 7;
				}
				else if(girlStopTime[i] > 0) {
					girlStopTime[i]--;
				}
				else {
					girlStopTime[i] = -2;
					girlDir[i] = -girlDir[i];
					girlGo[i] = true;
				}
			}
		}

		for(int i=0;i<wf;i++) 
		{
			// Each flame cycles 0→1→2→0, one step per tick.
			fireAnim[i] = (fireAnim[i]==0)?(byte)1:(fireAnim[i]==1)?(byte)2:(byte)0;    
		} 
		// Game over: free the level, show the end image until a key is pressed, then either enter
		// the name into the top ten or reload the saved game in continue mode.
		if(life <= 0) 
		{
			gameDispose();
			try {
				logo = Univer.createImage("/or.png");
				girl = Univer.createImage("/g"+(level+1)+".png");
			} 
			catch(Exception e) {}
			long timer1 = System.currentTimeMillis();
			long timer2 = System.currentTimeMillis();
			key = 0; 
			while(key == 0) {
				screen(100);
				timer2 = System.currentTimeMillis();
				// Key presses during the first second are discarded, so a key still held from play
				// does not skip the screen.
				if(timer2-timer1 < 1000) key = 0;
			}
			key = 0;
			logo = null;
			girl = null;

			game = false;
			boolean inTop = false;
			topLoad();
			for(int i=0; i<10; i++) {
				if(score > topScores[i]) {
					topInput(score);
					inTop = true;
					break;
				}
			}
				
			if(inTop == true) {
				reader = true;
				credits = true;
				top = true;
			}
			else {
				game = false;
				loader = true;
				continu = true;
				gLoad();
			}
			return;
		}
		// keyChange applies input first. nozzleWindTry then rebuilds the stream points, or sets
		// x3,y3 to -1 when not firing so no window is hit.
		keyChange();
		nozzleWindTry();
		nozzleInWind = -1;
		// A 1×1 box at the splash point is tested against each window. Only a girl waiting there
		// (stop time ≥ 0) is hit: she turns back marked -3 so her exit costs no life, the score
		// goes up by one, and a sound is picked by her image number.
		for(int j=0;j<we;j++) 
		{
			for(int i=0;i<we;i++) 
			{
				if(collision(x3,y3,1,1, cw[0][i], cw[1][i], cw[2][i], cw[3][i]) == true) 
				{
					if(girlDraw[j] && i==girlWind[j] && girlStopTime[j] >= 0) 
					{
						girlGo[j] = true;
						girlStopTime[j] = -3;
						sound(girlImNum[j]);
						girlDir[j] = -girlDir[j];
						score++;
					}
					nozzleInWind = (byte)i; 
					break;
				}
			}
		}
		
		
		// The target is (level+1)²×10, e.g. 10 at level 0 and 90 at level 2. Both counters are
		// zero-padded to three digits, e.g. 7 becomes "007".
		girlLeft = (level+1)*(level+1)*10 - score;
		scoreS = ((score<10)?"00":(score<100)?"0":"") + score;
		girlLeftS = ((girlLeft<10)?"00":(girlLeft<100)?"0":"") + girlLeft;
		
		long mil2 = System.currentTimeMillis();
		// Time already spent this tick is deducted from the 100 ms frame budget.
		screen(100 - (mil2-mil1));
		
		// Reaching the target ends the level. After level 7 the score is also offered to the top
		// ten. level then becomes 8, and menuLoader shows the end screen instead of loading.
		if(score >= (level+1)*(level+1)*10) 
		{
			if(level == 7) 
			{
				game = false;
				topLoad();
				for(int i=0; i<10; i++) {
					if(score > topScores[i]) {
						topInput(score);
						break;
					}
				}
			}
			sound(4);
			game = false;
			loader = true;
			scoreStart = score;
			level++;
		}
	}
	
	/**
	 * A key released before keyRead saw it (keyR) is cleared after keyRead has handled it once
	 * (keyP). So a tap acts exactly once, and a held key repeats every tick until release.
	 */
	private final void keyChange() 
	{
		if(keyR == true && keyP == true) {key = 0; keyR = false;}
		keyRead();
	}

	/**
	 * Answers the startup question: right-hand keys turn sound off and left, fire or centre keys
	 * turn it on. It returns false until one of them is pressed.
	 */
	private final boolean keyPr() 
	{
		switch(key) {
			case SOFT_KEY2:
			case RIGHT:
			case '#':
			case '6': {sound = false; return true;}
			
			case SOFT_KEY1:
			case FIRE:
			case LEFT:
			case '*': 
			case '4':
			case '5': {sound = true; return true;}
		}
		return false;		
	}
	
	/**
	 * Routes keys by mode in priority order conMenu, input, mainMenu, reader. Only in play is the
	 * code kept in key, and both flags are reset for keyChange.
	 */
	protected final void keyPressed(int keyCode) 
	{
		if (conMenu) 
		{
			Univer.vmKeyPressed(keyCode);
			return;
	    }
		else if (input) 
		{
			Univer.inputKeyPressed(keyCode);
			return;
		}	
		else if (mainMenu) 
		{
			Univer.vmKeyPressed(keyCode);
			return;
		}
		else if (reader) 
		{
			Univer.listKeyPressed(keyCode);
			return;
		}
	    
		key = keyCode;
		
		keyP = false; keyR = false;
	}
	
	private final void keyRead() 
	{
		// Firing lasts while nozzleFireTime counts down. A held fire key resets it to 2 each tick,
		// so the stream stops about two ticks after release.
		if(nozzleFireTime == 0) {
			nozzleFire = false;
		}
		else if(nozzleFireTime > 0) 
		{
			nozzleFireTime--;
		}
		keyP = true;
		switch(key) {
			case SOFT_KEY2:
			case '#':
				game = false;
				conMenu = true; 
				key = 0;
				break;
			case SOFT_KEY1:
			case FIRE:
			case '5': {
				// Below 4 water the press is dropped, so the nozzle cannot start firing when
				// nearly empty.
				if(nozzleLife > 3) {
					nozzleFire = true;
					nozzleFireTime = 2;
				}
				else key = 0;
				break;
			}
			case RIGHT:
			case '6': {
				// Keeps nozzleCur within 0..16.
				if(nozzleCur < nozzleMax-1) 
				{ 
					nozzleCur++;
				}
				break;
			}
			case LEFT:
			case '4': {	
				if(nozzleCur > 0) 
				{ 
					nozzleCur--;
				}
				break;
			}
			case UP:
			case '2': {
				key = 0;
				break;
			}
			case DOWN:
			case '8': {
				key = 0;
				break;
			}
			
			case '1': {
				key = 0;
				break;
			}
			case '3': {
				key = 0;
				break;
			}
		}
	}
	protected final void keyReleased(int keyCode) 
	{
		if (conMenu == true) 	
		{
			Univer.vmKeyReleased(keyCode);
			return;
		}
		else if (input) 
		{
			Univer.inputKeyReleased(keyCode);
			return;
		}
		else if (mainMenu) 
		{
			Univer.vmKeyReleased(keyCode);
			return;
		}
		else if (reader) 
		{
			Univer.listKeyReleased(keyCode);
			return;
		}

		if (keyP) key = 0;
		else keyR = true;
	}
	
	/**
	 * Widest string according to Univer.stringWidth; 0 for an empty array.
	 */
	public final int getMaxWidth(String[] s) 
	{
		int res = 0, tmp = 0; 
		for(int i=s.length-1; i>=0; i--) 
		{
			tmp = Univer.stringWidth(s[i]);
			if(res < tmp) res = tmp;
		}
		return res;
	}
	/**
	 * In-play pause menu. Rows 3 and 4 are two-choice toggles whose entry [2] holds the chosen
	 * index, 0 meaning on; they are seeded from vibro and sound and read back from Univer.vm
	 * afterwards. Results: -1 or 1 resume, 2 restart the level, 5 save and go to the main menu, 6
	 * quit.
	 */
	private final void menuContext() {
		Univer.fType = 0;
		byte[][] consS = {
				{0,-1, 6,0, 1,2,3,4,5,6},
				{1, 3,1},
				{1, 4,1},
				{2, 2,0,1, 8,9},
				{2, 2,0,1, 6,7},
				{1, 5,1},
				{1, 2,1},
		};
		String[] consStr = {
				sp[0],
				sp[11],
				sp[1],
				sp[13],
				sp[23],
				sp[24],
				sp[6],
				sp[7],
				sp[8],
				sp[9],
		};
		int my = centerY - ((3)*(Univer.getHeight()+6)+3) - Univer.getHeight() - 4;
		// Six rows of font height plus 6, plus 8 px of padding.
		int mh = (6)*(Univer.getHeight()+6)+6+2;
		int mw = getMaxWidth(consStr) + 20;
		if(mw > Width) {mw = Width-10;}
	  	int mx = (Width - mw) >> 1;
	  	consS[3][2] = (vibro == true)?(byte)0:1;
	  	consS[4][2] = (sound == true)?(byte)0:1;

	  	Univer.createVertMenu(consS, consStr, 
	  			mx, my, mw, mh, 
	  			Univer.getHeight()+4, 
	  			0, 0, 0, 0,
	  			null, null, null, null, true);
	  	consStr = null;
	  	int res = Univer.vmRun();
	  	vibro = (Univer.vm[3][2] == 0)?true:false;
	  	sound = (Univer.vm[4][2] == 0)?true:false;
	  	
	  	switch(res) {
	  	case -1:
	  	case 1:
	  	{
	  		conMenu = false;
	  		game = true;
	  		break;
	  	}
	  	case 6:{
	  		running = false; 
	  		conMenu = false; 
	  		break;
	  	}
	  	case 2: {
	  		game = false;
	  		conMenu = false;
	  		loader = true;
	  		continu = true;
	  		nozzleCur = 9;
	  		nozzleLife = 100;
	  		// Restarting gives the previous level's target as the score, e.g. level 2 gets 40, the
	  		// same as 2²×10 reached at the end of level 1.
	  		score = level*level*10;
	  		life = 4;
	  		break;
	  	}
	  	case 5: {
	  		game = false;
	  		conMenu = false;
	  		mainMenu = true;
	  		gSave();
	  		gameDispose();
	  		break;	
	  		}
	  	}			
	  	key = 0;
	  	Univer.disposeVertMenu(); 
	}
	/**
	 * Frees the level and shows the level banner. For levels below 8, gameLoad runs while paint
	 * shows loading dots, then loadEnd lets paint slide the banner in. After a key press it enters
	 * play, or the main menu after the last level, and saves progress.
	 */
	private final void menuLoader(boolean loaderJustStart) 
	{
		gameDispose();
		try {
			girl = null;	
			logo = null;	
			logo = Univer.createImage("/or.png");
			girl = Univer.createImage("/g"+(level+1)+".png");
			if(level < 8) {
				loaderStr0 = sp[30] + (level+1);
				loaderStr1 = sp[27];
			}
			else
			{
				loaderStr0 = sp[31];
				loadEnd = true;
				loaderStr1 = sp[13];
			}
			// The banner starts one screen width to the right; paint moves it 20 px left per frame
			// until it reaches 0.
			ldrGo = Width;
		} catch (java.lang.Exception ex) {}
		if(level < 8) {screen(0); gameLoad(); loadEnd = true; 
		loaderStr1 = sp[13];}
		else {screen(0);}
		girl = null;	
		logo = null;	
		key = 0; 
		while(key == 0) screen(75);
		key = 0;
		loadEnd = false;
		
		if(level < 8) {
			loader = false; game = true; 
		}
		else {
			loader = false; mainMenu = true; 
		}
		gSave();
	}
	int menuX, menuY, menuW, menuH;
	/**
	 * The menu is built only when Univer.vmStr is null. gLoad runs first so row 0 can reflect the
	 * save, and level, score and life are then reset for a fresh start. The loop runs vmRun until
	 * a choice clears mainMenu; the case numbers line up with imenu row numbers.
	 */
	private final void menuMain() {
		gameDispose();
		byte[][] imenu = {
				{0,-1, 7,0, 1,13, 2,12, 3,4,5},
				{3, 2,8,1},
				{3, 3,9,1},
				{1, 4,1},
				{1, 5,1},
				{1, 1,1},
				{1, 11,1},
				{3, 12,0,1},
				{0,-1, 2,0, 6,7},
				{0,-1, 3,0, 10,11,7},
				{2, 2,0,1, 7,8},
				{2, 2,0,1, 9,10},
				{1, 13,1},
				{1, 14,1},
				{3, 15,15,           1},
				{0,-1, 9,0, 16,17,18,19,20,21,22,23,  7},
				{1, 16,1},
				{1, 17,1},
				{1, 18,1},
				{1, 19,1},
				{1, 20,1},
				{1, 21,1},
				{1, 22,1},
				{1, 23,1},
		};
		if(sound == true) imenu[10][2] = 0; else imenu[10][2] = 1;
		if(vibro == true) imenu[11][2] = 0; else imenu[11][2] = 1;
		if(Univer.vmStr == null) 
		{
			soundm(menuTune,true);
			String[] imenuStr = {	
				sp[0],
				sp[1],
				sp[2],
				sp[3],
				sp[4],
				sp[5],
				sp[1],
				sp[6],
				sp[7],
				sp[8],
				sp[9],
				sp[10],
				sp[11],
				sp[12],
				sp[13],
				sp[14],
				sp[15],
				sp[16],
				sp[17],
				sp[18],
				sp[19],
				sp[20],
				sp[21],
				sp[22],
				};
			gLoad();
			// With no saved progress, row 0 is rebuilt without child 13, the row whose result code
			// the switch treats as continue.
			if(level == 0 && score == 0) {
				imenu[0] = new byte[] {0,-1, 6,0, 1,2,12,3,4,5};
			}
			level = 0; score = 0;
			life = 4;
			
			menuX = 0;
			menuY = 0;
			menuW = Width;
			menuH = Height;
			
			Image or = null;
			Image lc = null;
			try {
			or = Univer.createImage("/or.png");
			lc = Univer.createImage("/lc.png");
			}
			catch(java.lang.Exception ex) {}
		  	Univer.createVertMenu(imenu, imenuStr, 
		  			menuX, menuY, menuW, menuH, 
		  			Univer.getHeight()+8, 
		  			0, 0, 0, 0,
		  			or, null, null, lc, 
		  			false);
		}	
		while(mainMenu) {
			 // god2 swaps in a row 0 that includes child 14, whose submenu (row 15) lists the
			 // eight level rows 16..23.
			 if(god2 == true) {
				 imenu[0] = new byte[] {0,-1, 7,0, 1,14,2,12,3,4,5};
			 }
			 byte res = Univer.vmRun();
			  if(imenu[11][2] == 0) {vibro = true;}
			  else if(imenu[11][2] == 1) {vibro = false;}
			  sound = (Univer.vmListIndex((byte)10) == 0)?true:false;
			  switch(res) {
			  case 3: 	{reader = true; help = true; mainMenu = false; menuReader(); break;}
				case 4: {reader = true; credits = true; mainMenu = false; menuReader(); break;}
				case -1:
				case 5: {mainMenu = false; running = false; Univer.disposeVertMenu(); break;}
				  case 6: {mainMenu = false; loader = true; Univer.disposeVertMenu();break;}
				  // Level rows 16..23 map to levels 0..7 via res-16.
				  case 16: {mainMenu = false; loader = true; level = (byte)(res-16); Univer.disposeVertMenu(); break;}
				  case 17: {mainMenu = false; loader = true; level = (byte)(res-16); Univer.disposeVertMenu(); break;}
				  case 18: {mainMenu = false; loader = true; level = (byte)(res-16); Univer.disposeVertMenu(); break;}
				  case 19: {mainMenu = false; loader = true; level = (byte)(res-16); Univer.disposeVertMenu(); break;}
				  case 20: {mainMenu = false; loader = true; level = (byte)(res-16); Univer.disposeVertMenu(); break;}
				  case 21: {mainMenu = false; loader = true; level = (byte)(res-16); Univer.disposeVertMenu(); break;}
				  case 22: {mainMenu = false; loader = true; level = (byte)(res-16); Univer.disposeVertMenu(); break;}
				  case 23: {mainMenu = false; loader = true; level = (byte)(res-16); Univer.disposeVertMenu(); break;}
				case 12: {reader = true; credits = true; top = true; mainMenu = false; menuReader(); top = false; break;}
				case 13: {gLoad(); mainMenu = false; continu = true; 
				loader = true; Univer.disposeVertMenu(); break;}
			  }
		}
	}
	/**
	 * Shows credits, help or the top-ten table as a scrolling list, then returns to the main menu.
	 * After credits, the list's listCheat flags turn on the god flags.
	 */
	private final void menuReader() 
	{
		Image lo = null;
		try {
			lo = Univer.createImage("/or.png");
		}
		catch(java.lang.Exception er) {}
		if(credits == true && top == false) 
		{
			Univer.createList("/credits.png",
					400,
					0,
					0,
					Width,
					Height,
					true,
					true,
					false,
					lo,
					0xff0000,
					0, 0);
		}
		else if(help == true) 
		{
			Univer.createList("/help.png",
					1100,
					0,
					0,
					Width,
					Height,
					true,
					true,
					false,
					lo,
					0xff0000,
					0, 0);
		}
		else if(credits == true && top == true) 
		{
			String top10 = sp[32];
			topLoad();
			for(int i=1; i<=10; i++) {
				// Builds one row per entry. For example entry 1 with name "PLAYER  " and score 45
				// gives "{|1. PLAYER   45  ", where scores shorter than three digits get extra
				// trailing spaces.
				top10 += "{|" + (i) + "." + (i<10?" ":"") + topNames[i-1] 
								+ " " + topScores[i-1] + ((String.valueOf(topScores[i-1])).length()
								==3?" ":((String.valueOf(topScores[i-1])).length()
								==2?"  ":"   "));
			}
			top10 += "}\r\n";
			topNames = null;
			topScores = null;
			Univer.createList(top10,
				400,
				0,
				0,
				Width,
				Height,
				false,
				true,
				false,
				lo,
				0xff0000,
				0, 0);
		}
		Univer.listRun(false);
		if(credits == true) {
			if(Univer.listCheat[0] == true) god2 = true;
				if(Univer.listCheat[1] == true) god3 = true;
				if(Univer.listCheat[2] == true) god1 = true;
				if(Univer.listCheat[3] == true) god4 = true;
		}
		Univer.disposeList();
		reader = false; help = false; credits = false; top = false; 
		mainMenu = true;
	}
	/**
	 * nozzleLR swings between -6 and 6, reversing at each end. When firing, the stream starts from
	 * layers 0 and 1 of the current frame. Each segment adds the step (x2-x1, y2-y1+1): with
	 * x1=100, y1=200, x2=104, y2=190 the step is (4,-9), so points fall at (108,181) and
	 * (112,172).
	 */
	private final void nozzleWindTry() {
		if(nozzleLROffset == true) nozzleLR ++;
		else nozzleLR --;
		
		if(nozzleLR == nozzleUpMax-1) {nozzleLROffset = false;}
		else if(nozzleLR == -nozzleUpMax+1) {nozzleLROffset = true;}
		
		int anNum = 26 - nozzleCur;
		int flipcc = 1;
		if(nozzleCur > 8) {
			anNum = 26 - (16 - nozzleCur);
			flipcc = -1;
		}
		if(nozzleFire == true) 
		{
			anNum = 17 - 2 * nozzleCur - nozzleAnim;
			if(nozzleCur > 8) {
				anNum = 17 - 2 * (16 - nozzleCur) - nozzleAnim;
			}
		}
		if(nozzleFire == true) {
			int i = 0;
			x1 = centerX + flipcc * ca[i*3][anNum];
			y1 = Height + ca[i*3+1][anNum];
			i = 1;
			x2 = centerX + flipcc * ca[i*3][anNum];
			y2 = Height + ca[i*3+1][anNum];
			int offsetX = x2 - x1, offsetY = y2 - y1 + 1;
			
			nozzleUpX[0] = x2 + offsetX;
			nozzleUpY[0] = y2 + offsetY;
			for(i=1;i<nozzleUpCur;i++) {
				nozzleUpX[i] = nozzleUpX[i-1] + offsetX;
				nozzleUpY[i] = nozzleUpY[i-1] + offsetY;
			}	
		}
		else {y3 = -1; x3 = -1;}
	}
	/**
	 * Same priority as run: play or the game-over screen, reader, menus, loader, the startup
	 * question while quest is set, name input, and otherwise the intro screen. Any exception
	 * abandons the frame.
	 */
	public void paint(Graphics g) {	
		try {   
		if(game == true) {
		if(life > 0) 
		{
			drawGame(g);
		}
		else {
			if(logo != null) g.drawImage(logo, centerX, centerY, gHCENTER_VCENTER);
			if(girl != null) g.drawImage(girl, centerX, Height, gHCENTER_BOTTOM);
			g.setColor(0xBC2C27);
			Univer.fType = 0;
			g.fillRect(0, Height - (Univer.getHeight()<<2) - 4, Width, Univer.getHeight() + 4);
			Univer.drawString(g, sp[26], centerX, Height - (Univer.getHeight()<<2) - 2, gHCENTER_TOP);
			Univer.fType = 1;
			g.setColor(0xBC2C27);
			Univer.drawDownArrow(g, 6, Height - 3 - Univer.getHeight());
			Univer.drawString(g, sp[13], 14, Height - (Univer.getHeight()>>1) - 3,gLEFT_BOTTOM);
		}
		} else if(reader == true) {
			Univer.paintList(g);
		} else if(mainMenu == true || conMenu == true) {
			Univer.paintVertMenu(g);	
			
			if(mainMenu == true) {
				g.drawImage(nl, centerX, Height - 11, gHCENTER_TOP);
			}
		} else if(loader == true) 
		{
			if(logo != null) g.drawImage(logo, centerX, centerY, gHCENTER_VCENTER);
			if(girl != null) g.drawImage(girl, centerX, Height, gHCENTER_BOTTOM);
			g.setColor(0xBC2C27);
			Univer.fType = 1;
			g.fillRect(0, Height - Univer.getHeight() - 8, Width, Univer.getHeight() + 8);
			if(loadEnd == false) {
				Univer.fType = 1;
				loaderStr1 = sp[27];
				// busy cycles 0..3, adding one more dot on each repaint.
				for(int j=0;j<busy;j++) {
					loaderStr1 += '.';
				}
				Univer.drawString(g, loaderStr1, 2, Height - 4 - Univer.getHeight(), gLEFT_TOP);	
				busy++; if(busy == 4) busy = 0;
				return;
			}
			Univer.fType = 0;
			int i = 0;
			if(ldrGo > 0) {
				ldrGo -= 20;
				i = ldrGo;
			}
			else {
				i = 0;
				ldrGo = 0;
			}
			g.fillRect(i, Height - (Univer.getHeight()<<2) - 4, Width, Univer.getHeight() + 4);
			Univer.drawString(g, loaderStr0, centerX + ldrGo, Height - (Univer.getHeight()<<2) - 2, gHCENTER_TOP);
			Univer.fType = 1;
			g.setColor(0xFFFFFF);
			Univer.drawDownArrow(g, 6, Height - Univer.getHeight() - 2);
			Univer.drawString(g, loaderStr1, 14, Height - 4 - Univer.getHeight(),gLEFT_TOP);
		}
		else if(quest != null) {
			Univer.fType = 0;
			g.setColor(0);
			g.fillRect(0, 0, Width, Height);
			g.drawImage(logo, centerX, centerY, gHCENTER_VCENTER);
			if(sndSplash < 4) Univer.drawString(g, quest, centerX, centerY, gHCENTER_VCENTER);
			sndSplash++; if(sndSplash >= 8) sndSplash = 0;
			Univer.drawString(g, sp[28], 5, Height - Univer.getHeight(), gVCENTER | gLEFT);
			Univer.drawString(g, sp[29], Width - 5, Height - Univer.getHeight(), gVCENTER | gRIGHT);
			
			g.drawImage(nl, centerX, Height - 11, gHCENTER_TOP);
		}
		else if(input == true) {
			Univer.paintInput(g);
		}
		else {
			Univer.fType = 0;
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, Width, Height); 
			if(logo != null) g.drawImage(logo, centerX, centerY, gHCENTER_VCENTER);
			if(logostr != null) {
				g.setColor(0xBC2C27);
				g.fillRect(Width - logostr.getWidth() - 10, 0, logostr.getWidth() + 10, Height);
				g.drawImage(girl, centerX - (Width - logoStrX), Height + 1, gHCENTER_BOTTOM);
				g.drawImage(logostr, logoStrX, logoStrY, gLEFT_TOP);
			}
		}
		} 
		catch(java.lang.Exception e) {}
	}
	int logoStrX, logoStrY;
	
	/**
	 * initApp must finish before the mode loop starts. Each branch keeps control until it changes
	 * the flags; once running is false, resources are freed and tr.quitApp is called.
	 */
	public final void run() {
		initApp();
		mainMenu = true;
		while (running == true) {
			if(game == true) {game_proc(); }
			else if(mainMenu == true) {menuMain();}
			else if(conMenu == true) {menuContext();}
			else if(loader == true) {menuLoader(loadAll);}
			else if(reader == true) {menuReader();}
		}
		gameDispose();
		tr.quitApp();
	}
	/**
	 * repaint plus serviceRepaints paints synchronously, then the thread sleeps for the rest of
	 * the budget but at least 7 ms. With time=100 and a 30 ms paint it sleeps 70; with a 95 ms
	 * paint it sleeps 7.
	 */
	public final void screen(long time) {
		long mil1 = System.currentTimeMillis();
		{
 {repaint(); serviceRepaints();}
		long mil2 = System.currentTimeMillis();
		real_time = mil2 - mil1;
		try {
			if(time - real_time > 7)
				Thread.sleep(time - real_time );
			else 
				Thread.sleep(7);
		}
		catch (java.lang.Exception e) {}
		}
	}	
	
	public final void showNotify() 
	{
		super.showNotify();
	}

	public final void hideNotify() 
	{
		super.hideNotify();
	}
		
	private final void initApp() {
		Univer.initUniver(this, Width, Height);
		
		try {
			// A failure loading this first image or the string table ends the application, since
			// later screens rely on sp.
			byte[] lzb = Univer.xor_pack(Univer.load_pack("/lz.png", 0, 6000));
			logo = Image.createImage(lzb, 0, lzb.length);
			txtLoad();
			screen(2800);
			logo = null;
		}
		catch(java.lang.Exception er) {
			tr.quitApp();
			return;
		}
		
		try {
			logo = Univer.createImage("/lp.png");
			screen(1600);
			logo = null;
		} 
		catch(Exception e) {}
		try {
			logo = Univer.createImage("/or.png");
			logostr = Univer.createImage("/or_f.png");
			girl = Univer.createImage("/g0.png");
			lc = Univer.createImage("/lc.png");
			
			logoStrX = Width - logostr.getWidth() - 4;
			logoStrY = Height;
			key = 0;
			// The title scrolls up 16 px per frame. Keys pressed while it moves are discarded, so
			// the loop ends only on a key pressed after it settles at 5.
			while(logoStrY > 5 || key == 0) {
				
				screen(100);
				
				logoStrY -= 16;
				if(logoStrY <= 5) {
					logoStrY = 5;
				}
				else key = 0;	
			}
			logo = null;
			logostr = null;
			lc = null;
			girl = null;
		} 
		catch(Exception e) {}
		
		getMenuSize();
		
		try {
			logo = Univer.createImage("/or.png");
		} 
		catch(java.lang.Exception er) {}
		// Setting quest makes paint show the startup question until keyPr reports an answer.
		quest = sp[25];
		
		key = 0;
		
		while(keyPr() == false) screen(100);
		
		key = 0;
		
		logo = null;
		quest = null;
		
		try 
		{
			nl = Univer.loadXORImage("/nl.png");
		}
		catch(java.lang.Exception er) 
		{
			tr.quitApp();
		}
		
	}
	/**
	 * Indices from menuTune (5) up are reserved for the menu tune and are ignored here.
	 */
	public static final void sound(int i) {
		if(i >= menuTune) return;
		soundm(i,false);
	}
	
	/**
	 * Does nothing while sound is off. Snd2 is started lazily on first use, and mm forces the menu
	 * tune index.
	 */
	public static final void soundm(int i,boolean mm) {
		if(sound) {
			if(Snd2.snd2 == null) Snd2.soundStart(tr.gameClass);
			if(mm == true) i = menuTune;
			Snd2.sound(i);
		}
	}
	public final void soundStop() {
		Snd2.soundStop();
	}
	public final void soundClose() {
		Snd2.soundClose();
	}
	
	/**
	 * Returns 0..maximum-1 via abs of the remainder. A maximum of 0 or below is returned
	 * unchanged, e.g. random(0) gives 0.
	 */
	static final int random(int maximum) {
		if(maximum > 0)
		return java.lang.Math.abs(rand.nextInt() % maximum);
		return maximum;
		}
	
	public final void vibro(int rep, int dur) {
		if(vibro == true) {
			Snd2.vibro(rep,dur);
		}
	}
	
	static Random rand;
	long sysOut = 0;
	boolean keyP = true, keyR = true, top = false;
	String[] topNames = null;
	int[] topScores = null;
	/**
	 * Takes a name, defaulting to the last one entered, with underscores turned into spaces. It is
	 * inserted at the first entry whose score is ≤ the new one, shifting lower entries down and
	 * dropping the last. With scores 50,40,30 a new 40 goes to index 1 and the old 40 moves to
	 * index 2.
	 */
	private void topInput(int score) {
		
		input = true;	
		Image or = null;
		try {
			or = Univer.createImage("/or.png");	
		}
		catch(java.lang.Exception e) {}
		Univer.createInput(0, 0, 
				Width, Height,
				0xFFFFFF, 0xBC2C27, 
				or, "Рекорды", "Введите имя:");
		or = null;
		if(savedName == null)
			savedName = "________";
		String newName = Univer.inputRun(savedName, (Width>>1)-10, Height>>1, 8, false);
		savedName = newName;
		if(newName == null) newName = "EMPTY   ";
		newName = newName.replace('_',' ');
		for(int i=0; i<8 - newName.length(); i++) 
		{
			newName += ' ';
		}
		topLoad();
		for(int i=0; i<10; i++) 
		{
			if(score >= topScores[i]) {
				for(int j = 9; j>=i; j--) 
				{
					// Stops the shift at index 0 so a new first place does not read topNames[-1].
					if(j == 0) break; 
					topNames[j] = topNames[j-1];
					topScores[j] = topScores[j-1];
				}
				topNames[i] = newName;
				topScores[i] = score;	
				topSave(topNames, topScores);
				topScores = null;
				topNames = null;
				
				break;
			}
		}	
		
		input = false;
	}
	/**
	 * Reads ten scores, then ten 8-byte names from last to first. If "top10" cannot be loaded, ten
	 * zero-score "empty" entries are created and saved at once.
	 */
	private void topLoad() 
	{
		Univer.createRms(100);
		topNames = new String[10];
		topScores = new int[10];
		if(Univer.loadRms("top10", 100) == true) 
		{
			topScores = Univer.getFromRms(0, 10);
			for(int i=9; i>=0; i--) 
			{
				byte[] tmp = Univer.getFromRms((byte)0, 8);
				topNames[i] = new String(tmp);
			}
			Univer.disposeRms();
		}
		else {
			topNames = new String[] {"empty   ","empty   ","empty   ","empty   ","empty   ","empty   ","empty   ","empty   ","empty   ","empty   ",};
			topScores = new int[] {0,0,0,0,0,0,0,0,0,0};
			topSave(topNames,topScores);
		}
	}
	/**
	 * Arrays shorter than 10 are ignored. Names are added in order 0..9, then all scores as one
	 * array.
	 */
	private void topSave(String[] names, int[] scores) {
		if(names == null || names.length < 10 || scores == null || scores.length < 10) return;
		Univer.createRms(100);
		for(int i=0; i<10; i++) 
		{
			Univer.addToRms(names[i].getBytes());
		}
		Univer.addToRms(Univer.getByteArr(scores));
		Univer.saveRms("top10");
		Univer.disposeRms();
	}
	String savedName = null;

	String quest;
	Image logo, logostr;
	
	/**
	 * Reads 12-byte records of six 16-bit big-endian values: width, height, then menu x, y, w, h.
	 * The last record matching the screen wins, and the full screen is the default.
	 */
	private void getMenuSize() 
	{
		byte[] ss = Univer.load_pack("/ss.png",0,0);
		int k = 0;
		int[][] scrSizes = new int[6][ss.length/12];
		for(int i=0; i<scrSizes[0].length;i++) 
		{
			for(int j=0; j<6;j++) 
			{
				scrSizes[j][i] = unsigned(ss[k]) * 256 + unsigned(ss[k+1]);
				k += 2;
			}
		}
		
		menuX = 0;
		menuY = 0;
		menuW = Width;
		menuH = Height;
		for(int i=0; i<scrSizes[0].length; i++) 
		{
			if(scrSizes[0][i] == Width && scrSizes[1][i] == Height) {
				menuX = scrSizes[2][i];
				menuY = scrSizes[3][i];
				menuW = scrSizes[4][i];
				menuH = scrSizes[5][i];
			}
		}
	}
	
	private final void txtLoad() 
	{
		sp = Univer.loadStringArr("/sp.txt");
	}

	/**
	 * Shared string table loaded by txtLoad; menus and screens index it by fixed numbers.
	 */
	static String[] sp = null;
	
}
