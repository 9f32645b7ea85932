package kr.co.welrirex.playercore;

/**
 * One change to the text inputs: type 0 starts editing input id, type 1 ends editing.
 */
public class TextEditObjectOperation
{
    public int type;
    public long id;
}
