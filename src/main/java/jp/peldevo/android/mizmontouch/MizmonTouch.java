/*
 * Activity that shows the game layout without a title bar and connects its start button, two sound
 * buttons and text view to the GameView. Each button click calls straight into the view. The
 * widgets are handed to the view so its thread's messages can update them. Pausing the Activity
 * tells the view's thread to exit.
 */
package jp.peldevo.android.mizmontouch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class MizmonTouch extends Activity {
	private GameView mGameView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//タイトルを消す
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//game.xmlのレイアウトに従う
		setContentView(R.layout.game);
        // ゲームビュー
		mGameView = (GameView) findViewById(R.id.gameview);
		// スタートボタン
		Button bt_start = (Button) findViewById(R.id.button1);
		// スタートボタンのクリックリスナー
		bt_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ゲーム開始
				mGameView.gameStart();
			}
		});
		// サウンドオンボタン
		Button bt_sound_on = (Button) findViewById(R.id.button_on);
		// サウンドオンボタンのクリックリスナー
		bt_sound_on.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// サウンドを無効にする
				mGameView.gameSound(false);
			}
		});
		// サウンドオフボタン
		Button bt_sound_off = (Button) findViewById(R.id.button_off);
		// サウンドオフボタンのクリックリスナー
		bt_sound_off.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// サウンドを有効にする
				mGameView.gameSound(true);
			}
		});
		// テキスト
		TextView tv_text = (TextView) findViewById(R.id.textView1);
		// コンポーネント設定
		mGameView.setButtonInstance(bt_start);
		// The view stores these references without checking them, and its handler later writes
		// visibility and text to each one, so all four must be set here.
		mGameView.setTextViewInstance(tv_text);
		mGameView.setButtonSoundOnInstance(bt_sound_on);
		mGameView.setButtonSoundOffInstance(bt_sound_off);
	}
	
	// Pause
	@Override
	public void onPause() {
		// gameExit reaches the thread through the view's mThread, which exists only after the
		// surface has been created once.
		super.onPause();
		// スレッド停止
		mGameView.gameExit();
	}
}
