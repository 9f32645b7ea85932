/*
 * Holds plain mutable values with no logic: a url and display flags, on/off flags for photo
 * actions with floating-point position and size for two of them, app launch settings, and selected
 * text and memo strings. Every field starts at the Java default of false, 0 or null until a caller
 * sets it.
 */
package kr.co.welrirex.playercore;

class SupportInfo {
  
  /* Support information */
  public String url;
  
  /* Showing options */
  public boolean showUrl;
  public boolean cameraOff;
  public boolean preserveAspectRatio;
  public boolean setPreserveAspectRatio;
  
  public boolean photoCameraOff;
  public boolean photoCameraOn;
  public boolean photoCameraSwitch;
  public boolean photoTakePicture;
  public boolean photoSave;
  public boolean photoAlbum;
  
  public float photoCameraOnX;
  public float photoCameraOnY;
  public float photoCameraOnWidth;
  public float photoCameraOnHeight;
  public float photoSaveX;
  public float photoSaveY;
  public float photoSaveWidth;
  public float photoSaveHeight;

  
  /* Application info */
  public String appLaunchUrl;
  public boolean showAppLaunchUrl;
  public boolean showAppLayer;
  public boolean setShowAppLayer;
  
	public boolean clearSelectedTextPart;
	public boolean showSelectedTextPart;
	public String strSelectedTextPart;
	
	public boolean isSelectedMemo;
	public String strSelectedMemo;
}
