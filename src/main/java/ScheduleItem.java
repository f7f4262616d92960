/** One scheduled item: a recording, preview, surf or playlist
  */
public class ScheduleItem
{
  /** The kinds of schedule item
    */
  public enum Type { RECORD, LOCAL_PREVIEW, REMOTE_PREVIEW, LOCAL_SURF, REMOTE_SURF, PLAYLIST }

  /**
   * This number also replaces $rid, and in decimal form it is the key DataStore stores the item
   * under.
   */
  private long id = 0;                    // Id of the item, also the recording id
  /**
   * The constructor always overwrites this initial value.
   */
  private Type type = Type.RECORD;        // Kind of item

  /** ScheduleItem constructor
    */
  public ScheduleItem(long id, Type type)
  {
    this.id = id;
    this.type = type;
  }

  /** Returns the id of the item
    */
  public long getID()
  {
    return id;
  }

  /** Returns true for a local preview
    */
  public boolean isPreviewLocal()
  {
    return type == Type.LOCAL_PREVIEW;
  }

  /** Returns true for a remote preview
    */
  public boolean isPreviewRemote()
  {
    return type == Type.REMOTE_PREVIEW;
  }

  /** Returns true for a local surf
    */
  public boolean isSurfLocal()
  {
    return type == Type.LOCAL_SURF;
  }

  /** Returns true for a remote surf
    */
  public boolean isSurfRemote()
  {
    return type == Type.REMOTE_SURF;
  }

  /** Returns true for a local or remote preview
    */
  public boolean isPreview()
  {
    // PLAYLIST and RECORD items are neither preview nor surf, so both this and isSurf return false
    // for them.
    return isPreviewLocal() || isPreviewRemote();
  }

  /** Returns true for a local or remote surf
    */
  public boolean isSurf()
  {
    return isSurfLocal() || isSurfRemote();
  }

  /** Returns true for a playlist
    */
  public boolean isPlaylist()
  {
    return type == Type.PLAYLIST;
  }

  /** Replaces $rid with the item's id
    */
  public String replaceKeywords(String str)
  {
    // Every occurrence is replaced: id 7 turns "$rid.ts" into "7.ts".
    return str.replace("$rid", Long.toString(id));
  }
}
