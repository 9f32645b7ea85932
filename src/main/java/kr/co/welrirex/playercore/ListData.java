package kr.co.welrirex.playercore;

/**
 * One row of the memo or search list. Memo rows: tv1 is the memo, tv2 the text it is on, tv3 its
 * text id. Search rows: tv4 is the text around the hit, tv5 the index of the hit in tv4.
 */
public class ListData
{
    public String tv1;
    public String tv2;
    public String tv3;
    public String tv4;
    public int tv5;

    public ListData()
    {
    }
}
