/** One capture device and its in-use state
  */
public class CaptureDevice
{
  private String name = null;             // Device name, replaced for $device
  private String hardSetting = null;      // Hard setting while in use
  /**
   * Getting null back from getSetting is how a caller sees the device is free, since setInUse with
   * nulls resets this.
   */
  private String setting = null;          // Setting the device is tuned to while in use
  private String demodulatorName = null;  // Demodulator used while in use
  /**
   * Kept together with the settings, so one call to setInUse gives or takes ownership.
   */
  private CaptureProcess owner = null;    // Capture process that has the device in use

  /** CaptureDevice constructor
    * @param name the device's name
    */
  public CaptureDevice(String name)
  {
    this.name = name;
  }

  /** Returns the setting the device is tuned to, or null when not in use
    */
  public String getSetting()
  {
    return setting;
  }

  /** Records a new setting of the device in use
    */
  public void setSetting(String setting, String demodulatorName)
  {
    // Only the tuning changes; hardSetting and owner stay as setInUse left them, so the device
    // remains with the same process.
    this.setting = setting;
    this.demodulatorName = demodulatorName;
  }

  /** Marks the device in use by owner with the given setting; nulls mark it not in use
    */
  public void setInUse(String hardSetting, String setting, String demodulatorName, CaptureProcess owner)
  {
    // Passing null for all four marks the device free, and getSetting then returns null.
    this.hardSetting = hardSetting;
    this.setting = setting;
    this.demodulatorName = demodulatorName;
    this.owner = owner;
  }

  /** Replaces $device with the device's name
    */
  public String replaceKeywords(String str)
  {
    // name must be non-null, because String.replace throws NullPointerException on a null
    // replacement.
    return str.replace("$device", name);
  }
}
