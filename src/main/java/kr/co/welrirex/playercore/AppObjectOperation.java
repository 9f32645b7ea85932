package kr.co.welrirex.playercore;

/**
 * One change to the app objects: type 1 creates, any other destroys. appObjectType 0 is an image
 * (stringData is its file name in the content folder), any other a web view (mode 0: stringData is
 * a url, any other: html data).
 */
public class AppObjectOperation
{
    public int type;
    public int appObjectType;
    public long id;
    public String stringData;
    public int mode;
}
