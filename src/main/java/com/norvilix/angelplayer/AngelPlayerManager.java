/*
 * Launches AngelPlayerAct with the content paths packed as a string list under
 * INTENTKEY_CONTENT_PATH. Single-path methods wrap the path in a one-element list and leave the
 * bunch flag unset, so the activity plays one file and saves its resume state. Bunch methods pass
 * the list unchanged and set the bunch flag, which enables previous/next and turns off state
 * saving. Variants without a flags argument use no-animation.
 */
package com.norvilix.angelplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class AngelPlayerManager
{
	/**
	 * Used to build each intent and start the activity.
	 */
	private Context m_Context;
	
	public AngelPlayerManager(Context context)
	{
		m_Context = context;
	}

	public void startPlayContent(String strContentPath)
	{
		Intent intent = new Intent(m_Context, AngelPlayerAct.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ArrayList<String> arrContent = new ArrayList<String>();
		arrContent.add(strContentPath);
		intent.putExtra(AngelPlayerAct.INTENTKEY_CONTENT_PATH, arrContent);
		m_Context.startActivity(intent);
	}
	
	/**
	 * The given flags replace the default, so no-animation applies only if the caller includes it.
	 */
	public void startPlayContent(String strContentPath, int nIntentFlags)
	{
		Intent intent = new Intent(m_Context, AngelPlayerAct.class);
		intent.setFlags(nIntentFlags);
		ArrayList<String> arrContent = new ArrayList<String>();
		arrContent.add(strContentPath);
		intent.putExtra(AngelPlayerAct.INTENTKEY_CONTENT_PATH, arrContent);
		m_Context.startActivity(intent);
	}

	/**
	 * Needs m_Context to be an Activity for the cast; nResultCode is passed as the request code.
	 */
	public void startPlayContentForResult(String strContentPath, int nResultCode)
	{
		Intent intent = new Intent(m_Context, AngelPlayerAct.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ArrayList<String> arrContent = new ArrayList<String>();
		arrContent.add(strContentPath);
		intent.putExtra(AngelPlayerAct.INTENTKEY_CONTENT_PATH, arrContent);
		
		((Activity)m_Context).startActivityForResult(intent, nResultCode);
	}
	
	/**
	 * The list goes into the intent as given, and playback begins at its first entry.
	 */
	public void startPlayContentBunch(ArrayList<String> strBunchOfContentPath)
	{
		Intent intent = new Intent(m_Context, AngelPlayerAct.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(AngelPlayerAct.INTENTKEY_CONTENT_PATH, strBunchOfContentPath);
		intent.putExtra(AngelPlayerAct.INTENTKEY_ISBUNCHCONTENT, true);
		
		m_Context.startActivity(intent);
	}
	
	public void startPlayContentBunch(ArrayList<String> strBunchOfContentPath, int nIntentFlags)
	{
		Intent intent = new Intent(m_Context, AngelPlayerAct.class);
		intent.setFlags(nIntentFlags);
		intent.putExtra(AngelPlayerAct.INTENTKEY_CONTENT_PATH, strBunchOfContentPath);
		intent.putExtra(AngelPlayerAct.INTENTKEY_ISBUNCHCONTENT, true);
		
		m_Context.startActivity(intent);
	}
	
	public void startPlayContentBunchForResult(ArrayList<String> strBunchOfContentPath, int nResultCode)
	{
		Intent intent = new Intent(m_Context, AngelPlayerAct.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(AngelPlayerAct.INTENTKEY_CONTENT_PATH, strBunchOfContentPath);
		intent.putExtra(AngelPlayerAct.INTENTKEY_ISBUNCHCONTENT, true);
		
		((Activity)m_Context).startActivityForResult(intent, nResultCode);
	}

}
