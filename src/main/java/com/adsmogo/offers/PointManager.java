/*
 * Keeps one point balance as an int under "Point" in the private "Mogo_Offers_Point" preferences,
 * reading 0 when unset. plusScore and minusScore read, change and commit synchronously. minusScore
 * refuses an overdraft: with a balance of 30, subtracting 50 returns false and leaves 30.
 */
package com.adsmogo.offers;

import android.content.Context;
import android.content.SharedPreferences;

public class PointManager {
	Context context;
	SharedPreferences share;
	public PointManager(Context context){
		this.context = context;
		share = context.getSharedPreferences("Mogo_Offers_Point", Context.MODE_PRIVATE);
	}
	public int getScore(){
			return share.getInt("Point", 0);
	}
	private void setScore(int score){
		SharedPreferences.Editor edit = share.edit();
		edit.putInt("Point", score);
		edit.commit();
	}
	public void plusScore(int score){
		int oriScore = getScore();
		setScore(oriScore+score);
	}
	public boolean minusScore(int score){
		boolean bol = true;
		int oriScore = getScore();
		if(oriScore<score){
			bol = false;
			return bol;
		}
		setScore(oriScore-score);
		return bol;
	}
}
