/*
 * Hosts a GameViewThread on this surface and wires it to the Activity's widgets. Each
 * surfaceCreated builds a new thread whose handler applies visibility and text values from
 * incoming messages to the buttons and text view, then starts it. surfaceChanged passes the new
 * size to it, and surfaceDestroyed stops it and waits for it to end. Touches and the start, exit
 * and sound calls are forwarded to the current thread.
 */
package jp.peldevo.android.mizmontouch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

@SuppressLint("HandlerLeak")
class GameView extends SurfaceView implements SurfaceHolder.Callback {

	private GameViewThread mThread;

	private Button btStart;
	private TextView tvText;
	private Button btSoundOn;
	private Button btSoundOff;
	// アプリコンテキスト
	private Context mContext;
	
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// ホルダーを取得
		SurfaceHolder holder = getHolder();
		// コールバックを登録
		holder.addCallback(this);
		// フォーカスを取得可能にする
		setFocusable(true);
	}
	private void genThread(SurfaceHolder holder) {
		// The handler reads five keys from the message's Bundle, so all four widgets must have
		// been set through the setters before the thread posts its first message.
		mThread = new GameViewThread(holder, mContext,new Handler() {
			@Override
			public void handleMessage(Message m) {
				btStart.setVisibility(m.getData().getInt("bt_visibility"));
				tvText.setVisibility(m.getData().getInt("tv_visibility"));
				tvText.setText(m.getData().getString("tv_text"));
				btSoundOn.setVisibility(m.getData().getInt("bt_sound_on_visibility"));
				btSoundOff.setVisibility(m.getData().getInt("bt_sound_off_visibility"));
			}
		});
	}

	public void setButtonInstance(Button button_start) {
		btStart = button_start;
	}
	public void setButtonSoundOnInstance(Button button_sound_on) {
		btSoundOn = button_sound_on;
	}
	public void setButtonSoundOffInstance(Button button_sound_off) {
		btSoundOff = button_sound_off;
	}
	public void setTextViewInstance(TextView text_view) {
		tvText = text_view;
	}
	// ゲームスタート
	public void gameStart() {
		mThread.setStart();
	}
	// スレッド停止
	public void gameExit() {
		mThread.setExit();
	}
	//サウンド
	public void gameSound(boolean bSound) {
		mThread.setSound(bSound);
	}
	/**
	 * タッチイベントの受信
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the first surfaceCreated, mThread is null; that failure, like any thrown by the
		// thread, is swallowed, and returning true keeps this view receiving the gesture.
		try {
			mThread.doTouchEvent(event);
		} catch (Exception e) {
		}
		return true;
	}

	// Surfaceが生成されたとき
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// スレッドの再生成（前に停止されてる場合もある）
		genThread(holder);
		// スレッドを動作可
		mThread.enableRunning(true);

		// スレッドを開始
		try {
			// Starting a thread that has already started throws IllegalThreadStateException, which
			// is ignored here.
			mThread.start();
		} catch (IllegalThreadStateException e) {
			// 既に再生されてる場合は無視する
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// スレッドでサーフェス変化を通知
		mThread.setSurfaceSize(width, height);
	}
	// Surfaceが破棄されたとき
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// スレッドを動作不可
		mThread.enableRunning(false);
		// スレッドを停止
		while (true) {
			// The join is retried after each interruption, so this callback returns only once the
			// thread has finished.
			try {
				mThread.join();
				break;
			} catch (InterruptedException e) {
			}
		}
	}
}
