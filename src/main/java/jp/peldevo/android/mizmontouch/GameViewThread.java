/*
 * Runs a touch game's frame loop on its own thread: each 50 ms cycle checks hits, moves enemies,
 * renders a fixed 320x560 virtual screen into an off-screen bitmap, advances the state machine,
 * then scales that bitmap onto the surface and plays queued sounds. State goes menu, ready, play,
 * finish, gameover and back to menu, and every change posts a Bundle of button and title
 * visibilities to the UI handler. Touch events from the UI thread and the loop share the holder as
 * a lock. setSurfaceSize must run before anything is drawn, because it computes the target
 * rectangle and sets bDisplayReady.
 */
package jp.peldevo.android.mizmontouch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;

//---------------------------------------
// GameViewのスレッドクラス
//---------------------------------------
class GameViewThread extends Thread {
	//--------------------------------
	// 変数
	//--------------------------------
	// 画面の状態を保持する
	enum EnumState {menu, ready, play, finish, gameover};
	/**
	 * Read by touch handling, rendering, sound and the per-cycle logic; changed only through
	 * setState so the UI message always matches it.
	 */
	private EnumState eCurrentState = EnumState.menu;

	// 音関係の変数
	private MediaPlayer mediaPlayer = null;
	private SoundPool soundPool = null;
	/**
	 * Sample IDs returned by SoundPool.load, indexed by the SOUND_ constants.
	 */
	private int[] nSoundIds = new int[4];
	/**
	 * Pending-play flags set by game logic and consumed by playSound after the frame is drawn.
	 */
	private boolean[] bPlaySound = new boolean[4];
	/**
	 * Last stream ID per sound group, so a new sound in a group can stop the previous one.
	 */
	private int[] nLastSoundId = new int[2];

	// スコア
	private long nScore = 0;

	// スレッド制御用
	private boolean bRunning = false;
	/**
	 * Cleared by enableRunning and set by setSurfaceSize; run draws only while it is true, since
	 * rctRd is unset before then.
	 */
	private boolean bDisplayReady = false;

	// コンテキスト
	private Context mContext;
	// ハンドラ
	private Handler mHandler;
	// ホルダ
	private SurfaceHolder mHolder;

	// 各種ビットマップ
	private Bitmap imgVdGame;
	private Bitmap imgBg;
	private Bitmap imgEnemy;
	private Bitmap imgEnemyOut;
	private Bitmap imgHammer1;
	private Bitmap imgTitle;
	private Bitmap imgHammer2;
	private Bitmap imgHammer3;

	// 各ビットマップの位置
	private Rect rctBgSize;
	private Rect rctEnemyOriginalSize;
	private Rect rctHammerSize;

	// 各種カウンタ
	private int nCount;
	/**
	 * Cycles left in the current countdown step; reset to CYCLE_COUNT each time nCount drops.
	 */
	private int nCountSub;

	/**
	 * Remaining play time in seconds, counting down from GAME_TIME by CYCLE_TIME each play cycle.
	 */
	private float fGameTime;
	/**
	 * Swing timer set to JUDGEMENT_TIME on a touch and decremented once per play cycle by
	 * judgeHit.
	 */
	private int nJudgementCount;
	/**
	 * Records whether the current swing hit anything, so the miss sound plays only when it did
	 * not.
	 */
	private boolean bPlayHitSound;

	// 動作制御用
	private boolean bEnableSound;
	/**
	 * Set on press and cleared on release, so a held finger produces one swing only.
	 */
	private boolean bKeyLock;

	// 画面全体
	private Rect rctRd;
	/**
	 * Destination rectangle on the real surface, in screen pixels; rctVd is the whole virtual
	 * screen.
	 */
	private Rect rctVd;
	/**
	 * Hammer and hit box in virtual coordinates; null when no swing is active.
	 */
	private Rect rctTouch;
	/**
	 * Virtual pixels per screen pixel, the larger of the two axis ratios so the whole virtual
	 * screen fits.
	 */
	private float fMult;

	// 敵リスト
	private ArrayList<EnemyInfo> listEnemys;

	//--------------------------------
	// 定数
	//--------------------------------
	// サウンド用
	private static final int SOUND_START = 0;
	private static final int SOUND_FINISH = 1;
	private static final int SOUND_HIT = 2;
	private static final int SOUND_MISS = 3;
	private static final float SOUND_VOLUME_BGM = 0.7f;
	/**
	 * Two groups of two sounds; each group owns one stream slot in nLastSoundId, so start and
	 * finish cut each other off, as do hit and miss.
	 */
	private static final int[][] SOUND_GROUP = {{SOUND_START,SOUND_FINISH},{SOUND_HIT,SOUND_MISS}};
	private static final float[] SOUND_VOLUME = {0.5f,0.5f,0.4f,1.0f};

	/**
	 * Cycles spent in finish before gameover; 61 cycles at 50 ms is about three seconds.
	 */
	private static final int TIME_GAME_OVER = 60;

	private static final int DISP_LEFT = 0;
	private static final int DISP_CENTER = 1;
	private static final int DISP_RIGHT = 2;

	/**
	 * Swing length in cycles; hit checks run while the timer is 10, 9 or 8, and the hit or miss
	 * result is settled at 7.
	 */
	private static final int JUDGEMENT_TIME = 10;

	// 各種表示用の定義
	private static final int DISP_PTS_SIZE = 64;
	private static final int DISP_TITLE_SIZE = 24;
	private static final int DISP_TITLE_POS_Y = 20;
	private static final int DISP_INFO_SIZE = 48;
	private static final int DISP_INFO_POS_Y = 60;


	// 仮想画面サイズ
	private static final int VD_WIDTH = 320;
	private static final int VD_HEIGHT = 560;
	/**
	 * Half the side of the square touch box, giving a 64x64 virtual-pixel hit area.
	 */
	private static final int VD_COLLISION_AREA = 32;

	// 敵のサイズ
	private static final int ENEMY_WIDTH_MAX = 160;
	private static final int ENEMY_WIDTH_MIN = 48;

	// カウンタ関連
	private static final int READY_COUNT_DOWN = 3;
	/**
	 * Cycles per countdown step; at 50 ms per cycle, 20 cycles is one second.
	 */
	private static final int CYCLE_COUNT = 20;
	private static final int CYCLE_TIME = 50;
	private static final float GAME_TIME = 30.0f;

	// 敵の動き関連
	private static final int ENEMY_NUMBER_MAX = 20;
	private static final int ENEMY_SPEED_MAX = 3;
	private static final int ENEMY_COUNT_MAX = 10;
	/**
	 * Count at which a struck enemy is removed; from 11 to 20 it enlarges and fades out.
	 */
	private static final int ENEMY_OUT_COUNT_MAX = ENEMY_COUNT_MAX * 2;
	/**
	 * Percent chance per cycle of trying to spawn while below the enemy cap.
	 */
	private static final int ENEMY_GEN_PROBABILITY = 40;

	//--------------------------------
	// メソッド
	//--------------------------------
	// コンストラクタ
	public GameViewThread(SurfaceHolder holder, Context context, Handler handler) {
		// 各通知の登録
		mHolder = holder;
		mContext = context;
		// Assigned before setState at the end, which posts through mHandler.
		mHandler = handler;

		// 各種リソースの読み込み
		Resources rs = context.getResources();

		// Off-screen target at the fixed virtual size; all game drawing goes here and is scaled
		// once per frame in doDraw.
		imgVdGame = Bitmap.createBitmap(VD_WIDTH, VD_HEIGHT, Bitmap.Config.ARGB_8888);
		imgBg = BitmapFactory.decodeResource(rs, R.drawable.bg);
		imgEnemy = BitmapFactory.decodeResource(rs, R.drawable.enemy1);
		imgEnemyOut = BitmapFactory.decodeResource(rs, R.drawable.enemy2);
		imgHammer1 = BitmapFactory.decodeResource(rs, R.drawable.hammer);
		imgTitle = BitmapFactory.decodeResource(rs, R.drawable.title);

		// Pre-rotated hammer frames for the swing animation, chosen in dispTouch by the swing
		// timer.
		imgHammer2 = rotateImage(imgHammer1, 330);
		imgHammer3 = rotateImage(imgHammer1, 300);

		// 各種リソースのサイズ
		rctBgSize = new Rect(0, 0, imgBg.getWidth(), imgBg.getHeight());
		rctEnemyOriginalSize = new Rect(0, 0, imgEnemy.getWidth(), imgEnemy.getHeight());
		rctHammerSize = new Rect(0, 0, imgHammer1.getWidth(), imgHammer1.getHeight());

		// 音の初期化
		bEnableSound = true;
		// Two streams, matching the two sound groups.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		nSoundIds[SOUND_START] = soundPool.load(mContext, R.raw.start, 1);
		nSoundIds[SOUND_FINISH] = soundPool.load(mContext, R.raw.finish, 1);
		nSoundIds[SOUND_HIT] = soundPool.load(mContext, R.raw.pico, 1);
		nSoundIds[SOUND_MISS] = soundPool.load(mContext, R.raw.hazure, 1);

		rctVd = new Rect(0, 0, VD_WIDTH, VD_HEIGHT);

		// 敵情報初期化
		listEnemys = new ArrayList<EnemyInfo>();

		// 状態をメニューに移行しておく
		setState(EnumState.menu);
	}

	// スレッド制御用
	public void enableRunning(boolean enable){
		// スレッドの実行状態を保持
		bRunning = enable;
		// 画面は一旦更新しない
		bDisplayReady = false;
	}

	// 画面サイズの登録
	public void setSurfaceSize(int width, int height) {
		// クリティカルセクション
		synchronized (mHolder) {
			// 画面サイズと仮想画面のサイズの比率
			// 画面サイズに適合するように表示する
			float fw = VD_WIDTH / (float)width;
			// Example: a 1080x1920 surface gives fw 0.2963 and fh 0.2917; fw is larger, so fMult
			// is 0.2963, the image is about 1080x1890, and it is centred with left 0 and top 15.
			float fh = VD_HEIGHT / (float)height;
			if(fw < fh){
				fMult = fh;
			}else{
				fMult = fw;
			}

			// 画像のサイズ
			int dw = (int)(VD_WIDTH / fMult);
			int dh = (int)(VD_HEIGHT / fMult);

			// 表示矩形の計算
			int left = (int)((width / 2.0f) - (dw / 2.0f));
			int top = (int)((height / 2.0f) - (dh / 2.0f));
			int right = left + dw;
			int bottom = top + dh;
			rctRd = new Rect(left, top, right, bottom);
		}

		// 画面は更新して良い
		bDisplayReady = true;
	}

	// ゲームの開始
	public void setStart() {
		doStart();
	}

	public void setExit() {
		// 音の停止(効果音)
		releaseSound();
		// 音の停止(BGM)
		stopBgm();
	}

	// 音の有効/無効の切り替え
	public void setSound(boolean enable) {
		// Clears queued sounds so nothing stored while sound was off plays later.
		for(int i = 0; i < bPlaySound.length; i++){
			bPlaySound[i] = false;
		}

		bEnableSound = enable;
		// Re-entering the current state reposts the UI message, which updates the sound on/off
		// buttons in the menu.
		setState(eCurrentState);
	}

	// タッチ
	public boolean doTouchEvent(MotionEvent motionEvent){
		// クリティカルセクション
		synchronized (mHolder) {
			// In play and gameover a press records a swing; in other states only the lock is
			// tracked and any pending touch is dropped. Because bKeyLock carries across states, a
			// press held from an earlier state gives no swing until it is released.
			if((EnumState.play == eCurrentState) ||
				(EnumState.gameover == eCurrentState)){
				// ゲーム中はキー処理に従う
				int nAction = motionEvent.getAction();
				// ACTION_MASK strips the pointer index, so a press by any finger compares equal to
				// ACTION_DOWN.
				if((nAction&MotionEvent.ACTION_MASK) == (MotionEvent.ACTION_DOWN)){
					// キーが押された
					// キーロックチェック
					if(false == bKeyLock){
						// 座標計算(画面->仮想画面)
						int x = (int)((motionEvent.getX() - rctRd.left) * fMult);
						// Screen to virtual mapping: subtract the image origin, then scale by
						// fMult. With the example above, a touch at (540, 975) maps to (160, 284).
						int y = (int)((motionEvent.getY() - rctRd.top) * fMult);
						rctTouch = new Rect(x - VD_COLLISION_AREA,
								y - VD_COLLISION_AREA,
								x + VD_COLLISION_AREA,
								y + VD_COLLISION_AREA);

						// 判定カウンタの登録
						nJudgementCount = JUDGEMENT_TIME;
						// キーロックの有効化
						bKeyLock = true;
					}
				}else if(MotionEvent.ACTION_UP == (nAction&MotionEvent.ACTION_MASK)){
					// キーが離された
					// キーロックの解除
					bKeyLock = false;
				}
			}else{
				// ゲーム中以外はキー処理を無視
				rctTouch = null;
				int nAction = motionEvent.getAction();
				if((nAction&MotionEvent.ACTION_MASK) == (MotionEvent.ACTION_DOWN)){
					// キーロックチェック
					if(false == bKeyLock){
						// キーロックの有効化
						bKeyLock = true;
					}
				}else if(MotionEvent.ACTION_UP == (nAction&MotionEvent.ACTION_MASK)){
					// キーが離された
					// キーロックの解除
					bKeyLock = false;
				}
			}

			// Always reports the event as consumed.
			return true;
		}
	}

	// ゲームの開始
	private void doStart(){
		// 各種カウンタの初期化
		nScore = 0;
		// Ready countdown starts at 3 with a full step of cycles; a new list drops enemies left
		// from the previous round.
		nCountSub = CYCLE_COUNT;
		nCount = READY_COUNT_DOWN;
		fGameTime = GAME_TIME;
		bPlayHitSound = false;

		// 敵情報の初期化
		listEnemys = new ArrayList<EnemyInfo>();

		// 状態遷移
		setState(EnumState.ready);
	}

	// 状態の制御
	private void setState(EnumState eNewState){
		// クリティカルセクション
		synchronized (mHolder) {
			// メニュー状態関連
			int nDispMenuView = View.INVISIBLE;
			// Visibilities default to hidden, so each state sets only what it shows; menu and
			// gameover are the only states that show a title.
			int nDispTitle = View.INVISIBLE;
			int nDispSoundOn = View.INVISIBLE;
			int nDispSoundOff = View.INVISIBLE;
			String sTitle = "";
			eCurrentState = eNewState;
			switch (eCurrentState){
				case menu:
					// ゲームオーバ後のメニュー表示
					nDispMenuView = View.VISIBLE;
					nDispTitle = View.VISIBLE;
					sTitle = mContext.getString(R.string.tv_menu);
					if(bEnableSound){
						nDispSoundOn = View.VISIBLE;
						nDispSoundOff = View.INVISIBLE;
					}else{
						nDispSoundOn = View.INVISIBLE;
						nDispSoundOff = View.VISIBLE;
					}
					break;
				case ready:
					// カウントダウン時の音
					bPlaySound[SOUND_START] = true;
					break;
				case play:
					// BGM ON
					startBgm();
					break;
				case finish:
					// TIME UP時の音
					bPlaySound[SOUND_FINISH] = true;

					// BGM OFF
					stopBgm();
					break;
				case gameover:
					// ゲームオーバ時表示
					nDispTitle = View.VISIBLE;
					sTitle = mContext.getString(R.string.tv_gameover);
					break;
				default:
					break;
			}

			// メインの画面メニュー
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();

			b.putInt("bt_visibility", nDispMenuView);
			b.putInt("tv_visibility", nDispTitle);
			b.putString("tv_text", sTitle);
			b.putInt("bt_sound_on_visibility", nDispSoundOn);
			b.putInt("bt_sound_off_visibility", nDispSoundOff);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	// 敵の動き処理
	private void moveEnemy(){
		// 現在の敵表示の動作
		for(int i = listEnemys.size() - 1; 0 <= i; i--){
			// 敵情報の更新
			if(!updateEnemy(listEnemys.get(i))){
				// 情報が無くなった場合は、敵情報は削除
				listEnemys.remove(i);
			}
		}

		// ゲーム残り時間による敵の出現数
		int nEnemyNumMax = (int)(ENEMY_NUMBER_MAX * (GAME_TIME - fGameTime) / GAME_TIME) + 1;
		// Dead entries are removed by a backward scan so removal does not shift unvisited indices.
		// The cap grows with elapsed time: 1 at the start, 11 at 15 seconds left, and 21 at zero,
		// clamped to 20. When below the cap, each cycle has a 40% chance of up to five placement
		// tries, keeping the first that does not overlap.
		if(ENEMY_NUMBER_MAX < nEnemyNumMax){
			nEnemyNumMax = ENEMY_NUMBER_MAX;
		}
		// 敵の発生
		if((nEnemyNumMax > listEnemys.size()) &&
			(ENEMY_GEN_PROBABILITY > Math.random() * 100)){
			for(int i = 0; 5 > i; i++){
				// 敵発生
				EnemyInfo enemyNew = genEnemy();
				if(null != enemyNew){
					// 重なりが無い場合のみ出現
					// 敵情報の登録
					listEnemys.add(enemyNew);
					break;
				}
			}
		}
	}

	// 敵情報の更新
	private boolean updateEnemy(EnemyInfo enemy){
		// nWaitCount delays updates by nSpeed cycles: speed 0 updates every cycle and speed 3
		// every fourth. Returns false when the enemy should leave the list.
		boolean bRet = true;

		if(enemy.nWaitCount <= 0){
			enemy.nWaitCount = enemy.nSpeed;
			if(enemy.bAlive){
				// 生存時の更新
				bRet = updateEnemyAlive(enemy);
			}else{
				// 消滅時の更新
				bRet = updateEnemyGone(enemy);
			}
		}else{
			// 待ち時間制御
			enemy.nWaitCount--;
		}

		return bRet;
	}

	// 敵情報の更新(生存時)
	private boolean updateEnemyAlive(EnemyInfo enemy){
		// The count rises by one per update until it reaches 10, or turns back earlier with a
		// one-in-ten chance each step, then falls; once it is at zero the next update removes the
		// enemy. Example: 9 rises to 10, then at 10 the direction flips and it drops to 9.
		boolean bRet = true;
		if(enemy.nCount <= 0){
			// カウントが0になった場合は、敵消滅
			bRet = false;
		}else{
			if(enemy.nAddition > 0){
				// 敵を上方向に加算
				if((ENEMY_COUNT_MAX <= enemy.nCount) ||
					(1.0 > (Math.random() * ENEMY_COUNT_MAX))){
					enemy.nAddition = -1;
				}
			}

			// 敵の動き制御
			enemy.nCount += enemy.nAddition;

			// 敵の大きさ変更(迫力を出す)
			enemy.rctOriginalCurrentSize.bottom = rctEnemyOriginalSize.bottom * enemy.nCount / ENEMY_COUNT_MAX;
			int nHeight = enemy.rctEnemySize.bottom * enemy.nCount / ENEMY_COUNT_MAX;
			enemy.rctCurrentArea.top = enemy.rctOccupationArea.bottom - nHeight;

			// 加算ポイント制御
			if(1 < enemy.nPoint){
				// Integer halving per update, for example 1500, 750, 375, down to 1, so late hits
				// score less.
				enemy.nPoint /= 2;
			}
		}

		return bRet;
	}

	// 敵情報の更新(消滅時)
	private boolean updateEnemyGone(EnemyInfo enemy){
		// A struck enemy counts upward from wherever it was hit to 20. Up to 10 it keeps growing
		// as before; past 10 it is drawn at full source size but larger than its area and fading.
		boolean bRet = true;

		// 消滅はカウントアップ
		if(ENEMY_OUT_COUNT_MAX <= enemy.nCount){
			// カウントがMAXになった場合は、敵消滅
			bRet = false;
		}else{
			// 敵の動き制御
			enemy.nCount += enemy.nAddition;

			if(ENEMY_COUNT_MAX >= enemy.nCount){
				// 前半は大きくしながら、上にスライド(迫力を出す)
				enemy.rctOriginalCurrentSize.bottom = rctEnemyOriginalSize.bottom * enemy.nCount / ENEMY_COUNT_MAX;
				int nHeight = enemy.rctEnemySize.bottom * enemy.nCount / ENEMY_COUNT_MAX;
				enemy.rctCurrentArea.top = enemy.rctOccupationArea.bottom - nHeight;
			}else{
				// 後半は欠け残像＆消滅させる
				enemy.rctOriginalCurrentSize = rctEnemyOriginalSize;
				int nHeight = enemy.rctEnemySize.bottom * enemy.nCount / ENEMY_COUNT_MAX;
				enemy.rctCurrentArea.top = enemy.rctOccupationArea.bottom - nHeight;

				// Past 10 the width grows by (size*nCount/10 - size), split evenly on both sides;
				// at nCount 15 a 100-wide enemy is 150 wide.
				int nWidth = (enemy.rctEnemySize.right * enemy.nCount / ENEMY_COUNT_MAX) - enemy.rctEnemySize.right;
				enemy.rctCurrentArea.left = enemy.rctOccupationArea.left - (nWidth / 2);
				enemy.rctCurrentArea.right = enemy.rctOccupationArea.right + (nWidth / 2);

				// Alpha falls linearly from 255 at count 10 to 0 at 20; count 15 gives 128.
				enemy.nAlpha = 255 - (((enemy.nCount - ENEMY_COUNT_MAX) * 255) / ENEMY_COUNT_MAX);
			}
		}
		return bRet;
	}

	// 敵の情報を生成する
	private EnemyInfo genEnemy(){
		// 各パラメータのランダム発生
		EnemyInfo enemyRet = new EnemyInfo();
		// Returns null when the new area overlaps any existing enemy's area, so enemies never
		// share space.
		enemyRet.bAlive = true;

		// 敵の幅生成(時間経過によるサイズ制限
		int nWidthMin = (int)(((ENEMY_WIDTH_MAX - ENEMY_WIDTH_MIN) * fGameTime / GAME_TIME) + ENEMY_WIDTH_MIN);
		// The minimum width shrinks as time runs down, from 160 at 30 seconds to 104 at 15 and 48
		// at zero, so enemies get smaller later.
		if(ENEMY_WIDTH_MIN > nWidthMin){
			nWidthMin = ENEMY_WIDTH_MIN;
		}
		int nWidth = (int)((Math.random() * (ENEMY_WIDTH_MAX - nWidthMin)) + nWidthMin);
		// Height keeps the sprite's aspect ratio; the position is chosen so the whole area stays
		// inside the virtual screen.
		int nHeight = (rctEnemyOriginalSize.bottom * nWidth / rctEnemyOriginalSize.right);
		// 敵の位置生成
		int nX = (int)(Math.random() * (VD_WIDTH - nWidth));
		int nY = (int)(Math.random() * (VD_HEIGHT - nHeight));

		// 敵の大きさ
		enemyRet.rctEnemySize = new Rect(0, 0, nWidth, nHeight);
		// 敵の占領領域
		enemyRet.rctOccupationArea = new Rect(nX, nY, nX + nWidth, nY + nHeight);

		// 重なり確認
		for(EnemyInfo enemy: listEnemys){
			if(true == Rect.intersects(enemyRet.rctOccupationArea, enemy.rctOccupationArea)){
				// 重なった場合は、無しで返す
				enemyRet = null;
				return enemyRet;
			}
		}

		// 敵の幅
		enemyRet.rctOriginalCurrentSize = new Rect(rctEnemyOriginalSize.left,
				rctEnemyOriginalSize.top,
				rctEnemyOriginalSize.right,
				0);
		// 敵の出現位置(現在)
		enemyRet.rctCurrentArea = new Rect(nX, nY + nHeight, nX + nWidth, nY + nHeight);
		// 1カウント毎の加算値
		enemyRet.nAddition = 1;
		// スピード(0:最速 ～ 3:最遅)
		enemyRet.nSpeed = (int)(Math.random() * (ENEMY_SPEED_MAX + 1));
		// 待ちカウント
		enemyRet.nWaitCount = enemyRet.nSpeed;
		// 出現カウントは1
		enemyRet.nCount = 1;
		// 完全に出現
		enemyRet.nAlpha = 255;
		// 得点設定
		enemyRet.nPoint = (ENEMY_SPEED_MAX - enemyRet.nSpeed + 1) * 100 *
				(10 - ((nWidth - ENEMY_WIDTH_MIN) * 10 / (ENEMY_WIDTH_MAX - ENEMY_WIDTH_MIN)));

		return enemyRet;
	}

	// 当たり判定処理
	private void judgeHit(){
		// クリティカルセクション
		synchronized (mHolder) {
			// Timeline of one swing: at 10, 9 and 8 live enemies touching the box are struck; at 7
			// the miss sound is queued if none were hit; it then counts down to -1, when the box
			// is cleared.
			if((JUDGEMENT_TIME - 2 <= nJudgementCount) && (null != rctTouch)){
				// 判定開始時
				for (int i = listEnemys.size() - 1; 0 <= i; i--) {
					EnemyInfo enemy = listEnemys.get(i);
					if(!enemy.bAlive){
						continue;
					}

					if (true == Rect.intersects(rctTouch, enemy.rctCurrentArea)) {
						// 消滅状態へ変更
						enemy.bAlive = false;
						// Struck enemies advance every cycle from their current count toward 20.
						enemy.nAddition = 1;
						enemy.nSpeed = 0;
						listEnemys.set(i, enemy);
						// スコアの加算
						nScore += enemy.nPoint;
						// ヒット音の制御
						bPlaySound[SOUND_HIT] = true;
						bPlayHitSound = true;
					}
				}
				// 判定カウンタの制御
				nJudgementCount--;
			}else if(JUDGEMENT_TIME - 3 == nJudgementCount){
				// 終了時
				if(false == bPlayHitSound){
					// はずれ音再生
					bPlaySound[SOUND_MISS] = true;
				}else{
					bPlayHitSound = false;
				}

				// 判定カウンタの制御
				nJudgementCount--;
			}else if(nJudgementCount >= 0){
				// 判定カウンタの制御
				nJudgementCount--;
			}else{
				rctTouch = null;
			}
		}
	}

	// 画像生成
	private void genVirtualDisplay(){
		// クリティカルセクション
		synchronized (mHolder) {
			// 仮想画面にゲーム画像生成
			Canvas cv = new Canvas(imgVdGame);

			// Every frame redraws the whole virtual screen from the background up, so nothing from
			// the last frame remains.
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// background
			cv.drawBitmap(imgBg, rctBgSize, rctVd, paint);

			switch (eCurrentState) {
				case menu:
					// タイトル画像
					dispTitle(cv);
					break;
				case ready:
					// ゲーム開始までの画像
					dispReady(cv);
					break;
				// Order gives layering: enemies, then the hammer, then point pop-ups, then the
				// score and time.
				case play:
					// 敵キャラ
					dispEnemy(cv);
					// ハンマー
					dispTouch(cv);
					// 加算ポイント
					dispGetPoint(cv);
					// UIの表示
					dispGameInfo(cv);
					break;
				case finish:
					// 敵キャラ
					dispEnemy(cv);
					// UIの表示
					dispGameInfo(cv);
					// ゲーム終了画像
					dispFinish(cv);
					break;
				case gameover:
					// 敵キャラ
					dispEnemy(cv);
					// UIの表示
					dispGameInfo(cv);
					break;
				default:
					break;
			}
		}
	}

	// タイトル画像表示
	private void dispTitle(Canvas cv){
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 255, 255, 255));

		Rect rctTitleRd = new Rect(0, 0, imgTitle.getWidth(), imgTitle.getHeight());
		// Centred horizontally, 24 virtual pixels from the top, at the image's own size.
		Rect rctTitleVd = new Rect((VD_WIDTH / 2) - (imgTitle.getWidth() / 2),
				24,
				(VD_WIDTH / 2) + (imgTitle.getWidth() / 2),
				imgTitle.getHeight() + 24);

		cv.drawBitmap(imgTitle, rctTitleRd, rctTitleVd, paint);
	}

	// ゲーム開始までのカウントダウン
	private void dispReady(Canvas cv){
		String sText;
		// Shows 3, 2, 1, then the start text when the count is zero.
		if(0 == nCount){
			// Zeroの場合は、「GO!」
			sText = mContext.getString(R.string.txt_start);
		}else{
			sText = nCount + "";
		}
		// 表示位置
		int nX = VD_WIDTH / 2;
		// The text grows within each one-second step: nCountSub 20 gives size 4, 10 gives 52, and
		// 1 gives 96.
		int nY = VD_HEIGHT / 2;
		// サイズ(1.0 > 0.0)
		int nSize = (int)(96 * (1.0f - ((nCountSub - 1.0f) / CYCLE_COUNT)));

		// 文字表示
		dispText(cv, sText, nX, nY, Typeface.DEFAULT_BOLD, 255, nSize, DISP_CENTER);
	}

	// 敵キャラ表示
	private void dispEnemy(Canvas cv){
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		for(EnemyInfo enemy: listEnemys){
			// The paint's alpha fades the sprite; live enemies always have 255.
			paint.setColor(Color.argb(enemy.nAlpha, 255, 255, 255));

			if(enemy.bAlive){
				cv.drawBitmap(imgEnemy, enemy.rctOriginalCurrentSize, enemy.rctCurrentArea, paint);
			}else{
				cv.drawBitmap(imgEnemyOut, enemy.rctOriginalCurrentSize, enemy.rctCurrentArea, paint);
			}
		}
	}

	// タッチ情報表示
	private void dispTouch(Canvas cv){
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		if(null != rctTouch){
			// 色 FIX
			paint.setColor(Color.argb(255, 255, 255, 255));

			// Timer 10 or 9 shows the upright hammer, 8 the 330-degree frame, and later values the
			// 300-degree frame.
			if(JUDGEMENT_TIME - 1 <= nJudgementCount){
				// 振りかぶる
				cv.drawBitmap(imgHammer1, rctHammerSize, rctTouch, paint);
			}else if(JUDGEMENT_TIME - 2 == nJudgementCount){
				// 打つ
				cv.drawBitmap(imgHammer2, rctHammerSize, rctTouch, paint);
			}else{
				cv.drawBitmap(imgHammer3, rctHammerSize, rctTouch, paint);
			}
		}
	}

	// 得点情報表示
	private void dispGetPoint(Canvas cv){
		// 当たった.敵情報
		for(EnemyInfo enemy: listEnemys){
			// Only struck enemies in their fade phase show points, rising by 10 per count: from y
			// 170 at count 11 to 80 at count 20, fading with the sprite.
			if((false == enemy.bAlive) && (ENEMY_COUNT_MAX < enemy.nCount)){
				String sText = enemy.nPoint + "pts.";
				int nX = VD_WIDTH / 2;
				int nY = VD_HEIGHT / 2 - (ENEMY_COUNT_MAX * enemy.nCount);

				// 文字表示
				dispText(cv, sText, nX, nY, Typeface.DEFAULT_BOLD, enemy.nAlpha, DISP_PTS_SIZE, DISP_CENTER);
			}
		}
	}

	// ゲーム情報表示
	private void dispGameInfo(Canvas cv){
		String sText;
		// 時間情報
		sText = mContext.getString(R.string.txt_time);
		// Time sits right-aligned at the right edge and score left-aligned at the left, each as a
		// small label above a larger value.
		dispText(cv, sText, VD_WIDTH, DISP_TITLE_POS_Y,
				Typeface.DEFAULT, 255, DISP_TITLE_SIZE, DISP_RIGHT);
		sText = String.format("%.1f", fGameTime);
		dispText(cv, sText, VD_WIDTH, DISP_INFO_POS_Y,
				Typeface.DEFAULT_BOLD, 255, DISP_INFO_SIZE, DISP_RIGHT);
		// スコア情報
		sText = mContext.getString(R.string.txt_score);
		dispText(cv, sText, 0, DISP_TITLE_POS_Y,
				Typeface.DEFAULT, 255, DISP_TITLE_SIZE, DISP_LEFT);
		sText = nScore + "";
		dispText(cv, sText, 0, DISP_INFO_POS_Y,
				Typeface.DEFAULT_BOLD, 255, DISP_INFO_SIZE, DISP_LEFT);
	}

	// ゲーム終了表示
	private void dispFinish(Canvas cv){
		String sText;
		// 文字
		sText = mContext.getString(R.string.txt_finish);
		// 表示位置
		int nX = VD_WIDTH / 2;
		int nY = VD_HEIGHT / 2;
		// サイズ 96 -> 40
		int nSize = (int)(56 * (1.0f - (nCount / (float)CYCLE_COUNT))) + 40;
		// Shrinks from 96 at count 0 to 68 at count 10, then holds at 40 from count 20.
		if(40 > nSize){
			nSize = 40;
		}
		// 文字表示
		dispText(cv, sText, nX, nY, Typeface.DEFAULT_BOLD, 255, nSize, DISP_CENTER);
	}

	// メイン画面への文字表示
	private void dispText(Canvas cv, String sText, int x, int y, Typeface tf, int nAlpha, int nSize, int nAlign){
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(nSize);
		paint.setTypeface(tf);

		// Text is measured so alignment can shift x: right moves left by the full width plus 2,
		// centre by half the width plus 1.
		int nPixels = (int)paint.measureText(sText);

		if(DISP_RIGHT == nAlign){
			x -= (nPixels + 2);
		}else if(DISP_CENTER == nAlign){
			x -= (nPixels / 2) + 1;
		}

		// 縁取り文字の表示
		if(255 == nAlpha){
			paint.setColor(Color.argb(nAlpha, 0, 0, 0));
			cv.drawText(sText, x+2, y+2, paint);
		}
		paint.setColor(Color.argb(nAlpha, 255, 255, 255));
		cv.drawText(sText, x, y, paint);
	}

	// ビットマップを回転する
	private Bitmap rotateImage(Bitmap bmpMoto, float fDegree) {
		// 画像の幅と高さを取得
		int w = bmpMoto.getWidth();
		int h = bmpMoto.getHeight();
		// 回転用
		Matrix matrix = new Matrix();
		// Rotates about the image centre.
		matrix.postRotate(fDegree, (float)w / 2, (float)h / 2);

		// canvasを使用して合成
		Bitmap bmpDmy = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmpDmy);
		cv.drawBitmap(bmpMoto, 0, 0, null);

		return Bitmap.createBitmap(bmpDmy, 0, 0, w, h, matrix, true);
	}

	// 音の制御
	private void playSound(){
		// Returns without clearing flags when sound is off or in menu; setSound clears them when
		// the setting changes.
		if((false == bEnableSound) || (EnumState.menu == eCurrentState)){
			return;
		}

		for(int i = 0; i < SOUND_GROUP.length; i++){
			for(int j = 0; j < SOUND_GROUP[i].length; j++){
				int nNo = SOUND_GROUP[i][j];
				if (bPlaySound[nNo]) {
					// 前の音の停止
					soundPool.stop(nLastSoundId[i]);
					// 音の再生
					nLastSoundId[i] = soundPool.play(
							nSoundIds[nNo],
							SOUND_VOLUME[nNo],
							SOUND_VOLUME[nNo],
							1, 0, 1.0f);
					bPlaySound[nNo] = false;
				}
			}
		}
	}

	// 音の解放(終了時のみ)
	private void releaseSound(){
		// サウンドの停止
		for(int i = 0; i < SOUND_GROUP.length; i++){
			soundPool.stop(nLastSoundId[i]);
		}
		soundPool.release();

		// サウンドの解放
		for(int i = 0; i < nSoundIds.length; i++){
			soundPool.unload(nSoundIds[i]);
		}
	}

	private void startBgm(){
		// A new player is created on each entry to play; stopBgm releases it and nulls the field
		// so repeated stops do nothing.
		if(bEnableSound){
			mediaPlayer = MediaPlayer.create(mContext, R.raw.bgm);
			mediaPlayer.start();
			mediaPlayer.setVolume(SOUND_VOLUME_BGM, SOUND_VOLUME_BGM);
		}
	}

	private void stopBgm(){
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}


	// 描画処理
	private void doDraw(Canvas cv){
		// Fills the whole surface dark blue so the bars left by aspect-ratio fitting are coloured,
		// then scales the virtual image into rctRd.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 255, 255, 255));

		// 背景黒
		cv.drawColor(Color.argb(255, 0, 0, 32));

		// 仮想画像をロードして表示
		cv.drawBitmap(imgVdGame, rctVd, rctRd, paint);
	}

	// メイン処理
	private void main(){
		// タッチのチェック
		if(EnumState.play == eCurrentState){
			// Hit checks run only during play; enemies keep moving through finish and gameover so
			// the field stays animated.
			judgeHit();
		}

		// ゲーム中の処理
		if((EnumState.play == eCurrentState) ||
			(EnumState.finish == eCurrentState) ||
			(EnumState.gameover == eCurrentState)){
			// 敵の動き処理
			moveEnemy();
		}

		// 画像生成
		genVirtualDisplay();

		// 状態制御
		controlState();
	}

	// 状態の制御
	// (リアルタイムのためゲーム時間制御)
	private void controlState(){

		// ready: every 20 cycles the count drops and below zero play starts. play: 0.05 s is
		// subtracted and truncated to hundredths, about 600 cycles for 30 s. finish: after 60
		// cycles, gameover. gameover: a recorded touch returns to menu.
		switch (eCurrentState){
			case ready:
				nCountSub--;
				if(nCountSub <= 0){
					// タイミングを合わせる
					nCountSub = CYCLE_COUNT;
					nCount--;

					if(nCount < 0){
						setState(EnumState.play);
					}
				}
				break;
			case play:
				fGameTime = ((int)((fGameTime - (CYCLE_TIME / 1000.0f)) * 100)) / 100.0f;
				if(0.0f >= fGameTime){
					setState(EnumState.finish);
					// Reused as the finish-phase frame counter, which dispFinish also reads for
					// its text size.
					nCount = 0;
				}
				break;
			case finish:
				nCount++;
				if(TIME_GAME_OVER < nCount){
					setState(EnumState.gameover);
				}
				break;
			case gameover:
				if(null != rctTouch){
					setState(EnumState.menu);
				}
				break;
			default:
				break;
		}
	}

	// スレッド処理
	@Override
	public void run(){
		// Loops until enableRunning(false). The frame's logic finishes before the canvas is
		// locked, so only the cheap scaled blit happens under the surface lock.
		while (bRunning){
			// サイクルタイムの保持
			long lLast = System.currentTimeMillis();

			// メイン処理
			main();

			// 画像更新
			Canvas cv = null;
			try {
				// 描画領域をロック
				cv = mHolder.lockCanvas(null);

				if(bDisplayReady) {
					// 実際に描画
					doDraw(cv);
				}
			} catch (Exception e) {
				// 何もしない
			} finally {
				// ロック解除
				if (cv != null) {
					mHolder.unlockCanvasAndPost(cv);
				}
			}

			// 音の制御
			playSound();


			// サイクルタイム分待機
			long lSleep = CYCLE_TIME - (System.currentTimeMillis() - lLast);

			try {
				Thread.sleep(lSleep);
			} catch (Exception e) {
				// 何もしない
			}
		}
	}
}
