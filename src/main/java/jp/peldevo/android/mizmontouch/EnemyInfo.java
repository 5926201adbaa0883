package jp.peldevo.android.mizmontouch;

import android.graphics.Rect;

/**
 * Plain mutable record for one enemy; every field is public and holds Java defaults until set.
 */
class EnemyInfo {
	//敵が現れている時間(ms)
	public int nCount;
  //座標
  public Rect rctCurrentArea;
  //本来画像のサイズ
  public Rect rctOriginalCurrentSize;
  //指定エリア(指定範囲：元の画像を拡縮意に使いまわすため）
  public Rect rctEnemySize;
  //加算（拡縮率)
  public int nAddition;
  //加算の現在値（内部カウント用)
  public int nSpeed;
  //生存状態
  public boolean bAlive;
  //待ち
  public int nWaitCount;
	//点数
  public int nPoint;
  //アルファ値
  public int nAlpha;
  //重複判定用
  public Rect rctOccupationArea;
}
