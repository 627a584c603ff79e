/*
 * Plain value object for one game entry, with public fields set by the constructor. equals and
 * hashCode both cover all nine fields, so two items built from the same values match in sets and
 * maps; toString prints one field per line.
 */
package com.dalmemex.client.controller.game;

import android.text.TextUtils;

import java.util.Arrays;

public class GameItem
{

  public String gid; // game id

  public String name; // game name

  public String type; // game type

  public String iconUrl; // game icon url

  /**
   * Compared through its own equals and hashed together with the other fields.
   */
  public GameOrientation orientation; // game orientation

  public String url; // game url

  public String referenceId; // game reference id

  public String createdAt; // game added date time

  public String updatedAt; // game last updated date time

  public GameItem(String gid,
                  String name,
                  String type,
                  String iconUrl,
                  String url,
                  String referenceId,
                  String createdAt,
                  String updatedAt,
                  GameOrientation orientation)
  {
    this.gid = gid;
    this.name = name;
    this.type = type;
    this.iconUrl = iconUrl;
    this.url = url;
    this.referenceId = referenceId;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.orientation = orientation;
  }

  /**
   * Compares each string field null-safely with TextUtils.equals, so two null fields count as
   * equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof GameItem)
    {
      GameItem other = (GameItem) o;

      return TextUtils.equals(gid, other.gid)
             && TextUtils.equals(name, other.name)
             && TextUtils.equals(type, other.type)
             && TextUtils.equals(iconUrl, other.iconUrl)
             && TextUtils.equals(url, other.url)
             && TextUtils.equals(referenceId, other.referenceId)
             && TextUtils.equals(createdAt, other.createdAt)
             && TextUtils.equals(updatedAt, other.updatedAt)
             && (orientation == null ? other.orientation == null : orientation.equals(other.orientation));
    }

    // Any object that is not a GameItem falls through to Object.equals, which matches only the
    // same instance, so the result here is false.
    return super.equals(o);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same fields as equals, so equal items always get the same hash; null fields
    // contribute 0.
    return Arrays.hashCode(new Object[] {gid, name, type, iconUrl, url, referenceId, createdAt, updatedAt, orientation});
  }

  /**
   * Multi-line text for logging, with orientation placed after iconUrl; null fields print as null.
   */
  @Override
  public String toString()
  {
    return ("gid: " + gid)
           + "\n"
           + ("name: " + name)
           + "\n"
           + ("type: " + type)
           + "\n"
           + ("iconUrl: " + iconUrl)
           + "\n"
           + ("orientation: " + orientation)
           + "\n"
           + ("url: " + url)
           + "\n"
           + ("referenceId: " + referenceId)
           + "\n"
           + ("createdAt: " + createdAt)
           + "\n"
           + ("updatedAt: " + updatedAt);
  }
}
