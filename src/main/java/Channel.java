/** One channel a capture device can be set to
  */
public class Channel
{
  private String name = null;             // Channel name, replaced for $channel
  private String setting = null;          // Setting the device tunes to
  private String hardSetting = null;      // Hard setting of the device
  private String demodulatorName = null;  // Demodulator to use

  /** Channel constructor
    */
  public Channel(String name, String setting, String hardSetting, String demodulatorName)
  {
    // All four values must be non-null for replaceKeywords, because String.replace throws
    // NullPointerException on a null replacement.
    this.name = name;
    this.setting = setting;
    this.hardSetting = hardSetting;
    this.demodulatorName = demodulatorName;
  }

  /** Returns the setting the device tunes to for this channel
    */
  public String getSetting()
  {
    return setting;
  }

  /** Returns the hard setting of the device for this channel
    */
  public String getHardSetting()
  {
    return hardSetting;
  }

  /** Returns the demodulator to use for this channel
    */
  public String getDemodulatorName()
  {
    return demodulatorName;
  }

  /** Replaces $channel, $setting, $hardSetting and $demodulator
    */
  public String replaceKeywords(String str)
  {
    // No keyword contains another ($setting is not inside $hardSetting), so the order of steps
    // doesn't change the result. A value that itself holds a later keyword, such as a name
    // containing $setting, is expanded again.
    str = str.replace("$channel", name);
    str = str.replace("$setting", setting);
    str = str.replace("$hardSetting", hardSetting);
    return str.replace("$demodulator", demodulatorName);
  }
}
