package com.norvilix.angelplayer.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content file's play state as StateLogger keeps it: state 1 with the position (ms) when the
 * player was left with the back key, state 0 otherwise.
 */
public class StateData
{
	private static final String KEY_STATE = "state";
	private static final String KEY_PLAYING_TIME = "playingTime";

	public int m_nState;
	public int m_nPlayingTime;

	public StateData(int nState)
	{
		m_nState = nState;
	}

	public StateData(int nState, int nPlayingTime)
	{
		m_nState = nState;
		m_nPlayingTime = nPlayingTime;
	}

	/**
	 * Bad or empty JSON leaves state 0 and position 0.
	 */
	public StateData(String strJson)
	{
		try
		{
			JSONObject json = new JSONObject(strJson);
			m_nState = json.optInt(KEY_STATE, 0);
			m_nPlayingTime = json.optInt(KEY_PLAYING_TIME, 0);
		}
		catch(JSONException e)
		{
			m_nState = 0;
			m_nPlayingTime = 0;
		}
	}

	public String toJsonString()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put(KEY_STATE, m_nState);
			json.put(KEY_PLAYING_TIME, m_nPlayingTime);
			return json.toString();
		}
		catch(JSONException e)
		{
			return "{}";
		}
	}
}
